/*
 * Lists directory contents for a file browser and decides which directories count as storage
 * roots, using the mounted volume roots read once from StorageUtils when the single instance is
 * built. listVisibleFiles hides dot-prefixed and .apk entries, adds a parent entry when not at a
 * root, then sorts by name with directories first. A handler bound to the main looper passes
 * refresh messages to the registered listener on the UI thread.
 */
package com.zalletia.escreen.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belnenex.clientv2.MimeTypes;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileManager {
    private static volatile FileManager instance;
    private RefreshListener listener;
    private ScanThread scanThread = null;
    private ArrayList<File> pinnedFiles = new ArrayList<File>();
    private ArrayList<File> storageRoots;
    private Collator collator = Collator.getInstance(Locale.ENGLISH);
    private Collator zhCollator = Collator.getInstance(Locale.CHINA);

    /**
     * Only message code 1 is acted on; any other code is ignored.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: {
                if (null != listener) {
                    listener.onRefresh();
                }
            } break;
            }
        }
    };

    public FileManager(Context context) {
        storageRoots = StorageUtils.getMountedDirs(context);
    }

    private List<File> searchResults = new ArrayList<File>();

    // orderBy: 1 = name, 2 = last modified (newest first), 3 = size; directories come first
    private void sortFiles(List<File> files, final int orderBy) {
        try {
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    // Directories sort ahead of files before orderBy is consulted, so every order
                    // keeps folders on top.
                    if (f1.isDirectory() && f2.isFile()) {
                        return -1;
                    } else if (f1.isFile() && f2.isDirectory()) {
                        return 1;
                    }
                    switch (orderBy) {
                    case 1:
                        return collator.compare(f1.getName(), f2.getName());
                    case 2:
                        // A positive difference means f2 is newer, so it sorts first; equal
                        // timestamps give -1.
                        return (f2.lastModified() - f1.lastModified()) > 0 ? 1
                                : -1;
                    case 3:
                        return (f1.length() > f2.length()) ? 1 : 0;
                    default:
                        return 0;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Double-checked locking on the volatile field; only the first caller's context is used to
     * read storage roots, and later contexts are ignored.
     */
    public static FileManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FileManager.class) {
                if (instance == null) {
                    instance = new FileManager(context);
                }
            }
        }
        return instance;
    }

    class ScanThread extends Thread {
    }

    private boolean isApkFile(File f) {
        String path = f.getAbsolutePath().toLowerCase();
        return path.endsWith(".apk");
    }

    public void cancelScan() {
        if (scanThread != null) {
            scanThread = null;
        }
    }

    public List<File> getSearchResults() {
        return searchResults;
    }

    public ArrayList<File> listVisibleFiles(File rootDir) {
        ArrayList<File> files = new ArrayList<>();
        boolean root = isStorageRoot(rootDir);
        // Below a root, a "<parent>/.#" entry is prepended so the list offers a way up; that File
        // is never checked to exist.
        if (!root) {
            // entry that leads back to the parent directory
            files.add(new File(rootDir.getParent() + "/.#"));
        }
        // listFiles returns null for unreadable or missing directories, which leaves just the
        // parent entry.
        File[] all = rootDir.listFiles();
        if(all != null) {
            for (File f : all) {
                // Hides names starting with a dot and any path ending in .apk in any letter case.
                if (!f.getName().startsWith(".") && !isApkFile(f)) {
                    files.add(f);
                }
            }
        }
        sortFiles(files, 1);
        return files;
    }

    public ArrayList<File> getPinnedFiles() {
        return pinnedFiles;
    }

    public ArrayList<File> getStorageRoots() {
        return storageRoots;
    }

    public boolean isImageFile(File f) {
        String mineType = MimeTypes.getMimeType(f.getAbsolutePath());
        return mineType.startsWith("image/");
    }

    public boolean isStorageRoot(File f) {
        // With several volumes, the parent of any root matches, so roots /a/x and /a/y make /a a
        // root; with one volume, only that exact path matches.
        if (storageRoots.size() > 1) {
            for (File file : storageRoots) {
                if (file.getParentFile().getAbsolutePath()
                        .equals(f.getAbsolutePath())) {
                    return true;
                }
            }
        } else {
            for (File file : storageRoots) {
                if (file.getAbsolutePath().equals(f.getAbsolutePath())) {
                    return true;
                }
            }
        }
        return false;
    }
	
    // 刷新监听接口
    public interface RefreshListener {
        void onRefresh();
    }
}
