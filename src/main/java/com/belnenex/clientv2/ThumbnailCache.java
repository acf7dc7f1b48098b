/*
 * Produces scaled bitmaps and caches scaled JPEG copies of images. `decodeSampled` fully decodes a
 * file and shrinks it to fit a target size. `cache1080p` and `cache720p` write its output, at
 * quality 85, under a hidden cache directory, using names built from the source path.
 * `decodeForDisplay` instead subsamples while decoding. Android R and later read through the
 * `ContentResolver` and put the cache under `StorageUtils.primaryPath`.
 */
package com.belnenex.clientv2;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.zalletia.escreen.storage.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ThumbnailCache {
    private static ThumbnailCache instance = null;
    private ContentResolver mContentResolver;
    private static String storageRoot = Environment.getExternalStorageDirectory()
            .getAbsolutePath();

    private final boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

    private ThumbnailCache(Context context) {
        mContentResolver = context.getContentResolver();
    }

    /**
     * Lazy singleton without locking; the first caller's Context supplies the ContentResolver.
     */
    public static ThumbnailCache getInstance(Context context) {
        if (instance == null) {
            instance = new ThumbnailCache(context);
        }

        return instance;
    }

    /**
     * The whole image is decoded at full size first, and the ratios then come from its real
     * dimensions. For a 4000x3000 image fitted to 1920x1080, the ratios are ceil(3000/1080)=3 and
     * ceil(4000/1920)=3, giving 1333x1000.
     */
    public Bitmap decodeSampled(String filePath, int screenWidth,
                                int screenHeight) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // On R and later the file is opened as a file Uri through the ContentResolver. If opening
        // fails, the null stream decodes to a null bitmap.
        if (scopedStorage) {
            InputStream is = null;
            try {
                is = mContentResolver.openInputStream(Uri.fromFile(new File(filePath)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            bitmap = BitmapFactory.decodeStream(is, null, options);
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        int heightRatio = (int) Math.ceil(options.outHeight / (double) screenHeight);
        int widthRatio = (int) Math.ceil(options.outWidth / (double) screenWidth);
        int sampleSize, rWidth, rHeight;
        // The larger ratio is used so both sides fit; images already within the target keep their
        // size.
        if (heightRatio > 1 || widthRatio > 1) {
            sampleSize = Math.max(heightRatio, widthRatio);
            rWidth = options.outWidth / sampleSize;
            rHeight = options.outHeight / sampleSize;
        } else {
            rWidth = options.outWidth;
            rHeight = options.outHeight;
        }
        File file = new File(filePath);
        // Files of 655360 bytes or less are returned unscaled, even if their dimensions exceed the
        // target.
        if (bitmap != null && file.length() > 655360L) {
            return Bitmap.createScaledBitmap(bitmap, rWidth, rHeight,
                    true);
        } else {
            return bitmap;
        }

    }

    /**
     * Reads only the bounds first, then decodes once with a sample size that fits 1920x1280. For
     * 4000x3000 both ratios are 3, so the decoder is asked for every third pixel.
     */
    public Bitmap decodeForDisplay(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(filePath, options);
        int heightRatio = (int) Math.ceil(options.outHeight / 1280.0);
        int widthRatio = (int) Math.ceil(options.outWidth / 1920.0);
        if (heightRatio > 1 || widthRatio > 1) {
            options.inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Writes a copy scaled to fit 1920x1080, unless the cache entry already exists; an existing
     * entry is never rewritten.
     */
    public void cache1080p(File sourceFile) {
        String path;
            // Above Q is the same condition as scopedStorage in cache720p.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                path = StorageUtils.primaryPath;
            } else {
                path = storageRoot;
            }
        File cacheFile = new File(path + "/.esharecache/1080p/");
        if (!cacheFile.exists())
            cacheFile.mkdirs();
        // The name is the source path with the storage root removed and each "/" turned into "$",
        // so "<root>/DCIM/a.jpg" becomes "$DCIM$a.jpg".
        cacheFile = new File(path + "/.esharecache/1080p/"
                + sourceFile.getAbsolutePath().replace(storageRoot, "").replace("/", "$"));
        if (cacheFile.exists()) {
            return;
        }
        Bitmap bitmap = decodeSampled(sourceFile.getAbsolutePath(),
                1920,
                1080);
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        try {
            if (bitmap != null && compressFormat != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
                bitmap.compress(compressFormat, 85, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            // The bitmap is recycled after writing, since it is not returned to any caller.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Same as cache1080p but fitted to 1280x720 and stored in the 720p directory, so the two sizes
     * never share a file name.
     */
    public void cache720p(File sourceFile) {
        String path;
        if (scopedStorage) {
            path = StorageUtils.primaryPath;
        } else {
            path = storageRoot;
        }
        File cacheFile = new File(path + "/.esharecache/720p/");
        if (!cacheFile.exists())
            cacheFile.mkdirs();
        cacheFile = new File(path + "/.esharecache/720p/"
                + sourceFile.getAbsolutePath().replace(storageRoot, "").replace("/", "$"));
        if (cacheFile.exists()) {
            return;
        }
        Bitmap bitmap = decodeSampled(sourceFile.getAbsolutePath(),
                1280,
                720);
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        try {
            if (bitmap != null && compressFormat != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
                bitmap.compress(compressFormat, 85, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
