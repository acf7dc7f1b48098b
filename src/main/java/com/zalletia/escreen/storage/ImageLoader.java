package com.zalletia.escreen.storage;

import androidx.collection.LruCache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.belnenex.clientv2.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails for ImageViews on a five-thread pool, keeps decoded bitmaps in an in-memory
 * cache and delivers results through a Handler.
 */
public class ImageLoader {
    private static ImageLoader instance;

    public static final DisplayCallback defaultCallback = new DisplayCallback() {
        public void apply(ImageView view, Bitmap bitmap, boolean isCache) {
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            } else {
                view.setImageResource(R.drawable.image_thumb);
            }
        }
    };

    private static int cacheSize = 4 * 1024 * 1024;

    static {
        // Worked sizes: a heap limit of 32 MiB or more gives 12 MiB, 24 to 32 MiB gives 8 MiB, and
        // anything lower stays at 4 MiB.
        long maxMemory = Runtime.getRuntime().maxMemory();
        if (maxMemory >= 32 * 1024 * 1024) {
            cacheSize *= 3;
        } else if (maxMemory >= 24 * 1024 * 1024) {
            cacheSize *= 2;
        } else {
            cacheSize = 4 * 1024 * 1024;
        }
    }

    private final BitmapCache cache = new BitmapCache(cacheSize);
    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread that
     * first calls getInstance. That must be the main thread for result callbacks to touch views.
     */
    private final Handler handler = new ResultHandler();
    private final ExecutorService executor = Executors
            .newFixedThreadPool(5);
    private ImageLoadListener stateListener;

    private ImageLoader(int maxTasks) {
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader(5);
        }
        return instance;
    }

    private class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            LoadTask t = (LoadTask) msg.obj;
            Bitmap bitmap = t.bitmap;
            ImageView view = t.getView();
            // The view may have been rebound to another uri while decoding ran. The tag check
            // drops stale results so a reused view never shows the wrong image. A null bitmap
            // leaves the placeholder set when loading began.
            if (view != null && t.uri.equals(view.getTag())) {
                if (bitmap != null) {
                    t.callback.apply(view, bitmap, false);
                }
            }
            // Clears the task reference from the message before the message is recycled.
            msg.obj = null;
            if (stateListener != null)
                stateListener.onLoadFinished();
        }
    }

    private static class BitmapCache extends LruCache<Uri, Bitmap> {

        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, Uri key, Bitmap oldValue,
                Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        @Override
        protected int sizeOf(Uri key, Bitmap value) {
            // Byte size of the bitmap's pixel data: rows times bytes per row.
            return value.getHeight() * value.getRowBytes();
        }
    }

    private class LoadTask implements Runnable {
        /**
         * Weak, so a pending task does not keep a discarded view alive.
         */
        WeakReference<ImageView> viewRef;
        DisplayCallback callback = defaultCallback;
        Uri uri;
        boolean video = false;
        Bitmap bitmap;

        public LoadTask(ImageView view, Uri uri, DisplayCallback callback,
                boolean video) {
            viewRef = new WeakReference<ImageView>(view);
            this.uri = uri;
            this.callback = callback;
            this.video = video;
        }

        public ImageView getView() {
            return viewRef.get();
        }

        @Override
        public void run() {
            final ImageView view = viewRef.get();
            if (view == null) {
                return;
            }
            File f = new File(uri.getPath());
            // Checked before decoding to skip the work for a view that already shows another uri.
            if (!uri.equals(view.getTag())) {
                Log.d("ImageLoader", "return");
                return;
            }
            if (video) {
                bitmap = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                if (bitmap != null) {
                    cache.put(uri, bitmap);
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions; no pixels are allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uri.getPath(), options);
                int height = options.outHeight;
                // Example: height 4000 gives 16,000,000, then 4,000,000, 1,000,000 and 250,000, so
                // scale ends at 8 and about 500 rows are decoded. Any height of 960 or less keeps
                // scale 1.
                int scale = 1;
                // double the sample size until height * height drops to 921600 or below
                for (int picSize = height * height; picSize > 921600; picSize /= 4) {
                    scale = scale << 1;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                if (bitmap != null) {
                    cache.put(uri, bitmap);
                }
            }

            handler.sendMessage(handler.obtainMessage(0, this));
        }
    }

    public void loadInto(ImageView view, Uri uri, DisplayCallback callback,
            boolean isVideo) {
        // The tag is set before any early return, so tasks still running for an earlier uri see a
        // mismatch and discard their result.
        view.setTag(uri);
        // A null or empty uri only changes the tag; the view keeps whatever image it had.
        if (uri == null || uri.equals(Uri.EMPTY)) {
            return;
        }
        Bitmap bitmap = cache.get(uri);
        // Cache hits bind synchronously with isCache true and do not notify the load listener.
        if (bitmap != null) {
            callback.apply(view, bitmap, true);
            return;
        }
        if (stateListener != null)
            stateListener.onLoadStarted();
        // Shows the placeholder now; the decoded bitmap replaces it later only if the tag still
        // matches.
        callback.apply(view, null, false);
        LoadTask t = new LoadTask(view, uri, callback, isVideo);
        executor.submit(t);
    }

    public void loadDefault(ImageView view, Uri uri) {
        loadWithCallback(view, uri, defaultCallback);
    }

    public void loadWithCallback(ImageView view, Uri uri,
            DisplayCallback callback) {
        loadInto(view, uri, callback, false);
    }

    /**
     * Callback interface used to bind bitmap to {@link ImageView}. This
     * interface is also invoked with a null bitmap when loading starts so you
     * can use this method to show the default bitmap or clear the old result.
     */
    public interface DisplayCallback {
        /**
         * Binds result to the {@link ImageView}. This method is invoked only
         * when {@link ImageView#getTag() view's tag} equals to the specified
         * uri. When loading is started, the bitmap is null. When loading is
         * finished, the bitmap will be passed to this method. You can evaluate
         * the parameters to decide the proper way to bind result to view.
         * 
         * @param view
         *            the target view. It's guaranteed to be non-null.
         * @param bitmap
         *            the loaded bitmap which may be null.
         * @param isCache
         *            indicates whether the result is from lru cache
         */
        public void apply(ImageView view, Bitmap bitmap, boolean isCache);
    }

    public interface ImageLoadListener {
        public void onLoadStarted();

        public void onLoadFinished();
    }
}
