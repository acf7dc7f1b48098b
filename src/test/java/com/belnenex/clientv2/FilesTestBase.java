/*
 * Base class for tests of the file browser. Before each test it clears FileManager's cached
 * instance by reflection, grants storage permissions, writes pictures, songs, a video and
 * documents onto Robolectric's external storage, and records media rows for most of them. It then
 * installs MediaStoreProvider under the "media" authority, so the app's media queries are answered
 * from the static rows list. The tap and shown helpers let subclasses pick list items by the name
 * shown on screen.
 */
package com.belnenex.clientv2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.AdapterView;

import com.zalletia.escreen.storage.FileManager;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The phone with two pictures, songs, a video and documents on its storage, listed by a media
 * store that answers the app's queries as Android's does; the TV has no serial bits, so a cast
 * needs no port-53000 handshake.
 */
abstract class FilesTestBase extends RemoteTestBase {
    /** Media store rows: kind (images, audio, video), path, size, duration, display name. */
    static final List<Object[]> rows = new ArrayList<>();
    File storage;

    @Override
    String features() {
        return "sn=0x0";
    }

    @Before
    public void putFilesOnThePhone() throws Exception {
        // FileManager keeps the storage roots it first found; each test has new storage.
        Field instance = FileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next FileManager use build a new instance from this
        // test's storage.
        instance.set(null, null);
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storage = Environment.getExternalStorageDirectory();
        rows.clear();
        // Three real JPEGs, aged 1000, 2000 and 500 seconds, so by modification time c.jpg is
        // newest and b.jpg oldest.
        picture("DCIM/Camera/a.jpg", 64, 1000);
        picture("DCIM/Camera/b.jpg", 64, 2000);
        picture("Pictures/Shots/c.jpg", 64, 500);
        // The kind strings must match the second path segment of the app's query URI, which the
        // provider compares against.
        media("images", file("DCIM/Camera/tiny.jpg", 100), 0, "tiny.jpg"); // 1024 bytes or less: left out
        media("audio", file("Music/song.mp3", 3000), 200000, "song.mp3");
        media("audio", file("Music/Zoo.mp3", 3000), 90000, "Zoo.mp3");
        media("audio", file("Music/1up.mp3", 3000), 90000, "1up.mp3");
        media("audio", file("Music/ring.ogg", 3000), 90000, "ring.ogg"); // ogg: left out
        media("audio", file("Music/beep.mp3", 3000), 2000, "beep.mp3"); // 5 s or shorter: left out
        media("video", file("Movies/clip.mp4", 5000), 61000, "clip.mp4");
        // These documents are written to storage but get no media row, so no provider query ever
        // returns them.
        file("Download/report.pdf", 700);
        file("Documents/notes.docx", 700);
        file("Download/setup.apk", 700);
        // The provider is registered only after rows is filled, under the "media" authority the
        // app's queries use.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    File file(String path, int size) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding Random with the size gives the same bytes for the same size on every run.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    File picture(String path, int size, long age) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        // The height is three quarters of the width: 64 gives a 64 by 48 image.
        BufferedImage image = new BufferedImage(size, size * 3 / 4, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(size);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        // Every pixel gets a random colour, so the written JPEG is not a blank image.
        ImageIO.write(image, "jpg", file);
        // The age is in seconds; multiplying by 1000 turns it into milliseconds before the current
        // time.
        file.setLastModified(System.currentTimeMillis() - age * 1000);
        media("images", file, 0, file.getName());
        return file;
    }

    static void media(String kind, File file, long duration, String name) {
        // file.length() is read when the row is added, so the file must already be written; the
        // row order is kind, path, size, duration, name.
        rows.add(new Object[] {kind, file.getAbsolutePath(), file.length(), duration, name});
    }

    ProFileActivity openFiles() {
        return open(Robolectric.buildActivity(ProFileActivity.class));
    }

    /** Taps the item shown under the name, once the screen has drawn. */
    void tap(AdapterView<?> view, String name) {
        // Pumping first lets the adapter hold what the screen drew; pumping after lets the click's
        // queued work run before the test checks it.
        driver.pump();
        view.performItemClick(null, shown(view).indexOf(name), 0);
        driver.pump();
    }

    /** The adapter's items as the screen shows them, by their text or file name. */
    static List<String> shown(AdapterView<?> view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            // Files and FileItem entries give their names; any other item falls back to toString.
            names.add(item instanceof File ? ((File) item).getName()
                    : item instanceof app.files.model.FileItem ? ((app.files.model.FileItem) item).getName() : item.toString());
        }
        return names;
    }

    /** Answers "column > ?" queries over the rows of the kind the address names. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only these four columns are offered, whatever projection the caller asks for.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data", "_size", "duration", "_display_name"});
            // Only the first "column > ?" condition in the selection is used, with args[0] as its
            // bound.
            Matcher condition = Pattern.compile("(\\w+) >\\s*\\?").matcher(selection == null ? "" : selection);
            boolean filtered = condition.find();
            for (Object[] row : rows) {
                if (!row[0].equals(uri.getPathSegments().get(1))) {
                    continue;
                }
                // A condition on _size compares the file size; a condition on any other column
                // compares the duration, so "duration > ?" with "5000" drops beep.mp3 (2000) and
                // keeps song.mp3 (200000).
                long value = filtered && condition.group(1).equals("_size") ? (long) row[2] : (long) row[3];
                // Without a matching condition, every row of the kind is returned; the sort order
                // argument is ignored, so rows come back in insertion order.
                if (!filtered || value > Long.parseLong(args[0])) {
                    cursor.addRow(new Object[] {row[1], row[2], row[3], row[4]});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
