/*
 * Tests the settings screen with the app's preferences file and the active network type set
 * through the shadowed ConnectivityManager before the screen is built. Switching audio off is
 * saved, and switching the pen on saves it and asks for the overlay permission. A cancelled result
 * turns the pen back off, and the About entry opens a screen showing the app name and version. On
 * a mobile network the pen, even when saved as on, is shown and stored as off.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());
    /**
     * The same preferences file the app writes, so the assertions read what the screen saved.
     */
    private final SharedPreferences preferences =
            driver.app.getSharedPreferences("belnenex_preference_title", Context.MODE_PRIVATE);

    @After
    public void tearDown() throws Exception {
        driver.close();
    }

    /**
     * The network type is set before setup because the screen reads the network while it is being
     * created.
     */
    private SettingsActivity open(int networkType) {
        ConnectivityManager manager = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED));
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void switchesAreSavedAndThePenAsksForTheOverlayPermission() {
        SettingsActivity screen = open(ConnectivityManager.TYPE_WIFI);
        CompoundButton audio = screen.findViewById(R.id.switch_audio);
        // Audio is on by default, so one click turns it off and stores false.
        assertTrue(audio.isChecked());
        audio.performClick();
        assertFalse(preferences.getBoolean("key_belnenex_transfer_audio_above_Q", true));

        // Turning the pen on stores true at once, before the overlay permission is known.
        screen.findViewById(R.id.switch_brush).performClick();
        assertTrue(preferences.getBoolean("key_belnenex_pen_in_sharing", false));
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // the permission was not given: the pen is reported off, and the switch shows it
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(preferences.getBoolean("key_belnenex_pen_in_sharing", true));
        assertFalse(((CompoundButton) screen.findViewById(R.id.switch_brush)).isChecked());

        screen.findViewById(R.id.settings_about).performClick();
        Intent about = shadow.getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The About screen's text must contain the app name followed by version 7.9.6.
        assertTrue(AppDriver.screenText(aboutScreen).contains(screen.getString(R.string.app_name) + " 7.9.6"));
    }

    @Test
    public void penIsTurnedOffWithoutWifi() {
        // The pen is stored as on before the screen opens, so its turning off can only come from
        // the mobile network check.
        preferences.edit().putBoolean("key_belnenex_pen_in_sharing", true).apply();
        SettingsActivity screen = open(ConnectivityManager.TYPE_MOBILE);
        assertFalse(((CompoundButton) screen.findViewById(R.id.switch_brush)).isChecked());
        assertFalse(preferences.getBoolean("key_belnenex_pen_in_sharing", true));
    }
}
