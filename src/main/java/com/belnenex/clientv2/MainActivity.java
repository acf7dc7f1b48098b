/*
 * The launcher screen for controlling a TV. When no control socket exists yet, it opens
 * FindDeviceActivity under request 20, and the returned IP and port go to connect. connect opens
 * the control socket, stores it in ContextApp and runs the password check; success leads to
 * onControlLinked, which starts WebServer and the host JSON link. The screen also lists local
 * media into the static playlist that the players read, and asks for screen capture under request
 * 21 for the mirror service. It reacts to EventBus messages between registering in onCreate and
 * unregistering in onDestroy.
 */
package com.belnenex.clientv2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import base.bus.event.EventMessage;

import com.belnenex.clientv2.tvremote.RemoteController;
import com.belnenex.host.HostJsonMessages;
import com.belnenex.host.HostListener;
import com.belnenex.host.HostService;
import com.belnenex.host.SocketHelper;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.ProjectionHolder;
import com.belnenex.util.DeviceUtil;
import com.belnenex.util.DialogUtil;
import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.emylive.EMyLiveProActivity;

import permissions.dispatcher.PermissionRequest;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher screen: picks a TV with the device finder and opens the control link to it.
 */
public class MainActivity extends AppCompatActivity {
    /** The files the players step through. */
    public static List<File> playlist = new ArrayList<>();

    /**
     * The application object, which holds the connection state that other screens share.
     */
    private ContextApp app;
    private TextView statusView;
    /**
     * One controller per connection: a new connect stops the old one before replacing it, and
     * onDestroy stops the current one.
     */
    private PasswordDialogController passwordController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = (ContextApp) getApplication();
        statusView = findViewById(R.id.tv_status);
        // Each feature button first asks for its permission through PermissionHelper2, and the
        // answer comes back through onRequestPermissionsResult.
        findViewById(R.id.btn_find).setOnClickListener(v -> openDeviceFinder());
        findViewById(R.id.btn_media).setOnClickListener(v -> PermissionHelper2.requestStoragePermission(this));
        findViewById(R.id.btn_live).setOnClickListener(v -> PermissionHelper2.requestCameraPermission(this));
        findViewById(R.id.btn_mirror).setOnClickListener(v -> PermissionHelper2.requestAudioPermission(this));
        // Registered before the finder opens, so link and name messages reach this screen for as
        // long as it lives.
        EventBus.getDefault().register(this);
        // Returning to this screen while a link exists does not reopen the finder.
        if (app.getControlSocket() == null) {
            openDeviceFinder();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps the bus from delivering to, and holding on to, a destroyed activity.
        EventBus.getDefault().unregister(this);
        if (passwordController != null) {
            passwordController.stopChecking();
        }
        super.onDestroy();
    }

    public void openDeviceFinder() {
        // The explicit class decides which screen opens; the action string only travels along as
        // the intent's action.
        Intent intent = new Intent("com.zalletia.esharetvx.CONTROLPANE").setClass(this, FindDeviceActivity.class);
        startActivityForResult(intent, 20);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 20 && resultCode == RESULT_OK && data != null) {
            // The default port 2012 is the same one that FindDeviceActivity falls back to.
            connect(data.getStringExtra("deviceIp"), data.getIntExtra("devicePort", 2012));
        } else if (requestCode == 21 && resultCode == RESULT_OK && data != null) {
            // resultCode is always RESULT_OK here, and it travels with the capture data to the
            // service.
            startMirrorService(resultCode, data);
        }
    }

    /** Asks Android for the screen capture; the answer goes to the mirror service. */
    public void startScreenCaptureQ() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), 21);
    }

    /**
     * From Q on (and on legacy devices) the service takes the projection from "code" and "data";
     * below Q it finds it in ProjectionHolder when it is created.
     */
    private void startMirrorService(int resultCode, Intent data) {
        // Below Q on non-legacy devices the projection is made here and stored before the service
        // starts, because that service reads it from ProjectionHolder when it is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !DeviceUtil.isLegacyDevice()) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            ProjectionHolder.getInstance().setProjection(manager.getMediaProjection(resultCode, data));
        }
        Intent intent = new Intent(this, AndroidMirrorScreenCaptureService.class);
        intent.putExtra("code", resultCode);
        intent.putExtra("data", data);
        // From Android O on, this starts the service as a foreground service, which it must then
        // confirm.
        ContextCompat.startForegroundService(this, intent);
    }

    void showAudioRationale(PermissionRequest request) {
        // The dialog's buttons resume or drop the pending permission request.
        new AlertDialog.Builder(this)
                .setMessage(R.string.str_audio_rationale)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> request.proceed())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.cancel())
                .show();
    }

    void showAudioDenied() {
        DialogUtil.makeToast(this, getString(R.string.str_audio_denied), Toast.LENGTH_LONG).show();
    }

    /** Opens My Live, the Pro screen when the TV has the pro or the Windows feature. */
    public void openEMyLive() {
        SharedPreferences prefs = getSharedPreferences("belnenex_preference_title", MODE_PRIVATE);
        // Either feature flag is enough to pick the Pro screen; both default to false when the TV
        // never reported them.
        boolean pro = prefs.getBoolean("device_feature_pro", false) || prefs.getBoolean("device_feature_windows", false);
        startActivity(new Intent(this, pro ? EMyLiveProActivity.class : EMyLiveActivity9.class));
        app.setDataFile(new File(GlobalState.externalDir));
    }

    void showCameraRationale() {
        DialogUtil.makeToast(this, getString(R.string.str_mylive_camera_denied), Toast.LENGTH_LONG).show();
    }

    /**
     * Connects with a 3 s timeout and reads with a 6.5 s timeout. A failure only shows the failure
     * status. IllegalArgumentException covers a port outside 0 to 65535, for example 70000 typed
     * into the finder.
     */
    private void connect(String deviceIp, int devicePort) {
        if (TextUtils.isEmpty(deviceIp)) {
            return;
        }
        try {
            Socket controlSock = new Socket();
            controlSock.connect(new InetSocketAddress(deviceIp, devicePort), 3000);
            controlSock.setSoTimeout(6500);
            // Stored before the password check, so the shared socket is already in place when the
            // controller and later screens use it.
            app.setConnection(controlSock, deviceIp, deviceIp, devicePort);
            if (passwordController != null) {
                passwordController.stopChecking();
            }
            passwordController = new PasswordDialogController(this);
            passwordController.setSocket(controlSock);
            // Set before any prompt, so a correct password finishes the link through
            // onControlLinked.
            passwordController.setSuccessListener(() -> onControlLinked(deviceIp));
            // With a password, linking waits for the success listener; without one, a hello is
            // sent and the link completes right away.
            if (passwordController.needsPassword()) {
                passwordController.showPasswordPrompt(null);
            } else {
                passwordController.sayHello();
                onControlLinked(deviceIp);
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            statusView.setText(getString(R.string.str_connect_failed, deviceIp));
        }
    }

    private void onControlLinked(String deviceIp) {
        statusView.setText(getString(R.string.str_connected, deviceIp));
        // Saved settings choose the view port and host port; the defaults apply when none were
        // saved.
        app.setViewPort(getSharedPreferences("settings", MODE_PRIVATE).getInt("view_port", 48690));
        // The TV fetches what the phone casts from the phone's file server.
        startService(new Intent(this, WebServer.class));
        openHostLink(deviceIp, getSharedPreferences("settings", MODE_PRIVATE).getInt("host_port", 8121), new HostConnectLogger(this));
    }

    /** Opens the host JSON link, hands it to ContextApp and starts HostService, which keeps it. */
    private void openHostLink(String deviceIp, int hostPort, HostListener listener) {
        // The host socket is stored and the client info sent before HostService starts, so the
        // service finds a socket that has already introduced itself. A failure reports only to the
        // listener and leaves the control link in place.
        try {
            Socket hostSock = new Socket();
            hostSock.connect(new InetSocketAddress(deviceIp, hostPort), 3000);
            app.setHostSocket(hostSock);
            SocketHelper.send(hostSock, HostJsonMessages.buildClientInfo());
            startService(new Intent(this, HostService.class));
            listener.onConnected();
        } catch (IOException | IllegalArgumentException e) {
            listener.onError(e.getMessage());
        }
    }

    /** Lists the phone's music, videos and pictures (storage permission granted) into playlist. */
    public void loadData() {
        // Walks all of external storage, which replaces playlist as a whole; the click handler
        // uses this same captured list.
        List<File> media = new ArrayList<>();
        collectMedia(Environment.getExternalStorageDirectory(), media);
        playlist = media;
        List<String> names = new ArrayList<>();
        for (File file : media) {
            names.add(file.getName());
        }
        ListView list = findViewById(R.id.lv_media);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> openMedia(media, media.get(position)));
    }

    /**
     * Depth-first in sorted path order within each folder. Hidden folders are skipped, but hidden
     * files are not; a folder that cannot be listed returns null and is skipped.
     */
    private static void collectMedia(File dir, List<File> media) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory() && !file.isHidden()) {
                collectMedia(file, media);
            } else if (file.isFile() && !mediaKind(file).isEmpty()) {
                media.add(file);
            }
        }
    }

    /** "audio", "video", "image", or "" for any other file. */
    private static String mediaKind(File file) {
        String kind = MimeTypes.getMimeType(file.getName()).split("/")[0];
        return Arrays.asList("audio", "video", "image").contains(kind) ? kind : "";
    }

    /**
     * Opens the picked file's controller; its playlist is the listed files of the same kind. Music
     * and video are opened on the TV here, pictures by ImageControl with their neighbours.
     */
    private void openMedia(List<File> media, File file) {
        // With media [a.jpg, b.mp3, c.jpg], picking c.jpg makes sameKind [a.jpg, c.jpg], and
        // musicPosition becomes 1.
        String kind = mediaKind(file);
        List<File> sameKind = new ArrayList<>();
        for (File f : media) {
            if (mediaKind(f).equals(kind)) {
                sameKind.add(f);
            }
        }
        playlist = sameKind;
        app.setDataFile(file);
        Class<?> screen = ImageControl.class;
        // Music and video are opened on the TV first; video then shows VideoPlayerActivity and
        // audio shows RemotePlayerBackward.
        if (!kind.equals("image")) {
            new RemoteController(app).openFile(file);
            screen = kind.equals("video") ? VideoPlayerActivity.class : RemotePlayerBackward.class;
        }
        startActivity(new Intent(this, screen).putExtra("hasmedia", true)
                .putExtra("musicPosition", sameKind.indexOf(file)).putExtra("needCloseSocket", false));
    }

    /** The storage permission was refused: the media list needs it. */
    public void showStorageRationale() {
        DialogUtil.makeToast(this, getString(R.string.str_storage_denied)).show();
    }

    /** Explains the storage permission before asking for it again. */
    public void showStorageDialog() {
        // Request code 8 comes back through onRequestPermissionsResult to PermissionHelper2.
        new AlertDialog.Builder(this).setMessage(R.string.str_storage_rationale)
                .setPositiveButton(R.string.yes, (dialog, which) -> ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper2.onPermissionsResult(this, requestCode, grantResults);
    }

    /** 1: the link is gone; 16: the TV invites the phone to cast its screen; 19: the TV's name. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventRecv(EventMessage message) {
        // ThreadMode.MAIN delivers on the UI thread, so the status view can be changed directly;
        // any other type is ignored.
        if (message.getType() == 1) {
            statusView.setText(R.string.str_not_connected);
        } else if (message.getType() == 16) {
            PermissionHelper2.requestAudioPermission(this);
        } else if (message.getType() == 19) {
            // Shows an empty name when the TV's name was never saved.
            String name = getSharedPreferences("belnenex_preference_title", MODE_PRIVATE).getString("device_name", "");
            statusView.setText(getString(R.string.str_connected, name));
        }
    }
}
