/*
 * Drives the app's media list and its player screens under Robolectric while the TV side records
 * the commands it receives and the files it fetches. Before each test, four small media files are
 * written to external storage. start() points the app at one file and the static
 * MainActivity.playlist, then builds a screen with the extras the list itself sends. Tests click
 * views, move seek bars or send keys and touches, then poll with driver.waitFor for a command line
 * or a UI state, because the players reach the TV from other threads. Every controller goes into
 * screens, which teardown finishes and destroys.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The phone's media list and the players for music and video, against the TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest extends RemoteTestBase {
    /**
     * Every controller built by a test, so teardown can destroy any screen a test left alive. A
     * test that destroys a screen itself removes it from this list first, so it is not destroyed
     * twice.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Each holds exactly 3 bytes, which is why the fetch checks look for the path followed by "
     * 3".
     */
    File song1, song2, video1, video2;

    @Before
    public void media() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        song1 = write(new File(root, "Music/one.mp3"));
        song2 = write(new File(root, "Music/two.mp3"));
        video1 = write(new File(root, "Movies/clip.mp4"));
        video2 = write(new File(root, "Movies/film.mp4"));
    }

    /**
     * Creates the parent folders, then writes the bytes 1, 2, 3, replacing any earlier content. It
     * returns the same File so that setup can assign and write in one step. If a folder cannot be
     * made, the stream constructor throws and the test fails in setup.
     */
    static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    /**
     * Calls finish before destroying, unless the screen is already finishing, so the screen ends
     * as on a back press rather than as on a rotation. The rotation case is tested separately by
     * destroying without finish.
     */
    @After
    public void destroyScreens() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isFinishing()) {
                screen.get().finish();
            }
            screen.pause().stop().destroy();
        }
    }

    <T extends Activity> T start(Class<T> cls, File file, List<File> list) {
        // Both the file and the playlist are set before setup() runs the screen's creation, so
        // anything read there already sees this file and list. The playlist is static, so each
        // start replaces the list for every screen.
        driver.app.setDataFile(file);
        MainActivity.playlist = list;
        ActivityController<T> controller = Robolectric.buildActivity(cls,
                new Intent(driver.app, cls).putExtra("hasmedia", true).putExtra("needCloseSocket", false));
        screens.add(controller);
        return controller.setup().get();
    }

    /**
     * setProgress alone only changes the value. Calling onStopTrackingTouch afterwards acts like
     * the finger lifting, which is the point where the tests expect the seek or volume command.
     */
    void release(SeekBar bar, int value) {
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void mediaListOpensEachControllerWithItsPlaylist() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/a.jpg");
        picture.getParentFile().mkdirs();
        // A real 40x30 JPEG rather than three bytes, so the picture has a true length, which is
        // checked when the TV fetches it.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        write(new File(Environment.getExternalStorageDirectory(), "Documents/notes.txt"));
        // Granted before loadData, so the storage scan is allowed to find the files.
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = driver.main.get();
        main.loadData();
        // The scan puts videos first, then music, then pictures. The text file is left out, which
        // leaves 5 items.
        assertEquals(Arrays.asList(video1, video2, song1, song2, picture), MainActivity.playlist);
        ListView list = main.findViewById(R.id.lv_media);
        assertEquals(5, list.getAdapter().getCount());

        // Row 3 of the combined list is song2. The music screen gets musicPosition 1, its index in
        // the songs-only playlist that replaces the combined one.
        list.performItemClick(null, 3, 3);
        Intent audio = startedScreen(main, RemotePlayerBackward.class);
        assertTrue(audio.getBooleanExtra("hasmedia", false));
        assertFalse(audio.getBooleanExtra("needCloseSocket", true));
        assertEquals(1, audio.getIntExtra("musicPosition", -1));
        assertEquals(Arrays.asList(song1, song2), MainActivity.playlist);
        assertEquals(song2, driver.app.getDataFile());
        // The Openfile command carries the path in PathEncoder form and the file's MIME type.
        assertTrue(driver.waitFor(() -> has("Openfile Open " + PathEncoder.encode(song2.getPath()) + " audio/mpeg"), 2000));
        // the TV fetches each file from the phone's server, which the app started
        assertTrue(driver.waitFor(() -> tv.getFetched().contains(song2.getPath() + " 3"), 3000));
        // Robolectric only records the started intent, so the test builds the player from it to
        // see how the screen first looks.
        ActivityController<RemotePlayerBackward> player = Robolectric.buildActivity(RemotePlayerBackward.class, audio);
        screens.add(player);
        player.setup();
        assertEquals("the TV plays", View.VISIBLE, player.get().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, player.get().findViewById(R.id.play).getVisibility());

        // Row 0 is video1, which is index 0 of the videos-only list.
        list.performItemClick(null, 0, 0);
        assertEquals(0, startedScreen(main, VideoPlayerActivity.class).getIntExtra("musicPosition", -1));
        assertTrue(driver.waitFor(() -> has("Openfile Open " + PathEncoder.encode(video1.getPath()) + " video/mp4"), 2000));
        assertTrue(driver.waitFor(() -> tv.getFetched().contains(video1.getPath() + " 3"), 3000));

        // Row 4 is the picture, which is index 0 of a one-picture playlist.
        list.performItemClick(null, 4, 4);
        Intent image = startedScreen(main, ImageControl.class);
        assertEquals(0, image.getIntExtra("musicPosition", -1));
        assertEquals(Arrays.asList(picture), MainActivity.playlist);
        screens.add(Robolectric.buildActivity(ImageControl.class, image).setup());
        assertTrue(driver.waitFor(() -> tv.getFetched().contains(picture.getPath() + " " + picture.length()), 3000));
    }

    @Test
    public void remotePlayerControlsTheTvAndFollowsItsPlayingInfo() throws Exception {
        RemotePlayer player = start(RemotePlayer.class, song1, Arrays.asList(song1, song2));
        ListView list = player.findViewById(R.id.listmusic);
        // Passes a real row view from the adapter, as a tap on the list would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(driver.waitFor(() -> has("Openfile Open " + PathEncoder.encode(song1.getPath())), 2000));
        SeekBar progress = player.findViewById(R.id.mediacontroller_progress);
        SeekBar volume = player.findViewById(R.id.volumn_progress);
        // A maximum of 200000 and a volume of 7 out of 15 are the values the TV reports. A
        // progress above 0 shows that position polling has run at least once.
        assertTrue(driver.waitFor(() -> progress.getMax() == 200000 && progress.getProgress() > 0
                && volume.getMax() == 15 && volume.getProgress() == 7, 4000));

        click(player, R.id.pause);
        assertTrue(driver.waitFor(() -> has("MediaControl pause"), 2000));
        // A seek released while paused is expected to send seekTo and then play.
        release(progress, 100000);
        assertTrue(driver.waitFor(() -> has("MediaControl seekTo 100000") && has("MediaControl play"), 2000));
        assertTrue(driver.waitFor(() -> progress.getProgress() >= 100000, 3000));
        release(volume, 11);
        assertTrue(driver.waitFor(() -> has("MediaControl setVolume 11"), 2000));
        // Calls the key handler directly. One volume-up step moves the bar from 11 to 12.
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(driver.waitFor(() -> volume.getProgress() == 12, 3000));
        click(player, R.id.next);
        assertTrue(driver.waitFor(() -> has("Openfile Open " + PathEncoder.encode(song2.getPath())), 2000));
    }

    @Test
    public void remotePlayerFollowsTheTvsPositionCodesByPlayMode() throws Exception {
        // A 1500 ms duration makes the track end soon after it opens.
        tv.setMediaDuration(1500);
        RemotePlayer player = start(RemotePlayer.class, song1, Arrays.asList(song1, song2));
        player.playIndex(0);
        // In order: the end of a track (-2) opens the next one.
        assertTrue(driver.waitFor(() -> has("Openfile Open " + PathEncoder.encode(song2.getPath())), 4000));
        // The TV's previous key (-4) opens the previous one.
        tv.setMediaDuration(200000);
        // The long duration set just before stops further ends, so exactly two opens remain: song1
        // from playIndex and song2 from the end.
        assertTrue(driver.waitFor(() -> count("Openfile") == 2, 4000));
        tv.pressPrevious();
        // song1 has now been opened twice: once by playIndex(0) and once by Previous.
        assertTrue(driver.waitFor(() -> count("Openfile Open " + PathEncoder.encode(song1.getPath())) == 2, 4000));
        // Order, random, then repeat: the end of a track opens the same one again.
        click(player, R.id.music_random);
        click(player, R.id.music_loop_one);
        tv.setMediaDuration(1500);
        player.playIndex(1);
        // song2 reaches three opens: once at the first track's end, once from playIndex(1), and
        // once more when repeat-one restarts it at its end. song1 stays at two.
        assertTrue(driver.waitFor(() -> count("Openfile Open " + PathEncoder.encode(song2.getPath())) == 3, 5000));
        assertEquals(2, count("Openfile Open " + PathEncoder.encode(song1.getPath())));
    }

    @Test
    public void remotePlayerBackwardUsesTheOldPollsOnAnOldTv() throws Exception {
        // A server version of 20 makes the old TV answer, so the screen must use the old poll
        // commands checked below.
        tv.setServerVersion(20);
        // Opens the file on the TV directly, because start() only builds the screen and opens
        // nothing itself.
        new com.belnenex.clientv2.tvremote.RemoteController(driver.app).openFile(song1);
        RemotePlayerBackward player = start(RemotePlayerBackward.class, song1, Arrays.asList(song1, song2));
        SeekBar progress = player.findViewById(R.id.mediacontroller_progress);
        SeekBar volume = player.findViewById(R.id.volumn_progress);
        assertTrue(driver.waitFor(() -> progress.getMax() == 200000 && progress.getProgress() > 0
                && volume.getMax() == 15 && volume.getProgress() == 7, 5000));
        // The old commands are getDuration, getCurrentPos and getVolume. The newer
        // getMediaDuration must never be sent.
        assertTrue(has("MediaControl getDuration") && has("MediaControl getCurrentPos") && has("MediaControl getVolume"));
        assertFalse(has("MediaControl getMediaDuration"));

        click(player, R.id.pause);
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Pause, volume-down from 7 to 6, a seek and Next are sent together, then checked in one
        // wait.
        release(progress, 50000);
        click(player, R.id.next);
        assertTrue(driver.waitFor(() -> has("MediaControl pause") && has("MediaControl setVolume 6")
                && has("MediaControl seekTo 50000") && has("Openfile Open " + PathEncoder.encode(song2.getPath())), 3000));
        click(player, R.id.back);
        assertTrue(driver.waitFor(() -> count("MediaControl finish") == 2, 2000));
    }

    @Test
    public void remotePlayerReachesTheLastTrackAtRandom() throws Exception {
        RemotePlayer player = start(RemotePlayer.class, song1, Arrays.asList(song1, song2));
        click(player, R.id.music_random);
        String last = "Openfile Open " + PathEncoder.encode(song2.getPath());
        // Next, Prev and the end of a track each draw among both tracks (30 presses miss one at 2^-30).
        for (int id : new int[] {R.id.next, R.id.prev}) {
            // Each press waits until a new Openfile arrives before the next press, so no two
            // presses overlap. The loop stops early once song2 has been opened again.
            int before = count(last);
            for (int i = 0; i < 30 && count(last) == before; i++) {
                int opened = count("Openfile");
                player.findViewById(id).performClick();
                assertTrue(driver.waitFor(() -> count("Openfile") > opened, 2000));
            }
            // Fails only if all 30 draws missed song2.
            assertTrue(count(last) > before);
        }
        int before = count(last);
        // A 300 ms duration makes tracks end in quick turns. The 25 s wait leaves room for many
        // random draws at a track's end.
        tv.setMediaDuration(300);
        assertTrue(driver.waitFor(() -> count(last) > before, 25000));
    }

    @Test
    public void musicPlayersLeaveAVideosEndToTheTv() throws Exception {
        tv.setMediaDuration(1500);
        // The same check runs for the new and the old music screen, one after the other.
        for (Class<? extends Activity> cls : Arrays.asList(RemotePlayer.class, RemotePlayerBackward.class)) {
            new com.belnenex.clientv2.tvremote.RemoteController(driver.app).openFile(video1);
            Activity player = start(cls, video1, Arrays.asList(video1, video2));
            TextView total = player.findViewById(R.id.time);
            // With a 1500 ms duration, the total time shows as 00:01 once the screen has read it.
            assertTrue(driver.waitFor(() -> total.getText().toString().equals("00:01"), 4000));
            // A condition that is never true turns this call into a 2.5 s pause.
            driver.waitFor(() -> false, 2500); // the TV reports the end (-2): a video has no next track
            // The screen stays open after the end, because a video's end is left to the TV.
            assertFalse(player.isFinishing());
            int finishes = count("MediaControl finish");
            player.finish();
            // This screen is the only entry in screens at this point, so index 0 removes it before
            // teardown sees it.
            screens.remove(0).pause().stop().destroy();
            assertTrue(driver.waitFor(() -> count("MediaControl finish") > finishes, 2000));
        }
        // Only the two direct openFile calls reached the TV. Neither player opened a track when a
        // video ended.
        assertEquals(2, count("Openfile"));
    }

    @Test
    public void remotePlayerBackwardOpensOneTrackForEachEndOrPress() throws Exception {
        tv.setMediaDuration(1500);
        // Makes the TV send the end code in both the duration answer and the position answer.
        tv.setPositionWithDuration(true);
        new com.belnenex.clientv2.tvremote.RemoteController(driver.app).openFile(song1);
        RemotePlayerBackward player = start(RemotePlayerBackward.class, song1, Arrays.asList(song1, song2));
        // The end (-2) comes in both the duration's and the position's answer, and opens the next track once.
        assertTrue(driver.waitFor(() -> has("Openfile Open " + PathEncoder.encode(song2.getPath())), 5000));
        // The long duration ends further ends. After a 1 s pause, exactly two opens mean the
        // doubled end opened song2 only once.
        tv.setMediaDuration(200000);
        driver.waitFor(() -> false, 1000);
        assertEquals(2, count("Openfile"));
        // The screen handles the duration's end before the late position answer, which still carries it.
        tv.delayPositionAnswers(300);
        tv.setMediaDuration(1500);
        assertTrue(driver.waitFor(() -> count("Openfile") >= 3, 3000));
        tv.setMediaDuration(200000);
        driver.waitFor(() -> false, 1000);
        assertEquals(3, count("Openfile"));
        // Position answers go back to no delay before the button part of the test.
        tv.delayPositionAnswers(0);
        // Prev in random, then in repeat mode opens a track too.
        click(player, R.id.music_random);
        click(player, R.id.prev);
        click(player, R.id.music_loop_one);
        click(player, R.id.prev);
        // Two Prev presses, one in random mode and one in repeat mode, add two opens to the three
        // before, for 5 in all.
        assertTrue(driver.waitFor(() -> count("Openfile") == 5, 2000));
    }

    @Test
    public void musicPlayersStopPollingWhenDestroyedAndOutliveALinkTheTvClosed() throws Exception {
        new com.belnenex.clientv2.tvremote.RemoteController(driver.app).openFile(song1);
        start(RemotePlayerBackward.class, song1, Arrays.asList(song1, song2));
        assertTrue(driver.waitFor(() -> has("MediaControl getMediaDuration"), 3000));
        screens.remove(0).pause().stop().destroy(); // without finish, as on a rotation
        // The first pause lets any poll already in flight finish. The count must then stay the
        // same for 2 s.
        driver.waitFor(() -> false, 1200);
        int polls = count("MediaControl getMediaDuration");
        driver.waitFor(() -> false, 2000);
        assertEquals(polls, count("MediaControl getMediaDuration"));

        tv.stop(); // the TV closes the link: the version query and the drain read its end
        // Both screens are started after the TV has closed the link, to check that neither fails.
        start(RemotePlayerBackward.class, song1, Arrays.asList(song1, song2));
        start(RemotePlayer.class, song1, Arrays.asList(song1, song2));
        driver.waitFor(() -> false, 500);
        // Index 1 is the RemotePlayer screen, because the RemotePlayerBackward screen was added
        // first.
        screens.remove(1).pause().stop().destroy();
        // Matches only RemotePlayer's own update thread, since "RemotePlayerBackward$UpdateThread"
        // does not end with this suffix.
        assertTrue(driver.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("RemotePlayer$UpdateThread")), 1500));
        // The test expects nothing at all logged under this tag.
        assertTrue("no crash", ShadowLog.getLogsForTag("beamly").isEmpty());
    }

    @Test
    public void videoPlayerControlsTheTvAndPlaysOnInTheBackground() throws Exception {
        new com.belnenex.clientv2.tvremote.RemoteController(driver.app).openFile(video1);
        VideoPlayerActivity player = start(VideoPlayerActivity.class, video1, Arrays.asList(video1, video2));
        SeekBar progress = player.findViewById(R.id.sb_duration);
        assertTrue(driver.waitFor(() -> progress.getMax() == 200000 && progress.getProgress() > 0, 4000));
        assertTrue(has("MediaControl getMediaDuration") && has("MediaControl getCurrentPosition"));

        click(player, R.id.ibutn_pause);
        click(player, R.id.ibutn_volup);
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        release(progress, 30000);
        click(player, R.id.ibutn_nextitem);
        // KEYEVENT 24 and 25 are Android's volume-up and volume-down key codes: one comes from the
        // button and one from the phone key.
        assertTrue(driver.waitFor(() -> has("MediaControl pause") && has("KEYEVENT 24") && has("KEYEVENT 25")
                && has("MediaControl seekTo 30000") && has("Openfile Open " + PathEncoder.encode(video2.getPath())), 3000));
        click(player, R.id.playinbackground);
        // Playing in the background finishes the screen.
        assertTrue(player.isFinishing());
        Thread.sleep(500);
        driver.pump();
        // After half a second and a pump, no finish has reached the TV, so the video keeps playing
        // there.
        assertFalse(has("MediaControl finish"));
    }

    @Test
    public void videoPlayerClosesAtOnceWhenTheTvPlaysNothing() throws Exception {
        // Nothing was opened on the TV beforehand, so the screen must close itself and tell the TV
        // to finish.
        VideoPlayerActivity player = start(VideoPlayerActivity.class, video1, Arrays.asList(video1, video2));
        assertTrue(driver.waitFor(player::isFinishing, 4000));
        assertTrue(driver.waitFor(() -> has("MediaControl finish"), 2000));
    }

    static MotionEvent event(int action, float... xy) {
        // xy holds x, y pairs, one pair per pointer. An odd last value is ignored. For example,
        // (100, 100, 200, 100) gives two pointers 100 px apart.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0 to n-1 in the order the pairs are given.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now. Meta state, button state, device, edge flags,
        // source and flags are 0, and both precisions are 1. The action is passed as given, so a
        // move event can carry two pointers without a separate pointer-down event.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    String open(File file, String prev, String next) {
        // The expected command for a picture: its path, the MIME type, then the previous and next
        // paths. An empty string stands for no neighbour at either end.
        return "Openfile Open " + PathEncoder.encode(file.getPath()) + " image/jpeg " + PathEncoder.encode(prev) + " " + PathEncoder.encode(next);
    }

    @Test
    public void imageControlSwipesRotatesZoomsPansAndRunsTheSlideshow() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File a = new File(root, "Pictures/a.jpg"), b = new File(root, "Pictures/b.jpg"), c = new File(root, "Pictures/c.jpg");
        for (File picture : Arrays.asList(a, b, c)) {
            picture.getParentFile().mkdirs();
            // Real 400x300 JPEGs, so the screen can decode them and make copies for the TV.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        }
        ImageControl viewer = start(ImageControl.class, a, Arrays.asList(a, b, c));
        // The first picture has no previous picture and b as its next.
        assertTrue(driver.waitFor(() -> has(open(a, "", b.getPath())), 2000));
        // its 720p copy for the TV goes to the app's folder in the phone's storage
        File copies = inStorage(".esharecache/720p");
        // The copy's name ends with the picture's storage path, with each "/" written as "$".
        assertTrue(driver.waitFor(() -> copies.list() != null && Arrays.stream(copies.list()).anyMatch(n -> n.endsWith("$Pictures$a.jpg")), 3000));
        MyGallery gallery = viewer.findViewById(R.id.gallery);

        gallery.setSelection(1); // where a swipe to the left ends (its scroll runs no animation here)
        assertTrue(driver.waitFor(() -> has(open(b, a.getPath(), c.getPath())), 2000));

        // A pinch: two pointers 100 px apart spread to 200 px apart, so the scale is 200 / 100 =
        // 2.0.
        gallery.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        gallery.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 200, 100));
        gallery.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
        assertTrue(driver.waitFor(() -> has("ImageControl scale 2.0 "), 2000));
        // A 10 px drag while zoomed sends a translate that still carries the scale of 2.0.
        gallery.onScroll(event(MotionEvent.ACTION_DOWN, 100, 100), event(MotionEvent.ACTION_MOVE, 110, 100), -10, 0);
        assertTrue(driver.waitFor(() -> has("ImageControl translate 2.0 "), 2000));
        click(viewer, R.id.l_right);
        assertTrue(driver.waitFor(() -> has("ImageControl rotate 90"), 2000));

        // A long press opens a dialog. Its positive button sends the theme command.
        gallery.onLongPress(event(MotionEvent.ACTION_DOWN, 100, 100));
        driver.pump();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> has("ImageControl theme"), 2000));

        // The slideshow goes on while the TV shows its pictures, and stops once the TV shows none.
        click(viewer, R.id.l_play);
        assertTrue(driver.waitFor(() -> count("ImageControl play") == 2 && has("ImageControl imagecurrentpos"), 15000));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.l_stop).getVisibility());
        // The TV's user closes its viewer (again each second, as a round may open the next picture).
        long[] closed = {0};
        // The closed array lets the lambda keep the time of its last send between polls.
        assertTrue(driver.waitFor(() -> {
            if (System.currentTimeMillis() - closed[0] > 1000) {
                closed[0] = System.currentTimeMillis();
                // Opens its own connection to the TV's port and writes a finish message for its
                // viewer, in the CRLF form used by the command lines. This is sent at most once a
                // second until the Play button is visible again.
                try (Socket viewerClosed = new Socket("127.0.0.1", tv.getPort())) {
                    viewerClosed.getOutputStream().write("ImageControl\r\nfinish \r\n\r\n".getBytes());
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }
            return viewer.findViewById(R.id.l_play).getVisibility() == View.VISIBLE;
        }, 15000));
        driver.waitFor(() -> false, 500); // the stand-in takes in the last close
        int finishes = count("ImageControl finish");
        click(viewer, R.id.ll_close);
        assertTrue(driver.waitFor(() -> count("ImageControl finish") == finishes + 2, 2000));
    }

    @Test
    public void videoPlayerEndsItsPollingWithTheScreenEvenWhenTheTvHasClosedTheLink() throws Exception {
        tv.stop();
        VideoPlayerActivity player = start(VideoPlayerActivity.class, video1, Arrays.asList(video1, video2));
        // The private fields are read before recreate, because recreate replaces the screen object
        // with a new one.
        Thread poller = org.robolectric.util.ReflectionHelpers.getField(player, "playbackThread");
        android.net.wifi.WifiManager.WifiLock lock = org.robolectric.util.ReflectionHelpers.getField(player, "wifiLock");
        screens.get(screens.size() - 1).recreate(); // as a turn of the phone does
        assertTrue(driver.waitFor(() -> !poller.isAlive(), 3000));
        // The wifi lock taken by the old screen must be released along with its thread.
        assertFalse(lock.isHeld());
    }

    /** Whether this process holds the file open. */
    static boolean isOpen(File file) throws Exception {
        // Reads Linux's per-process descriptor folder, so this works only where /proc exists. Each
        // entry is a link to an open file.
        try (java.util.stream.Stream<java.nio.file.Path> fds = java.nio.file.Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    // The link target must equal the file's path exactly. A relative path would
                    // not match an absolute one.
                    return java.nio.file.Files.readSymbolicLink(fd).equals(file.toPath());
                } catch (java.io.IOException e) {
                    // An entry that cannot be read, such as a descriptor closed after the folder
                    // was listed, counts as no match.
                    return false;
                }
            });
        }
    }

    @Test
    public void imageControlLeavesNoPictureOpenAndRunsOneSlideshowWhileItsScreenLives() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File a = new File(root, "Pictures/a.jpg"), b = new File(root, "Pictures/b.jpg");
        for (File picture : Arrays.asList(a, b)) {
            picture.getParentFile().mkdirs();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        }
        ImageControl viewer = start(ImageControl.class, a, Arrays.asList(a, b));
        // its 720p copy is made and the TV has fetched it: the phone holds the picture open no more
        assertTrue(driver.waitFor(() -> tv.getFetched().contains(a.getPath() + " " + a.length()), 3000));
        // Once the TV has fetched the copy, no descriptor of this process may still point to the
        // picture.
        assertFalse(isOpen(a));

        // Stop, then Play again while the first round waits: one slideshow and one poller run.
        click(viewer, R.id.l_play);
        click(viewer, R.id.l_stop);
        click(viewer, R.id.l_play);
        java.util.concurrent.ThreadPoolExecutor tasks = org.robolectric.util.ReflectionHelpers.getField(viewer, "executor");
        // Two active tasks, one slideshow and one poller, show that the second Play did not start
        // a second round.
        assertTrue(driver.waitFor(() -> tasks.getActiveCount() == 2, 3000));
        // A recreate (as a turn of the phone does) ends them with the old screen.
        screens.get(screens.size() - 1).recreate();
        // True only if the executor was shut down and its tasks ended within 2 s, so the recreate
        // must have stopped both.
        assertTrue(tasks.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS));
    }
}
