/*
 * Tests RemoteMainActivity, the TV's picture with a side panel, against the TvHost from
 * RemoteTestBase, which here also listens on the screen port 48689 and the permission port 53000.
 * The tests cover starting from the launcher through the finder with accelerometer forwarding,
 * mirrored frames with touches scaled to TV pixels, and PacketAssembler's joining of fragments.
 * Others cover the plain panel with volume and the TV-requested keyboard, and the pro panel's pen,
 * file button, screen control and watch link. Which panel appears depends on the TV's features,
 * chosen by the test's name. Every screen built through build is destroyed after the test, and the
 * FloatingSideMenu singleton is dismissed.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnenex.clientv2.tvremote.PacketAssembler;
import com.belnenex.clientv2.tvremote.RemoteMainActivity;
import com.belnenex.clientv2.tvremote.widget.FloatingSideMenu;
import com.belnenex.util.DeviceUtil;
import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.escreen.socket.ReceiveTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** The TV's screen on the phone (RemoteMainActivity) against the stand-in TV, and the control permission. */
@RunWith(RobolectricTestRunner.class)
public class TvScreenTest extends RemoteTestBase {
    /**
     * Filled only by build, so closeScreens can take every screen a test built through pause, stop
     * and destroy.
     */
    private final List<ActivityController<RemoteMainActivity>> screens = new ArrayList<>();
    @Rule
    public final TestName name = new TestName();

    /** The pro panel's tests have a TV whose features carry pro=1. */
    @Override
    String features() {
        // features() is called when RemoteTestBase creates the TvHost, after the rule has set the
        // name, so a test such as proPenDraws... gets sn=0x500;pro=1.
        return name.getMethodName().startsWith("pro") ? "sn=0x500;pro=1" : "sn=0x500";
    }

    @Before
    public void listen() throws Exception {
        // toolMode is static, so it is reset to 0 before each test so that no earlier test's mode
        // carries over.
        ReflectionHelpers.setStaticField(RemoteMainActivity.class, "toolMode", 0);
        com.belnenex.clientv2.tvremote.RemoteController.enabled = false;
        tv.listenScreen(48689);
        tv.listenPermission(53000);
    }

    @After
    public void closeScreens() {
        for (ActivityController<RemoteMainActivity> screen : screens) {
            // Runs each screen through the rest of its lifecycle so its receivers and threads end
            // with the test.
            screen.pause().stop().destroy();
        }
        // The side menu is a singleton that outlives the screens, so it is dismissed separately.
        FloatingSideMenu.getInstance().dismiss();
    }

    private ActivityController<RemoteMainActivity> build(Intent intent) {
        ActivityController<RemoteMainActivity> screen = Robolectric.buildActivity(RemoteMainActivity.class, intent);
        screens.add(screen);
        return screen;
    }

    private RemoteMainActivity openMirror() {
        Intent intent = new Intent(driver.app, RemoteMainActivity.class).putExtra("startMirror", true);
        return build(intent).setup().get();
    }

    private RemoteMainActivity openPro() {
        // Waits for the pro flag saved from the TV's features; building the screen earlier would
        // give the plain panel.
        assertTrue(driver.waitFor(() -> driver.app.getSharedPreferences("belnenex_preference_title", 0)
                .getBoolean("device_feature_pro", false), 3000));
        RemoteMainActivity screen = openMirror();
        assertNotNull("the pro panel", screen.findViewById(R.id.btn_pen));
        return screen;
    }

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void launcherStartPicksTheTvAndMotionGoesToItsPort() throws Exception {
        // The launcher entry resolves to RemoteMainActivity itself.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(driver.app.getPackageName());
        assertTrue(driver.app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(info -> info.activityInfo.name.equals(RemoteMainActivity.class.getName())));
        // Clearing the control connection makes the screen start without a TV, so it opens the
        // finder.
        driver.app.setControlConnection(null, null, 0);
        tv.listenSensors(12305);
        // Both the DeviceUtil flag and a shadow accelerometer are set so the screen has a sensor
        // to register for.
        DeviceUtil.setHasAccelerometer(true);
        SensorManager sensors = (SensorManager) driver.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        ActivityController<RemoteMainActivity> screen = build(new Intent(Intent.ACTION_MAIN).setClass(driver.app, RemoteMainActivity.class)).setup();
        FindDeviceActivity finder = driver.openStarted(screen.get(), FindDeviceActivity.class);
        ((EditText) finder.findViewById(R.id.edit_address)).setText("127.0.0.1:" + tv.getPort());
        finder.findViewById(R.id.btn_connect_device).performClick();
        // The screen is paused while the finder is in front and receives the finder's result in
        // that state, as it would on a phone.
        screen.pause();
        driver.returnResult(finder, screen.get());
        assertEquals(tv.getPort(), driver.app.getControlSocket().getPort());

        screen.resume();
        // two tilts, through the listener the screen registers
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0.5f, 1.5f, 9.5f}).setTimestamp(1).build());
        // The second tilt has different values so both sensor lines can be told apart.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {2.5f, 0.5f, 9.0f}).setTimestamp(2).build());
        assertTrue(driver.waitFor(() -> has("sensor 257 type 1 0.5 1.5 9.5") && has("sensor 257 type 1 2.5 0.5 9.0"), 3000));
        screen.pause();
        // Pausing the screen sends a sensor 259 command.
        assertTrue(driver.waitFor(() -> has("sensor 259"), 3000));
    }

    @Test
    public void mirrorShowsTheTvsFramesAndADragReachesItInTvPixels() {
        RemoteMainActivity screen = openMirror();
        ImageView picture = screen.findViewById(R.id.full_touchPad_mouse);
        // The first frame from the TV's screen port arrives as a 1280 x 720 bitmap.
        assertTrue(driver.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable, 5000));
        Bitmap frame = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(1280, frame.getWidth());
        assertEquals(720, frame.getHeight());

        // A point a quarter across and half down the view maps to 1280 / 4 = 320 and 720 / 2 = 360
        // in TV pixels, whatever the view's size.
        float x = picture.getWidth() / 4f;
        float y = picture.getHeight() / 2f;
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        assertTrue(driver.waitFor(() -> has("MIRRORTOUCHEVENT 1"), 3000));
        // The regex keeps only the text inside ={...} of the last MIRRORTOUCHEVENT 0 line, and the
        // split gives x and y.
        String[] point = last("MIRRORTOUCHEVENT 0").replaceAll(".*=\\{(.*)\\}.*", "$1").split(",");
        assertEquals(320, Float.parseFloat(point[0]), 0.5);
        assertEquals(360, Float.parseFloat(point[1]), 0.5);
    }

    /** Fragments joined as the phone joins them: delivered at the last index, valid when the sizes add up. */
    @Test
    public void fragmentsMakeAFrameOnlyWhenTheirSizesAddUpToTheTotal() {
        PacketAssembler assembler = new PacketAssembler();
        for (int i = 0; i < 3; i++) { // the fragments' buffer is shared: a frame cut off earlier is pushed out
            assembler.processPacket(null, fragment(0, i, 2, ""));
        }
        List<String> frames = new ArrayList<>();
        // The listener is set only after the warm-up fragments, so only the frames below are
        // recorded.
        assembler.setFrameListener((seqNo, packet, valid, debug) -> frames.add(packet.toString() + " " + valid));
        // Each row gives the total followed by the payloads for indexes 0 to 2; null marks a lost
        // fragment.
        String[][] sent = {{"6", "ab", "cd", "ef"}, {"9", "ab", "cd", "ef"}, {"6", "gh", null, "ij"}, {"6", "kl", "mn", "op"}};
        for (String[] frame : sent) {
            for (int i = 0; i < 3; i++) {
                if (frame[i + 1] != null) {
                    assembler.processPacket(null, fragment(Integer.parseInt(frame[0]), i, 2, frame[i + 1]));
                }
            }
        }
        // a wrong total is invalid; a lost fragment makes the frame come out, invalid, at the next index 0
        assertEquals(List.of("abcdef true", "abcdef false", "gh false", "klmnop true"), frames);
    }

    /**
     * Layout: two ints, a long, total, index, last index, a long, payload length, an int, then the
     * payload, 44 header bytes in a zero-filled 1450-byte packet.
     */
    private static byte[] fragment(int total, int index, int last, String payload) {
        ByteBuffer packet = ByteBuffer.allocate(1450);
        packet.putInt(1).putInt(0).putLong(0).putInt(total).putInt(index).putInt(last).putLong(0)
                .putInt(payload.length()).putInt(7).put(payload.getBytes());
        return packet.array();
    }

    @Test
    public void panelKeysVolumeKeysAndTheKeyboardTheTvAsksFor() throws Exception {
        assertTrue(driver.waitFor(() -> driver.app.getSharedPreferences("belnenex_preference_title", 0)
                .contains("device_feature_pro"), 3000));
        RemoteMainActivity screen = openMirror();
        assertNull("a TV without pro=1 gives the plain panel", screen.findViewById(R.id.btn_pen));
        click(screen, R.id.btn_home);
        click(screen, R.id.btn_back);
        // onKeyDown returns true for volume up, which goes to the TV as KEYEVENT 24.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(driver.waitFor(() -> has("KEYEVENT 3") && has("KEYEVENT 4") && has("KEYEVENT 24"), 3000));

        click(screen, R.id.btn_get_out);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_right_panel).getVisibility());
        // The side menu's view is a private field, read by reflection to check and click it.
        View sideMenu = ReflectionHelpers.getField(FloatingSideMenu.getInstance(), "view");
        assertEquals(View.VISIBLE, sideMenu.getVisibility());
        // The wait keeps this tap from falling inside the 360 ms in which the screen drops
        // repeated taps.
        Thread.sleep(400);
        sideMenu.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_right_panel).getVisibility());
        assertEquals(View.GONE, sideMenu.getVisibility());

        // The message sent here makes the screen focus its hidden input, which then forwards typed
        // text as CONTENT.
        tv.sendToPhone(1536);
        EditText input = screen.findViewById(R.id.pesudo_edittest);
        assertTrue(driver.waitFor(input::isFocused, 3000));
        input.setText("hi");
        assertTrue(driver.waitFor(() -> has("CONTENT 0 0 hi"), 3000));
        EditorInfo editor = new EditorInfo();
        // Pressing enter through the input connection sends KEYEVENT 66, the code for
        // KEYCODE_ENTER.
        KeyboardTest.enter(driver, editor, input.onCreateInputConnection(editor));
        assertTrue(driver.waitFor(() -> has("KEYEVENT 66"), 3000));
        // a keyboard's key goes down and up: one press, one key
        View window = screen.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The hardware down and up together add one KEYEVENT 66 to the one already sent, and no
        // third follows within 500 ms.
        assertTrue(driver.waitFor(() -> count("KEYEVENT 66") == 2, 3000));
        assertFalse(driver.waitFor(() -> count("KEYEVENT 66") > 2, 500));

        click(screen, R.id.btn_exit_tv);
        assertTrue(screen.isFinishing());
        // Leaving the TV screen sends MOUSEENABLEEVENT 0 twice.
        assertTrue(driver.waitFor(() -> count("MOUSEENABLEEVENT 0") == 2, 3000));
        // The screen is removed from screens once destroyed, so closeScreens does not destroy it a
        // second time.
        screens.remove(0).pause().stop().destroy();
        // a closed screen does not hear the mirror's shut broadcast
        LocalBroadcastManager.getInstance(driver.app).sendBroadcast(new Intent("com.belnenex.action.shut_tv_mirror"));
        assertFalse(driver.waitFor(() -> count("MOUSEENABLEEVENT 0") > 2, 500));
    }

    @Test
    public void proPenDrawsOnTheTvAndTheTvLocksThePen() throws Exception {
        RemoteMainActivity screen = openPro();
        click(screen, R.id.btn_pen);
        assertTrue(driver.waitFor(() -> has("DRAW 1"), 3000));
        View paint = screen.findViewById(R.id.my_paint_view);
        assertEquals(View.VISIBLE, paint.getVisibility());
        paint.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, paint.getWidth() / 2f, paint.getHeight() / 2f));
        paint.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, paint.getWidth() / 2f, paint.getHeight() / 2f));
        // The centre of the paint view arrives as 640, 360, the middle of the 1280 x 720 TV
        // picture, and a drawing sends no touch events.
        assertTrue(driver.waitFor(() -> has("PAINT_MSG 0 640.0 360.0") && has("PAINT_MSG 1"), 3000));
        assertFalse("the drawing alone", has("TOUCHEVENT") || has("MIRRORTOUCHEVENT"));

        // With the pen already on, a second click opens its settings dialog; choosing a size
        // closes it and sends the pen style.
        click(screen, R.id.btn_pen);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        settings.findViewById(R.id.bsb_back_size_03).performClick();
        assertFalse(settings.isShowing());
        assertTrue(driver.waitFor(() -> has("PEN_STYLE -65536 12"), 3000));

        click(screen, R.id.btn_eraser);
        assertTrue(driver.waitFor(() -> has("CLEAR true"), 3000));

        // The ReceiveTask reads the TV's control messages on its own thread and is stopped in
        // finally so it never outlives the test.
        ReceiveTask reader = new ReceiveTask(progress -> { }, driver.app);
        new Thread(reader).start();
        View pen = screen.findViewById(R.id.btn_pen);
        try {
            // start makes the pen unclickable and hides the paint view; stop makes it clickable
            // again.
            tv.sendControl("start");
            assertTrue(driver.waitFor(() -> !pen.isClickable(), 3000));
            assertFalse(paint.getVisibility() == View.VISIBLE);
            tv.sendControl("stop");
            assertTrue(driver.waitFor(pen::isClickable, 3000));
        } finally {
            reader.stop();
        }
    }

    @Test
    public void proFileButtonOpensTheFileBrowserOnlyWithTheStoragePermission() throws Exception {
        RemoteMainActivity screen = openPro();
        click(screen, R.id.btn_file);
        // The file button asks for storage with request code 21, and a denial answers with a
        // dialog.
        assertEquals(21, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen).getNextStartedActivity(); // Android's permission screen
        screen.onRequestPermissionsResult(21, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());

        // With storage granted, the same button opens ProFileActivity and clears the TV's drawing.
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        click(screen, R.id.btn_file);
        assertNotNull(startedScreen(screen, ProFileActivity.class));
        assertTrue(driver.waitFor(() -> has("CLEAR true"), 3000));
    }

    /** The screen button asks the TV for control on port 53000: allowed opens the camera screen, Denyed does not. */
    @Test
    public void proControlIsGrantedOnceAndRefusedOnce() throws Exception {
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
        RemoteMainActivity screen = openPro();
        click(screen, R.id.btn_screen);
        assertNotNull(startedScreen(screen, EMyLiveProActivity.class));
        assertTrue(has("Connected"));

        // From now on the TV answers control requests with Denyed, so the second click shows the
        // deny toast and opens nothing.
        tv.setPermissionReply("Denyed");
        click(screen, R.id.btn_screen);
        assertTrue(driver.waitFor(() -> driver.app.getString(R.string.control_result_deny).equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private static boolean watching() {
        // True while any live thread is named [WatchThread], the thread of the watch link.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("[WatchThread]"));
    }

    /** The watch link that an allowed control opens ends when the TV closes it. */
    @Test
    public void proWatchLinkEndsWithTheTv() throws Exception {
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
        click(openPro(), R.id.btn_screen);
        assertTrue(driver.waitFor(TvScreenTest::watching, 3000));
        // Stopping the TvHost closes the link, and the watch thread must end within 3 s.
        tv.stop();
        assertTrue(driver.waitFor(() -> !watching(), 3000));
    }

    /** After control was allowed, the watch link answers the TV's askPermission; cancelling a request sends disConnected. */
    @Test
    public void proWatchLinkAnswersAskPermissionAndCancelSendsDisconnected() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA);
        RemoteMainActivity screen = openPro();
        click(screen, R.id.btn_screen);
        assertNotNull(startedScreen(screen, EMyLiveProActivity.class));

        Thread.sleep(300);
        // The watch link receives askPermission with the requester's name; the dialog's positive
        // button answers allowed.
        tv.tellWatch("askPermission\r\nTablet\r\n");
        assertTrue(driver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 3000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> has("allowed"), 3000));

        // With the reply wait, a ProgressDialog shows; its positive button cancels the request and
        // sends disConnected.
        tv.setPermissionReply("wait");
        click(screen, R.id.btn_screen);
        assertTrue(driver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog, 3000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> has("disConnected"), 3000));
    }
}
