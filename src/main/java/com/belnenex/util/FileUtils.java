package com.belnenex.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtils {

    /** Renames src to dst, or copies it and deletes src when they lie on different file systems. */
    public static boolean moveFile(File src, File dst) {
        if (src.renameTo(dst)) {
            return true;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            dst.delete();
            return false;
        }
        src.delete();
        return true;
    }

    public interface ResultCallback {
        void onError(Exception e);

        void onSuccess(File file);
    }

    /** The name's text after its last dot, lower-cased; "" when it has none. */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Copies the document to the app's folder in the phone's storage under its own name, off the
     * main thread, and reports on the main thread.
     */
    public static void copyUriToFile(Context context, Uri uri, ResultCallback callback) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File dst = new File(app.getExternalFilesDir(null), displayName(app, uri));
            try (InputStream in = app.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(dst)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                main.post(() -> callback.onSuccess(dst));
            } catch (Exception e) {
                dst.delete();
                main.post(() -> callback.onError(e));
            }
        }).start();
    }

    private static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return new File(cursor.getString(0)).getName();
            }
        } catch (Exception ignored) {
        }
        return uri.getLastPathSegment() == null ? "document" : new File(uri.getLastPathSegment()).getName();
    }
}
