/*
 * Covers saving a phone file to the TV from the file browser. A long press asks for confirmation,
 * sends a Savefile command and starts CopyFileActivity, which polls with CopyControl and shows the
 * TV's progress until the copy is done. A second test checks that a copy screen destroyed early
 * sends no poll. A third checks that ThumbnailCache.decodeSampled halves a picture larger than the
 * target size. The screens, storage and pictures come from FilesTestBase.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveToTvTest extends FilesTestBase {

    @Test
    public void longPressSavesTheFileAndShowsTheTvsProgressUntilDone() throws Exception {
        ProFileActivity files = openFiles();
        // The music tab lists three files, waited on below before the first one is long-pressed.
        click(files, R.id.tv_file_music);
        ListView list = files.findViewById(R.id.lv_file_list);
        assertTrue(driver.waitFor(() -> list.getAdapter().getCount() == 3, 3000));
        // The long-click listener is called directly for position 0, the file named in the
        // question.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(ask).getMessage().toString().endsWith("song.mp3?"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String song = new File(storage, "Music/song.mp3").getAbsolutePath();
        // The path goes out encoded by PathEncoder and followed by the file's MIME type.
        assertTrue(driver.waitFor(() -> has("Savefile Save " + PathEncoder.encode(song) + " audio/mpeg"), 3000));

        // The copy screen is opened by hand from the intent the browser started, carrying the full
        // path in saveFile.
        Intent started = startedScreen(files, CopyFileActivity.class);
        assertEquals(song, started.getStringExtra("saveFile"));
        CopyFileActivity copy = open(Robolectric.buildActivity(CopyFileActivity.class, started));
        ProgressBar bar = copy.findViewById(R.id.progress);
        assertEquals("song.mp3", ((TextView) copy.findViewById(R.id.textview)).getText().toString());
        assertTrue(driver.waitFor(() -> bar.getProgress() == 50, 5000));
        // While the copy runs, controlLinkBusy is set, and it goes back to false after the screen
        // finishes.
        assertTrue("the heartbeat leaves the copy's replies alone", GlobalState.controlLinkBusy);
        assertTrue(driver.waitFor(copy::isFinishing, 8000));
        assertTrue(driver.waitFor(() -> !GlobalState.controlLinkBusy, 2000));
        assertEquals("100%", ((TextView) copy.findViewById(R.id.textpro)).getText().toString());
        // Done only when the TV says T three times in a row: 25, 50, 75, 100 T, T, T.
        assertTrue(tv.getReceived().stream().filter(line -> line.startsWith("CopyControl")).count() >= 6);
        // The final toast joins the file name, the save_file text and the Upload folder under
        // external storage.
        assertEquals("song.mp3" + copy.getString(R.string.save_file)
                + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Upload", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCopyScreenDestroyedWithoutFinishingDoesNotPoll() throws Exception {
        // Only the intent is built here; no save command was sent, so any CopyControl would come
        // from the screen's own polling.
        Intent intent = new Intent().putExtra("saveFile", new File(storage, "Music/song.mp3").getPath());
        ActivityController<CopyFileActivity> copy = Robolectric.buildActivity(CopyFileActivity.class, intent);
        open(copy);
        copy.pause().stop().destroy(); // as on rotation, before the first poll (1.5 s)
        // 2.5 s is longer than the 1.5 s before the first poll, so a poll left running would have
        // been counted.
        Thread.sleep(2500);
        assertEquals(0, count("CopyControl"));
    }

    @Test
    public void cachedCopiesAreScaledToFitTheScreenSize() throws Exception {
        File big = picture("DCIM/big.jpg", 2000, 0);
        assertTrue(big.length() > 655360);
        // A target of 1920 x 1080 makes the decoder choose a sample size of 2, giving 1000 x 750.
        Bitmap fitted = ThumbnailCache.getInstance(driver.app).decodeSampled(big.getPath(), 1920, 1080);
        // 2000 x 1500 is over 1920 x 1080 on both sides: halved, not kept whole.
        assertEquals(1000, fitted.getWidth());
        assertEquals(750, fitted.getHeight());
    }
}
