package com.belnenex.clientv2;

import com.zalletia.escreen.storage.StorageUtils;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The app as Robolectric starts it (a Test-named Application), on a phone's storage: one folder
 * for the whole run, since the app's static paths (GlobalState) keep the storage they first see,
 * emptied at each start as a new phone's, and holding the app's own folder (Android/data/...),
 * which Robolectric would keep apart.
 */
public class TestContextApp extends ContextApp {
    private static final File STORAGE = new File("target", "phone-storage").getAbsoluteFile();

    @Override
    public void onCreate() {
        deleteAll(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        // a new process: the storage the file screens once found is not known yet
        StorageUtils.primaryPath = "";
        super.onCreate();
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }
}
