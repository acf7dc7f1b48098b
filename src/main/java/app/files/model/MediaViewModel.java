/*
 * Queries the device's shared media on pooled background threads and publishes four sorted lists:
 * photo albums, audio, video and documents. Each list goes out through a LiveData field that its
 * getter creates on first use before starting the load. Each load runs its query and then
 * registers, once, a content observer on the matching MediaStore collection, passing it this view
 * model and a main-thread handler. The query methods read the shared resolver field, which every
 * load method sets first, and post to their LiveData field, so the getter must have created that
 * field before a query finishes. onCleared shuts the executor and unregisters the observers under
 * the same lock that registers them.
 */
package app.files.model;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belnenex.util.DeviceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Loads photo albums, audio, video and document lists on background threads. Each load publishes
 * its sorted list through postValue on the matching field.
 */
public class MediaViewModel extends AndroidViewModel {

    /**
     * Fetched from the application by the first load call, then read by the query methods on
     * worker threads.
     */
    private ContentResolver resolver;

    private MutableLiveData<List<AlbumItem>> photoFolders;

    private MutableLiveData<List<DocumentItem>> documentItems;

    private MutableLiveData<List<AudioItem>> audioItems;
    private MutableLiveData<List<VideoItem>> videoItems;

    /**
     * A cached pool, so loads of different kinds, and repeated loads of one kind, can run at the
     * same time; whichever posts last sets the value that stays.
     */
    private ExecutorService executor;
    /**
     * Each stays null until its first load completes and is registered at most once; onCleared
     * unregisters only those that are non-null.
     */
    private ContentObserver photoObserver, videoObserver, audioObserver, documentObserver;

    /**
     * The application context, which stays valid for the view model's whole life; queryVideos
     * hands it to every VideoItem it builds.
     */
    private Context context;
    /**
     * Bound to the main looper and given to each observer, so their change callbacks arrive on the
     * main thread.
     */
    private Handler handler;

    public MediaViewModel(Application application) {
        super(application);

        context = application.getApplicationContext();
        executor = Executors.newCachedThreadPool();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Lists only the top level of the public Downloads and Documents folders and keeps the files
     * isDocumentFile accepts. A missing folder, a path that is not a folder, or a null or empty
     * listing is skipped, so the result can be empty but is never null. Nothing is de-duplicated
     * here.
     */
    private List<DocumentItem> scanPublicDocuments() {
        ArrayList<DocumentItem> items = new ArrayList<>();

        File[] directories = {Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)};

        for (File directory: directories) {
            if (directory.exists() && directory.isDirectory()) {
                // listFiles gives null on an I/O error or when the path cannot be listed, and that
                // case is handled just below.
                File[] files = directory.listFiles();
                if (files == null || files.length < 1) {
                    continue;
                }

                for (File file: files) {
                    // skip sub-directories and hidden files
                    if (file.isDirectory() || file.getName().startsWith(".")) {
                        continue;
                    }

                    if (isDocumentFile(file)) {
                        items.add(new DocumentItem(file));
                    }
                }
            }
        }
        return items;
    }

    /**
     * Builds one equality term on the MIME type column, such as the term for application/pdf; the
     * value is put inside single quotes exactly as given.
     */
    private String mimeTypeClause(String type) {
        return String.format("%1$s='%2$s'", MediaStore.Files.FileColumns.MIME_TYPE, type);
    }

    /**
     * Matching is by extension only, after lower-casing, so REPORT.PDF is tested as report.pdf and
     * matches.
     */
    private boolean isDocumentFile(File file) {
        String fileName = file.getName().toLowerCase();
        return fileName.endsWith(".pdf")
                || fileName.endsWith(".doc")
                || fileName.endsWith(".docx")
                || fileName.endsWith(".xls")
                || fileName.endsWith(".xlsx")
                || fileName.endsWith(".ppt")
                || fileName.endsWith(".pptx")
                || fileName.endsWith(".epub");
    }

    /**
     * Selects audio rows whose duration is over 5000, which is 5 seconds converted to milliseconds
     * by TimeUnit. It keeps rows whose file still exists, drops repeats by equals, sorts with
     * AudioItemComparator and posts. If the query throws or returns no cursor, nothing is posted
     * and observers keep the previous list.
     */
    private void queryAudio() {
        Cursor cursor = null;
        try {
            String[] selectionArgs = { String.valueOf(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS)) };
            String selection = MediaStore.Audio.Media.DURATION + " > ?";
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            return;
        }

        List<AudioItem> items = new ArrayList<AudioItem>();

        try {
            while(cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                AudioItem item = new AudioItem(path);
                // Rows whose DATA path is gone from disk are skipped before their other columns
                // are read.
                if (!item.isExists()) {
                    continue;
                }
                item.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                item.setName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));

                // The repeat test relies on AudioItem's equals and runs after name and duration
                // have been set.
                if (items.contains(item)) {
                    continue;
                }

                // ogg files are left out of the list
                if (!item.getPath().endsWith("ogg")) {
                    // endsWith is case-sensitive, so a path ending in OGG in capitals is still
                    // added.
                    items.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs on success and also after an error partway through the loop; the items
            // read before the error are still sorted and posted below.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        Collections.sort(items, new AudioItemComparator());
        audioItems.postValue(items);
    }

    /**
     * Scans the public Downloads and Documents folders when DeviceUtil.useDirectoryScan is true.
     * Otherwise it queries MediaStore files for eight MIME types joined by OR. Either way the list
     * is sorted with FileItemTimeComparator and posted.
     */
    private void queryDocuments() {
        List<DocumentItem> items = new ArrayList<>();

        if (DeviceUtil.useDirectoryScan()) {
            items.addAll(scanPublicDocuments());
        } else {
            Cursor cursor = null;

            // This covers the whole external files collection rather than one media type, so any
            // row with a listed MIME type counts.
            Uri uri = MediaStore.Files.getContentUri("external");
            String selection = mimeTypeClause("application/msword")
                    + " OR " + mimeTypeClause("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                    + " OR " + mimeTypeClause("application/vnd.ms-powerpoint")
                    + " OR " + mimeTypeClause("application/vnd.openxmlformats-officedocument.presentationml.presentation")
                    + " OR " + mimeTypeClause("application/mspowerpoint")
                    + " OR " + mimeTypeClause("application/vnd.ms-excel")
                    + " OR " + mimeTypeClause("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    + " OR " + mimeTypeClause("application/pdf");

            try {
                cursor = resolver.query(uri, null, selection, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cursor == null) {
                // A failed query returns before posting, so the document list already published
                // stays unchanged.
                return;
            }

            try {
                while(cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                    DocumentItem item = new DocumentItem(path);
                    // A row is added only when its file exists and no equal item is present yet;
                    // the scan branch applies neither test.
                    if (item.isExists() && !items.contains(item)) {
                        items.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        // The comparator sets the final order for both branches, so scan order and cursor order
        // make no difference.
        Collections.sort(items, new FileItemTimeComparator());
        documentItems.postValue(items);
    }

    /**
     * Queries images larger than 1024 bytes and groups those still on disk into one AlbumItem per
     * parent folder. It then sorts the albums with AlbumItemComparator and posts them. For
     * example, DCIM/a.jpg and DCIM/b.jpg give one album holding two PhotoItems, in cursor order.
     */
    private void queryPhotos() {
        Cursor cursor = null;

        // The comparison is strictly greater than, so a file of exactly 1024 bytes is left out.
        String[] selectionArgs = { String.valueOf(1024) };
        String selection = MediaStore.Files.FileColumns.SIZE + " >?";

        try {
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            return;
        }

        List<AlbumItem> folders = new ArrayList<AlbumItem>();
        // photos grouped by the absolute path of their parent folder
        Map<String, AlbumItem> rcrdTbl = new HashMap<String, AlbumItem>();

        try {
            while(cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    continue;
                }
                PhotoItem item = new PhotoItem(file);

                // A known folder gets the photo appended to its album. A new folder gets an album
                // created with just this photo, so every album posted holds at least one item.
                if (rcrdTbl.containsKey(parent.getAbsolutePath())) {
                    AlbumItem photoFolder = rcrdTbl.get(parent.getAbsolutePath());
                    ArrayList<PhotoItem> items = photoFolder.getItems();
                    items.add(item);
                    photoFolder.setItems(items);
                    rcrdTbl.put(parent.getAbsolutePath(), photoFolder);
                } else {
                    String absolutePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                    AlbumItem photoFolder = new AlbumItem(file.getParentFile());
                    photoFolder.onNameChanged(absolutePath);
                    photoFolder.getItems().add(item);
                    rcrdTbl.put(file.getParentFile().getAbsolutePath(), photoFolder);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        // HashMap values come in no set order; the sort below fixes the order.
        folders.addAll(rcrdTbl.values());

        Collections.sort(folders, new AlbumItemComparator());
        photoFolders.postValue(folders);
    }

    /**
     * Follows the same steps as queryAudio, for videos longer than 5000 milliseconds. It skips
     * rows whose file is gone and drops repeats by equals, with no extension excluded. Each kept
     * row has prepareThumbnail run on this worker thread before the repeat test, and the result is
     * sorted with FileItemTimeComparator.
     */
    private void queryVideos() {
        Cursor cursor = null;

        try {
            String[] selectionArgs = { String.valueOf(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS)) };
            String selection = MediaStore.Video.Media.DURATION + " > ?";
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            return;
        }

        List<VideoItem> items = new ArrayList<VideoItem>();

        try {
            while(cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                VideoItem item = new VideoItem(path);
                if (!item.isExists()) {
                    continue;
                }
                item.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                item.setName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));

                item.prepareThumbnail(context);

                if (items.contains(item)) {
                    continue;
                }
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        Collections.sort(items, new FileItemTimeComparator());
        videoItems.postValue(items);
    }

    /**
     * Creates the LiveData and starts one load on the first call only; later calls return the same
     * instance without reloading, so a refresh must call loadPhotosAsync directly.
     */
    public MutableLiveData<List<AlbumItem>> getPhotoFolders() {
        if(photoFolders == null){
            photoFolders = new MutableLiveData<>();
            loadPhotosAsync();
        }
        return photoFolders;
    }

    /**
     * Follows the same pattern as getPhotoFolders and starts loadAudioAsync once.
     */
    public MutableLiveData<List<AudioItem>> getAudioItems() {
        if(audioItems == null){
            audioItems = new MutableLiveData<>();
            loadAudioAsync();
        }
        return audioItems;
    }

    /**
     * Follows the same pattern as getPhotoFolders and starts loadDocumentsAsync once.
     */
    public MutableLiveData<List<DocumentItem>> getDocumentItems() {
        if(documentItems == null){
            documentItems = new MutableLiveData<>();
            loadDocumentsAsync();
        }
        return documentItems;
    }

    /**
     * Follows the same pattern as getPhotoFolders and starts loadVideosAsync once.
     */
    public MutableLiveData<List<VideoItem>> getVideoItems() {
        if(videoItems == null){
            videoItems = new MutableLiveData<>();
            loadVideosAsync();
        }
        return videoItems;
    }

    /**
     * Can be called again to refresh, until the view model is cleared. The resolver is set before
     * submitting because queryPhotos reads it. The observer is registered once, after the first
     * query finishes.
     */
    public void loadPhotosAsync() {
        if (resolver == null) {
            resolver = getApplication().getContentResolver();
        }
        // After onCleared has shut the executor, execute would throw RejectedExecutionException,
        // so the call returns and does nothing instead.
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(() -> {
            queryPhotos();

            synchronized (this) {
                if (photoObserver == null && !executor.isShutdown()) {
                    photoObserver = new ImageObserver(this, handler);
                    getApplication().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, photoObserver);
                }
            }
        });
    }

    /**
     * Follows the loadPhotosAsync steps for audio: set the resolver, stop if shut down, query,
     * then register the audio observer once under the lock.
     */
    public void loadAudioAsync() {
        if (resolver == null) {
            resolver = getApplication().getContentResolver();
        }
        if (executor.isShutdown()) {
            return;
        }

        executor.execute(() -> {
            queryAudio();
            synchronized (this) {
                if (audioObserver == null && !executor.isShutdown()) {
                    audioObserver = new AudioObserver(this, handler);
                    getApplication().getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, audioObserver);
                }
            }
        });
    }

    /**
     * Follows the same steps for documents; the observer watches the whole external files
     * collection, whichever branch queryDocuments took.
     */
    public void loadDocumentsAsync() {
        if (resolver == null) {
            resolver = getApplication().getContentResolver();
        }
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(() -> {
            queryDocuments();
            synchronized (this) {
                if (documentObserver == null && !executor.isShutdown()) {
                    documentObserver = new DocumentObserver(this, handler);
                    Uri uri = MediaStore.Files.getContentUri("external");
                    getApplication().getContentResolver().registerContentObserver(uri, true, documentObserver);
                }
            }
        });
    }

    /**
     * Follows the same steps for videos, registering the video observer on the video collection
     * once.
     */
    public void loadVideosAsync() {
        if (resolver == null) {
            resolver = getApplication().getContentResolver();
        }
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(() -> {
            queryVideos();
            synchronized (this) {
                if (videoObserver == null && !executor.isShutdown()) {
                    videoObserver = new VideoObserver(this, handler);
                    getApplication().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);
                }
            }
        });
    }

    /**
     * Stops the loads and unregisters the observers, under the lock that registers them, so a load
     * still running registers none.
     */
    @Override
    protected synchronized void onCleared() {
        // shutdown does not interrupt queries already running, so they still finish and post their
        // lists.
        executor.shutdown();
        // An observer that is still null was never registered and is skipped.
        for (ContentObserver observer : new ContentObserver[] {photoObserver, videoObserver, audioObserver, documentObserver}) {
            if (observer != null) {
                getApplication().getContentResolver().unregisterContentObserver(observer);
            }
        }
    }
}
