package com.belnenex.clientv2;

import android.content.Intent;

import com.belnenex.util.ConcurrentIntentService;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Started with the action com.zalletia.belnenex.intent.CACHE_1920X1080 and the String extra "dir":
 * writes a 1080p copy of each picture in that folder, so the TV gets them quickly.
 */
public class ImageCacheService extends ConcurrentIntentService {

    private static final Executor WORKER = Executors.newSingleThreadExecutor();

    public ImageCacheService() {
        super(WORKER);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String dir = intent == null ? null : intent.getStringExtra("dir");
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return;
        }
        ThumbnailCache cache = ThumbnailCache.getInstance(getApplicationContext());
        for (File file : files) {
            if (file.isFile() && MimeTypes.getMimeType(file.getName()).startsWith("image/")) {
                cache.cache1080p(file);
            }
        }
    }
}
