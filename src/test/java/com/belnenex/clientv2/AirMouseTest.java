/*
 * Robolectric tests of the air-mouse screen against a local TV host, checking the text commands
 * that host receives. One test drives tilts, taps, keys, volume, sensitivity and the keyboard from
 * an open remote. The other opens the screen from the launcher with no link, connects through the
 * device finder, and checks that the link is dropped when the screen finishes. driver.waitFor
 * pumps the looper and started services until each expected command shows up or two seconds pass.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.clientv2.tvremote.KeyboardActivity;
import com.belnenex.clientv2.tvremote.NewRemoteMainActivity;
import com.belnenex.util.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class AirMouseTest extends RemoteTestBase {

    /**
     * Robolectric's shadow of the app's sensor manager, where test sensors are added and events
     * are injected.
     */
    private ShadowSensorManager sensors() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        return shadowOf(manager);
    }

    /**
     * Builds an event with the given values for the default sensor of that type and hands it to
     * the listeners registered for that sensor.
     */
    private void tilt(int type, float... values) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(type);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    @Test
    public void tiltButtonsAndVolumeReachTheTvFromTheRemote() throws Exception {
        // tilt finds sensors through getDefaultSensor, so every type it uses must be added here
        // first.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        DeviceUtil.setHasGyroscope(true); // as the app reports a phone with a gyroscope at its start
        NewRemoteMainActivity remote = openRemote();
        assertEquals(View.VISIBLE, remote.findViewById(R.id.rl_air_mouse).getVisibility());
        // Set before the air-mouse screen opens; its volume bar is later checked to start at 17.
        NewRemoteMainActivity.volumeLevel = 17;
        click(remote, R.id.button_airmouse);
        Intent started = startedScreen(remote, AirMouseActivity.class);
        assertNotNull(started);
        AirMouseActivity air = open(Robolectric.buildActivity(AirMouseActivity.class, started));
        // The screen's opening request must reach the TV before any tilt is sent.
        assertTrue(driver.waitFor(() -> has("GETFBINFO 1"), 2000));
        Thread.sleep(200); // the pointer then starts at the centre of the TV's 1920 x 1080 screen

        // A flat reading, then a changed one, which is expected to produce a pointer command.
        tilt(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
        tilt(Sensor.TYPE_ACCELEROMETER, 3f, 2f, 9.8f);
        assertTrue(driver.waitFor(() -> has("AIRMOUSEEVNET"), 2000));
        // after a tap, tilts go without a button again
        View pad = air.findViewById(R.id.full_touchPad_mouse);
        RemoteScreenTest.touch(pad, MotionEvent.ACTION_DOWN, 1, 1);
        RemoteScreenTest.touch(pad, MotionEvent.ACTION_UP, 1, 1);
        // Counting after the tap's release lets the next wait recognise only the tilt's command.
        assertTrue(driver.waitFor(() -> last("AIRMOUSEEVNET").endsWith(" 1"), 2000)); // the tap's up
        int sent = count("AIRMOUSEEVNET");
        Thread.sleep(5);
        tilt(Sensor.TYPE_ACCELEROMETER, 6f, 4f, 9.8f);
        assertTrue(driver.waitFor(() -> count("AIRMOUSEEVNET") > sent, 2000));
        // -1 marks no button held, while the tap's release ended in 1.
        assertTrue(last("AIRMOUSEEVNET").endsWith(" -1"));
        Thread.sleep(50); // the gyroscope sends at most every (1 - sensitivity) * 100 ms
        tilt(Sensor.TYPE_GYROSCOPE, 1f, 0f, 1f);
        // Expected position: x 1 and z 1 move the pointer from the 960, 540 centre by two pixels
        // left and up.
        assertTrue(driver.waitFor(() -> has("GYROSCOPEEVENT 958.0 538.0 -1"), 2000));

        // Back and home act on the finger lifting. The host should see Android key codes 4 and 3.
        RemoteScreenTest.touch(air.findViewById(R.id.back), MotionEvent.ACTION_UP, 1, 1);
        RemoteScreenTest.touch(air.findViewById(R.id.home), MotionEvent.ACTION_UP, 1, 1);
        assertTrue(driver.waitFor(() -> has("KEYEVENT 4") && has("KEYEVENT 3"), 2000));

        SeekBar volume = air.findViewById(R.id.vol_progresss);
        assertEquals(17, volume.getProgress());
        volume.setProgress(21);
        // The listener is called by hand, as a user's release would trigger it, to send the new
        // level.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertTrue(driver.waitFor(() -> has("MediaControl setVolume 21"), 2000));

        ((SeekBar) air.findViewById(R.id.seekfactor)).setProgress(50);
        // Progress 50 is shown as sensitivity 0.50.
        assertEquals("Sensitivity: 0.50", ((TextView) air.findViewById(R.id.tiptext)).getText().toString());

        RemoteScreenTest.touch(air.findViewById(R.id.keyboard), MotionEvent.ACTION_UP, 1, 1);
        assertNotNull(startedScreen(air, KeyboardActivity.class));

        // Finishing the screen should tell the TV the mouse mode is off.
        air.finish();
        assertTrue(driver.waitFor(() -> has("MOUSEENABLEEVENT 0"), 2000));
    }

    @Test
    public void launcherEntryPicksATvFirstAndDropsTheLinkOnClose() throws Exception {
        // Kept to show that connecting created a new socket.
        Socket before = driver.app.getControlSocket();
        // A plain MAIN intent, as from the launcher, gives the screen no TV, so it starts the
        // device finder for a result.
        AirMouseActivity air = open(Robolectric.buildActivity(AirMouseActivity.class, new Intent(Intent.ACTION_MAIN)));
        ShadowActivity shadowAir = shadowOf(air);
        ShadowActivity.IntentForResult request = shadowAir.getNextStartedActivityForResult();
        FindDeviceActivity finder = Robolectric.buildActivity(FindDeviceActivity.class, request.intent).setup().get();
        ((EditText) finder.findViewById(R.id.edit_address)).setText("127.0.0.1:" + tv.getPort());
        finder.findViewById(R.id.btn_connect_device).performClick();
        // Robolectric does not return results itself, so the finder's code and intent are handed
        // back by hand.
        shadowAir.receiveResult(request.intent, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());

        assertNotSame(before, driver.app.getControlSocket());
        // Exactly two such commands are expected after the new connection.
        assertTrue(driver.waitFor(() -> count("SWICHEVENT 0") == 2, 2000));
        air.finish();
        // Finishing this launcher-started screen clears the app's control socket.
        assertNull(driver.app.getControlSocket());
    }
}
