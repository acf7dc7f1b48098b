/*
 * Finds storage volumes through the app's external files directories, one per volume, and turns
 * each into a mount path.
 */
package com.zalletia.escreen.storage;

import androidx.core.content.ContextCompat;

import android.content.Context;

import com.belnenex.clientv2.Consts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {
    private static List<StorageInfo> storageInfos = new ArrayList<StorageInfo>();

    public static ArrayList<File> getMountedDirs(Context context) {
        ArrayList<File> result = new ArrayList<File>();
        List<StorageInfo> list = queryStorages(context);
        for (StorageInfo info : list) {
            if (info.isMounted()) {
                result.add(new File(info.path));
            }
        }
        // Each call appends the queried entries to the shared static list again.
        storageInfos.addAll(list);
        return result;
    }

    public static List<StorageInfo> queryStorages(Context context) {
        ArrayList<StorageInfo> result = new ArrayList<StorageInfo>();
        try {
            // getExternalFilesDirs can return null entries for volumes that are not available;
            // those are skipped.
            for (File file : ContextCompat.getExternalFilesDirs(context, null)) {
                if(file == null){
                    continue;
                }
                if (file.exists()) {
                    String absolutePath = file.getPath();
                    // A path under Consts.SDCARD_PATH becomes an entry for SDCARD_PATH itself, and
                    // the app directory is kept in primaryPath.
                    if(absolutePath.startsWith(Consts.SDCARD_PATH)) {// 内置存储
                        primaryPath = file.getPath();
                        StorageInfo storageInfo = new StorageInfo(Consts.SDCARD_PATH);
                        storageInfo.state = "mounted";
                        result.add(storageInfo);
                    } else {
                        if(absolutePath.contains("/Android")) {
                            // Other volumes are cut at "/Android" to get their mount point, so a
                            // path like /x/Android/data/pkg/files gives /x.
                            String mountPoint = absolutePath.substring(0, absolutePath.indexOf("/Android"));
                            StorageInfo storageInfo = new StorageInfo(mountPoint);
                            storageInfo.removable = true;
                            storageInfo.state = "mounted";
                            result.add(storageInfo);
                        }
                    }
                }
            }
            // Any exception ends the scan, and the entries gathered so far are still returned.
            result.trimToSize();
        } catch (Exception ex) {
            // ignored
        }

        return result;
    }

    public static String primaryPath = "";

}
