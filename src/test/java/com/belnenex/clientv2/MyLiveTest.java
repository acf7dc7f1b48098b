/*
 * Tests the My Live camera screens against a TvHost that listens on the live ports, with
 * CameraJpegEncoder and PhoneCamera shadowing the camera so frames can be fed in by hand. setUp
 * registers a back and a front camera, starts the TV (with pro=1 in its features when the test
 * name starts with "pro") and connects MainActivity. openLive then opens the screen MainActivity
 * picks and keeps its controller for tearDown. filmColour sends one NV21 frame, and the TV's last
 * live frame is checked for its colour and rotation; other tests cover audio, snapshots and Pro
 * capture fetches. The rest call helpers directly: PacketSender's chunk header, the rotation maths
 * and the X screen's inset padding, plus Pro zoom and refocus through touch and sensor events.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.emylive.EMyLiveXActivity;
import com.zalletia.escreen.socket.ReceiveTask;
import com.zalletia.escreen.storage.PacketSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phonecamera.CameraJpegEncoder;
import tvhost.TvHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraJpegEncoder.class, MyLiveTest.PhoneCamera.class})
public class MyLiveTest {
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());
    private TvHost tv;
    private MainActivity main;
    // The screen under test, kept so tearDown can take it through pause, stop and destroy.
    private ActivityController<? extends Activity> live;
    @Rule
    public final TestName name = new TestName();

    /**
     * Robolectric's camera with what a phone's back camera has: auto focus and a 4-step zoom. Set,
     * cannotFocus makes it fail to focus, as some phones' cameras do.
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * Static, so a test can set it before the screen calls autoFocus; setUp clears it for each
         * test.
         */
        static boolean cannotFocus;

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Adds zoom up to 4 and auto focus only when the parameters lack zoom-supported; a set
            // that already has it is returned as it is.
            if (parameters.get("zoom-supported") == null) {
                parameters.set("zoom-supported", "true");
                parameters.set("max-zoom", 4);
                shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            return parameters;
        }

        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            if (cannotFocus) {
                // Throwing from autoFocus is how the flag makes focusing fail.
                throw new RuntimeException("autoFocus failed");
            }
            super.autoFocus(callback);
        }
    }

    @Before
    public void setUp() throws Exception {
        PhoneCamera.cannotFocus = false;
        // Clears cameras left by any earlier test, then adds back camera 0 with its sensor at 90
        // degrees and front camera 1 at 270.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // The Pro tests have a TV whose features carry pro=1.
        tv = new TvHost(0, null, name.getMethodName().startsWith("pro") ? "sn=0x0;pro=1" : "sn=0x0", System.out);
        // The TV listens on both live ports before MainActivity connects to its control port.
        tv.listenLive(48689, 48690);
        main = driver.launch();
        driver.connectTo(tv.getPort());
    }

    @After
    public void tearDown() throws Exception {
        if (live != null) {
            // Takes the open screen through the rest of its lifecycle before the driver closes and
            // the TV stops.
            live.pause().stop().destroy();
        }
        driver.close();
        tv.stop();
        // The audio source is held statically by ShadowAudioRecord, so it is cleared for the next
        // test.
        ShadowAudioRecord.clearSource();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Opens My Live as MainActivity does once the camera is allowed. */
    private <T extends Activity> T openLive(Class<T> expected) {
        main.openEMyLive();
        // openEMyLive starts the screen by intent; the test checks the class and builds that
        // activity from the same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        live = controller;
        return controller.get();
    }

    /** Android makes the preview surface; then the camera films a picture of one colour (NV21). */
    private void filmColour(Activity activity, Class<?> cls, int luma, int v, int u) {
        SurfaceView view = activity.findViewById(R.id.cameraview);
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Each surface callback is told of a 640×480 surface; iterating over a copy means a
        // callback that adds or removes callbacks does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, 640, 480);
        }
        // NV21 at 320×240 is 76,800 luma bytes followed by 38,400 bytes of interleaved V and U,
        // 115,200 in all; the values 81, 240 and 90 used by the tests give the red that tvShowsRed
        // checks for.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        Arrays.fill(frame, 0, 320 * 240, (byte) luma);
        for (int i = 320 * 240; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        // The frame goes to the preview callback of the camera the screen keeps in its static
        // camera field.
        shadowOf(camera(cls)).invokePreviewCallback(frame);
    }

    private static Camera camera(Class<?> cls) {
        return ReflectionHelpers.getStaticField(cls, "camera");
    }

    private boolean tvShowsRed() {
        return driver.waitFor(() -> {
            BufferedImage frame = tv.getLastLiveFrame();
            // Samples the centre of a 320×240 frame, which counts as red when its red is above 200
            // and its blue below 60; a missing frame never counts.
            int rgb = frame == null ? 0 : frame.getRGB(160, 120);
            return (rgb >> 16 & 0xFF) > 200 && (rgb & 0xFF) < 60;
        }, 5000);
    }

    @Test
    public void myLiveSendsStandbyThenCameraFramesAndFinishOnClose() throws Exception {
        EMyLiveActivity9 activity = openLive(EMyLiveActivity9.class);
        // Waits for the start command and more than two live frames before reading the standby
        // picture.
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "ScreenCap start") && tv.getLiveFrames() > 2, 5000));
        // the standby picture (blue) with rotation 0
        BufferedImage standby = tv.getLastLiveFrame();
        // The standby frame is 320 wide and blue (blue channel above 120), with rotation 0.
        assertEquals(320, standby.getWidth());
        assertTrue((standby.getRGB(10, 10) & 0xFF) > 120);
        assertEquals(0, tv.getLiveRotation());

        filmColour(activity, EMyLiveActivity9.class, 81, 240, 90);
        assertTrue(tvShowsRed());
        // the back camera's sensor is at 90 degrees and the phone is upright
        assertEquals(270, tv.getLiveRotation());

        activity.findViewById(R.id.camora_close).performClick();
        // The close button finishes the screen, and the TV then gets the finish command.
        assertTrue(activity.isFinishing());
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "ScreenCap finish"), 5000));
    }

    /** Whether a reader of the control link still runs after 2 s (false once none does). */
    private static boolean linkReaderRuns() throws InterruptedException {
        // Checks every 50 ms, 40 times (2 s), and returns false as soon as no thread has a
        // ReceiveTask frame on its stack.
        for (int i = 0; i < 40; i++) {
            if (Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                    .anyMatch(frame -> frame.getClassName().equals(ReceiveTask.class.getName())))) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    @Test
    public void myLiveStopsReadingALinkThatTheTvClosed() throws Exception {
        openLive(EMyLiveActivity9.class);
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "ScreenCap start"), 5000));
        assertTrue(linkReaderRuns());
        // Stopping the TV must end the reader within those 2 s.
        tv.stop();
        assertFalse(linkReaderRuns());
    }

    @Test
    public void myLiveStopsReadingALinkThatTheAppDropped() throws Exception {
        openLive(EMyLiveActivity9.class);
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "ScreenCap start"), 5000));
        driver.app.setControlConnection(null, "", 0); // as the heartbeat does when the TV is gone
        assertFalse(linkReaderRuns());
    }

    @Test
    public void myLiveStreamsTheMicrophoneAndSavesASnapshot() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 32); // 16 kHz, 16 bit
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Counts the pictures first so the snapshot shows up as exactly one new file.
        java.io.File pictures = new java.io.File(GlobalState.picturesDir);
        pictures.mkdirs();
        int before = pictures.list().length;
        EMyLiveActivity9 activity = openLive(EMyLiveActivity9.class);
        filmColour(activity, EMyLiveActivity9.class, 81, 240, 90);
        // The speaker button starts the microphone stream.
        activity.findViewById(R.id.speaker).performClick();
        // At 32 bytes per ms (16,000 samples × 2 bytes each second), 3200 bytes is 100 ms of
        // sound.
        assertTrue(driver.waitFor(() -> tv.getAudioBytes() > 3200, 5000));

        Thread.sleep(400); // a second tap within 360 ms is not taken
        activity.findViewById(R.id.image_save).performClick();
        Intent[] viewer = new Intent[1];
        assertTrue(driver.waitFor(() -> {
            // Drains every started intent and keeps the ACTION_VIEW one that opens the saved
            // picture.
            for (Intent started; (started = shadowOf(driver.app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(started.getAction())) {
                    viewer[0] = started;
                }
            }
            return viewer[0] != null;
        }, 5000));
        assertEquals("image/jpeg", viewer[0].getType());
        assertEquals(before + 1, pictures.list().length);
        assertTrue(viewer[0].getData().getPath().contains("/mylive-"));
    }

    @Test
    public void wifiDropClosesMyLive() {
        EMyLiveActivity9 activity = openLive(EMyLiveActivity9.class);
        // A Wi-Fi disabled broadcast must close the screen within 2 s.
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertTrue(driver.waitFor(activity::isFinishing, 2000));
    }

    /** Opens the Pro screen with the storage allowed and the camera filming red. */
    private EMyLiveProActivity openProFilming() {
        new java.io.File(GlobalState.picturesDir).mkdirs();
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The Pro screen needs device_feature_pro, which appears once the TV with pro=1 has been
        // seen; tests that use this helper need names starting with pro.
        assertTrue(driver.waitFor(() -> driver.app.getSharedPreferences("belnenex_preference_title", 0)
                .getBoolean("device_feature_pro", false), 3000));
        EMyLiveProActivity activity = openLive(EMyLiveProActivity.class);
        filmColour(activity, EMyLiveProActivity.class, 81, 240, 90);
        assertTrue(tvShowsRed());
        return activity;
    }

    @Test
    public void proCaptureIsFetchedByTheTv() throws Exception {
        EMyLiveProActivity activity = openProFilming();
        activity.findViewById(R.id.image_save).performClick();
        Camera camera = camera(EMyLiveProActivity.class);
        // Completing auto focus lets the capture go on; the TV then fetches the picture and
        // receives the auth line that names the external storage path.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(driver.waitFor(() -> tv.getFetchedPicture() != null, 5000));
        assertTrue(AppDriver.received(tv, "auth " + Environment.getExternalStorageDirectory().getAbsolutePath() + " 8888 onelong"));
        assertTrue(driver.waitFor(activity::isFinishing, 2000));
    }

    @Test
    public void proCaptureGoesOnWhenTheCameraCannotFocus() {
        EMyLiveProActivity activity = openProFilming();
        // autoFocus now throws, and the capture must still reach the TV.
        PhoneCamera.cannotFocus = true;
        activity.findViewById(R.id.image_save).performClick();
        assertTrue(driver.waitFor(() -> tv.getFetchedPicture() != null, 5000));
    }

    /** Two fingers at this distance apart, on the preview. */
    private static MotionEvent pinch(int action, float distance) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit at x=100 and x=100+distance on y=300, with pointer ids 0 and 1.
            coords[i].x = 100 + i * distance;
            coords[i].y = 300;
        }
        // The remaining arguments give a pointer count of 2, meta and button state 0, x and y
        // precision 1, and device, edge flags, source and flags 0.
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void proZoomStaysBetweenOneAndTheCamerasMaximum() {
        // Built straight from the class, without an intent.
        live = Robolectric.buildActivity(EMyLiveProActivity.class).setup();
        EMyLiveProActivity activity = (EMyLiveProActivity) live.get();
        View preview = activity.findViewById(R.id.cameraview);
        TextView label = activity.findViewById(R.id.tv_camera_zoom);
        // Two fingers 100 apart start the pinch; spreading them to 250 shows × 3, spreading to
        // 2500 stops at the maximum of 4 that PhoneCamera reports, and closing to 10 goes down to
        // × 1.
        activity.onTouch(preview, pinch(MotionEvent.ACTION_POINTER_DOWN, 100));
        activity.onTouch(preview, pinch(MotionEvent.ACTION_MOVE, 250));
        assertEquals("× 3", label.getText().toString());
        activity.onTouch(preview, pinch(MotionEvent.ACTION_MOVE, 2500));
        assertEquals("× 4", label.getText().toString());
        assertEquals(4, camera(EMyLiveProActivity.class).getParameters().getZoom());
        activity.onTouch(preview, pinch(MotionEvent.ACTION_MOVE, 10));
        assertEquals("× 1", label.getText().toString());
    }

    @Test
    public void proRefocusesWhenThePhoneMoves() throws Exception {
        live = Robolectric.buildActivity(EMyLiveProActivity.class).setup();
        EMyLiveProActivity activity = (EMyLiveProActivity) live.get();
        Camera camera = camera(EMyLiveProActivity.class);
        // Completes the focus the screen started when it opened.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        for (float x : new float[] {0, 0, 3}) { // held still, then moved; it looks every 3 s
            activity.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0, 9.8f}).build());
            // After each still reading the test waits 3.1 s, past the 3 s between checks, so the
            // moved reading is compared with a still one.
            Thread.sleep(x == 0 ? 3100 : 0);
        }
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void chunksCarryTheHeaderAndSplitAt1400Bytes() {
        List<byte[]> packets = new ArrayList<>();
        PacketSender sender = new PacketSender();
        sender.setListener(packet -> packets.add(packet.clone()));
        byte[] body = new byte[2801];
        body[2800] = 9;
        // The 2801 body bytes split into 1400, 1400 and 1, making three packets; body[2800] is the
        // only data byte of the third, at offset 44 right after the header.
        sender.sendChunks(0, 1234L, 7L, 90, new byte[1450], body);
        assertEquals(3, packets.size());
        // In the last packet, offset 8 holds the id 7, 16 the body length 2801, 24 the chunk index
        // 2, 28 the value 1234, 36 this chunk's length 1 and 40 the 90 passed in.
        ByteBuffer last = ByteBuffer.wrap(packets.get(2));
        assertEquals(1, last.getInt(0));
        assertEquals(7L, last.getLong(8));
        assertEquals(2801, last.getInt(16));
        assertEquals(2, last.getInt(20));
        assertEquals(2, last.getInt(24));
        assertEquals(1234L, last.getLong(28));
        assertEquals(1, last.getInt(36));
        assertEquals(90, last.getInt(40));
        assertEquals(9, last.get(44));
        packets.clear();
        // 2800 bytes split into exactly two full chunks: the second has index 1 and length 1400.
        sender.sendChunks(0, 1234L, 8L, 0, new byte[1450], new byte[2800]);
        assertEquals(2, packets.size());
        assertEquals(1, ByteBuffer.wrap(packets.get(1)).getInt(24));
        assertEquals(1400, ByteBuffer.wrap(packets.get(1)).getInt(36));
    }

    @Test
    public void previewRotationFollowsSensorAndScreen() {
        // Sensor 0 on screen rotation 0 gives 90, and sensor 90 with rotation 1 gives 0;
        // smoothRotation keeps 0 at 48 degrees, turns to 90 at 52, and takes 350 as 0, near a full
        // turn.
        assertEquals(90, EMyLiveActivity9.computeDisplayRotation(0, 0));
        assertEquals(0, EMyLiveActivity9.computeDisplayRotation(90, 1));
        assertEquals(0, EMyLiveActivity9.smoothRotation(48, 0));
        assertEquals(90, EMyLiveActivity9.smoothRotation(52, 0));
        assertEquals(0, EMyLiveActivity9.smoothRotation(350, 0));
    }

    @Test
    public void xScreenShowsWithSystemBarPadding() {
        EMyLiveXActivity activity = Robolectric.buildActivity(EMyLiveXActivity.class).setup().get();
        View content = activity.findViewById(R.id.fragment);
        assertTrue(content.isShown());
        // Top 24 and bottom 48 system-bar insets must become the content's top and bottom padding.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, content.getPaddingTop());
        assertEquals(48, content.getPaddingBottom());
    }
}
