/*
 * Runs the work for each started intent on a supplied Executor and stops the service once all
 * started work has ended. onStartCommand raises a shared count and hands onHandleWork to the
 * executor. Each task then posts a message to StopHandler, even if the work throws. The handler
 * lowers the count and calls stopSelf when it reaches zero.
 */
package com.belnenex.util;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.JobIntentService;

import java.util.concurrent.Executor;

public abstract class ConcurrentIntentService extends JobIntentService {
    private final Executor executor;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the service, so
     * completion messages are handled there.
     */
    private final ConcurrentIntentService.StopHandler stopHandler;
    /**
     * Counts tasks that have started but not yet reported completion.
     */
    private int runningCount;

    public ConcurrentIntentService(Executor executor) {
        this.stopHandler = new ConcurrentIntentService.StopHandler();
        this.executor = executor;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        // The count is raised before handing off, so a task that finishes at once still finds its
        // own start counted.
        ++this.runningCount;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ConcurrentIntentService.this.onHandleWork(intent);
                } finally {
                    // Report completion back on the handler's thread
                    ConcurrentIntentService.this.stopHandler.sendMessage(Message.obtain(ConcurrentIntentService.this.stopHandler));
                }

            }
        });
        // If the process is killed, the system does not recreate the service for this start.
        return START_NOT_STICKY;
    }

    // Stops the service once every started task has finished
    private class StopHandler extends Handler {
        private StopHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // With three starts the count is 3, and only the third completion message brings it to
            // zero and stops the service.
            if (--ConcurrentIntentService.this.runningCount == 0) {
                ConcurrentIntentService.this.stopSelf();
            }

        }
    }
}
