/*
 * Runs screen mirroring as a long-lived Android service. It obtains a MediaProjection, either
 * directly in onCreate below Android Q on non-legacy devices or from the result extras passed to
 * onStartCommand, and keeps it in ProjectionHolder. It then starts a MirrorSession and a
 * ScreenRecorder aimed at the device IP from ContextApp. Status codes from both come back through
 * one EncoderListener, which posts messages to a main-looper Handler that announces success,
 * retries, or tears mirroring down. A notification on/off button and broadcasts handled by
 * ButtonReceiver toggle mirroring, and a looping silent audio track plays from onCreate until
 * onDestroy.
 */
package com.belnenex.mirror;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalletia.escreen.PenToolController;
import com.zalletia.escreen.storage.Logger;
import com.belnenex.clientv2.ContextApp;
import com.belnenex.clientv2.MainActivity;
import com.belnenex.clientv2.R;
import com.belnenex.util.DeviceUtil;

import app.control.ControlRequestManager;

import java.io.IOException;

@SuppressLint("NewApi")
public class AndroidMirrorScreenCaptureService extends Service{

    /**
     * Created on the first startMirror and then reused; stopMirror only stops it and does not
     * clear the field.
     */
    private ScreenRecorder recorder;
    private PenToolController overlay;
    private ButtonReceiver buttonReceiver;
    /**
     * Replaced on every startMirror and set to null by stopMirror, so null means no active
     * session.
     */
    private MirrorSession session;

    /**
     * Counts restart attempts in the handler's case 2; a value of zero also marks a fresh start,
     * which makes a successful status jump to the home screen and show a toast.
     */
    private int retryCount = 0;
    /**
     * Static so isMirroring and isStarted can be read without a service reference; they reflect
     * the most recently running instance.
     */
    private static boolean mirroring = false;
    private static boolean started = false;
    private ContextApp contextApp;
    private ProjectionHolder projectionHolder;
    private MediaPlayer silentPlayer;
    private Toast toast;

    public static boolean isMirroring() {
        return mirroring;
    }

    public static boolean isStarted(){
        return started;
    }

    /**
     * Opened in startSilentAudio and closed in its finally block once the player has its data
     * source.
     */
    AssetFileDescriptor silentAudioFd = null;

    /**
     * Does nothing if a player already exists. On IOException the stack trace is printed and the
     * player stays assigned, so later calls skip setup.
     */
    private void startSilentAudio(){
        if(silentPlayer == null){
            silentPlayer = new MediaPlayer();

            try {
                silentAudioFd = getAssets().openFd("slient.mp3");
                silentPlayer.setDataSource(silentAudioFd.getFileDescriptor(), silentAudioFd.getStartOffset(), silentAudioFd.getLength());
                silentPlayer.setLooping(true);
                silentPlayer.prepare();
                silentPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if(silentAudioFd != null){
                    try {
                        silentAudioFd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Stops and frees the player and nulls it so startSilentAudio could build a new one.
     */
    private void releaseSilentAudio(){
        if(silentPlayer != null){
            silentPlayer.stop();
            silentPlayer.release();
            silentPlayer = null;
        }
        if(silentAudioFd != null){
            try {
                silentAudioFd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Caches the singleton holder and, when it already holds a projection, registers a
     * ProjectionCallback so the service stops if the projection ends.
     */
    private void registerProjectionCallback(){
        projectionHolder = ProjectionHolder.getInstance();
        MediaProjection mediaProjection = projectionHolder.getProjection();
        if(mediaProjection != null){
            mediaProjection.registerCallback(new ProjectionCallback(), null);
        }
    }

    private class ProjectionCallback extends MediaProjection.Callback{

        /**
         * Clears the holder's reference before stopSelf, so onDestroy's releaseProjection finds
         * null and does not stop the projection a second time.
         */
        @Override
        public void onStop() {
            Logger.error("MediaProjectionCallback mMediaPorjection stop...");
            projectionHolder.setProjection(null);
            stopSelf();
        }
    }

    /**
     * Synchronized with stopMirror because it is reached from the handler, the broadcast receiver
     * and the control connection callback. Any running session is stopped before a new one is
     * built, and the recorder is stopped before start so a restart replaces the previous capture.
     */
    private synchronized void startMirror() {
        String deviceName = contextApp.getDeviceIp();
        if (session != null) {
            session.stop();
        }
        session = new MirrorSession(deviceName);
        session.setListener(statusListener);
        session.start();

        if (recorder == null) {
            recorder = new ScreenRecorder(AndroidMirrorScreenCaptureService.this);
            recorder.setListener(statusListener);
        }
        recorder.stop();
        recorder.start(deviceName);

        mirroring = true;

        // From Q onward onStartCommand posts the notification itself; here the start-state layout
        // is posted, and showNotification does nothing until onStartCommand has set started.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            showNotification(false);
        }

        showOverlay();
    }

    /**
     * Needs the draw-over-other-apps permission; without it no overlay appears. initViews runs on
     * every call, which lets onConfigurationChanged redraw the overlay after rotation.
     */
    private void showOverlay(){
        if (Settings.canDrawOverlays(this)) {
            if(overlay == null){
                hideOverlay();
                overlay = PenToolController.getInstance(AndroidMirrorScreenCaptureService.this);
            }

           overlay.initViews();
        }
    }

    private void hideOverlay(){
        if(overlay != null){
            overlay.removeViews();
            overlay = null;
        }
    }

    /**
     * Keeps the recorder object for reuse but discards the session; the notification switches to
     * its start layout.
     */
    private synchronized void stopMirror() {
        Logger.debug("AndroidMirrorService stopMirror begin");
        if (recorder != null) {
            recorder.stop();
        }

        if (session != null) {
            session.stop();
            session = null;
        }

        hideOverlay();

        mirroring = false;

        showNotification(false);

        Logger.debug("AndroidMirrorService stopMirror over");
    }

    /**
     * Status 0 means connected, 1 is handled as a user cut-off, and any other value schedules a
     * retry 500 ms later. For example, after a notification click retryCount is 1, so success
     * skips message 1 (no home jump or toast) but still resets the count and shows the connected
     * layout.
     */
    private EncoderListener statusListener = new EncoderListener() {

        @Override
        public void onStatusChanged(int statusCode) {
            Logger.debug("statusCode is " + statusCode);
            if (statusCode == 0) {
                if (retryCount == 0) {
                    handler.sendEmptyMessage(1);
                }
                retryCount = 0;
                showNotification(true);
            } else if (statusCode == 1) {
                handler.sendEmptyMessage(3);
            } else {
                handler.sendEmptyMessageDelayed(2, 500);
            }
        }
    };

    /**
     * Bound to the main looper, so activity starts, toasts, overlay work and mirror restarts run
     * on the UI thread whichever thread reports the status.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // return to the home screen
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(homeIntent);
                    final String info = String.format(getString(R.string.mirror_to_success), contextApp.getExtraInfo());
                    showToast(info);
                    showNotification(true);
                    retryCount = 0;
                    break;
                // Each retry pass increments retryCount and restarts only while the session still
                // reports connected and the count stays below 6. Starting from 0, passes 1 to 5
                // restart and the sixth stops mirroring; an exception from isConnected also stops
                // it.
                case 2:
                    Log.d("belnenex", "do connect  retry " + retryCount);
                    retryCount++;
                    boolean mirror = false;
                    try {
                        if(session != null) {
                            mirror = session.isConnected();
                        }

                        mirror = mirror && retryCount < 6;
                    } catch (Exception e) {
                        mirror = false;
                    }
                    if (mirror) {
                        startMirror();
                    } else {
                        stopMirror();
                    }
                    break;
                case 3:
                    Log.d("screencapService", "cut off by user");
                    // The recorder and the session end too; the notification shows "start".
                    stopMirror();
                    // The watch is stopped only when a ControlRequestManager instance exists.
                    if(ControlRequestManager.getInstance()!=null) {
                        ControlRequestManager.getInstance().stopWatch();
                    }
                    break;
            }
        }
    };

    /**
     * Cancels the same id that showNotification passes to startForeground.
     */
    public void hideNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(0x10001);
        Logger.debug("hideNotifycation");
    }

    /**
     * Handles the notification button and explicit start and stop requests. RECEIVER_NOT_EXPORTED
     * exists only from API 33, so older versions use the two-argument registration.
     */
    public void registerButtonReceiver() {
        buttonReceiver = new AndroidMirrorScreenCaptureService.ButtonReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belnenex.mirror.ButtonClick");
        filter.addAction("com.belnenex.mirror.startmirror");
        filter.addAction("com.belnenex.mirror.stopmirror");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(buttonReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(buttonReceiver, filter);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            //ori has been changed,show overlay again
            if(isMirroring()){
                showOverlay();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        contextApp = (ContextApp) getApplication();

        //Q以下直接启动
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !DeviceUtil.isLegacyDevice()){
            registerProjectionCallback();
            startMirror();
        }


        registerButtonReceiver();

        startSilentAudio();
    }

    @Override
    public void onDestroy() {
        Log.d("belnenex", "Android mirror version 2");
        super.onDestroy();
        // Cleared before stopMirror so its showNotification call returns early instead of
        // re-posting the foreground notification. unregisterButtonReceiver also cancels every
        // notification of the app before hideNotification runs.
        started = false;
        stopMirror();
        releaseProjection();
        unregisterButtonReceiver();
        hideNotification();
        releaseSilentAudio();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set on every start request; showNotification does nothing while it is false.
        started = true;

        //Q以下直接启动了，所以不需要此处再启动
        if( (Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q || DeviceUtil.isLegacyDevice()) && intent != null){

            // resultCode defaults to -1 when absent; nothing happens unless the data intent is
            // present.
            int resultCode = intent.getIntExtra("code", -1);
            Intent data = intent.getParcelableExtra("data");
            if (data != null) {
                // The foreground notification is posted before getMediaProjection, which recent
                // Android versions require to be called from a running foreground service.
                showNotification(true);
                MediaProjectionManager projectionManager = (MediaProjectionManager)
                        getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                ProjectionHolder.getInstance().setProjection(mediaProjection);
                registerProjectionCallback();
                //start mirror
                startMirror();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only by start intents and broadcasts.
        return null;
    }

    /**
     * ButtonClick with ButtonId 2 toggles mirroring, ButtonClick with any other id (0 when absent)
     * opens MainActivity, and startmirror or stopmirror act only when the current state allows.
     */
    public class ButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.belnenex.mirror.ButtonClick")) {
                retryCount = 1;
                if (intent.getIntExtra("ButtonId", 0) == 2) {
                    // The flag flips before the control connection proceeds, so a second click
                    // before onProceed is taken as a stop.
                    mirroring = !mirroring;
                    if (mirroring) {
                        // Local broadcast asking other in-app components to shut TV mirroring;
                        // mirroring itself starts only when the control connection calls
                        // onProceed.
                        Intent shutIntent = new Intent("com.belnenex.action.shut_tv_mirror");
                        LocalBroadcastManager.getInstance(AndroidMirrorScreenCaptureService.this).sendBroadcast(shutIntent);

                        ControlRequestManager controlRequestManager = new ControlRequestManager(context);
                        controlRequestManager.connect(ContextApp.currentHostIp, new ControlRequestManager.ConnectListener() {
                            @Override
                            public void onProceed() {
                                startMirror();
                            }
                        });
                    } else {
                        stopMirror();
                        if(ControlRequestManager.getInstance()!=null) {
                            ControlRequestManager.getInstance().stopWatch();
                        }
                    }
                } else {
                    Intent mainIntent = new Intent(AndroidMirrorScreenCaptureService.this, MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                }
            } else if (action.equals("com.belnenex.mirror.startmirror")) {
                // Zero makes a successful start jump to the home screen and show the toast.
                retryCount = 0;
                if (!mirroring)
                    startMirror();
            } else if (action.equals("com.belnenex.mirror.stopmirror")) {
                if (mirroring) {
                    stopMirror();
                    if(ControlRequestManager.getInstance()!=null) {
                        ControlRequestManager.getInstance().stopWatch();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole notification and reposts it through startForeground with a fixed id, so
     * each call replaces the previous one. Recreating the channel each time is harmless because
     * the platform keeps an existing channel, updating only its name and description.
     */
    public void showNotification(boolean isConnected) {
        Logger.debugFor("screencapService", "showNotifycation");
        if(!started){
            return;
        }
        String CHANNEL_ID = "BelneNex Cast";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Cast", NotificationManager.IMPORTANCE_MIN);
            channel.setDescription("Cast screen");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if(manager != null){
                manager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,CHANNEL_ID);
        // Limited to this package so the non-exported receiver gets it; ButtonId 2 selects the
        // toggle branch of ButtonReceiver.
        Intent buttonIntent = new Intent("com.belnenex.mirror.ButtonClick");
        buttonIntent.setPackage(getPackageName());
        buttonIntent.putExtra("ButtonId", 2);

        Intent activityIntent = new Intent(this,MainActivity.class);
        // Request codes 100 and 1 keep the activity and broadcast PendingIntents distinct.
        PendingIntent activityPendingIntent =  PendingIntent.getActivity(this, 100,
                activityIntent, PendingIntent.FLAG_IMMUTABLE);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notifycation_layout);
        remoteViews.setOnClickPendingIntent(R.id.on_off,
                PendingIntent.getBroadcast(this, 1, buttonIntent, PendingIntent.FLAG_IMMUTABLE));
        remoteViews.setTextViewText(R.id.tv_title, getString(R.string.mirror_open_close));
        if (isConnected) {
            remoteViews.setImageViewResource(R.id.on_off, R.drawable.mirror_opened);
            remoteViews.setTextViewText(R.id.tv_content, getString(R.string.mirror_description_stop));
        } else {
            remoteViews.setImageViewResource(R.id.on_off, R.drawable.mirror_closed);
            remoteViews.setTextViewText(R.id.tv_content, getString(R.string.mirror_description_start));
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.icon, null);
        Bitmap largeIcon = null;
        if(bitmapDrawable != null){
            largeIcon = bitmapDrawable.getBitmap();
        }else {
            // Fallback used when the drawable lookup returns null.
            largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        }
        mBuilder.setContent(remoteViews);
        mBuilder.setContentIntent(activityPendingIntent);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setPriority(0);
        mBuilder.setOngoing(true);
        mBuilder.setLargeIcon(largeIcon);//设置通知的大图标
        mBuilder.setSmallIcon(R.drawable.icon_cast_notification_small);
        mBuilder.setColor(Color.parseColor("#D21A21"));

        Notification notification = mBuilder.build();
        // Replaces the builder's flags with only the ongoing flag.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        startForeground(0x10001, notification);
    }

    /**
     * Reuses one Toast so a new message replaces the text of the current one instead of queueing
     * another.
     */
    public void showToast(String info) {
        if(toast == null){
            toast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
        }else {
            toast.setText(info);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Stops the shared projection only if registerProjectionCallback has run; otherwise
     * projectionHolder is null and nothing happens.
     */
    public void releaseProjection(){
        if(projectionHolder != null){
            projectionHolder.releaseProjection();
        }
    }

    /**
     * A second call finds buttonReceiver null and does nothing; the first call also cancels every
     * notification posted by the app.
     */
    public void unregisterButtonReceiver() {
        if (buttonReceiver != null) {
            this.unregisterReceiver(buttonReceiver);
            buttonReceiver = null;
            NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            manager.cancelAll();
        }
    }
}
