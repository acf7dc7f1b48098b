/*
 * Runs a phone-side remote for a TV: it forwards keys, typed text, touches, pen strokes and
 * accelerometer readings to the device through the static RemoteController and UDP packets, and
 * can show the device's screen. Mirroring uses two threads. The receive thread requests frames
 * over UDP and feeds datagrams to a PacketAssembler, whose listener keeps only the newest JPEG in
 * a two-slot queue; the display thread decodes it and posts message 0 to uiHandler. toolMode,
 * penDrawing and the panel buttons' selected states change together. onCreate builds the
 * controller and panels before the touch pads, onResume starts capture and sensors, onPause stops
 * them, and finish tears down the connection.
 */
package com.belnenex.clientv2.tvremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.control.ControlRequestManager;
import base.bus.event.EventMessage;
import lib.core.net.ControlMessage;
import lib.core.net.PacketReader;
import lib.core.net.SocketConnection;
import lib.core.net.SocketServer;

import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.escreen.Paintview;
import com.zalletia.escreen.storage.DensityUtil;
import com.zalletia.escreen.storage.Logger;
import com.zalletia.escreen.storage.StorageUtils;
import com.belnenex.clientv2.BaseCastActivity;
import com.belnenex.clientv2.ContextApp;
import com.belnenex.clientv2.FindDeviceActivity;
import com.belnenex.clientv2.GlobalState;
import com.belnenex.clientv2.ProFileActivity;
import com.belnenex.clientv2.R;
import com.belnenex.clientv2.tvremote.widget.FadingTextView;
import com.belnenex.clientv2.tvremote.widget.FloatingSideMenu;
import com.belnenex.clientv2.tvremote.widget.KeyCodeButton;
import com.belnenex.clientv2.tvremote.widget.KeyCodeEvent;
import com.belnenex.host.ReadyListener;
import com.belnenex.util.DeviceUtil;
import com.belnenex.util.DialogUtil;
import com.belnenex.util.FeatureFlags;
import com.belnenex.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.greenrobot.eventbus.Subscribe;

/**
 * Remote control screen for TV mode of the Android client.
 * It handles remote controlling the TV, receiving video, menu interaction and keyboard communication.
 */
@SuppressLint("NewApi")
public class RemoteMainActivity extends BaseCastActivity implements SensorEventListener,
        KeyCodeButton.KeyCodeButtonListener, View.OnClickListener {

    /**
     * Passed to remoteController.switchMode and also reused as toolMode values, where 0 means
     * touch input and 1 means a pen or eraser tool is active. toolMode also takes the bare values
     * 2 and 3; 3 is set by uiHandler message 4 and makes the pen and touch button clicks do
     * nothing.
     */
    private static final int MODE_TOUCH = 0;
    private static final int MODE_MIRROR = 1;


    // Stops the receive and display threads when true.
    private volatile boolean stopFlag;

    // Queue of received JPEG frames waiting to be decoded.
    private BlockingQueue<ByteArrayOutputStream> frameQueue;

    /**
     * Assigned in onCreate and returned by getInstance, so code outside the activity reaches the
     * most recently created screen through it.
     */
    public static RemoteMainActivity instance;

    /**
     * The Application object cast to ContextApp in onCreate; it supplies the device IP and holds
     * the control socket that onActivityResult replaces and finish clears.
     */
    private ContextApp appContext;

    /**
     * Evaluated once, when the class loads; openLiveActivity hands it to appContext.setDataFile.
     */
    private static final String storageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();


    // Handles incoming video frame packets and rebuilds JPEG frame data.
    private PacketAssembler mirrorDecoder = new PacketAssembler();
    /**
     * Static and shared by every instance. It is built in onCreate and rebuilt in onActivityResult
     * after a new device is picked. The static sendPenStyle dereferences it, so it must exist
     * before any pen-style call.
     */
    private static RemoteController remoteController;
    /**
     * Arguments to sendDraw: disablePenMode sends touchMode (0) and enablePenMode sends penMode
     * (1).
     */
    private static int touchMode = 0;
    private static int penMode = 1;
    /**
     * Filled by the one-shot layout listener on touchImageView; they stay 0 until the first
     * layout, and the frame pad listener falls back to computed sizes while they are 0.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Written by the display thread after each decode and read on the UI thread by message 0 and
     * by the frame pad touch listener; a failed decode leaves it null.
     */
    private Bitmap frameBitmap;
    private ImageView touchImageView;


    // Thread receiving the UDP screen packets.
    private Thread receiveThread = null;
    /**
     * Frame statistics: requestCount grows in sendScreenCapRequest, the three frame fields are
     * updated by the frame listener in onCreate, and computeFrameRateAndReset reads and resets
     * them.
     */
    private static long requestCount;
    private static long lastFrameTime;
    private static long firstFrameTime;
    private static long frameCount = 0;

    // Thread decoding JPEG frames to bitmaps and updating the display.
    private Thread displayThread = null;

    /**
     * Time of the latest frame request; both the receive loop and uiHandler message 2 write it,
     * and the frame listener copies it into lastRequestSent.
     */
    private long lastRequestTime = 0;
    /**
     * Created lazily in startReceiveThread and kept across stop and restart of capture; finish
     * disconnects and closes it.
     */
    private DatagramSocket udpSocket;
    /**
     * Gate checked by startCapture; onCreate sets it to true.
     */
    private boolean captureEnabled = true;
    private Sensor gyroSensor;
    /**
     * Non-null while the sensor sender thread runs; the thread nulls it in its finally block,
     * which lets startSensorThread create a new one.
     */
    private Thread sensorThread = null;
    /**
     * Capacity 15, set in onCreate; onSensorChanged fills it and the sensor thread drains it with
     * take.
     */
    private BlockingQueue<SensorEvent> sensorEventQueue;
    /**
     * Target of sensor packets; taken from appContext in onCreate and replaced by the picked
     * device's address in onActivityResult.
     */
    private String deviceIp = "";
    private static WindowManager windowManager;
    /**
     * From the "startMirror" intent extra; when true the screen is forced to landscape and
     * initTouchPads skips switching the controller into touch mode.
     */
    private boolean startMirror;
    /**
     * True only when startMirror was set; onResume and onPause start and stop frame capture only
     * in that case.
     */
    private boolean mirrorMode;
    private long lastRequestSent;
    /**
     * Accelerometer and gyroscope are looked up only when DeviceUtil reports the hardware;
     * otherwise they stay null and updateSensorRegistration skips them.
     */
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    /**
     * True while paintView is visible and strokes go to the TV. enablePenMode and disablePenMode
     * act only on a change of this flag, so repeated calls do not resend sendDraw.
     */
    public boolean penDrawing = false;
    /**
     * Built by initAnimations: a 50 ms fade combined with a slide by the panel's own width.
     */
    private AnimationSet hideAnimation;
    private AnimationSet showAnimation;
    // Listens for keyboard show/hide requests from the TV.
    private SocketServer keyboardSocket;
    private LinearLayout rightPanel;
    /**
     * These four buttons exist only in the non-pro panel layout; hideSidePanel and showSidePanel
     * use them when proFeature is false.
     */
    private ImageButton exitTvButton;//断开连接
    private ImageButton homeButton;//home键
    private ImageButton backButton;//back键
    private ImageButton getOutButton;//收起右侧菜单
    private ImageButton finishButton;//退出
    /**
     * Singleton from FloatingSideMenu.getInstance, initialised again on every onResume and
     * dismissed in onPause.
     */
    private FloatingSideMenu sideMenu;
    /**
     * The side menu's window layout parameters; PanelClickListener changes y and both panel
     * listeners push them with windowManager.updateViewLayout.
     */
    private WindowManager.LayoutParams touchLayoutParams;
    private PanelClickListener clickListener;
    private PanelTouchListener touchListener;
    /**
     * Focus target for the soft keyboard. Its text changes and intercepted text are forwarded to
     * the TV by the listeners set in initTextListeners.
     */
    private FadingTextView pseudoEditText;
    private InputMethodManager inputMethodManager;
    private View rootMirrorView;
    /**
     * Set by the root layout listener in onCreate; message 3 skips showSoftInput when this is
     * already true.
     */
    private boolean keyboardVisible;
    /**
     * Read from shared preferences by loadProFeatureFlag; it chooses between the paint-tools panel
     * and the plain mirror panel and enables the pen dialog and touch listener.
     */
    private boolean proFeature;
    public Paintview paintView;
    /**
     * Static, so the chosen tool survives a new activity instance; applyToolMode re-applies it on
     * every onResume.
     */
    private static int toolMode=MODE_TOUCH;
    /**
     * Static; holds whichever panel layout initRightPanel inflated, and every findViewById for
     * panel buttons goes through it.
     */
    private static View paintToolsView;
    private Dialog penDialog;
    private AlertDialog permissionDialog;
    /**
     * Ids of the currently selected colour and size buttons in the pen dialog; selectPenOption
     * moves them and showPenSettingsDialog re-selects them after resetting the dialog content.
     */
    private int penColorId= R.id.bcb_back_color_11;
    private int penSizeId=R.id.bsb_back_size_02;
    // Handler for the main UI thread.
    private Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        // Runs on the main looper. Codes: 0 shows the latest frame, 1 is the frame-rate tick, 2 is
        // the periodic frame request, 3 shows the keyboard, 4 and 5 disable and enable the pen, 6
        // reselects the pen after an eraser click, and 7 collapses the right panel.
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // The display thread may have replaced frameBitmap after posting; whichever bitmap
                // is current when the message runs is shown, and a null from a failed decode is
                // skipped.
                case 0:
                    if (touchImageView != null && frameBitmap != null) {
                        touchImageView.setImageBitmap(frameBitmap);
                    }
                    break;
                // Reschedules itself every 1000 ms, so once posted it keeps running until pending
                // code-1 messages are removed.
                case 1:
                    computeFrameRateAndReset();
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(1), 1000);
                    break;
                // The send runs on a new thread so the UI thread does not block on the network.
                // The message reposts itself every 100 ms; stopCapture and onDestroy remove
                // pending code-2 messages to end this loop.
                case 2:
                    if (udpSocket != null) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                sendScreenCapRequest(udpSocket);
                            }
                        }).start();
                        // Stamped on the UI thread right after the sender thread starts, not when
                        // the datagram actually leaves.
                        lastRequestTime = System.currentTimeMillis();
                    }
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(2), 100);
                    break;
                // Posted by the keyboard socket listener when control type 1536 arrives. Focus is
                // requested first so showSoftInput attaches the keyboard to pseudoEditText.
                case 3:
                    //接受键盘按钮
                    Logger.debug("should click....");
                    pseudoEditText.setFocusable(true);
                    pseudoEditText.setFocusableInTouchMode(true);
                    pseudoEditText.requestFocus();
                    pseudoEditText.requestFocusFromTouch();
                    if (!keyboardVisible) {
                        inputMethodManager.showSoftInput(pseudoEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                    break;

                // Setting toolMode to 3 makes btn_pen and btn_touch clicks in onClick do nothing
                // until message 5 restores toolMode.
                case 4:
                    //disable pen mode.
                    paintToolsView.findViewById(R.id.btn_pen).setSelected(false);
                    paintToolsView.findViewById(R.id.btn_pen).setAlpha(0.5f);
                    paintToolsView.findViewById(R.id.btn_pen).setClickable(false);
                    paintToolsView.findViewById(R.id.btn_touch).setSelected(true);
                    toolMode = 3;
                    if (penDrawing) {
                        paintView.setVisibility(View.GONE);
                        penDrawing = false;
                    }
                    break;
                // Restores toolMode to touch and makes the pen button usable again; it does not
                // change which button is selected.
                case 5:
                    //enable pen mode.
                    toolMode = MODE_TOUCH;
                    paintToolsView.findViewById(R.id.btn_pen).setAlpha(1.0f);
                    paintToolsView.findViewById(R.id.btn_pen).setClickable(true);
                    break;
                // Posted right after an eraser click, so once the queue runs the eraser shows
                // unselected and the pen selected again.
                case 6:
                    paintToolsView.findViewById(R.id.btn_eraser).setSelected(false);
                    paintToolsView.findViewById(R.id.btn_pen).setSelected(true);
                    break;
                // Posted from initRightPanel when GlobalState.mirrorMode is 2 and from eventRecv
                // on code 12.
                case 7:
                    // close the pen dialog and hide the right panel
                    if (proFeature && penDialog != null && penDialog.isShowing()) {
                        penDialog.cancel();
                    }
                    hideSidePanel(rightPanel);

                    sideMenu.show();
                    break;
            }
            return false;
        }
    });
    /**
     * Registered through LocalBroadcastManager in onCreate for the shut action only; it brings up
     * the home screen in a new task and then finishes this activity.
     */
    private BroadcastReceiver shutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.belnenex.action.shut_tv_mirror")) {

                Intent it = new Intent(Intent.ACTION_MAIN);
                it.addCategory(Intent.CATEGORY_HOME);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
                finish();
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_remotemain;
    }

    /**
     * The socket gets a 100 ms receive timeout so the loop regularly wakes to check stopFlag and
     * to resend requests; the buffer is doubled, and raised to 128 KB in pro mode.
     */
    private void startReceiveThread() {
        if (udpSocket == null) {
            try {
                udpSocket = new DatagramSocket();
                udpSocket.setSoTimeout(100);
                udpSocket.setReceiveBufferSize(udpSocket.getReceiveBufferSize() * 2);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        receiveThread = new Thread(new Runnable() {

            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.myTid(),
                        android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                // Until the first packet arrives, the thread itself re-requests a frame every 100
                // ms; after that it posts message 2 once and leaves periodic requests to
                // uiHandler.
                boolean hasSendRequest = false;
                if (udpSocket != null) {
                    sendScreenCapRequest(udpSocket);
                    if (proFeature) {
                        try {
                            udpSocket.setReceiveBufferSize(128 * 1024);
                        } catch (SocketException e) {
                            e.printStackTrace();
                        }
                    }
                    // One 1450-byte buffer is reused for every datagram; processPacket reads it
                    // synchronously before the next receive overwrites it.
                    byte[] receiveBytes = new byte[1450];
                    while (!stopFlag) {
                        DatagramPacket packet = new DatagramPacket(receiveBytes, receiveBytes.length);
                        // Example: with lastRequestTime 0 the first pass sends at once; if nothing
                        // arrives, receive times out at about 100 ms and the next pass sends
                        // again.
                        if ((System.currentTimeMillis() - lastRequestTime >= 100 ||
                                lastRequestTime == 0) && !hasSendRequest) {
                            sendScreenCapRequest(udpSocket);
                            lastRequestTime = System.currentTimeMillis();
                        }
                        try {
                            // A SocketTimeoutException lands in the empty catch and the loop
                            // continues, so stopFlag is noticed within about one 100 ms timeout.
                            udpSocket.receive(packet);
                            // The first four bytes of each datagram, read by
                            // PacketAssembler.readInt, give the packet type; only type 1 is
                            // assembled into frames and the frame listener from onCreate receives
                            // the result.
                            int type = PacketAssembler.readInt(receiveBytes, 0);
                            if (type == 1) {
                                mirrorDecoder.processPacket(null, receiveBytes);
                            } else {
                                Log.d("TvMirror", "unkown package");
                            }
                            // The hasMessages check stops a second periodic request loop from
                            // starting if message 2 is already queued.
                            if (!hasSendRequest && !uiHandler.hasMessages(2)) {
                                uiHandler.sendEmptyMessage(2);
                                hasSendRequest = true;
                            }
                        } catch (Exception e) {
                        }
                    }

                }
            }
        });
        receiveThread.start();
    }

    /**
     * take blocks until the frame listener offers a frame; stopDisplayThread's interrupt makes
     * take throw, the empty catch swallows it, and the loop then sees stopFlag.
     */
    private void startDisplayThread() {
        displayThread = new Thread(new Runnable() {

            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.myTid(),
                        android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                byte[] data;
                while (!stopFlag) {
                    try {
                        // Only logs; the frame listener clears the queue before each offer, so
                        // older frames are already discarded there.
                        if (frameQueue.size() > 1) {
                            Log.d("displayThread", "mBitmapDataQueue.size() > 1, remove 1 jpg");
                        }
                        data = frameQueue.take().toByteArray();
                        // decodeByteArray returns null for data it cannot decode, and message 0
                        // then leaves the current image in place.
                        frameBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        uiHandler.sendEmptyMessage(0);
                    } catch (Exception e) {

                    }

                }
            }
        });
        displayThread.start();
    }

    /**
     * Either stop method sets the shared stopFlag, which both loops read, then interrupts its own
     * thread.
     */
    private void stopReceiveThread() {
        if (receiveThread != null) {
            stopFlag = true;
            receiveThread.interrupt();
        }
    }

    private void stopDisplayThread() {
        if (displayThread != null) {
            stopFlag = true;
            displayThread.interrupt();
        }
    }

    /**
     * DEBUG.
     *
     * @return The approximate frame-rate since last call.
     */
    private static int computeFrameRateAndReset() {
        // Returns 0 when there are no frames, no requests, or a zero time span, which also avoids
        // dividing by zero.
        if (frameCount == 0 || requestCount == 0 || lastFrameTime - firstFrameTime == 0) {
            return 0;
        }
        // Frames per second times 100: 30 frames over 1500 ms give 1000 * 100 * 30 / 1500 = 2000,
        // that is 20.00 fps. firstFrameTime then moves to the last frame so the next window starts
        // there.
        int ret = (int) (1000 * 100 * frameCount / (lastFrameTime - firstFrameTime));
        frameCount = 0;
        requestCount = 0;
        firstFrameTime = lastFrameTime;
        return ret;
    }

    /**
     * Called from onResume to re-apply the static toolMode to the views. Case 0 sets penDrawing
     * first so disablePenMode really runs and sends sendDraw(touchMode), putting the TV back into
     * touch mode. Case 1 acts only if not already drawing.
     */
    private void applyToolMode() {
        if (!proFeature) {
            return;
        }

        switch (toolMode) {
            case 0:
                penDrawing = true;
                disablePenMode();
                paintToolsView.findViewById(R.id.btn_pen).setSelected(false);
                paintToolsView.findViewById(R.id.btn_touch).setSelected(true);
                break;
            case 1:
                enablePenMode();
                paintToolsView.findViewById(R.id.btn_pen).setSelected(true);
                paintToolsView.findViewById(R.id.btn_touch).setSelected(false);
                break;
            case 3:
                disablePenMode();
                paintToolsView.findViewById(R.id.btn_pen).setSelected(false);
                paintToolsView.findViewById(R.id.btn_touch).setSelected(true);
                break;
        }
        // A visible pen button means the panel is open, so the floating menu is hidden and only
        // one of the two shows.
        if ((paintToolsView.findViewById(R.id.btn_pen)).getVisibility() == View.VISIBLE) {
            sideMenu.hide();
        }
    }

    private void loadProFeatureFlag() {
        // Mode 0 is Context.MODE_PRIVATE; a missing key reads as false, giving the plain mirror
        // panel.
        proFeature = getApplicationContext().getSharedPreferences("belnenex_preference_title", 0).getBoolean("device_feature_pro", false);
    }

    /**
     * Called from finish; each file under StorageUtils.primaryPath is deleted only if present, and
     * the delete result is not checked.
     */
    private void deleteAppsInfoFiles() {
        File appsInfoDataFile = new File(StorageUtils.primaryPath + "/", "AppsInfoData");
        File appsInfoIpFile = new File(StorageUtils.primaryPath + "/", "AppsInfoIp");
        if (appsInfoDataFile.exists()) {
            appsInfoDataFile.delete();
        }
        if (appsInfoIpFile.exists()) {
            appsInfoIpFile.delete();
        }
    }

    /**
     * Builds a fixed 50-byte datagram: five big-endian ints (26, 0, 0, the 12-byte payload length,
     * 0) followed by "getScreenCap" from offset 20, with bytes 32 to 49 left zero. The device
     * address is resolved on every call, and send errors are only printed.
     */
    private void sendScreenCapRequest(DatagramSocket socket) {
        String request = "getScreenCap";
        byte[] stringBytes = request.getBytes();
        byte[] sendBytes = new byte[50];
        // Counted before the send, so failed sends are still included.
        requestCount++;// just for debug;
        writeIntBigEndian(sendBytes, 0, 26);
        writeIntBigEndian(sendBytes, 4, 0);
        writeIntBigEndian(sendBytes, 8, 0);
        writeIntBigEndian(sendBytes, 12, stringBytes.length);
        writeIntBigEndian(sendBytes, 16, 0);
        System.arraycopy(stringBytes, 0, sendBytes, 20, stringBytes.length);
        try {
            DatagramPacket packet = new DatagramPacket(sendBytes, sendBytes.length,
                    InetAddress.getByName(appContext.getDeviceIp()), 48689);
            socket.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static RemoteMainActivity getInstance() {
        return instance;
    }

    /**
     * Hide fades from opaque to transparent while sliding right by the view's own width; show does
     * the reverse. Both last 50 ms, and fill-before and fill-after hold the start and end
     * transforms.
     */
    private void initAnimations() {
        hideAnimation = new AnimationSet(false);
        showAnimation = new AnimationSet(false);

        AlphaAnimation alphaAnimationHide = new AlphaAnimation(1, 0);
        TranslateAnimation translateAnimationHide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

        AlphaAnimation alphaAnimationShow = new AlphaAnimation(0, 1);
        TranslateAnimation translateAnimationShow = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

        hideAnimation.addAnimation(alphaAnimationHide);
        hideAnimation.addAnimation(translateAnimationHide);

        showAnimation.addAnimation(alphaAnimationShow);
        showAnimation.addAnimation(translateAnimationShow);

        hideAnimation.setDuration(50);
        showAnimation.setDuration(50);

        hideAnimation.setFillBefore(true);
        showAnimation.setFillBefore(true);

        hideAnimation.setFillAfter(true);
        showAnimation.setFillAfter(true);
    }

    /**
     * penDialog is created here, so on the pro path it exists before any pen click. The handler
     * forwards every touch on the paint view to paintView.onTouchEvent.
     */
    private void initPaintView() {
        paintView=(Paintview)findViewById(R.id.my_paint_view);
        penDialog = new Dialog(this, R.style.Dialog);
        ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(-1, -1);
        // No controller: while the pen draws, the TV gets the drawing (PAINT_MSG) alone.
        TouchPadHandler handler=new TouchPadHandler(paintView, null);
        handler.setTouchEventListener(new TouchPadHandler.TouchEventListener(){
            @Override
            public void onTouchEvent(MotionEvent event){
                if(paintView!=null){
                    paintView.onTouchEvent(event);
                }
            }
        });

    }

    /**
     * Sets the static windowManager that the panel listeners' constructors read in onResume, so it
     * must run in onCreate first. The pro path adds the paint tools and routes their buttons to
     * onClick; the other path hides the paint view and uses the plain panel.
     */
    private void initRightPanel() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        rightPanel = (LinearLayout) findViewById(R.id.ll_right_panel);
        if (proFeature) {
            initPaintView();
            paintToolsView = LayoutInflater.from(this).inflate(R.layout.paint_tools, null);
            rightPanel.setBackgroundResource(R.color.bg_side_menu_pro);
            rightPanel.addView(paintToolsView);
            paintToolsView.findViewById(R.id.btn_home_pro).setOnClickListener(this);
            paintToolsView.findViewById(R.id.btn_back_pro).setOnClickListener(this);
            paintToolsView.findViewById(R.id.btn_file).setOnClickListener(this);
            paintToolsView.findViewById(R.id.btn_touch).setOnClickListener(this);
            paintToolsView.findViewById(R.id.btn_pen).setOnClickListener(this);
            paintToolsView.findViewById(R.id.btn_eraser).setOnClickListener(this);
            paintToolsView.findViewById(R.id.btn_screen).setOnClickListener(this);
            paintToolsView.findViewById(R.id.btn_min).setOnClickListener(this);

        } else {
            //只有投屏功能
            paintView=(Paintview)findViewById(R.id.my_paint_view);
            paintView.setVisibility(View.GONE);
            paintToolsView = LayoutInflater.from(this).inflate(R.layout.tv_mirror_right_panel, null);
            rightPanel.addView(paintToolsView);
            exitTvButton = (ImageButton) paintToolsView.findViewById(R.id.btn_exit_tv);
            homeButton = (ImageButton) paintToolsView.findViewById(R.id.btn_home);
            backButton = (ImageButton) paintToolsView.findViewById(R.id.btn_back);
            getOutButton = (ImageButton) paintToolsView.findViewById(R.id.btn_get_out);
            exitTvButton.setOnClickListener(this);
            homeButton.setOnClickListener(this);
            backButton.setOnClickListener(this);
            getOutButton.setOnClickListener(this);
        }
        finishButton = (ImageButton) findViewById(R.id.btn_remote_main_finish);
        finishButton.setOnClickListener(this);

        // Mirror mode 2 starts with the panel collapsed and the floating menu shown, through
        // message 7.
        if (GlobalState.mirrorMode == 2) {
            // close the pen dialog and hide the right panel
            uiHandler.sendEmptyMessage(7);
            return;
        }
    }

    /**
     * Writes num most significant byte first: 26 becomes 00 00 00 1A. offset + 3 must lie inside
     * bytes, or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static void writeIntBigEndian(byte[] bytes, int offset, int num) {
        bytes[offset + 0] = (byte) ((num >> 24) & 0xFF);
        bytes[offset + 1] = (byte) ((num >> 16) & 0xFF);
        bytes[offset + 2] = (byte) ((num >> 8) & 0xFF);
        bytes[offset + 3] = (byte) (num & 0xFF);
    }

    /**
     * afterTextChanged sends "<length before> <current text>" with type 0: typing "c" after "ab"
     * sends "2 abc". Intercepted text goes out as "0 <text>" with type 1.
     */
    private void initTextListeners() {
        pseudoEditText.addTextChangedListener(new TextWatcher() {
            // Captured in beforeTextChanged, which the platform calls before afterTextChanged for
            // the same edit, so the pair describes one change.
            int beforeLength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                //记录改变前的长度
                beforeLength = s.length();
                Logger.debug("before change,deletesurroundinglength== " + beforeLength);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // sends the previous length together with the current text
                remoteController.sendContent(beforeLength + " " + s.toString(), 0);
            }
        });
        pseudoEditText.setInterceptor(new FadingTextView.TextInterceptor() {
            @Override
            public boolean onKey(int keyCode, KeyEvent event) {
                return false;
            }

            @Override
            public boolean onText(CharSequence text) {
                remoteController.sendContent("0 " + text.toString(), 1);
                return false;
            }
        });

    }


    /**
     * The hide animation starts before the panel is set GONE. On the pro path the pen dialog is
     * closed first and every tool button is hidden; the plain path hides its four buttons.
     */
    private void hideSidePanel(View panel) {
        panel.startAnimation(hideAnimation);
        if (proFeature) {
            if (penDialog != null && penDialog.isShowing()) {
                penDialog.cancel();
            }
            paintToolsView.findViewById(R.id.btn_home_pro).setVisibility(View.GONE);
            paintToolsView.findViewById(R.id.btn_back_pro).setVisibility(View.GONE);
            paintToolsView.findViewById(R.id.btn_file).setVisibility(View.GONE);
            paintToolsView.findViewById(R.id.btn_touch).setVisibility(View.GONE);
            paintToolsView.findViewById(R.id.btn_pen).setVisibility(View.GONE);
            paintToolsView.findViewById(R.id.btn_eraser).setVisibility(View.GONE);
            paintToolsView.findViewById(R.id.btn_screen).setVisibility(View.GONE);
            paintToolsView.findViewById(R.id.btn_min).setVisibility(View.GONE);

            rightPanel.setVisibility(View.GONE);
        } else {
            rightPanel.setVisibility(View.GONE);
            exitTvButton.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            getOutButton.setVisibility(View.GONE);
        }
    }

    /**
     * The panel is made visible before the show animation starts so the animation has something to
     * draw.
     */
    private void showSidePanel(View panel) {
        rightPanel.setVisibility(View.VISIBLE);
        panel.startAnimation(showAnimation);
        if (proFeature) {
            paintToolsView.findViewById(R.id.btn_home_pro).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_back_pro).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_file).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_touch).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_pen).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_eraser).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_screen).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_min).setVisibility(View.VISIBLE);
        } else {
            exitTvButton.setVisibility(View.VISIBLE);
            homeButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            getOutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static entry point that uses the static controller; remoteController must already exist.
     */
    public static void sendPenStyle(int color, int size) {
        remoteController.sendPenStyle(color, size);

    }

    /**
     * Leaves pen mode before switching screens. The pro live screen is chosen when either the pro
     * flag or the "device_feature_windows" preference is set, and the data file becomes the
     * external storage root.
     */
    public void openLiveActivity() {
        disablePenMode();
        boolean isWindows = getApplicationContext().getSharedPreferences("belnenex_preference_title", 0).getBoolean("device_feature_windows", false);

        if (proFeature || isWindows) {
            Intent intent = new Intent(this, EMyLiveProActivity.class);
            this.startActivity(intent);
        } else {
            Intent intent = new Intent(this, EMyLiveActivity9.class);
            this.startActivity(intent);
        }


        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        appContext.setDataFile(new File(storageDirectory));
    }

    /**
     * stopFlag is cleared before the threads start, since both loops exit as soon as they see it
     * true.
     */
    void startCapture() {
        if (!captureEnabled) {
            return;
        }
        stopFlag = false;
        startReceiveThread();
        startDisplayThread();
    }

    /**
     * Clears both the local drawing and the TV's copy before leaving pen mode and opening the
     * profile screen.
     */
    public void openProfile() {

        paintView.clear();
        remoteController.sendClear(true);
        disablePenMode();

        Intent intent = new Intent(this, ProFileActivity.class);
        this.startActivity(intent);
    }

    /**
     * Only one sender runs at a time. Each queued event becomes a PacketReader(257) sent to
     * deviceIp; releaseSensorsAndThreads interrupts take, and the exception ends the loop.
     */
    void startSensorThread() {
        if (sensorThread != null) {
            return;
        }
        sensorThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Sends the queued events until releaseSensorsAndThreads interrupts it. The
                    // finally block clears sensorThread so the next onResume can start a fresh
                    // thread.
                    while (!Thread.currentThread().isInterrupted()) {
                        final SensorEvent sensorEvent = sensorEventQueue.take();
                        PacketReader reader = new PacketReader(257);
                        reader.setSensorEvent(sensorEvent);
                        reader.setTargetIp(deviceIp);
                        reader.setTargetPort(2666 + 9639);
                        reader.send();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    sensorThread = null;
                }
            }
        });
        sensorThread.start();
    }

    /**
     * Removing message 2 first ends the periodic request loop, then both threads are told to stop.
     */
    void stopCapture() {
        stopFlag = true;
        uiHandler.removeMessages(2);
        this.stopReceiveThread();
        this.stopDisplayThread();
    }

    /**
     * Does nothing while already drawing; the paint view is prepared before sendDraw(penMode)
     * tells the TV.
     */
    public void enablePenMode() {
        if (!penDrawing) {
            paintView.setVisibility(View.VISIBLE);
            paintView.prepareDrawing();
            penDrawing = true;
            paintToolsView.findViewById(R.id.btn_pen).setSelected(true);
            paintToolsView.findViewById(R.id.btn_touch).setSelected(false);
            toolMode = 1;
            remoteController.sendDraw(penMode);
        }
    }

    /**
     * Values 1 and 4 are the sensor kinds updateSensorRegistration maps to the accelerometer and
     * gyroscope; each unregisters the listener and sends the matching stop message.
     */
    void releaseSensorsAndThreads() {
        if (sensorThread != null) {
            sensorThread.interrupt();
        }
        updateSensorRegistration(1, false);
        updateSensorRegistration(4, false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter is forwarded to the TV once, on key-up, and also closes the local keyboard. The
        // event still reaches super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            remoteController.sendKey(KeyEvent.KEYCODE_ENTER);
            pseudoEditText.clearFocus();
            pseudoEditText.setFocusable(false);
            pseudoEditText.setFocusableInTouchMode(false);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            inputMethodManager.hideSoftInputFromWindow(pseudoEditText.getWindowToken(), 0);

        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * EventBus subscriber: codes 1 and 11 close the screen and code 12 collapses the right panel.
     */
    @Subscribe
    public void eventRecv(EventMessage event) {
        if (event.getCode() == 1
                || event.getCode() == 11) {
            finish();
        } else if (event.getCode() == 12) {
            uiHandler.sendEmptyMessage(7);
        }
    }

    /**
     * Teardown order: leave pen mode, send mouse-enable 0 twice 100 ms apart, stop capture, and
     * drop the control connection only when this screen was started with the MAIN action. Then the
     * UDP socket is closed and the cache files are deleted. The sleeps run on the calling thread.
     */
    @Override
    public void finish() {
        disablePenMode();
        remoteController.sendMouseEnable(0);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        remoteController.sendMouseEnable(0);
        this.stopCapture();
        if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.MAIN")) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            appContext.setControlConnection(null, null, 0);
            appContext.setDataFile(null);
        }
        if (udpSocket != null) {
            udpSocket.disconnect();
            udpSocket.close();
        }
        deleteAppsInfoFiles();
        super.finish();
    }

    /**
     * Applies immersive flags to this activity's decor view unless DeviceUtil reports that the
     * device keeps its navigation bar.
     */
    public void hideNavigationBar(View view) {
        if (DeviceUtil.keepsNavigationBar()) {
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Without mirroring the controller starts in touch mode at 1.5 scale. All three pads send
     * through remoteController; the frame pad also shifts each touch up by diff to remove the
     * empty band above a centred frame.
     */
    void initTouchPads() {
        if (!startMirror) {
            remoteController.switchMode(MODE_TOUCH);
            remoteController.initScale(1.5f, 1.5f, this);
        }

        new TouchPadHandler(findViewById(R.id.touch_pad), remoteController);
        new TouchPadHandler(findViewById(R.id.slide_pad), remoteController);
        TouchPadHandler framePadHandler = new TouchPadHandler(findViewById(R.id.full_touchPad_mouse), remoteController);
        framePadHandler.setTouchEventListener(new TouchPadHandler.TouchEventListener() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                if (frameBitmap != null && frameBitmap.getWidth() > 0 && frameBitmap.getHeight() > 0) {
                    int width = touchImageView.getWidth();
                    int height = touchImageView.getHeight();
                    int realWidth = screenWidth <= 0 ? width : screenWidth;
                    // Example with screenHeight 0: a 1080x1920 view showing a 1920x1080 frame
                    // gives realHeight 1080 * 1080 / 1920 = 607 and diff (1920 - 607) / 2 = 656,
                    // so a touch at y 1000 is sent as y 344.
                    int realHeight = screenHeight <= 0 ? (width * frameBitmap.getHeight() / frameBitmap.getWidth()) : screenHeight;
                    int diff = (height - realHeight) / 2;
                    remoteController.setScale(1, 1, realWidth, realHeight);
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        event.setLocation(event.getX(i), event.getY(i) - diff);
                    }
                }

            }
        });
    }

    /**
     * Mirror of enablePenMode: acts only while drawing, resets the three tool buttons and sends
     * sendDraw(touchMode).
     */
    public void disablePenMode() {
        if (penDrawing) {
            paintView.setVisibility(View.GONE);
            penDrawing = false;
            paintToolsView.findViewById(R.id.btn_pen).setSelected(false);
            paintToolsView.findViewById(R.id.btn_eraser).setSelected(false);
            paintToolsView.findViewById(R.id.btn_touch).setSelected(true);
            toolMode = MODE_TOUCH;
            remoteController.sendDraw(touchMode);
        }
    }

    @Override
    public void onKeyCodeClick(KeyCodeEvent keyCodeEvent) {
        int keyCode = keyCodeEvent.getKeyCode();
        if (remoteController != null) {
            remoteController.sendKey(keyCode);
        }
    }

    @Override
    public void onKeyCodeTouch(KeyCodeEvent keyCodeEvent) {

    }

    /**
     * Request 20 is the device picker started in onCreate. On success the old socket's streams and
     * socket are closed one by one, each failure only printed, then a new socket connects with a 3
     * s connect and 6.5 s read timeout and the controller and touch pads are rebuilt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RemoteMainPermissionHelper.onActivityResult(this, requestCode);
        if (requestCode == 20) {
            if (resultCode == Activity.RESULT_OK) {
                // Port 2012 is used when the picker returns no port.
                int devicePort = data.getIntExtra("devicePort", 2012);
                deviceIp = data.getStringExtra("deviceIp");
                Socket prevControlSock = appContext.getControlSocket();
                if (prevControlSock != null) {
                    try {
                        prevControlSock.getOutputStream().close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    try {
                        prevControlSock.getInputStream().close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    try {
                        prevControlSock.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (!TextUtils.isEmpty(deviceIp)) {
                    Socket controlSock;
                    try {
                        controlSock = new Socket();
                        // Runs on the UI thread; onCreate's StrictMode policy permits network work
                        // there. A timeout leaves the old controller in place with no new
                        // connection.
                        controlSock.connect(new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort), 3000);
                        controlSock.setSoTimeout(6500);
                        appContext.setControlConnection(controlSock, deviceIp, devicePort);
                        remoteController = new RemoteController(appContext);
                        initTouchPads();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (SocketTimeoutException ste) {
                        // timeouts are ignored
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs after onCreate's initTouchPads, so the controller ends in mirror mode at scale 1.0.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        remoteController.initScale(1.0f, 1.0f, this);
        remoteController.switchMode(MODE_MIRROR);
    }

    /**
     * Any button other than the pen closes an open pen dialog before the throttle check. In host
     * mode, GlobalState.mirrorMode other than 1 or 3 turns most actions into a notice dialog.
     */
    public void onClick(View v) {
        if (proFeature && v.getId() != R.id.btn_pen) {
            //close the pen setting dialog ,when the dialog is not dismiss
            if (penDialog != null && penDialog.isShowing()) {
                penDialog.cancel();
            }
        }
        if (TimeUtils.isThrottled()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_back:
                // In host mode these actions are blocked unless GlobalState.mirrorMode is 1 or 3.
                // The other buttons below repeat this guard.
                if (FeatureFlags.isHostMode() && GlobalState.mirrorMode != 1 && GlobalState.mirrorMode != 3) {
                    DialogUtil.createMessageDialog(this, getString(R.string.host_function_disabled),
                            null, getResources().getColor(R.color.c_666666),
                            getResources().getColor(R.color.white), 0, false, true).show();
                } else {
                    remoteController.sendKey(KeyEvent.KEYCODE_BACK);
                }
                break;
            case R.id.btn_eraser:
                if (FeatureFlags.isHostMode() && GlobalState.mirrorMode != 1 && GlobalState.mirrorMode != 3) {
                    DialogUtil.createMessageDialog(this, getString(R.string.host_function_disabled),
                            null, getResources().getColor(R.color.c_666666),
                            getResources().getColor(R.color.white), 0, false, true).show();
                } else {
                    // Only while a drawing tool is active: both drawings are cleared, toolMode
                    // becomes 1, and message 6 then gives the selection back to the pen.
                    if (toolMode != MODE_TOUCH) {
                        v.setSelected(true);
                        paintToolsView.findViewById(R.id.btn_pen).setSelected(false);
                        paintView.clear();
                        remoteController.sendClear(true);
                        toolMode = MODE_MIRROR;
                        uiHandler.sendEmptyMessage(6);
                    }

                }
                break;
            case R.id.btn_pen:
                if (FeatureFlags.isHostMode() && GlobalState.mirrorMode != 1 && GlobalState.mirrorMode != 3) {
                    DialogUtil.createMessageDialog(this, getString(R.string.host_function_disabled),
                            null, getResources().getColor(R.color.c_666666),
                            getResources().getColor(R.color.white), 0, false, true).show();
                } else {
                    // toolMode 3 ignores the click. From touch it enables the pen; with the pen
                    // already active the click toggles the pen settings dialog; in every handled
                    // case toolMode ends as 1.
                    if (toolMode!= 3){
                        if (toolMode == 2) {
                            paintView.setEraser(false);
                            remoteController.sendEraser(false);
                            paintToolsView.findViewById(R.id.btn_eraser).setSelected(false);
                        } else if (toolMode == MODE_TOUCH) {
                            enablePenMode();
                            paintToolsView.findViewById(R.id.btn_touch).setSelected(false);
                        } else if (penDialog != null && penDialog.isShowing()) {
                            penDialog.cancel();
                        } else {
                            showPenSettingsDialog();
                        }
                        v.setSelected(true);
                        toolMode = MODE_MIRROR;
                    }

                }
                break;
            case R.id.btn_home:
                if (FeatureFlags.isHostMode() && GlobalState.mirrorMode != 1 && GlobalState.mirrorMode != 3) {
                    DialogUtil.createMessageDialog(this, getString(R.string.host_function_disabled),
                            null, getResources().getColor(R.color.c_666666),
                            getResources().getColor(R.color.white), 0, false, true).show();
                } else {
                    remoteController.sendKey(KeyEvent.KEYCODE_HOME);
                }

                break;
            case R.id.btn_exit_tv:
                finish();
                break;
            case R.id.btn_home_pro:
                if (FeatureFlags.isHostMode() && GlobalState.mirrorMode != 1 && GlobalState.mirrorMode != 3) {
                    DialogUtil.createMessageDialog(this, getString(R.string.host_function_disabled),
                            null, getResources().getColor(R.color.c_666666),
                            getResources().getColor(R.color.white), 0, false, true).show();
                } else {
                    remoteController.sendKey(KeyEvent.KEYCODE_HOME);
                }
                break;
            case R.id.btn_back_pro:
                if (FeatureFlags.isHostMode() && GlobalState.mirrorMode != 1 && GlobalState.mirrorMode != 3) {
                    DialogUtil.createMessageDialog(this, getString(R.string.host_function_disabled),
                            null, getResources().getColor(R.color.c_666666),
                            getResources().getColor(R.color.white), 0, false, true).show();
                } else {
                    remoteController.sendKey(KeyEvent.KEYCODE_BACK);
                }

                break;
            case R.id.btn_file:
                RemoteMainPermissionHelper.openFileWithPermissionCheck(this);
                break;
            case R.id.btn_get_out:
                hideSidePanel(rightPanel);
                sideMenu.show();
                break;
            case R.id.btn_min:
                hideSidePanel(rightPanel);
                sideMenu.show();
                break;
            case R.id.btn_remote_main_finish:
                finish();
                break;


            case R.id.btn_screen:

                // Host mode asks for cast permission with code 6 first; otherwise
                // ControlRequestManager connects to the device. Both paths then start mirroring
                // through the permission helper.
                if (FeatureFlags.isHostMode()) {
                    //进行请求申请权限，不然不可以使用投屏
                    requestCast(6, new ReadyListener() {
                        @Override
                        public void onReady() {
                            RemoteMainPermissionHelper.startMirrorWithPermissionCheck(RemoteMainActivity.this);

                        }
                    });
                } else {
                    ControlRequestManager controlRequestManager = new ControlRequestManager(this);
                    controlRequestManager.connect(appContext.getDeviceIp(), new ControlRequestManager.ConnectListener() {
                        @Override
                        public void onProceed() {
                            //进入投屏页面
                            RemoteMainPermissionHelper.startMirrorWithPermissionCheck(RemoteMainActivity.this);
                        }
                    });

                }


                break;
            case R.id.btn_touch:
                if (FeatureFlags.isHostMode() && GlobalState.mirrorMode != 1 && GlobalState.mirrorMode != 3) {
                    DialogUtil.createMessageDialog(this, getString(R.string.host_function_disabled),
                            null, getResources().getColor(R.color.c_666666),
                            getResources().getColor(R.color.white), 0, false, true).show();
                } else {
                    // Toggles: with a drawing tool active it returns to touch, and from touch it
                    // enables the pen.
                    if (toolMode != 3){
                        if (toolMode != MODE_TOUCH) {

                            disablePenMode();
                            v.setSelected(true);
                            paintToolsView.findViewById(R.id.btn_pen).setSelected(false);
                            paintToolsView.findViewById(R.id.btn_eraser).setSelected(false);
                            toolMode = MODE_TOUCH;
                        } else {
                            enablePenMode();
                            v.setSelected(false);
                            paintToolsView.findViewById(R.id.btn_pen).setSelected(true);
                            toolMode = MODE_MIRROR;
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // permitAll lets network calls such as the connect in onActivityResult and the sends in
        // finish run on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        hideNavigationBar(getWindow().getDecorView());
        loadProFeatureFlag();
        appContext = (ContextApp) getApplication();
        captureEnabled = true;
        // Capacity 2; together with clear-then-offer in the frame listener this keeps only the
        // newest frame waiting.
        frameQueue = new ArrayBlockingQueue<ByteArrayOutputStream>(2);
        mirrorDecoder.setFrameListener(new PacketAssembler.FrameListener() {
            @Override
            public void onFrame(int frameType, ByteArrayOutputStream frame, boolean isValidFrame, String stat) {
                if (isValidFrame) {
                    // The frame is copied into its own stream, so the queued bytes are independent
                    // of the frame object passed to the listener.
                    ByteArrayOutputStream bitmapOut = new ByteArrayOutputStream(frame.size());
                    try {
                        frame.writeTo(bitmapOut);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    lastFrameTime = System.currentTimeMillis();
                    // Set only once, on the first valid frame; computeFrameRateAndReset moves it
                    // forward afterwards.
                    if (firstFrameTime == 0) {
                        firstFrameTime = System.currentTimeMillis();
                    }
                    frameCount++;
                    GlobalState.missedReplies = 0;
                    // Clearing first makes the offer succeed and drops any frame the display
                    // thread has not yet taken.
                    frameQueue.clear();
                    frameQueue.offer(bitmapOut);
                    lastRequestSent = lastRequestTime;
                }

            }

        });

        // When started with the MAIN action the device picker opens first; its answer arrives in
        // onActivityResult with request code 20.
        if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.MAIN")) {
            Intent intent = new Intent("com.zalletia.esharetvx.CONTROLPANE");
            intent.setClass(this, FindDeviceActivity.class);
            startActivityForResult(intent, 20);
        }
        // Must exist before initRightPanel and initTouchPads, which use it.
        remoteController = new RemoteController(appContext);
        touchImageView = (ImageView) findViewById(R.id.full_touchPad_mouse);
        ImageView touchArrowButton = (ImageView) findViewById(R.id.touch_pad_arrow);

        // Mirror mode is entered only through this extra; it fixes landscape and hides the slide
        // pad arrow.
        startMirror = getIntent().getBooleanExtra("startMirror", false);
        if (startMirror) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mirrorMode = true;
            if (captureEnabled) {
                findViewById(R.id.slide_pad_arrow).setVisibility(View.GONE);
            }
        }
        initRightPanel(); // before init touchpads.
        initAnimations();
        initTouchPads();

        deviceIp = appContext.getDeviceIp();
        sensorEventQueue = new ArrayBlockingQueue<SensorEvent>(15);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (DeviceUtil.hasAccelerometer()) {
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (DeviceUtil.hasGyroscope()) {
            gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        pseudoEditText = (FadingTextView) findViewById(R.id.pesudo_edittest);
        initTextListeners();
        // Listens on the same port number that sensor packets go to. Each connection's control
        // type decides: 1536 posts message 3 to show the keyboard on the main looper, and any
        // other type hides it.
        keyboardSocket = new SocketServer(2666 + 9639, "keyBoardListenerSocket");
        keyboardSocket.setConnectionListener(new SocketServer.ConnectionListener() {
            @Override
            public void onConnected(SocketConnection connection) {
                PacketReader packetReader = new PacketReader(connection);
                int controlMessageId = packetReader.getControlType();

                Logger.debug("keyboardSocket start......controlType== " + controlMessageId);
                if (controlMessageId == 1536) {
                    uiHandler.sendEmptyMessage(3);
                } else {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    inputMethodManager.hideSoftInputFromWindow(pseudoEditText.getWindowToken(), 0);
                }
            }
        });
        keyboardSocket.start();
        rootMirrorView = findViewById(R.id.root_mirror_tv);
        rootMirrorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = rootMirrorView.getRootView().getHeight() - rootMirrorView.getHeight();
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }
            }
        });
        // One-shot: records the pad size, gives it to the controller, then removes itself so later
        // layouts do not change the scale.
        touchImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                screenWidth = touchImageView.getWidth();
                screenHeight = touchImageView.getHeight();
                remoteController.setScale(1f, 1f, screenWidth, screenHeight);
                touchImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(shutReceiver,
                new IntentFilter("com.belnenex.action.shut_tv_mirror"));
    }

    /**
     * Stops the keyboard server, unregisters the shut receiver and removes pending frame requests
     * before the base class runs.
     */
    @Override
    public void onDestroy() {
        if (keyboardSocket != null) {
            keyboardSocket.stop();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shutReceiver);
        uiHandler.removeMessages(2);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are forwarded to the TV and consumed, so the phone's own volume does not
        // change.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (remoteController != null) {
                remoteController.sendKey(keyCode);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Returns true for every key, so the base class never sees a key-up; Delete is forwarded
        // on key-up and Back closes the screen.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            remoteController.sendKey(keyCode);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }



    @Override
    protected void onPause() {
        // Capture runs only in mirror mode; sensors and the sensor thread are released in every
        // case.
        if (mirrorMode) {
            stopCapture();
        }
        releaseSensorsAndThreads();
        if (sideMenu != null) {
            sideMenu.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on to RemoteMainPermissionHelper after the base class.
        RemoteMainPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);


    }

    @Override
    protected void onResume() {
        // stopCapture then startCapture restarts both capture threads.
        if (mirrorMode) {
            stopCapture();
            startCapture();
        }
        // The side menu is re-initialised on each resume, with the left arrow icon for pro; only
        // pro gets the drag-aware touch listener.
        sideMenu = FloatingSideMenu.getInstance();
        int menuIconId = proFeature ? R.drawable.icon_arrow_left : R.drawable.out;
        sideMenu.init(this, menuIconId);
        touchLayoutParams = sideMenu.getLayoutParams();
        clickListener = new PanelClickListener();
        sideMenu.setOnClickListener(clickListener);
        if (proFeature) {
            touchListener = new PanelTouchListener();
            sideMenu.setOnTouchListener(touchListener);
        }
        // On the plain panel a visible home button means the panel is open, so the floating menu
        // stays hidden.
        if (homeButton != null && homeButton.getVisibility() == View.VISIBLE) {
            sideMenu.hide();
        }
        // Only the accelerometer is registered while resumed. releaseSensorsAndThreads, on pause,
        // unregisters both sensors.
        updateSensorRegistration(1, true);
        startSensorThread();
        applyToolMode();
        super.onResume();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events are queued; offer returns false and drops the event when the
        // queue already holds 15.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (sensorEventQueue.size() > 15) {
                sensorEventQueue.poll();
            }
            sensorEventQueue.offer(event);

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies sticky immersive flags on every focus change, gained or lost, so the system
        // bars are hidden again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void sendTouchEvent(MotionEvent event, int width, int height) {
        // Forwards a drawing event with the drawing surface's size so the controller can scale it
        // for the TV.
        remoteController.sendPaint(event, width, height);
    }

    /**
     * Posting message 5 or 4 keeps the view changes on the main thread whatever thread calls this.
     */
    public void setPenEnabled(boolean enabled) {
        if (enabled) {
            uiHandler.sendEmptyMessage(5);
        } else {
            uiHandler.sendEmptyMessage(4);
        }

    }



    /**
     * Closes the pen dialog before applying the colour; the size setter below does the same.
     */
    public void setPenColor(int penColor) {
        if (penDialog != null) {
            penDialog.cancel();
        }

        paintView.setPenColor(penColor);
    }

    public void setPenSize(int penSize) {
        if (penDialog != null) {
            penDialog.cancel();
        }

        if (paintView != null) {
            paintView.setPenSize(penSize);
        }
    }

    /**
     * Moves the selected state from the previous colour or size button to id; id must name a view
     * in the dialog's current content.
     */
    public void selectPenOption(int id, boolean isColorButton) {
        if (penDialog != null && isColorButton) {
            penDialog.findViewById(penColorId).setSelected(false);
            penColorId = id;
            penDialog.findViewById(penColorId).setSelected(true);
        } else if (penDialog != null && !isColorButton) {
            penDialog.findViewById(penSizeId).setSelected(false);
            penSizeId = id;
            penDialog.findViewById(penSizeId).setSelected(true);
        }
    }

    /**
     * Registers or unregisters the sensor and sends the matching PacketReader message (258 to 261)
     * to deviceIp; an absent sensor or any type other than 1 or 4 sends nothing.
     */
    void updateSensorRegistration(int sensorType, boolean enable) {
        ControlMessage msg = null;

        if (sensorType == 1 && accelerometerSensor != null) {
            if (enable) {
                msg = new PacketReader(258);
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
            } else {
                msg = new PacketReader(259);
                sensorManager.unregisterListener(this, accelerometerSensor);
            }
        } else if (sensorType == 4 && gyroSensor != null) {
            if (enable) {
                msg = new PacketReader(260);
                sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
            } else {
                msg = new PacketReader(261);
                sensorManager.unregisterListener(this, gyroSensor);
            }
        }
        if (msg != null) {
            msg.setTargetIp(deviceIp);
            msg.setTargetPort(2666 + 9639);
            msg.send();
        }
    }

    /**
     * Heights are measured from the bottom edge. A release within 200 ms and with rawTouchY less
     * than 15 px above the press counts as a tap and opens the panel; after two moves each move
     * re-applies the layout.
     */
    class PanelTouchListener implements View.OnTouchListener {
        private float downY;
        private float rawTouchY;
        private long downTime;
        private long upTime;
        private int screenHeight = 0;
        private int moveCount = 0;

        public PanelTouchListener() {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            screenHeight = displayMetrics.heightPixels;
        }

        public boolean onTouch(View v, MotionEvent event) {
            // Example on a 1920 px screen: a press at raw y 1500 gives 420 and a release at 1490
            // gives 430, a 10 px difference, so a quick release counts as a tap.
            rawTouchY = Math.abs(screenHeight - event.getRawY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moveCount = 0;
                    downTime = System.currentTimeMillis();
                    downY = rawTouchY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveCount++;
                    if (moveCount > 2) {
                        windowManager.updateViewLayout(v, touchLayoutParams);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    upTime = System.currentTimeMillis();
                    windowManager.updateViewLayout(v, touchLayoutParams);
                    if (rawTouchY - downY < 15 && upTime - downTime < 200) {
                        if (FeatureFlags.isHostMode() && GlobalState.mirrorMode != 1 && GlobalState.mirrorMode != 3) {
                            DialogUtil.createMessageDialog(RemoteMainActivity.this, RemoteMainActivity.this.getString(R.string.host_function_disabled),
                                    null, RemoteMainActivity.this.getResources().getColor(R.color.c_666666),
                                    RemoteMainActivity.this.getResources().getColor(R.color.white), 0, false, true).show();
                        } else {

                            sideMenu.hide();
                            showSidePanel(rightPanel);

                        }
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Blocks only when host mode and GlobalState.mirrorMode is 2. Otherwise it opens the panel and
     * centres the menu: on a 1920 px screen a 120 px menu gets y = 960 - 60 = 900.
     */
    private class PanelClickListener implements View.OnClickListener {
        private int screenHeight = 0;

        public PanelClickListener() {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            screenHeight = displayMetrics.heightPixels;
        }

        public void onClick(View v) {

            if (TimeUtils.isThrottled()) {
                return;
            }
            if (FeatureFlags.isHostMode() && GlobalState.mirrorMode == 2) {
                DialogUtil.createMessageDialog(RemoteMainActivity.this, RemoteMainActivity.this.getString(R.string.host_function_disabled),
                        null, RemoteMainActivity.this.getResources().getColor(R.color.c_666666),
                        RemoteMainActivity.this.getResources().getColor(R.color.white), 0, false, true).show();
            } else {
                sideMenu.hide();
                showSidePanel(rightPanel);
                touchLayoutParams.y = screenHeight / 2 - v.getHeight() / 2;
                windowManager.updateViewLayout(v, touchLayoutParams);
            }
        }

    }

    /**
     * Show a dialog-like popup window for pen dialog.
     */
    public void showPenSettingsDialog() {
        // The content is set again on every show, so the selection is restored from penColorId and
        // penSizeId; -2 is WRAP_CONTENT, and the dialog sits right-centred with x taken from a
        // dimension scaled by DensityUtil.
        if (penDialog == null) {
            penDialog = new Dialog(this, R.style.Dialog);
        }
        penDialog.setContentView(R.layout.dialog_penset);
        penDialog.findViewById(penColorId).setSelected(true);
        penDialog.findViewById(penSizeId).setSelected(true);
        Window dialogWindow = penDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = -2;
        lp.height = -2;
        lp.gravity = Gravity.RIGHT| Gravity.CENTER_VERTICAL;
        float dialogAdjust= getResources().getDimension(R.dimen.dialog_penset_x);
        lp.x = DensityUtil.scale(this,dialogAdjust);
        hideNavigationBar( dialogWindow.getDecorView());
        dialogWindow.setAttributes(lp);
        penDialog.setCanceledOnTouchOutside(true);
        penDialog.show();

    }
    /**
     * Builds a new dialog only when the activity is not finishing and none is showing. The
     * positive button opens this app's details page in system settings.
     */
    public void showPermissionDialog(String message) {
        if (!isFinishing()) {
            if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new AlertDialog.Builder(RemoteMainActivity.this)
                    .setMessage(message)
                    .setPositiveButton(R.string.permission_go_setting,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                                    startActivity(intent);
                                }
                            }
                    )
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionDialog.dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionDialog.dismiss();
                        }
                    })
                        .create();
                if (!isFinishing() && !permissionDialog.isShowing()) {
                    permissionDialog.show();
                }
            }
        }

    }

    void showCameraPermissionRationale() {
        // Shows the camera permission rationale in the shared permission dialog.
        showPermissionDialog(getString(R.string.permission_camera_rationale));
    }

    void showStoragePermissionRationale() {
        // Shows the storage permission rationale in the shared permission dialog.
        showPermissionDialog(getString(R.string.permission_storage_rationale));
    }
}
