/*
 * Drives the TV remote's apps screens against a simulated TV, and separately checks the binary
 * app-list reply. The first three tests run through the shared base class. Each opens a screen and
 * triggers a list request. It then polls two things until the expected state appears or a timeout
 * passes: the commands the TV received, through count and has, and the screen's grid. The last
 * test builds replies byte by byte with le, field and reply and hands them straight to
 * AppInfoLoader, so its length check and parser are tested with no network involved.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.GridView;

import com.belnenex.clientv2.tvremote.AppInfoLoader;
import com.belnenex.clientv2.tvremote.AppsHelperActivity;
import com.belnenex.clientv2.tvremote.NewRemoteMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AppListTest extends RemoteTestBase {

    @Test
    public void appsTabListsStartsAndUninstallsTheTvsApps() throws Exception {
        NewRemoteMainActivity remote = openRemote();
        GridView grid = remote.findViewById(R.id.appView);
        // The next list the TV sends is damaged, so the first reply must be rejected and the
        // request repeated; the count of 2 below depends on this.
        tv.garbleNextAppList();
        click(remote, R.id.app);
        // The garbled reply is refused and the list asked for again.
        assertTrue(driver.waitFor(() -> grid.getAdapter().getCount() == 3, 8000));
        assertEquals(2, count("GETAPPINFOSEVNET"));
        assertTrue(AppDriver.screenText(remote).containsAll(java.util.Arrays.asList("Video", "Settings", "Music")));
        assertTrue("cached in the phone's storage", inStorage("AppsInfoIp").exists());

        // Switching to another tab and back must not ask the TV again, because the first
        // successful fetch saved the list.
        click(remote, R.id.shubiao);
        click(remote, R.id.app);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(2, count("GETAPPINFOSEVNET")); // from the cache

        // Position 0 is Video; a short tap sends the start command with its package name.
        grid.performItemClick(null, 0, 0);
        assertTrue(driver.waitFor(() -> has("STARTAPPEVNET tv.app.video"), 2000));

        Dialog before = ShadowDialog.getLatestDialog();
        // Position 1 is Settings, which the remote refuses to uninstall, so no new dialog appears.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        assertSame(before, ShadowDialog.getLatestDialog()); // Settings cannot be removed
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> has("uninstallApp tv.app.video"), 2000));

        // After the uninstall, reopening the tab makes a third fetch, and the TV now lists two
        // apps.
        click(remote, R.id.app);
        assertTrue(driver.waitFor(() -> count("GETAPPINFOSEVNET") == 3 && grid.getAdapter().getCount() == 2, 8000));
        assertFalse(AppDriver.screenText(remote).contains("Video"));
    }

    @Test
    public void appsScreenListsTheAppsAndATapStartsOne() throws Exception {
        // The TV holds back its next list for 1.5 seconds, which leaves a window in which the
        // control link stays marked busy.
        tv.delayNextAppList(1500);
        AppsHelperActivity apps = open(Robolectric.buildActivity(AppsHelperActivity.class));
        GridView grid = apps.findViewById(R.id.GridView);
        assertTrue(driver.waitFor(() -> has("GETAPPINFOSEVNET"), 3000));
        assertTrue("the heartbeat leaves the reply alone", GlobalState.controlLinkBusy);
        assertTrue(driver.waitFor(() -> grid.getAdapter().getCount() == 3, 8000));
        assertFalse(GlobalState.controlLinkBusy);
        // A refresh keeps the shown apps until the new list is in.
        tv.delayNextAppList(1500);
        // Menu item 0 asks the TV for the list again.
        shadowOf(apps).clickMenuItem(0);
        assertTrue(driver.waitFor(() -> count("GETAPPINFOSEVNET") == 2, 3000));
        // The count never leaves 3 during half a second, so the old apps stay on screen while the
        // refresh is delayed.
        assertFalse(driver.waitFor(() -> grid.getAdapter().getCount() != 3, 500));
        assertTrue(driver.waitFor(() -> !GlobalState.controlLinkBusy, 3000));
        driver.pump();
        // Position 2 is Music; starting an app also closes this screen.
        grid.performItemClick(null, 2, 2);
        assertTrue(driver.waitFor(() -> has("STARTAPPEVNET tv.app.music"), 2000));
        assertTrue(apps.isFinishing());
    }

    @Test
    public void appFetchesEndOnceTheTvIsGone() throws Exception {
        NewRemoteMainActivity remote = openRemote();
        // The TV is stopped before the tab is opened, so the fetch can never get a reply.
        tv.stop();
        click(remote, R.id.app);
        remote.finish();
        // Fetch threads are found by the simple name of their class among all live threads.
        assertTrue("the remote's fetch ends with it", driver.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("AppInfoFetcher")), 3000));
        AppsHelperActivity apps = open(Robolectric.buildActivity(AppsHelperActivity.class));
        assertTrue("the apps screen gives up", driver.waitFor(apps::isFinishing, 8000));
    }

    /**
     * Writes v as four bytes, low byte first; for example le(76) is {76, 0, 0, 0} and le(300) is
     * {44, 1, 0, 0}.
     */
    private static byte[] le(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /**
     * Writes one length-prefixed field: its length through le, then the bytes themselves.
     */
    private static void field(ByteArrayOutputStream out, byte[] value) {
        out.write(le(value.length), 0, 4);
        out.write(value, 0, value.length);
    }

    /** Two apps in the TV's reply format, the second one cut short if asked. */
    private static byte[] reply(int flagsLength, boolean cutLastApp) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String name : new String[] {"One", "Two"}) {
            field(body, name.getBytes(StandardCharsets.UTF_8));
            field(body, ("tv." + name).getBytes(StandardCharsets.UTF_8));
            field(body, new byte[] {'1'});
            field(body, new byte[flagsLength]);
            field(body, new byte[] {1, 2});
        }
        // With flagsLength 4 each app takes 7 + 10 + 5 + 8 + 6 = 36 bytes, so the body is 72.
        // Cutting drops the last 3 bytes, which lie inside the second app's icon field, leaving
        // 69.
        int length = body.size() - (cutLastApp ? 3 : 0);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The header counts its own 4 bytes: 72 + 4 = 76 for a whole reply and 73 for a cut one,
        // so a cut reply still passes the length check.
        all.write(le(length + 4), 0, 4);
        all.write(body.toByteArray(), 0, length);
        return all.toByteArray();
    }

    @Test
    public void replyIsValidOnlyWithItsExactLengthAndParsesWhatIsWhole() {
        AppInfoLoader loader = new AppInfoLoader();
        byte[] good = reply(4, false);
        assertTrue(loader.isValid(good));
        // One extra byte makes the total disagree with the header.
        assertFalse(loader.isValid(java.util.Arrays.copyOf(good, good.length + 1)));
        // Three bytes cannot even hold the 4-byte header.
        assertFalse(loader.isValid(new byte[] {3, 0, 0}));

        // A flags field longer than its 4 bytes is stepped over whole.
        loader.parseApps(reply(6, false));
        assertEquals(2, loader.apps.size());
        assertEquals("tv.Two", loader.apps.get(1).packageName);
        assertEquals(0, loader.apps.get(1).flags);
        assertEquals(2, loader.apps.get(1).icon.length);

        // A cut reply keeps the apps that came whole.
        loader.reset();
        loader.parseApps(reply(4, true));
        assertEquals(1, loader.apps.size());
        assertEquals("One", loader.apps.get(0).name);
    }
}
