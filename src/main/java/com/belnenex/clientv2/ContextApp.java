/*
 * Application object that holds the connection state shared across screens: the control socket
 * with its device ip and port, the host socket, the data file, the ports and the device info
 * string. setControlConnection closes the previous open socket, stores and persists the new ip and
 * port, and starts or stops HeartBeatServer. setHostSocket stops HostService when it is cleared.
 * onCreate publishes the instance, records hardware features, scans storage and initializes
 * mirroring.
 */
package com.belnenex.clientv2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zalletia.escreen.storage.StorageUtils;
import com.zalletia.remotedebug.RemoteDebugApplication;
import com.belnenex.host.HostService;
import com.belnenex.mirrorhd.init.MirrorInitializer;
import com.belnenex.util.DeviceUtil;
import com.belnenex.util.FeatureFlags;

import java.io.File;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContextApp extends RemoteDebugApplication {
    private Socket controlSocket;
    private Socket hostSocket;
    private String deviceIp;
    private int devicePort;
    /**
     * 8888 until setListenPort changes it.
     */
    private int listenPort = 8888;
    private File dataFile;
    private int viewPort;
    /**
     * Static, and read by isSupportedDevice. Only setDeviceInfo assigns it; setConnection stores
     * its string in extraInfo instead.
     */
    private static String deviceInfo = "";
    public static String currentHostIp;
    private String extraInfo = "";
    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static ContextApp instance;

    private void reportFeatures() {
        DeviceUtil.setHasCamera(getPackageManager().hasSystemFeature("android.hardware.camera"));
        DeviceUtil.setHasAutoFocus(getPackageManager().hasSystemFeature("android.hardware.camera.autofocus"));
        DeviceUtil.setArcDevice(getPackageManager().hasSystemFeature("org.chromium.arc.device_management"));
        DeviceUtil.setHasMicrophone(getPackageManager().hasSystemFeature("android.hardware.microphone"));
        DeviceUtil.setHasFlash(getPackageManager().hasSystemFeature("android.hardware.camera.flash"));
        DeviceUtil.setHasGyroscope(getPackageManager().hasSystemFeature("android.hardware.sensor.gyroscope"));
        DeviceUtil.setHasAccelerometer(getPackageManager().hasSystemFeature("android.hardware.sensor.accelerometer"));
    }

    public static ContextApp getInstance() {
        return instance;
    }

    /**
     * Reads the hex digits after "sn=0x" and returns true only when bits 10 and 8 are both set.
     * For example, sn=0x500 (1280) gives true and sn=0x400 gives false. A non-hex character or a
     * value above int range makes Integer.valueOf throw, and that is not caught here.
     */
    public static boolean isSupportedDevice() {
        boolean airkey = false;

        if (!TextUtils.isEmpty(deviceInfo)) {
            Pattern pattern = Pattern.compile("sn=0x(\\w+)");
            Matcher matcher = pattern.matcher(deviceInfo);
            if (matcher.find()) {
                String usnIdent = matcher.group(1);
                int usnFlag = Integer.valueOf(usnIdent, 16);
                int flag1 = usnFlag >> 10 & 1;
                int flag2 = usnFlag >> 8 & 1;
                if (flag1 == 1 && flag2 == 1) {
                    airkey = true;
                }
            }
        }
        return airkey;
    }

    /**
     * commit() writes synchronously on the calling thread. Passing a null ip, as a cleared
     * connection does, removes the key.
     */
    private void saveServerIp(String ip) {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
        preferences.edit().putString("server_ip", ip).commit();
    }

    private void saveServerPort(int port) {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
        preferences.edit().putInt("server_port", port).commit();
    }

    /**
     * The reference is cleared only if close succeeds, and exceptions are swallowed.
     */
    public void closeHostSocket() {
        if (hostSocket != null) {
            try {
                hostSocket.close();
                hostSocket = null;
            } catch (Exception e) {
            }
        }
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public File getDataFile() {
        return dataFile;
    }

    public Socket getHostSocket() {
        return hostSocket;
    }

    public int getListenPort() {
        return listenPort;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public Socket getControlSocket() {
        return controlSocket;
    }

    public int getViewPort() {
        return viewPort;
    }

    /**
     * instance is set before the feature checks and initializers run, so getInstance works during
     * them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        reportFeatures();
        // Finds the phone's storage (StorageUtils.primaryPath), as the file browser does.
        StorageUtils.getMountedDirs(this);
        MirrorInitializer.getInstance().init(this);
    }

    /**
     * The flags are reset before the new string is loaded. The Pro and Windows results are stored
     * in preferences as well as in memory.
     */
    public void setDeviceInfo(String deviceInfo) {
        FeatureFlags.reset();
        FeatureFlags.load(deviceInfo);
        ContextApp.deviceInfo = deviceInfo;
        getSharedPreferences("belnenex_preference_title", MODE_PRIVATE).edit()
                .putBoolean("device_feature_pro", FeatureFlags.isPro())
                .putBoolean("device_feature_windows", FeatureFlags.isWindows()).apply();
    }

    public void setDataFile(File file) {
        dataFile = file;
    }

    /**
     * Closes the previous socket only while it is still open. Passing null also stops HostService.
     */
    public void setHostSocket(Socket socket) {
        if (hostSocket != null && !hostSocket.isClosed()) {
            try {
                Log.e("miao", "contextApp close host socket = " + hostSocket);
                hostSocket.close();
                hostSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.hostSocket = socket;

        if (socket == null) {
            Log.e("miao", "set hostsocket to null!!!!");
            stopService(new Intent(this, HostService.class));
        }
    }

    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    /**
     * Reuses the stored ip and port, so the persisted values and currentHostIp stay the same.
     */
    public void reconnectControl(Socket socket) {
        setControlConnection(socket, deviceIp, devicePort);
    }

    /**
     * The streams are closed before the socket, and the first exception skips the remaining
     * closes. A null socket with a null ip clears the stored server address and stops
     * HeartBeatServer.
     */
    public void setControlConnection(Socket socket, String deviceIp, int devicePort) {
        if (controlSocket != null && !controlSocket.isClosed()) {
            try {
                controlSocket.getInputStream().close();
                controlSocket.getOutputStream().close();
                controlSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        controlSocket = socket;
        this.deviceIp = deviceIp;
        currentHostIp = deviceIp;
        this.devicePort = devicePort;
        saveServerIp(deviceIp);
        saveServerPort(devicePort);

        if (socket != null) {
            startService(new Intent(getApplicationContext(), HeartBeatServer.class));
        } else {
            stopService(new Intent(getApplicationContext(), HeartBeatServer.class));
        }
    }

    /**
     * The deviceInfo argument goes to extraInfo, not to the static field read by
     * isSupportedDevice.
     */
    public void setConnection(Socket sock, String ip, String deviceInfo, int port) {
        extraInfo = deviceInfo;
        setControlConnection(sock, ip, port);
    }

    public void setViewPort(int viewPort) {
        this.viewPort = viewPort;
    }
}
