/*
 * Streams the device camera to a remote device. Preview frames are kept as the latest NV21 image,
 * and a background capture thread compresses each one to JPEG and hands it to a PacketSender,
 * whose packets go out as UDP datagrams to the device address held by the application context.
 * openCamera, reached from onCreate, opens a camera and calls startStreaming. startStreaming sends
 * a start command over a ConnectionHub, opens the socket and starts the capture thread, while the
 * surface callbacks size the preview and attach the frame callback. The capture loop is paced by a
 * small queue fed through onProgress, and it reads fields such as stopped, skipFrames,
 * snapshotRequested, cameraId and rotationDegrees, which the UI thread and the orientation
 * listener write. The camera, socket, hub and worker threads are static, so they outlive one
 * activity instance and are released or replaced by the next, and finish tears everything down.
 */
package com.zalletia.emylive;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.control.ControlRequestManager;
import base.bus.event.EventMessage;
import com.zalletia.escreen.socket.ConnectionHub;
import com.zalletia.escreen.storage.DoneListener;
import com.zalletia.escreen.storage.PacketSender;
import com.zalletia.escreen.storage.ProgressListener;
import com.zalletia.escreen.storage.WifiStateReceiver;
import com.belnenex.clientv2.ContextApp;
import com.belnenex.clientv2.GlobalState;
import com.belnenex.clientv2.R;
import com.belnenex.util.DeviceUtil;
import com.belnenex.util.FileUtils;
import com.belnenex.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * My Live camera sharing: streams camera preview frames as JPEG over UDP.
 */
public class EMyLiveActivity9 extends Activity implements OnClickListener, DoneListener, ProgressListener {

    private static final String TAG = "EMyLiveActivity";
    /**
     * JPEG quality on the 0–100 scale, passed to compressToJpeg for every streamed frame and every
     * snapshot.
     */
    private int jpegQuality = 80;
    /**
     * Size of the camera's preview frames. previewCallback wraps each buffer with these values, so
     * they must match what the camera actually delivers, and configurePreview keeps them matched.
     * The 320x240 values hold only until the first configuration.
     */
    private int previewWidth = 320;
    private int previewHeight = 240;

    /**
     * Splits each JPEG into packets; the listener set in onCreate sends each packet as a datagram.
     */
    private PacketSender streamer = new PacketSender();
    /**
     * Scratch buffer for sendChunks; its 1450 bytes match the fixed datagram length used by the
     * packet listener.
     */
    private byte[] packetBuffer = new byte[1450];
    /**
     * True while no capture thread is running. startStreaming opens a socket and starts a thread
     * only when it is set, the capture thread sets it on exit, and finish sets it when the session
     * stops.
     */
    private volatile boolean stopped = true;
    private WifiLock wifiLock;
    private ContextApp appContext;
    private SurfaceView previewView;
    private SurfaceHolder previewHolder;
    private WifiStateReceiver wifiReceiver;
    /**
     * Most recent preview frame, replaced by each preview callback and read by the capture thread.
     * It is null until the first frame and after the surface is destroyed, and in that state the
     * capture loop sends the standby image.
     */
    private YuvImage latestFrame;
    /**
     * Wanted flash state, kept apart from the camera so configurePreview can apply it again after
     * a camera is opened or reconfigured.
     */
    private boolean flashOn = false;
    /**
     * Static worker threads, so a new activity instance can stop the ones a previous instance left
     * running.
     */
    private static CaptureThread captureThread;
    private static AudioThread audioThread;

    private View rootView;
    private Button closeButton;
    private ImageView speakerButton, lightButton, switchButton, saveButton;
    /**
     * Set on SDK levels above 8. It gates both the camera switch button and the per-frame rotation
     * computation.
     */
    private boolean rotationSupported;
    /**
     * Device rotation snapped to 0, 90, 180 or 270 by RotationListener, and read by the capture
     * thread to tag each frame.
     */
    private int rotationDegrees = 0;
    /**
     * Index of the open camera. The capture thread reads it to look up the sensor orientation and
     * facing.
     */
    private volatile int cameraId = 0;
    private boolean audioEnabled;
    /**
     * Number of upcoming camera frames to drop. It is set on a camera switch and decremented by
     * the capture thread.
     */
    private volatile int skipFrames = 0;
    /**
     * Reference reading for RotationListener. It changes only when a reading lands more than 44
     * degrees away from it.
     */
    private int lastOrientation = 0;
    /**
     * True after switchToFrontCamera succeeds; the switch button chooses its direction from it.
     */
    private boolean frontCamera;

    /**
     * Static, so openCamera can release a camera left open by an earlier instance before opening a
     * new one.
     */
    private static Camera camera;

    /**
     * Paces the capture loop: each value offered by onProgress lets the loop go on without waiting
     * out the full poll timeout. It holds at most 10 values and is created in onCreate.
     */
    private BlockingQueue<Integer> frameQueue;
    /**
     * Shared across instances; startStreaming closes the old socket before it creates a new one.
     */
    private static DatagramSocket socket;
    /**
     * Resolved from the device IP in startStreaming and used as the destination of every datagram.
     */
    private InetAddress remoteAddress;

    private static ConnectionHub connectionHub;
    /**
     * When false, finish posts the close event twice before it stops the hub.
     */
    private boolean quietStop = false;
    /**
     * Runs on the main looper so the capture thread can hand it UI work. Message 0 carries the
     * saved snapshot path, which is shown in a toast and then opened.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT)
                            .show();
                    File file = new File((String) msg.obj);
                    FileUtils.openFile(EMyLiveActivity9.this, file);
                    break;
            }
        }
    };

    /**
     * Base directory for the fallback snapshot folder; initViews may replace it.
     */
    private String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Set by requestSnapshot and cleared by the capture thread just before it writes the current
     * frame to a file.
     */
    private volatile boolean snapshotRequested;

    /**
     * Compute display rotation for camera preview SurfaceView.
     */
    public static int computeDisplayRotation(int displayRotation, int cameraId) {
        // Combines the camera sensor's mounting angle with the screen rotation. A front camera's
        // preview is mirrored, so its sum is negated: sensor 270 with screen 0 gives (360 - 270) %
        // 360 = 90. For a back camera, sensor 90 with screen 90 gives (90 - 90 + 360) % 360 = 0,
        // and the added 360 keeps the result non-negative.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + displayRotation) % 360) % 360;
        } else {
            return (info.orientation - displayRotation + 360) % 360;
        }
    }

    /**
     * Get rotation value for current screen.
     */
    public static int getScreenRotation(Activity activity) {
        // Maps the display's Surface rotation constant to degrees; any other value leaves 0.
        int degrees = 0;
        Display display = activity.getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return degrees;
    }

    /**
     * Read input stream to byte array.
     */
    private byte[] readStream(InputStream inStream) {
        // Returns null if reading fails, and the capture loop then sends nothing for that turn.
        byte[] data = null;
        try {
            byte[] buffer = new byte[inStream.available()];
            inStream.read(buffer);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(buffer);
            data = outputStream.toByteArray();
            outputStream.close();
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Choose best output size for camera.
     *
     * @param sizes        Supported size list from camera, used as reference.
     */
    private Size chooseBestPreviewSize(List<Size> sizes, int targetWidth, int targetHeight) {
        // Picks the supported size whose height is closest to targetHeight. It searches first
        // among sizes whose width/height ratio is within 0.05 of the target's, and then among all
        // sizes if none qualify. Example for 640x480 (ratio 1.333): 1280x720 (1.778) is rejected,
        // 800x600 is 120 off, and 640x480 is 0 off and wins. Because the test is strict less-than,
        // a tie keeps the earlier size. A null list gives null.
        final double ASPECT_RATIO = 0.05; // Aspect ratio tolerance
        double targetRatio = (double) targetWidth / targetHeight;

        if (sizes == null)
            return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find similar aspect ratio that match the entire screen
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_RATIO) // Aspect ratio not good
                continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find similar aspect ratio, lower the requirements
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Fallback opener that tries cameras in index order, skips any with another facing value, and
     * keeps the first one that opens, recording its index in cameraId. Camera.open throws
     * RuntimeException for a camera that cannot be opened, such as one in use, so the loop moves
     * on; if none opens, camera stays null.
     */
    @TargetApi(9)
    private void openAnyCamera() {
        CameraInfo cameraInfo = new CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT
                    || cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(camIdx);
                    cameraId = camIdx;
                    return;
                } catch (RuntimeException e) {
                    // try the next camera
                }
            }
        }
    }

    /**
     * Open camera.
     */
    private void openCamera() {
        // Starts orientation tracking before the camera opens so rotationDegrees is current for
        // the first frames; onCreate creates the listener just before this call.
        if (orientationListener != null) {
            orientationListener.enable();
        }

        // Release any camera still held, including one kept in the static field by an earlier
        // activity instance; a camera has to be released before it can be opened again.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        try {
            // Camera.open() with no index opens the first back-facing camera and returns null when
            // there is none, which triggers the scan below.
            camera = Camera.open();
        } catch (Exception e) {
            // ignore
        }
        try {
            if (camera == null) {
                openAnyCamera();
            }
        } catch (Exception e) {
            // ignore
        }
        // With no usable camera at all, the activity closes.
        if (camera == null) {
            stopped = false;
            finish();
            return;
        }

        // One autofocus pass right after opening when auto focus mode is supported; the callback
        // ignores the result.
        if (supportsAutoFocus()) {
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // A new stream starts only when none is running and a device address is known. A capture
        // thread left by an earlier instance is asked to stop first.
        if (stopped && appContext.getDeviceIp() != null) {
            if (captureThread != null) {
                captureThread.requestStop();
            }
            startStreaming();
        }
    }

    /**
     * Wires up the layout. It registers for the EventBus events handled by eventRecv, attaches the
     * surface callback that drives camera configuration, and makes this activity the click
     * listener for the preview and every button. It must run after setContentView.
     */
    private void initViews() {
        EventBus.getDefault().register(this);
        previewView = findViewById(R.id.cameraview);
        rootView = findViewById(R.id.root_view);
        previewView.setOnClickListener(this);
        previewHolder = previewView.getHolder();
        previewHolder.addCallback(surfaceCallback);
        // Push-buffer surface type, needed for camera preview on early platform levels; later
        // levels set it on their own.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        closeButton = findViewById(R.id.camora_close);
        speakerButton = findViewById(R.id.speaker);
        lightButton = findViewById(R.id.light);
        switchButton = findViewById(R.id.switchover);
        saveButton = findViewById(R.id.image_save);
        View bottomBar = findViewById(R.id.bottom_bar);

        closeButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Paths under "/emulated/0" are replaced by "/sdcard"; snapshots fall back to storageDir +
        // "/belnenex_image".
        if (storageDir.contains("/emulated/0")) {
            storageDir = "/sdcard";
        }
        // The snapshot folder is created only when external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File folder = new File(storageDir + "/belnenex_image");
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }

        if (android.os.Build.VERSION.SDK_INT > 8) {
            rotationSupported = true;
        }
        // The switch button stays visible only when the per-camera APIs are available and there
        // are at least two cameras.
        if (!rotationSupported) {
            switchButton.setVisibility(View.GONE);
        } else {
            if (Camera.getNumberOfCameras() < 2) {
                switchButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Configure camera output dimensions.
     */
    private void configurePreview(int width, int height) {
        // Returns early until both a camera and a surface exist. surfaceChanged and the
        // camera-switch paths call this before restartPreview.
        if (camera == null || previewHolder.getSurface() == null) {
            return;
        }
        try {
            // Binds the preview to the surface; a failure is logged and configuration continues.
            camera.setPreviewDisplay(previewHolder);
        } catch (Throwable ex) {
            Log.e(TAG, "Exception in setPreviewDisplay()", ex);
        }
        Camera.Parameters parameters = camera.getParameters();
        List<Size> previewSizes = parameters.getSupportedPreviewSizes();
        // Prefers a width of 640, then 480, then whatever is nearest to 240 high. Example: with
        // 800x600, 480x320 and 320x240 on offer, the 640x480 search returns 800x600 (ratio
        // matches, 120 off), so 480x320 is tried and returned, and its width of 480 skips the
        // third search.
        Size bestSize = chooseBestPreviewSize(previewSizes, 640, 480);
        if (bestSize.width != 640) {
            bestSize = chooseBestPreviewSize(previewSizes, 480, 320);
        }
        if (bestSize.width != 640 && bestSize.width != 480) {
            bestSize = chooseBestPreviewSize(previewSizes, 320, 240);
        }
        previewWidth = bestSize.width;
        previewHeight = bestSize.height;
        parameters.setPreviewSize(previewWidth, previewHeight);
        // Apply flashOn to this camera so a reconfigured or newly opened camera matches the flag.
        if (flashOn) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            // The camera kept its former parameters, so its frames keep their former size.
            previewWidth = camera.getParameters().getPreviewSize().width;
            previewHeight = camera.getParameters().getPreviewSize().height;
        }
        // Resize the SurfaceView to the aspect ratio of the chosen preview size.
        adjustPreviewLayout();
    }

    /**
     * Requires an open camera.
     */
    private boolean supportsAutoFocus() {
        List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
        if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Post an event of type 3 on the event bus.
     */
    private void postCloseEvent() {
        EventBus.getDefault().post(new EventMessage(3));
    }

    /**
     * Sets the flag first so configurePreview applies torch mode even when no camera is open now.
     * A parameter failure is only printed and leaves the flag set.
     */
    private void turnOnFlash() {
        flashOn = true;
        if (null != camera) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counterpart of turnOnFlash that turns the flash off.
     */
    private void turnOffFlash() {
        flashOn = false;
        if (null != camera) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales the preview to fit inside rootView while keeping previewWidth:previewHeight. The
     * cross-multiplied test avoids division: when the preview is narrower in aspect than the root,
     * height is the limit. Example: 640x480 into 1920x1080 gives 640*1080 < 1920*480, so height is
     * 1080 and width is 1080/480*640 = 1440. Into 1080x1920 the test fails, so width is 1080 and
     * height is 810.
     */
    private void adjustPreviewLayout() {
        int width, height;
        if (previewWidth * rootView.getHeight() < rootView.getWidth() * previewHeight) {
            height = rootView.getHeight();
            width = (int) ((float) rootView.getHeight() / (float) previewHeight * previewWidth);
        } else {
            width = rootView.getWidth();
            height = (int) ((float) rootView.getWidth() / (float) previewWidth * previewHeight);
        }
        previewView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    /**
     * Snaps a sensor angle to the nearest multiple of 90, but only when it is at least 50 degrees
     * around the circle from the previous result; otherwise the previous result stands, so small
     * wobbles do not flip it. A previous value of -1 means none and always snaps. Examples: 100
     * after 0 gives min(100, 260) = 100 and snaps to 145 / 90 * 90 = 90. 320 after 0 is only 40
     * away and stays 0. 350 with no previous value gives 395 / 90 * 90 % 360 = 0.
     */
    public static int smoothRotation(int currentRotation, int previousRotation) {
        boolean snapNeeded = true;
        if (previousRotation != -1) {
            int diff = Math.abs(currentRotation - previousRotation);
            snapNeeded = Math.min(diff, 360 - diff) >= 50;
        }
        int returnRotation = previousRotation;
        if (snapNeeded) {
            returnRotation = ((currentRotation + 45) / 90 * 90) % 360;
        }
        return returnRotation;
    }

    /**
     * Apply orientation to camera preview.
     */
    private void applyDisplayOrientation() {
        // Uses the current screen rotation and cameraId; restartPreview calls this while the
        // preview is stopped.
        if (camera != null) {
            int degrees = computeDisplayRotation(getScreenRotation(this), cameraId);
            camera.setDisplayOrientation(degrees);
        }
    }

    /**
     * Sets up a session in this order: registers the Wi-Fi receiver, primes frameQueue so the
     * first capture turn does not wait, replaces any ConnectionHub with a new one and sends it a
     * start command, and starts audio if it is enabled. The socket, address and capture thread are
     * recreated only when stopped is true.
     */
    private synchronized void startStreaming() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");

        registerReceiver(wifiReceiver, intentFilter);
        onProgress(0);
        if (connectionHub != null) {
            connectionHub.stop();
        }
        connectionHub = new ConnectionHub(this, appContext);
        // The command lines end in CRLF, and an empty line ends the command.
        connectionHub.send("ScreenCap\r\nstart\r\n\r\n".getBytes());

        if (audioEnabled && audioThread == null) {
            audioThread = new AudioThread(appContext.getDeviceIp(), appContext.getViewPort());
            audioThread.start();
        }

        if (stopped) {
            // Close any socket left from an earlier session, including one from a previous
            // activity instance.
            if (socket != null) {
                socket.disconnect();
                socket.close();
            }

            try {
                // Bound to any free local port; it is only used for sending.
                socket = new DatagramSocket();
            } catch (SocketException e) {
                // ignore
            }

            try {
                remoteAddress = InetAddress.getByName(appContext.getDeviceIp());
            } catch (UnknownHostException e) {
                // ignore
            }
            // Cleared before the thread starts, so a second call does not start another thread;
            // the thread sets it back when it exits.
            stopped = false;
            captureThread = new CaptureThread();
            captureThread.start();
        }
    }

    /**
     * Drives the camera from the surface lifecycle: every size change reconfigures and restarts
     * the preview, and destroying the surface releases the camera.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            configurePreview(width, height);
            restartPreview();
        }

        public void surfaceCreated(SurfaceHolder holder) {}

        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
            // Clearing the frame makes the capture thread switch to the standby image.
            latestFrame = null;
        }
    };

    /**
     * Called for each preview frame. It wraps the buffer as NV21 with the current preview size and
     * leaves compression to the capture thread.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            latestFrame = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
        }
    };

    /**
     * Attaches previewCallback again, since a released or newly opened camera has none. It applies
     * the display orientation while the preview is stopped and then starts it again.
     */
    private void restartPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(previewCallback);

            try {
                applyDisplayOrientation();
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compresses the whole latest frame at jpegQuality. It returns null when there is no frame yet
     * or compression throws, and the capture loop treats that as having no frame.
     */
    public byte[] captureJpeg() {
        byte[] data = null;
        if (latestFrame != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Rect previewRect = new Rect(0, 0, previewWidth, previewHeight);
            try {
                latestFrame.compressToJpeg(previewRect, jpegQuality, outputStream);
                data = outputStream.toByteArray();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Raw resource bytes sent in place of camera frames while none are available.
     */
    public byte[] getStandbyFrame() {
        return readStream(getResources().openRawResource(R.raw.emylive_standby));
    }

    /**
     * When enabling, it starts one shared AudioThread for the device address and viewport; when
     * disabling, it stops the thread and drops it. Either way it swaps the speaker icon, and
     * startStreaming also checks this flag.
     */
    public void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;

        if (enabled) {
            if (audioThread == null) {
                audioThread = new AudioThread(appContext.getDeviceIp(), appContext.getViewPort());
                audioThread.start();
            }
            speakerButton.setImageResource(R.drawable.voice_open);
        } else {
            if (audioThread != null) {
                audioThread.stopRecording();
                audioThread = null;
            }
            speakerButton.setImageResource(R.drawable.voice_close);
        }
    }

    /**
     * Only sets the flag. The capture thread then saves the next camera frame it does not skip.
     */
    void requestSnapshot() {
        snapshotRequested = true;
    }

    /**
     * Streaming loop: it waits on frameQueue, compresses the latest frame, saves it if a snapshot
     * was requested, tags it with a rotation and sends it. After a stop it marks the session
     * stopped and ends audio.
     */
    class CaptureThread extends Thread {
        volatile boolean stopRequested;

        /**
         * Takes effect at the top of the next loop turn, so at most one more frame goes out.
         */
        void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            // Frame sequence number. It advances for sent, standby and skipped frames alike, so
            // skipped frames leave gaps in the sequence.
            long seq = 0;
            while (true) {
                if (stopRequested) {
                    break;
                }
                try {
                    // Waits up to 120 ms, or less if onProgress offers a value; the value itself
                    // is ignored. An interrupt ends the loop.
                    frameQueue.poll(120, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e1) {
                    break;
                }
                byte[] jpegData = captureJpeg();
                if (jpegData == null) {
                    // No camera frame yet, so the standby image is sent with rotation 0.
                    jpegData = getStandbyFrame();
                    if (jpegData != null) {
                        streamer.sendChunks(0, System.currentTimeMillis(), seq++, 0, packetBuffer, jpegData);
                    }
                    continue;
                }
                // Drops frames after a camera switch. Because of the post-decrement, skipFrames =
                // 3 drops three frames and sends the fourth, which reads 0.
                if (skipFrames-- > 0) {
                    seq++;
                    continue;
                }
                // The snapshot is the same JPEG that is streamed. It goes to the pictures folder
                // when the SD card is ready and under storageDir otherwise, and the main handler
                // then shows and opens it. The flag is cleared before writing, so a failed write
                // is printed and not retried.
                if (snapshotRequested) {
                    snapshotRequested = false;
                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
                        String dateStr = formatter.format(new Date(System.currentTimeMillis()));
                        String imagePath;
                        if (DeviceUtil.isSdCardReady()) {
                            imagePath = GlobalState.picturesDir + "/mylive-" + dateStr + ".jpg";
                        } else {
                            imagePath = storageDir + "/belnenex_image/mylive-" + dateStr + ".jpg";
                        }

                        try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                            fos.write(jpegData);
                        }
                        Message msg = mainHandler.obtainMessage(0, imagePath);
                        mainHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                long timestamp = System.currentTimeMillis();
                int rotation = 0;
                // Rotation sent with each frame, derived from the sensor mounting angle, the
                // facing and the snapped device rotation. Examples with rotationDegrees 90: sensor
                // 90 gives (270 - 90 + 360) % 360 = 180, sensor 270 gives 180, and a back sensor
                // at 0 gives 270. Any other sensor angle leaves 0.
                if (rotationSupported) {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    // Read again on every frame because a camera switch on the UI thread can
                    // change cameraId while streaming.
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    if (cameraInfo.orientation == 0) {
                        rotation = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ? (360 - rotationDegrees) % 360
                                : rotationDegrees % 360;
                    } else if (cameraInfo.orientation == 90) {
                        rotation = ((270 - rotationDegrees) + 360) % 360;
                    } else if (cameraInfo.orientation == 180) {
                        rotation = rotationDegrees % 360;
                    } else if (cameraInfo.orientation == 270) {
                        rotation = (rotationDegrees + 90 + 360) % 360;
                    }
                }
                streamer.sendChunks(0, timestamp, seq++, rotation, packetBuffer, jpegData);
            }
            // Runs only after the loop ends, and it lets startStreaming start a new thread.
            stopped = true;
            if (audioThread != null) {
                audioThread.stopRecording();
                audioThread = null;
            }
        }
    }

    /**
     * Any done signal finishes the activity, with full teardown.
     */
    @Override
    public void onDone() {
        finish();
    }

    @Override
    public void onProgress(int progress) {
        // offer drops the value when the queue already holds 10, so repeated signals never block
        // the caller.
        frameQueue.offer(progress);
    }

    /**
     * Finishes on bus event types 1 and 10; any other type is ignored.
     */
    @Subscribe
    public void eventRecv(EventMessage event) {
        if (event.getType() == 1) {
            finish();
        } else if (event.getType() == 10) {
            finish();
        }
    }

    /**
     * Tears the session down in order. It stops bus delivery, marks the session stopped, stops the
     * capture and audio threads, drops the Wi-Fi receiver and lock, and stops control watching. It
     * then posts the close event unless quietStop is set, stops the hub and finishes the activity.
     * Steps that can throw are wrapped so the teardown continues.
     */
    @Override
    public void finish() {
        EventBus.getDefault().unregister(this);
        stopped = true;
        if (captureThread != null) {
            captureThread.requestStop();
        }
        if (audioThread != null) {
            audioThread.stopRecording();
            audioThread = null;
        }
        try {
            unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
            // ignore
        }
        try {
            wifiLock.release();
        } catch (Exception e) {
            // ignore
        }

        if (ControlRequestManager.getInstance() != null) {
            ControlRequestManager.getInstance().stopWatch();
        }

        // Each close event is followed by a 300 ms sleep on the calling thread before the hub is
        // stopped.
        if (!quietStop) {
            postCloseEvent();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // ignore
            }
            postCloseEvent();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        if (connectionHub != null) {
            connectionHub.stop();
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // Clicks that TimeUtils reports as throttled are ignored.
        if (TimeUtils.isThrottled()) {
            return;
        }
        switch (v.getId()) {
            case R.id.switchover:
                // A camera switch drops the next three camera frames, turns the flash flag and
                // icon off, and swaps between Camera.open(), recorded as id 0, and the first front
                // camera.
                skipFrames = 3;
                if (frontCamera) { // back camera
                    frontCamera = false;
                    if (camera != null) {
                        camera.stopPreview();
                        camera.setPreviewCallback(null);
                        camera.release();
                        camera = null;
                    }
                    try {
                        flashOn = false;
                        lightButton.setImageResource(R.drawable.light_close);
                        camera = Camera.open();
                        cameraId = 0;
                        configurePreview(previewWidth, previewHeight);
                        restartPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else { // front camera
                    flashOn = false;
                    lightButton.setImageResource(R.drawable.light_close);
                    switchToFrontCamera();
                }
                break;
            // Tapping the preview asks for another autofocus pass.
            case R.id.cameraview:
                if (camera != null) {
                    camera.autoFocus(autoFocusCallback);
                }
                break;
            case R.id.camora_close:
                finish();
                break;
            case R.id.image_save:
                ActionHelper.saveSnapshot(this);
                break;
            // Both directions go through ActionHelper, and audioEnabled decides which one.
            case R.id.speaker: {
                if (audioEnabled) {
                    ActionHelper.setSpeakerEnabled(this, false);
                } else {
                    ActionHelper.setSpeakerEnabled(this, true);
                }
                break;
            }
            case R.id.light:
                if (flashOn) {
                    turnOffFlash();
                    lightButton.setImageResource(R.drawable.light_close);
                } else {
                    turnOnFlash();
                    lightButton.setImageResource(R.drawable.light_open);
                }
                break;
        }
    }

    /**
     * Releases the current camera and opens the first front camera that succeeds, then configures
     * and restarts the preview and sets frontCamera. If an open fails, the loop goes on to later
     * front cameras; if there is no front camera at all, the current camera stays open.
     */
    @TargetApi(9)
    private void switchToFrontCamera() {
        CameraInfo cameraInfo = new CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                if (camera != null) {
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                }
                try {
                    camera = Camera.open(camIdx);
                    cameraId = camIdx;
                    configurePreview(previewWidth, previewHeight);
                    restartPreview();
                    frontCamera = true;
                    return;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * The result is ignored; autoFocus is given this callback.
     */
    private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {}
    };

    /**
     * Order matters here. The queue, Wi-Fi receiver and packet listener are set up before
     * openCamera, which may start streaming at once, and the orientation listener is created just
     * before openCamera enables it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permits network work on the main thread, where startStreaming resolves the device
        // address during onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // When remote control is allowed, this session ends.
        if (ControlRequestManager.getInstance() != null) {
            ControlRequestManager.getInstance().setAllowedListener(new ControlRequestManager.ControlAllowedListener() {

                @Override
                public void onAllowed() {
                    finish();
                }
            });
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.ecamera);

        appContext = (ContextApp) getApplication();
        // Keeps Wi-Fi active while streaming; finish releases the lock.
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock("belnenex:wifi mylive");
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        frameQueue = new ArrayBlockingQueue<Integer>(10);
        wifiReceiver = new WifiStateReceiver(this);
        // Each packet goes out as a 1450-byte datagram to remoteAddress on port 48689. A
        // successful send resets GlobalState.missedReplies to 0, and a failed one is only printed.
        streamer.setListener(new PacketSender.PacketListener() {
            @Override
            public void onPacket(byte[] packet) {
                DatagramPacket sendPacket = new DatagramPacket(packet, 1450,
                        remoteAddress, 48689);
                try {
                    socket.send(sendPacket);
                    GlobalState.missedReplies = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        initViews();

        orientationListener = new RotationListener(this, 600000);
        openCamera();
    }

    /**
     * Stops orientation updates. The receiver may already have been unregistered by finish, so a
     * failure here is ignored.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
            // ignore
        }

        if (null != orientationListener) {
            orientationListener.disable();
            orientationListener = null;
        }
        super.onDestroy();
    }

    /**
     * Feeds rotationDegrees from the orientation sensor's readings in degrees.
     */
    private class RotationListener extends OrientationEventListener {

        public RotationListener(Context context, int rate) {
            super(context, rate);
        }

        /**
         * -1 is OrientationEventListener.ORIENTATION_UNKNOWN. A reading more than 44 degrees from
         * lastOrientation only becomes the new reference; closer readings go through
         * smoothRotation. Example: with lastOrientation 0, a reading of 30 updates
         * rotationDegrees, a reading of 80 only sets lastOrientation to 80, and a following 85 is
         * then smoothed.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == -1)
                return;
            int orientationDifference = Math.abs(orientation - lastOrientation);
            if (orientationDifference > 44) { // Large jump: only remember it
                lastOrientation = orientation;
            } else {
                rotationDegrees = smoothRotation(orientation, rotationDegrees);
            }
        }
    }

    /**
     * Created in onCreate, enabled in openCamera, and disabled and cleared in onDestroy.
     */
    private RotationListener orientationListener;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends the session instead of pausing it.
        finish();
    }
}
