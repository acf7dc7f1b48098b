/*
 * Exercises BaseCastActivity's requestCast against a simulated TV reached over a host link. setUp
 * resets the cast and mirror modes kept in GlobalState and stores the TV's host-link port in the
 * settings preferences. It then connects and builds a CastScreen. Each test calls requestCast and
 * checks what follows: the dialog, the toast or the message sent to the TV. The ready flag shows
 * whether the go-ahead callback ran.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tvhost.TvHost;

@RunWith(RobolectricTestRunner.class)
public class CastRequestTest {
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());
    private TvHost tv;
    private CastScreen screen;
    /**
     * A one-element array, so the lambda passed to requestCast can set it.
     */
    private final boolean[] ready = {false};

    /** A casting screen as the file browser and the remote screen are: BaseCastActivity's requestCast. */
    public static class CastScreen extends BaseCastActivity {
        /**
         * Any layout will do, since the tests exercise only the inherited cast logic.
         */
        @Override
        protected int getLayoutResId() {
            return android.R.layout.simple_list_item_1;
        }
    }

    @Before
    public void setUp() throws Exception {
        // GlobalState is static and outlives each test. A castMode of -1 matches neither mode the
        // tests wait for, so those waits end only once the heartbeat has set it.
        GlobalState.castMode = -1;
        GlobalState.mirrorMode = 0;
        tv = new TvHost(0, null, "sn=0x500", System.out);
        // The port returned by openHostLink is stored as host_port before HostLinkTest.connect
        // links the app to the TV.
        driver.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("host_port", tv.openHostLink(0)).commit();
        HostLinkTest.connect(driver, tv);
        screen = Robolectric.buildActivity(CastScreen.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
        tv.stop();
    }

    private AlertDialog requestCast(int type) {
        // Cleared first, so each call's outcome is read on its own.
        ready[0] = false;
        screen.requestCast(type, () -> ready[0] = true);
        // Runs the queued main-thread work, so the dialog or toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private boolean showing(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog.isShowing() && screen.getString(message).equals(shadowOf(dialog).getMessage().toString());
    }

    /** Allowed and refused casts are in HostCastTest, through the file browser. */
    @Test
    public void theWaitingDialogsButtonCancelsTheRequest() {
        // A type-2 request shows a waiting dialog while the TV is asked.
        AlertDialog waiting = requestCast(2);
        assertEquals(screen.getString(R.string.confirm_loading_title), shadowOf(waiting).getMessage().toString());
        waiting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "{\"cancelCastRequest\":true}"), 3000));
        assertFalse(waiting.isShowing());
        assertFalse(ready[0]);
    }

    @Test
    public void aTurnedScreenLeavesTheBus() {
        // recreate destroys the first instance and builds a new one, as a screen rotation does.
        ActivityController<CastScreen> turned = Robolectric.buildActivity(CastScreen.class).setup();
        CastScreen before = turned.get();
        turned.recreate();
        assertFalse(EventBus.getDefault().isRegistered(before));
        assertTrue(EventBus.getDefault().isRegistered(turned.get()));
    }

    @Test
    public void castModeFromTheHeartbeatDecidesWithoutAsking() {
        // With castMode 0 coming from the TV, a type-0 request is refused at once with a toast.
        tv.setModes(0, 1);
        assertTrue(driver.waitFor(() -> GlobalState.castMode == 0, 3000));
        requestCast(0);
        assertEquals(screen.getString(R.string.host_function_disabled), ShadowToast.getTextOfLatestToast());

        // castMode 1 lets a type-6 request through without asking the TV.
        tv.setModes(1, 1);
        assertTrue(driver.waitFor(() -> GlobalState.castMode == 1, 3000));
        requestCast(6);
        assertTrue(ready[0]);
        // Mirror requests (type 4) follow mirrorMode instead.
        requestCast(4);
        assertTrue(ready[0]);
        // Waits 1.5 seconds, so any late requestCast message would have reached the TV.
        driver.waitFor(() -> false, 1500);
        assertFalse(AppDriver.received(tv, "{\"requestCast\""));
    }
}
