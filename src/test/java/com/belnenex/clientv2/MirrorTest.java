/*
 * Tests screen mirroring from MainActivity to a TvHost that listens on MirrorSession.PORT, with
 * ScreenCompositor shadowing the captured screen so the test sets what the phone shows.
 * startMirroring plays the capture consent and returns the running
 * AndroidMirrorScreenCaptureService. tvShows then paints the screen one colour and waits for the
 * TV to receive a matching new frame. The tests drive the service through its notification button,
 * the TV's cut, a dropped video link, the TV stopping and a stop broadcast, and read the
 * foreground notification's text to learn its state. Others check the pen overlay the service adds
 * when the pen preference is on, and the byte layout of PresentationTime.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.MirrorSession;
import com.belnenex.mirror.PresentationTime;
import com.zalletia.escreen.storage.DensityUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import phonescreen.ScreenCompositor;
import tvhost.TvHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenCompositor.class, ScreenCompositor.CapturedImage.class})
public class MirrorTest {
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());
    // Set only once startMirroring runs, hence the null check in tearDown.
    private TvHost tv;
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        driver.close();
        if (tv != null) {
            tv.stop();
        }
    }

    /** Plays Android's capture dialog: the user grants it, and the result carries a projection. */
    private static Intent grantedCapture() {
        // The proxy answers true for boolean methods, 0 for int methods and null for all others.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(MirrorTest.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? (Object) 0 : null);
        // Returning the proxy from queryLocalInterface lets an AIDL stub's asInterface take it
        // straight from this binder without a remote call.
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        // The result intent carries the binder under EXTRA_MEDIA_PROJECTION.
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, (IBinder) token);
    }

    private AndroidMirrorScreenCaptureService startMirroring() throws Exception {
        // Android loops the service's silent sound. Under ShadowMediaPlayer each loop doubles the
        // pending events, so the sound is given a length that no test outlasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        tv = new TvHost(0, null, "sn=0x0", System.out);
        tv.listenMirror(MirrorSession.PORT);
        main = driver.launch();
        driver.connectTo(tv.getPort());
        // startScreenCaptureQ asks Android for capture consent; the test takes that request and
        // answers it RESULT_OK with the granted intent, as the user's tap would.
        main.startScreenCaptureQ();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, grantedCapture());
        // After the pump the capture service must be running; the running instance comes from the
        // driver's service map.
        driver.pump();
        assertTrue(driver.isRunning(AndroidMirrorScreenCaptureService.class));
        return (AndroidMirrorScreenCaptureService) driver.services.get(AndroidMirrorScreenCaptureService.class).get();
    }

    private static String notificationText(AndroidMirrorScreenCaptureService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Inflating the notification's RemoteViews gives the view the user would see, so its
        // tv_content text tells whether the button now starts or stops mirroring.
        View view = notification.contentView.apply(service, null);
        return ((TextView) view.findViewById(R.id.tv_content)).getText().toString();
    }

    /** The phone's screen shows a picture of one colour until the TV has a new frame of it. */
    private boolean tvShows(int color) {
        return tvShows(color, 5000);
    }

    private boolean tvShows(int color, long millis) {
        DisplayMetrics metrics = driver.app.getResources().getDisplayMetrics();
        Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        screen.eraseColor(color);
        // Frames are counted from before the call, so only a frame received after it can match.
        int before = tv.getFrames();
        return driver.waitFor(() -> {
            // The screen is shown again on every poll, so the capture keeps getting the colour
            // until the wait ends.
            ScreenCompositor.show(screen);
            BufferedImage frame = tv.getLastFrame();
            // A frame passes when it is as wide as the screen and the blue channel of its centre
            // pixel is within 16 of the colour's blue; for Color.BLUE that means blue above 239.
            return tv.getFrames() > before && frame.getWidth() == metrics.widthPixels
                    && Math.abs((frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2) & 0xFF) - Color.blue(color)) < 16;
        }, millis);
    }

    @Test
    public void screenReachesTheTvAndTheNotificationButtonStopsAndStartsIt() throws Exception {
        AndroidMirrorScreenCaptureService service = startMirroring();
        // The success toast names the TV through getExtraInfo, and the notification then offers to
        // stop.
        assertTrue(driver.waitFor(() -> main.getString(R.string.mirror_to_success, driver.app.getExtraInfo()).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(main.getString(R.string.mirror_description_stop), notificationText(service));
        assertTrue(tvShows(Color.BLUE));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        View button = notification.contentView.apply(service, null).findViewById(R.id.on_off);
        // The on_off button stops mirroring; the notification is read again each time because its
        // label changes with the state.
        button.performClick();
        assertTrue(driver.waitFor(() -> !AndroidMirrorScreenCaptureService.isMirroring(), 5000));
        assertEquals(main.getString(R.string.mirror_description_start), notificationText(service));

        shadowOf(service).getLastForegroundNotification().contentView.apply(service, null).findViewById(R.id.on_off).performClick();
        assertTrue(driver.waitFor(() -> AndroidMirrorScreenCaptureService.isMirroring()
                && main.getString(R.string.mirror_description_stop).equals(notificationText(service)), 5000));
        assertTrue(tvShows(Color.GREEN));

        // the TV's user ends it: no frame goes out, and one tap starts it again
        tv.cutMirror();
        assertTrue(driver.waitFor(() -> main.getString(R.string.mirror_description_start).equals(notificationText(service)), 5000));
        // Within 1.5 s no new red frame may reach the TV while mirroring is cut.
        assertFalse(tvShows(Color.RED, 1500));
        shadowOf(service).getLastForegroundNotification().contentView.apply(service, null).findViewById(R.id.on_off).performClick();
        assertTrue(driver.waitFor(AndroidMirrorScreenCaptureService::isMirroring, 5000));
        assertTrue(tvShows(Color.RED));
        // the control link's end stops it
        service.sendBroadcast(new Intent("com.belnenex.mirror.stopmirror").setPackage(service.getPackageName()));
        assertTrue(driver.waitFor(() -> !AndroidMirrorScreenCaptureService.isMirroring(), 5000));
    }

    @Test
    public void brokenPicturesAreRetriedWhileTheTvIsThereAndStopWhenItIsGone() throws Exception {
        AndroidMirrorScreenCaptureService service = startMirroring();
        assertTrue(tvShows(Color.BLUE));
        // After the TV drops the video link the service stays on, and the next colour must still
        // arrive.
        tv.dropVideo();
        assertTrue(tvShows(Color.RED));
        assertTrue(AndroidMirrorScreenCaptureService.isMirroring());

        // Once the whole TV host stops, mirroring ends and the notification offers to start again.
        tv.stop();
        assertTrue(driver.waitFor(() -> !AndroidMirrorScreenCaptureService.isMirroring(), 5000));
        assertEquals(main.getString(R.string.mirror_description_start), notificationText(service));
    }

    private AndroidMirrorScreenCaptureService startWithPen(boolean on) throws Exception {
        // The pen preference, in the app's shared preferences, decides which overlay
        // startMirroring gets; overlays also need the draw-over-apps permission.
        driver.app.getSharedPreferences("belnenex_preference_title", Context.MODE_PRIVATE).edit()
                .putBoolean("key_belnenex_pen_in_sharing", on).apply();
        ShadowSettings.setCanDrawOverlays(true);
        return startMirroring();
    }

    private View overlayWindow(int id) {
        WindowManager manager = (WindowManager) driver.app.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
        // Returns the first window held by the shadow window manager that contains the given id;
        // get() throws if none does.
        return windows.stream().filter(window -> window.findViewById(id) != null).findFirst().get();
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The colour of each stroke the drawing layer draws. */
    private static List<Integer> strokes(View paintView) {
        // A 100×100 bitmap gives a canvas to draw on; the shadow canvas records the paint of each
        // drawn path, and the list keeps their colours in order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        paintView.draw(canvas);
        ShadowCanvas shadow = Shadow.extract(canvas);
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < shadow.getPathPaintHistoryCount(); i++) {
            colors.add(shadow.getDrawnPathPaint(i).getColor());
        }
        return colors;
    }

    private static void stroke(View paintView) {
        // Down at (10,10), a move to (60,80) and up there make one stroke.
        touch(paintView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(paintView, MotionEvent.ACTION_MOVE, 60, 80);
        touch(paintView, MotionEvent.ACTION_UP, 60, 80);
    }

    @Test
    public void penDrawsOverTheMirroredScreen() throws Exception {
        startWithPen(true);
        View menu = overlayWindow(R.id.pen);
        View paint = overlayWindow(R.id.paint_view).findViewById(R.id.paint_view);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) menu.getLayoutParams();
        // With the pen on, the menu window is 50 dp wide and the invisible pixel view is hidden.
        assertEquals(DensityUtil.dip2px(driver.app, 50), params.width);
        assertEquals(View.GONE, menu.findViewById(R.id.iv_pixel).getVisibility());

        // Tapping the pen shows the drawing layer and the colour palette; choosing blue then hides
        // the palette and sets the window height to 400.
        menu.findViewById(R.id.pen).performClick();
        assertEquals(View.VISIBLE, paint.getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.red).getVisibility());
        menu.findViewById(R.id.blue).performClick();
        assertEquals(View.GONE, menu.findViewById(R.id.red).getVisibility());
        assertEquals(400, params.height);
        stroke(paint);
        // Blue strokes are drawn as 0xFF00C2FF.
        assertEquals(Arrays.asList(0xFF00C2FF), strokes(paint));

        // change_color opens the palette again, and starting a stroke closes it, leaving two
        // strokes recorded.
        menu.findViewById(R.id.change_color).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.red).getVisibility());
        stroke(paint);
        assertEquals(View.GONE, menu.findViewById(R.id.red).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.change_color).getVisibility());
        assertEquals(2, strokes(paint).size());

        // dragged to the left half, the button snaps to the left edge
        View pen = menu.findViewById(R.id.pen);
        int screenWidth = driver.app.getResources().getDisplayMetrics().widthPixels;
        // The drag starts 20 px from the right edge and ends at x=40, in the left half.
        touch(pen, MotionEvent.ACTION_DOWN, screenWidth - 20, 300);
        touch(pen, MotionEvent.ACTION_MOVE, 40, 320);
        touch(pen, MotionEvent.ACTION_UP, 40, 320);
        assertEquals(screenWidth, params.x);

        // Tapping the pen again hides the drawing layer and clears its strokes.
        pen.performClick();
        driver.pump();
        assertEquals(View.GONE, paint.getVisibility());
        assertTrue(strokes(paint).isEmpty());
    }

    @Test
    public void withThePenOffTheOverlayIsAnInvisibleSpot() throws Exception {
        startWithPen(false);
        View menu = overlayWindow(R.id.pen);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) menu.getLayoutParams();
        // With the pen off, the overlay is a 10×10 window showing only iv_pixel.
        assertEquals(10, params.width);
        assertEquals(10, params.height);
        assertEquals(View.GONE, menu.findViewById(R.id.pen).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.iv_pixel).getVisibility());
    }

    @Test
    public void presentationTimeIsTheFractionThenTheSeconds() {
        ByteBuffer buffer = ByteBuffer.allocate(10);
        // 3250 ms is 3 s plus 0.25 s; the quarter as a 32-bit fraction is 0.25 × 2^32 =
        // 0x40000000, written at offset 2 before the seconds at offset 6.
        PresentationTime.fromMillis(3250).writeTo(buffer, 2);
        assertEquals(0x40000000, buffer.getInt(2));
        assertEquals(3, buffer.getInt(6));
    }
}
