/*
 * Tests casting a song from the file browser when the TV's features include host=1. Once the host
 * feature is on, tapping a song sends a requestCast message; when the TV allows, the app sends
 * "Openfile Open" and the browser finishes. After setCastReply(0) the app shows the deny message
 * in a dialog, stays open and sends no second Openfile.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.belnenex.util.FeatureFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Casting from the file browser when the TV has the host feature: the TV is asked first. */
@RunWith(RobolectricTestRunner.class)
public class HostCastTest extends FilesTestBase {

    @Override
    String features() {
        return "sn=0x0;host=1";
    }

    private ProFileActivity tapFirstSong() throws Exception {
        ProFileActivity files = openFiles();
        click(files, R.id.tv_file_music);
        ListView list = files.findViewById(R.id.lv_file_list);
        // The music tab lists three songs: song.mp3, Zoo.mp3 and 1up.mp3 from the base rows.
        assertTrue(driver.waitFor(() -> list.getAdapter().getCount() == 3, 3000));
        list.performItemClick(null, 0, 0);
        return files;
    }

    @Test
    public void aCastGoesAheadWhenTheTvAllowsAndNotWhenItRefuses() throws Exception {
        // The host feature must be on before the tap, or the TV would not be asked first.
        assertTrue(driver.waitFor(FeatureFlags::isHostFeatureEnabled, 5000));
        ProFileActivity files = tapFirstSong();
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "{\"requestCast\""), 5000));
        assertTrue(driver.waitFor(() -> has("Openfile Open"), 5000));
        assertTrue(files.isFinishing());

        tv.setCastReply(0);
        ProFileActivity refused = tapFirstSong();
        String deny = refused.getString(R.string.confirm_error_message_deny);
        assertTrue(driver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && deny.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
        assertFalse(refused.isFinishing());
        // Across both taps exactly one Openfile is sent, the one the TV allowed.
        assertTrue(tv.getReceived().stream().filter(line -> line.startsWith("Openfile Open")).count() == 1);
    }
}
