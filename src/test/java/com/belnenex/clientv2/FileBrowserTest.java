/*
 * Drives ProFileActivity, the phone's file browser, over a storage tree prepared by the base
 * class. Each test opens the browser, switches tabs by clicking their views, waits for a list or
 * grid to show the expected entries, and then taps one. Taps are checked in two ways: by the
 * commands the simulated TV receives (Openfile, OpenImages, STARTAPPEVNET) and by which files the
 * TV then fetches back from the phone. Storage permission, picture caching, the TV's app list and
 * the document picker are covered along the way.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest extends FilesTestBase {

    /**
     * True only when the view is visible and lists exactly these names in this order.
     */
    private boolean shows(AdapterView<?> view, String... names) {
        return view.getVisibility() == View.VISIBLE && shown(view).equals(Arrays.asList(names));
    }

    @Test
    public void eachTabListsThePhonesFilesAfterTheStoragePermission() throws Exception {
        // With the permission denied, the screen must ask for it before listing anything.
        shadowOf(driver.app).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ProFileActivity files = openFiles();
        ListView list = files.findViewById(R.id.lv_file_list);
        GridView grid = files.findViewById(R.id.gv_file_grid);
        assertEquals(6, shadowOf(files).getLastRequestedPermission().requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Both results are denied, so the rationale toast shows and no file is listed.
        files.onRequestPermissionsResult(6, new String[2], denied);
        assertEquals(files.getString(R.string.permission_storage_rationale), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());

        shadowOf(driver.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // new int[2] holds two PERMISSION_GRANTED results, because that constant is 0.
        files.onRequestPermissionsResult(6, new String[2], new int[2]);
        // Folders by name; hidden files and apps are not shown.
        assertTrue(driver.waitFor(() -> shows(list, "Android", "DCIM", "Documents", "Download", "Movies", "Music", "Pictures"), 3000));
        tap(list, "DCIM");
        assertTrue(shows(list, ".#", "Camera"));
        // The '.#' entry leads back up one folder.
        tap(list, ".#");
        assertTrue(shows(list, "Android", "DCIM", "Documents", "Download", "Movies", "Music", "Pictures"));

        click(files, R.id.tv_file_photo);
        assertTrue(driver.waitFor(() -> shows(grid, "Camera", "Shots"), 3000));
        // An album row shows its name, two tab characters and its picture count.
        assertTrue(AppDriver.screenText(files).contains("Camera\t\t2"));
        tap(grid, "Camera");
        assertTrue(shows(grid, "a.jpg", "b.jpg")); // newest first
        // The album's pictures are cached for the TV in 1080p.
        File cache = inStorage(".esharecache/1080p");
        // Named by the picture's path, '/' as '$' (the storage part is left out when it is known).
        assertTrue(driver.waitFor(() -> cache.list() != null
                && Arrays.stream(cache.list()).filter(name -> name.matches(".*\\$DCIM\\$Camera\\$[ab]\\.jpg")).count() == 2, 5000));

        click(files, R.id.tv_file_music);
        assertTrue(driver.waitFor(() -> shows(list, "song.mp3", "Zoo.mp3", "1up.mp3"), 3000));
        click(files, R.id.tv_file_video);
        GridView videos = files.findViewById(R.id.gridview_video_pro);
        assertTrue(driver.waitFor(() -> shows(videos, "clip.mp4"), 3000));
        // A video row shows its duration after two tab characters.
        assertTrue(AppDriver.screenText(files).contains("clip.mp4\t\t1:01"));
        click(files, R.id.tv_file_document);
        // The two documents may come in either order, so they are sorted before comparing.
        assertTrue(driver.waitFor(() -> list.getAdapter().getCount() == 2, 3000));
        assertEquals(Arrays.asList("notes.docx", "report.pdf"), Arrays.asList(shown(list).get(0), shown(list).get(1)).stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertEquals(View.VISIBLE, files.findViewById(R.id.btn_profile_docs_picker).getVisibility());
    }

    @Test
    public void aTapCastsTheFileAndTheTvFetchesIt() throws Exception {
        ActivityController<ProFileActivity> browser = Robolectric.buildActivity(ProFileActivity.class);
        ProFileActivity files = open(browser);
        click(files, R.id.tv_file_music);
        ListView list = files.findViewById(R.id.lv_file_list);
        assertTrue(driver.waitFor(() -> list.getAdapter().getCount() == 3, 3000));
        list.performItemClick(null, 0, 0);
        String song = new File(storage, "Music/song.mp3").getAbsolutePath();
        assertTrue(driver.waitFor(() -> has("Openfile Open " + PathEncoder.encode(song) + " audio/mpeg"), 3000));
        // Entries in getFetched are a path, a space and a size, as the b.jpg check below builds
        // from File.length().
        assertTrue(driver.waitFor(() -> tv.getFetched().contains(song + " 3000"), 3000));
        assertTrue(files.isFinishing());
        // the TV may ask again once the browser has closed
        browser.pause().stop().destroy();
        // and its lists watch the phone's media no more
        assertTrue(shadowOf(files.getContentResolver()).getContentObservers(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).isEmpty());
        // The phone still serves the file after the browser is gone; substring(1) drops the
        // leading '/' of the absolute path.
        assertEquals("200", FileServerTest.get(song.substring(1), null)[0]);

        files = openFiles();
        click(files, R.id.tv_file_video);
        GridView videos = files.findViewById(R.id.gridview_video_pro);
        assertTrue(driver.waitFor(() -> videos.getAdapter().getCount() == 1, 3000));
        videos.performItemClick(null, 0, 0);
        String clip = new File(storage, "Movies/clip.mp4").getAbsolutePath();
        assertTrue(driver.waitFor(() -> tv.getFetched().contains(clip + " 5000"), 3000));
        assertTrue(has("Openfile Open " + PathEncoder.encode(clip) + " video/mp4"));

        files = openFiles();
        click(files, R.id.tv_file_photo);
        GridView grid = files.findViewById(R.id.gv_file_grid);
        assertTrue(driver.waitFor(() -> grid.getAdapter().getCount() == 2, 3000));
        tap(grid, "Camera");
        tap(grid, "b.jpg");
        String camera = new File(storage, "DCIM/Camera").getAbsolutePath();
        // b.jpg is the album's second picture, so its place is 1, followed by the album's names
        // joined by '/'.
        assertTrue(driver.waitFor(() -> has("OpenImages " + camera + " 1 a.jpg/b.jpg"), 3000));
        File b = new File(camera, "b.jpg");
        assertTrue(driver.waitFor(() -> tv.getFetched().contains(b.getPath() + " " + b.length()), 3000));
        assertTrue(files.isFinishing());
    }

    @Test
    public void imagesOfALongFolderGoInChunksWithTheTappedImagesPlace() throws Exception {
        StringBuilder names = new StringBuilder();
        // Fifty images numbered 10 to 59. names collects them in that order, joined by '/', as the
        // TV should receive them.
        for (int i = 10; i < 60; i++) {
            file("Pictures/Many/holiday picture number " + i + ".jpg", 10);
            names.append(names.length() == 0 ? "" : "/").append("holiday picture number ").append(i).append(".jpg");
        }
        // A subfolder and a non-image file, neither of which may shift the images' places.
        file("Pictures/Many/a folder/x.txt", 10);
        file("Pictures/Many/notes.txt", 10);
        ProFileActivity files = openFiles();
        ListView list = files.findViewById(R.id.lv_file_list);
        assertTrue(driver.waitFor(() -> shown(list).contains("Pictures"), 3000));
        tap(list, "Pictures");
        tap(list, "Many");
        // Index 0 holds the '.#' entry, as in the DCIM listing, so the folder sits right after it.
        assertEquals("a folder", shown(list).get(1));
        // Counting from 10, image 13 is the fourth image, so its place is 3.
        tap(list, "holiday picture number 13.jpg");
        String many = new File(storage, "Pictures/Many").getAbsolutePath();
        // Folders and other files are not counted in the tapped image's place.
        assertTrue(driver.waitFor(() -> has("OpenImages " + many + " 3 " + names), 3000));
    }

    @Test
    public void toolsTabListsTheTvsAppsAndATapStartsOne() throws Exception {
        ProFileActivity files = openFiles();
        GridView tools = files.findViewById(R.id.gv_tools_grid);
        // Until the screen takes the TV's list on its own thread, the grid and its list agree.
        File cached = inStorage("AppsInfoIp");
        // Waits up to 100 × 50 ms = 5 seconds for the saved app list before comparing.
        for (int i = 0; i < 100 && !cached.exists(); i++) {
            Thread.sleep(50);
        }
        assertEquals(tools.getCount(), tools.getAdapter().getCount());
        click(files, R.id.tv_file_tools);
        assertTrue(driver.waitFor(() -> tools.getAdapter().getCount() == 3, 10000));
        assertTrue(AppDriver.screenText(files).containsAll(Arrays.asList("Video", "Settings", "Music")));
        // Position 1 is Settings; starting it closes the browser.
        tools.performItemClick(null, 1, 1);
        assertTrue(driver.waitFor(() -> has("STARTAPPEVNET tv.app.settings"), 3000));
        assertTrue(files.isFinishing());
    }

    @Test
    public void aPickedDocumentIsCopiedToThePhoneAndCast() throws Exception {
        ProFileActivity files = openFiles();
        click(files, R.id.tv_file_document);
        click(files, R.id.btn_profile_docs_picker);
        Intent picker = shadowOf(files).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picked file is created only now, so the result points at a 700-byte file.
        File picked = file("Download/report.pdf", 700);
        shadowOf(files).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The copy goes to the app's own external files folder, under the same name, and must keep
        // all 700 bytes.
        File copy = new File(files.getExternalFilesDir(null), "report.pdf");
        assertTrue(driver.waitFor(() -> has("Openfile Open " + PathEncoder.encode(copy.getPath()) + " application/pdf"), 3000));
        assertEquals(700, copy.length());
        assertTrue(files.isFinishing());
    }
}
