/*
 * Checks the remote control screen and RemoteController against the TvHost that RemoteTestBase
 * connects, by reading the text commands the TV receives. The first test walks the touch pad, the
 * slide strips, the mirror pad, the key tab, the volume key and seek bar, and a user button bound
 * through an app picker. It also shows that the binding survives into a new screen. The second
 * test drives RemoteController directly to show which repeated moves are dropped and which events
 * always go out.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;


import com.belnenex.clientv2.tvremote.NewRemoteMainActivity;
import com.belnenex.clientv2.tvremote.RemoteController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteScreenTest extends RemoteTestBase {

    /**
     * Builds a single-pointer event stamped with the current uptime, dispatches it and recycles
     * it, since obtain takes events from a shared pool.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tabsPadsStripsKeysVolumeAndUserButtonReachTheTv() throws Exception {
        NewRemoteMainActivity remote = openRemote();
        // Opening the screen sends SWICHEVENT 0, the touch-pad mode.
        assertTrue(driver.waitFor(() -> has("SWICHEVENT 0"), 2000));
        // This phone has no motion sensor: no air mouse.
        assertEquals(View.GONE, remote.findViewById(R.id.rl_air_mouse).getVisibility());

        // ACTION_DOWN is 0, so a touch-pad press arrives as TOUCHEVENT 0 followed by its
        // coordinates in the [={...} part.
        touch(remote.findViewById(R.id.touch_pad), MotionEvent.ACTION_DOWN, 10, 20);
        assertTrue(driver.waitFor(() -> has("TOUCHEVENT 0 [={"), 2000));
        // In SLIDEEVENT the first number is the strip (0 bottom, 1 right) and the second is the
        // action, so a down on the bottom strip gives 0 0 and an up on the right strip gives 1 1.
        touch(remote.findViewById(R.id.bottom_panel), MotionEvent.ACTION_DOWN, 30, 5);
        touch(remote.findViewById(R.id.right_panel), MotionEvent.ACTION_UP, 5, 30);
        assertTrue(driver.waitFor(() -> has("SLIDEEVENT 0 0 [={") && has("SLIDEEVENT 1 1 [={"), 2000));

        // The chumo tab switches to mode 1, after which the slide pad sends MIRRORTOUCHEVENT
        // instead of TOUCHEVENT.
        click(remote, R.id.chumo);
        assertTrue(driver.waitFor(() -> has("SWICHEVENT 1"), 2000));
        touch(remote.findViewById(R.id.slide_pad), MotionEvent.ACTION_DOWN, 10, 20);
        assertTrue(driver.waitFor(() -> has("MIRRORTOUCHEVENT 0 [={"), 2000));

        click(remote, R.id.anjian);
        assertEquals(View.VISIBLE, remote.findViewById(R.id.keys_id).getVisibility());
        remote.findViewById(R.id.key_home).performClick();
        remote.findViewById(R.id.key_right).performClick();
        // KEYCODE_HOME is 3 and KEYCODE_DPAD_RIGHT is 22.
        assertTrue(driver.waitFor(() -> has("KEYEVENT 3") && has("KEYEVENT 22"), 2000));

        // volumeLevel is static, so it is set to 10 here to make a volume-up step predictably
        // produce 11.
        NewRemoteMainActivity.volumeLevel = 10;
        remote.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(driver.waitFor(() -> has("MediaControl setVolume 11"), 2000));
        SeekBar volume = remote.findViewById(R.id.vol_progresss);
        assertEquals(11, volume.getProgress());
        volume.setProgress(25);
        // The screen is the seek bar's listener, so calling onStopTrackingTouch directly sends the
        // value set just before.
        remote.onStopTrackingTouch(volume);
        assertTrue(driver.waitFor(() -> has("MediaControl setVolume 25"), 2000));

        // An unbound button opens the picker with the TV's apps; the choice is kept and started.
        click(remote, R.id.keybutton_userdefine01);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(R.id.appView);
        // The picker grid fills once the TV's app list arrives; it is waited on until it holds 3
        // apps.
        assertTrue(driver.waitFor(() -> grid.getAdapter().getCount() == 3, 8000));
        // The item at position 2 is the Music app, whose package tv.app.music is sent when the
        // bound button is clicked.
        grid.performItemClick(null, 2, 2);
        assertEquals("Music", ((android.widget.TextView) remote.findViewById(R.id.keybutton_userdefine01)).getText().toString());
        click(remote, R.id.keybutton_userdefine01);
        assertTrue(driver.waitFor(() -> has("STARTAPPEVNET tv.app.music"), 2000));
        remote.finish();

        // A fresh screen instance shows the binding, so the choice was stored rather than held by
        // the first screen.
        NewRemoteMainActivity again = openRemote();
        assertEquals("Music", ((android.widget.TextView) again.findViewById(R.id.keybutton_userdefine01)).getText().toString());
    }

    @Test
    public void movesAreThrottledButDownAndUpAlwaysGoOut() throws Exception {
        // Trace: two close slide moves give one SLIDEEVENT 0 2 and the down still gives SLIDEEVENT
        // 0 0; in mode 0 both touch moves arrive as TOUCHEVENT 2; in mode 1, even after 60 ms,
        // only one of two moves arrives, while the down always does.
        RemoteController controller = new RemoteController(driver.app);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, 2, 0);
        controller.sendSlide(move, 0);
        controller.sendSlide(move, 0);
        controller.sendSlide(down, 0);
        controller.switchMode(0);
        controller.sendTouch(move);
        controller.sendTouch(move);
        controller.switchMode(1);
        Thread.sleep(60);
        controller.sendTouch(move);
        controller.sendTouch(move);
        controller.sendTouch(down);
        // The counts below are read only after KEYEVENT 3, the last command sent, has arrived.
        controller.sendKey(KeyEvent.KEYCODE_HOME);
        assertTrue(driver.waitFor(() -> has("KEYEVENT 3"), 2000));
        assertEquals(1, count("SLIDEEVENT 0 2 "));
        assertEquals(1, count("SLIDEEVENT 0 0 "));
        assertEquals(2, count("TOUCHEVENT 2 "));
        assertEquals(1, count("MIRRORTOUCHEVENT 2 "));
        assertEquals(1, count("MIRRORTOUCHEVENT 0 "));
    }
}
