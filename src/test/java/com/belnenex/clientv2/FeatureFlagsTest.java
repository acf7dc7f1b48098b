/*
 * Checks how ContextApp.setDeviceInfo reads a TV's feature text and what it leaves behind. The
 * enabled and heartbeat flags go to FeatureFlags, the pro and windows flags go to preferences, and
 * the sn serial feeds the supported-device check. Each call replaces everything the previous text
 * set.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnenex.util.FeatureFlags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsTest {
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        driver.close();
    }

    @Test
    public void featuresAreReadAsNameValueItems() {
        // Items may be separated by ';', ',', spaces or a line break, and 1 or 0 is read as on or
        // off.
        driver.app.setDeviceInfo("sn=0x500; enabled=1,heartbeat=0\r\n");
        assertTrue(FeatureFlags.isEnabled());
        assertTrue(FeatureFlags.isHeartBeatDisabled());

        // A word without '=' is ignored.
        driver.app.setDeviceInfo("enabled=0 heartbeat=1 junk");
        assertFalse(FeatureFlags.isEnabled());
        assertFalse(FeatureFlags.isHeartBeatDisabled());

        // A new feature text replaces the old one.
        driver.app.setDeviceInfo("sn=0x500");
        assertFalse(FeatureFlags.isEnabled());
        assertFalse(FeatureFlags.isHeartBeatDisabled());
    }

    @Test
    public void proAndWindowsAreKeptForTheScreensThatReadThem() {
        SharedPreferences prefs = driver.app.getSharedPreferences("belnenex_preference_title", Context.MODE_PRIVATE);
        driver.app.setDeviceInfo("sn=0x500;pro=1;windows=0");
        assertTrue(prefs.getBoolean("device_feature_pro", false));
        assertFalse(prefs.getBoolean("device_feature_windows", true));
        // the next TV's features replace them
        driver.app.setDeviceInfo("sn=0x500 windows=1");
        // pro is missing from the new text, so it reads false rather than its old true.
        assertFalse(prefs.getBoolean("device_feature_pro", true));
        assertTrue(prefs.getBoolean("device_feature_windows", false));
    }

    @Test
    public void supportedDeviceNeedsSerialBitsEightAndTen() {
        // 0x500 is 0x400 | 0x100, so bits 10 and 8 are set. 0xFD00 also has both bits. 0x400 and
        // 0x100 each lack one of them, and a text with no sn fails.
        driver.app.setDeviceInfo("sn=0x500");
        assertTrue(ContextApp.isSupportedDevice());
        driver.app.setDeviceInfo("model=x sn=0xFD00");
        assertTrue(ContextApp.isSupportedDevice());
        driver.app.setDeviceInfo("sn=0x400");
        assertFalse(ContextApp.isSupportedDevice());
        driver.app.setDeviceInfo("sn=0x100");
        assertFalse(ContextApp.isSupportedDevice());
        driver.app.setDeviceInfo("enabled=1");
        assertFalse(ContextApp.isSupportedDevice());
    }
}
