/*
 * Runs a full-screen remote control for another device, with every action going out through one
 * RemoteController. Four tabs each show one panel: a mouse touch pad, a slide pad, a keys panel
 * and an app grid. A volume bar and the hardware volume keys send a level from 0 to 30. Two user
 * buttons start apps whose package and label are kept in SharedPreferences. onCreate must run
 * initSettings before bindViews, because bindViews hands remoteController to touch handlers, calls
 * switchMode and reads the stored names. AppInfoLoader fills an adapter that the apps panel and
 * the picker dialog share, and a local socket server turns incoming codes into UI actions. finish
 * and onDestroy stop the server and the loader.
 */
package com.belnenex.clientv2.tvremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.escreen.storage.Logger;
import com.belnenex.clientv2.AirMouseActivity;
import com.belnenex.clientv2.ContextApp;
import com.belnenex.clientv2.GlobalState;
import com.belnenex.clientv2.R;
import com.belnenex.clientv2.tvremote.widget.AutoResizeTextButton;
import com.belnenex.clientv2.tvremote.widget.KeyCodeButton;
import com.belnenex.clientv2.tvremote.widget.KeyCodeEvent;
import com.belnenex.util.DeviceUtil;
import com.belnenex.util.DialogUtil;
import com.belnenex.util.TimeUtils;
import com.belnenex.clientv2.tvremote.AppInfoLoader.AppInfo;
import com.belnenex.clientv2.tvremote.AppInfoLoader.AppsLoadListener;
import base.bus.event.EventMessage;
import lib.core.net.PacketReader;
import lib.core.net.SocketConnection;
import lib.core.net.SocketServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressLint("NewApi")
public class NewRemoteMainActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        KeyCodeButton.KeyCodeButtonListener, TouchPadHandler.OnTouchPadListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnLongClickListener {

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so its
     * messages and posted Runnables run on the UI thread; the socket callback and eventRecv use it
     * to leave their own threads.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Only what == 1 is handled; any other message is ignored.
            if (msg.what == 1) {
                Dialog dialog = DialogUtil.createMessageDialog(NewRemoteMainActivity.this,
                        NewRemoteMainActivity.this.getString(R.string.host_function_disabled), null,
                        NewRemoteMainActivity.this.getResources().getColor(R.color.c_666666),
                        NewRemoteMainActivity.this.getResources().getColor(R.color.white), 0, false, true);
                dialog.setOnDismissListener(d -> finish());
                dialog.show();
            }
        }
    };

    ViewGroup mousePanel, keysPanel, appsPanel, slidePanel;
    ViewGroup rightLayout, bottomLayout;
    TextView mouseTab, keysTab, appsTab, slideTab;
    KeyCodeButton keyboardButton, airMouseButton;
    AutoResizeTextButton userDefineButton1, userDefineButton2;
    Button closeButton, refreshButton;
    ImageView touchPad, slidePad, rightPanel, bottomPanel;
    private GridView mAppsList;
    private AlertDialog appDialog;
    private ProgressBar mProgressBar;
    private AppListAdapter mAdapter;
    private String userKey0, userKey1;
    /**
     * Static, so the level is shared by every instance and outlives this activity within the
     * process; bindViews restores the bar from it. Only onKeyDown clamps it to 0..30, while a drag
     * on the bar stores the bar's progress directly.
     */
    public static int volumeLevel = 10;
    private SeekBar volumeBar;
    SocketServer socketServer;
    RemoteController remoteController;
    /**
     * Shared by the grid adapter, the picker dialog and the item handlers; its apps list is
     * indexed by grid position.
     */
    private AppInfoLoader appInfoLoader = new AppInfoLoader();
    /**
     * The picker dialog is built once and reused, so its click listener reads this flag to know
     * which user button it is binding.
     */
    private boolean selectingKey0 = false;
    private String appName0 = "";
    private String appName1 = "";

    private float lastTouchX = 0.0f;
    private float lastTouchY = 0.0f;
    private Vibrator vibrator;
    private SharedPreferences preferences;
    private ContextApp contextApp;

    private boolean loading = false;

    /**
     * The loading flag lets only one load run at a time, and only the completion Runnable below
     * clears it, so every call before the loader reports back returns at once.
     */
    private void loadApps(boolean force) {
        if (loading) {
            return;
        }
        Log.e("AppLoader", "loading the apps begin");
        loading = true;
        mProgressBar.setVisibility(View.VISIBLE);
        // The listener is replaced on each call. onAppsLoaded may arrive off the UI thread, so the
        // view and adapter updates are moved onto it with runOnUiThread.
        appInfoLoader.setListener(new AppsLoadListener() {

            @Override
            public void onAppsLoaded() {
                Log.e("AppLoader", "loading finished the apps");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        GlobalState.controlLinkBusy = false;
                        mProgressBar.setVisibility(View.GONE);
                        mAdapter.refresh(appInfoLoader);
                        loading = false;
                    }
                });
            }
        });
        // Callers pass force = true from the apps tab, the user buttons and the picker, and false
        // only from the refresh button.
        appInfoLoader.load(this, force);
    }

    /**
     * Builds the uninstall prompt from the app's raw icon bytes; an empty array gives a null
     * bitmap.
     */
    private void showUninstallDialog(byte[] iconData, final String appName, final String packageName) {
        Bitmap icon = decodeBitmap(iconData);
        BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), icon);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(iconDrawable).setTitle(appName)
                .setMessage(String.format(getString(R.string.uninstall_tip), appName))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes sends the uninstall, calls deleteCache on the loader and switches
                        // back to the mouse tab by calling onClick, so the throttle check there
                        // also applies.
                        dialog.cancel();
                        remoteController.uninstallApp(packageName);
                        appInfoLoader.deleteCache();
                        NewRemoteMainActivity.this.onClick(mouseTab);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.create().show();
    }

    /**
     * On API 26 and later a 100 ms one-shot is used, at amplitude 20 on a 1..255 scale when the
     * vibrator supports amplitude control; older devices get a plain 100 ms pulse.
     */
    private void vibrateDevice() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (vibrator.hasAmplitudeControl()) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, 20));
            } else {
                vibrator.vibrate(100);
            }
        } else {
            vibrator.vibrate(100);
        }
    }

    /**
     * Expects a non-null array. BitmapFactory returns null when the bytes cannot be decoded.
     */
    private Bitmap decodeBitmap(byte[] icon) {
        if (icon.length != 0) {
            return BitmapFactory.decodeByteArray(icon, 0, icon.length);

        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lifts every StrictMode thread check on the current (main) thread before anything else
        // runs, so the synchronous work done later on this thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_layout);
        // initSettings must run first: it creates remoteController and loads the stored names that
        // bindViews uses.
        initSettings();
        bindViews();
        startSocketListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (socketServer != null) {
            socketServer.stop();
        }
    }

    /**
     * Finds the views and wires their listeners. remoteController must already exist, since the
     * touch listeners and the TouchPadHandlers capture it and the method ends by calling
     * switchMode(0).
     */
    void bindViews() {
        mousePanel = findViewById(R.id.mouse_id);
        slidePanel = findViewById(R.id.slide_id);
        keysPanel = findViewById(R.id.keys_id);
        appsPanel = findViewById(R.id.apps_id);
        bottomLayout = findViewById(R.id.bottom_layout);
        rightLayout = findViewById(R.id.right_layout);
        keyboardButton = findViewById(R.id.button_keyboard);
        airMouseButton = findViewById(R.id.button_airmouse);
        // Only the containing row is hidden; airMouseButton is still wired below.
        if (!DeviceUtil.isAirMouseSupported()) {
            findViewById(R.id.rl_air_mouse).setVisibility(View.GONE);
        }
        userDefineButton1 = findViewById(R.id.keybutton_userdefine01);
        userDefineButton2 = findViewById(R.id.keybutton_userdefine02);
        userDefineButton1.setMinTextSize(12);
        userDefineButton1.resetTextSize();
        userDefineButton2.setMinTextSize(12);
        userDefineButton2.resetTextSize();
        closeButton = findViewById(R.id.close);
        refreshButton = findViewById(R.id.refresh);
        mouseTab = findViewById(R.id.shubiao);
        slideTab = findViewById(R.id.chumo);
        keysTab = findViewById(R.id.anjian);
        appsTab = findViewById(R.id.app);
        rightPanel = (ImageView) findViewById(R.id.right_panel);
        bottomPanel = (ImageView) findViewById(R.id.bottom_panel);

        // Scale and size are sent on every event, so the values are current after layout. Channel
        // 0 marks the horizontal strip, and returning true claims the gesture so the view keeps
        // receiving MOVE and UP after DOWN.
        bottomPanel.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int width = bottomPanel.getWidth();
                int height = bottomPanel.getHeight();
                remoteController.setScale(1.0f, 1.0f, width, height);
                remoteController.sendSlide(event, 0);
                showLandscapeTrail(event);
                return true;
            }
        });
        // Same as the bottom strip, but sent on channel 1 and drawn as a vertical trail.
        rightPanel.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int width = rightPanel.getWidth();
                int height = rightPanel.getHeight();
                remoteController.setScale(1.0f, 1.0f, width, height);
                remoteController.sendSlide(event, 1);
                showPortraitTrail(event);
                return true;
            }

        });

        keyboardButton.setOnClickListener(this);
        airMouseButton.setOnClickListener(this);
        userDefineButton1.setOnClickListener(this);
        userDefineButton1.setOnLongClickListener(this);
        userDefineButton2.setOnClickListener(this);
        userDefineButton2.setOnLongClickListener(this);
        closeButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        // tab1, 2, 3, 4
        mouseTab.setOnClickListener(this);
        slideTab.setOnClickListener(this);
        keysTab.setOnClickListener(this);
        appsTab.setOnClickListener(this);
        // Volume bar
        volumeBar = (SeekBar) findViewById(R.id.vol_progresss);
        volumeBar.setThumb(null);
        // Shows the last level, which persists in the static field across openings.
        volumeBar.setProgress(volumeLevel);
        volumeBar.setOnSeekBarChangeListener(this);

        touchPad = (ImageView) findViewById(R.id.touch_pad);
        // The handlers are kept in no field; each receives the controller and reports touches back
        // through onTouchPad.
        new TouchPadHandler(touchPad, remoteController).setOnTouchPadListener(this);
        slidePad = (ImageView) findViewById(R.id.slide_pad);
        new TouchPadHandler(slidePad, remoteController).setOnTouchPadListener(this);
        // apps list
        mAppsList = (GridView) findViewById(R.id.appView);
        mProgressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        mAdapter = new AppListAdapter(appInfoLoader, this);
        mAppsList.setAdapter(mAdapter);
        mAppsList.setOnItemClickListener(this);
        mAppsList.setOnItemLongClickListener(this);
        // sets default state
        if (appName0.length() < 1) {
            userDefineButton1.setText(getString(R.string.user_define));
        } else {
            userDefineButton1.setText(appName0);

        }
        if (appName1.length() < 1) {
            userDefineButton2.setText(getString(R.string.user_define));
        } else {
            userDefineButton2.setText(appName1);

        }
        // The start state matches the mouse-tab branch of onClick: mouse panel shown and
        // controller in mode 0.
        hideAllPanels();
        mousePanel.setVisibility(View.VISIBLE);
        mouseTab.setSelected(true);
        remoteController.switchMode(0);
    }

    /**
     * Resets only visibility and tab selection. The mouse and slide branches then call switchMode;
     * the keys and apps branches do not, so the controller keeps its previous mode.
     */
    void hideAllPanels() {
        mousePanel.setVisibility(View.GONE);
        slidePanel.setVisibility(View.GONE);
        keysPanel.setVisibility(View.GONE);
        appsPanel.setVisibility(View.GONE);
        mouseTab.setSelected(false);
        slideTab.setSelected(false);
        keysTab.setSelected(false);
        appsTab.setSelected(false);
    }

    @Override
    public void onClick(View v) {
        // Every click is throttled, including close and the tab switches.
        if (TimeUtils.isThrottled()) {
            return;
        }
        switch (v.getId()) {
            case R.id.button_keyboard:
                openActivity(KeyboardActivity.class);
                vibrateDevice();
                break;
            case R.id.button_airmouse:
                openActivity(AirMouseActivity.class);
                vibrateDevice();
                break;
            case R.id.close:
                Logger.error("close button");
                finish();
                break;
            case R.id.shubiao:
                hideAllPanels();
                mousePanel.setVisibility(View.VISIBLE);
                mouseTab.setSelected(true);
                remoteController.switchMode(0);
                break;
            case R.id.chumo:
                hideAllPanels();
                slidePanel.setVisibility(View.VISIBLE);
                slideTab.setSelected(true);
                remoteController.switchMode(1);
                break;
            case R.id.anjian:
                hideAllPanels();
                keysPanel.setVisibility(View.VISIBLE);
                keysTab.setSelected(true);
                break;
            case R.id.app:
                hideAllPanels();
                appsPanel.setVisibility(View.VISIBLE);
                appsTab.setSelected(true);
                // The apps tab forces a reload each time it is opened.
                loadApps(true);
                break;
            case R.id.keybutton_userdefine01:
                // userKey0 is never null because initSettings defaults it to "". An unbound button
                // opens the picker and starts a load that fills the shared adapter; a bound one
                // starts the stored package.
                if (userKey0.length() < 1) {
                    showAppPicker(true);
                    loadApps(true);
                } else {
                    remoteController.startApp(userKey0);
                    Logger.error("mUserKey0 button " + userKey0);
                }
                break;
            case R.id.keybutton_userdefine02:
                if (userKey1.length() < 1) {
                    showAppPicker(false);
                    loadApps(true);
                } else {
                    Logger.error("mUserKey1 button " + userKey1);
                    remoteController.startApp(userKey1);
                }
                break;
            case R.id.refresh:
                // The refresh button is the only caller that loads with force = false.
                loadApps(false);
                break;
        }
    }

    protected void openActivity(Class<?> target) {
        Intent intent = new Intent(this, target);
        // With CLEAR_TOP, an instance of the target already in the task is brought forward and the
        // activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the foreground re-sends slide mode when the slide tab is selected; mouse
        // mode is not re-sent.
        if (slideTab != null && slideTab.isSelected()
                && remoteController != null) {
            remoteController.switchMode(1);
        }
    }

    @Override
    public void onKeyCodeTouch(KeyCodeEvent event) {
    }

    @Override
    public void onKeyCodeClick(KeyCodeEvent event) {
        // The key is sent only when a controller exists, but the vibration happens either way.
        final int keyCode = event.getKeyCode();
        if (remoteController != null)
            remoteController.sendKey(keyCode);
        // haptic feedback
        vibrateDevice();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Volume is sent only when a drag ends, because onProgressChanged does nothing. If the
        // stored level is 0, a 1 is sent before the new level: a drag from 0 to 12 sends 1 and
        // then 12.
        if (volumeLevel == 0)
            remoteController.setVolume(1);
        volumeLevel = seekBar.getProgress();
        remoteController.setVolume(volumeLevel);
    }

    // show the touch ball
    void showTouchBall(MotionEvent event, final ViewGroup container) {
        // The ball's top-left corner goes 15 px above and left of the touch point. The container
        // must be a RelativeLayout for these params to apply.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) event.getX() - 15;
        lp.topMargin = (int) event.getY() - 15;
        // build the animation
        final ImageView ball = new ImageView(this);
        ball.setImageResource(R.drawable.touch_ball);
        ball.setLayoutParams(lp);
        container.addView(ball);
        Animation alphaAnimation = AnimationUtils.loadAnimation(this,
                R.anim.alpha);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // At animation end the ball is hidden; it stays a child of the container.
            @Override
            public void onAnimationEnd(Animation animation) {
                ball.setVisibility(View.GONE);
                ball.clearAnimation();
            }
        });
        ball.startAnimation(alphaAnimation);
    }

    // show the touch trail
    void showLandscapeTrail(MotionEvent event) {
        // DOWN resets the origin to the touch point, so a new gesture never draws back toward
        // where the last one ended.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
        }
        int step = 10;
        if (event.getX() < lastTouchX) {
            // reducing
            step = -step;
        }
        float startX = lastTouchX;
        // Draws one border every 10 px from lastTouchX to the current x, ends included. Example:
        // lastTouchX 20, x 45 gives startX 20, 30 and 40, so three borders; 50 passes 45 and stops
        // the loop. On DOWN the start equals x, so one border is drawn.
        while ((step > 0 && startX <= event.getX())
                || (step < 0 && startX >= event.getX())) {
            int width = bottomPanel.getWidth();
            int height = bottomPanel.getHeight();
            // snap to the nearest 10 px
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, height);
            // Adding 5 before the integer division rounds to the nearest 10: 37 becomes 42/10*10 =
            // 40, and 34 becomes 39/10*10 = 30.
            lp.leftMargin = ((int) (startX + 5)) / 10 * 10;
            if (lp.leftMargin >= width) {
                // Leaving here past the panel's right edge also skips the lastTouchX update at the
                // end.
                return;
            }
            final ImageView border = new ImageView(this);
            border.setImageResource(R.drawable.image_border_landscape_pressed);
            border.setLayoutParams(lp);
            bottomLayout.addView(border);
            // build the animation
            Animation alphaAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.alpha);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    border.setVisibility(View.GONE);
                }
            });
            border.startAnimation(alphaAnimation);
            startX += step;
        }
        lastTouchX = event.getX();
    }

    // show the touch trail
    void showPortraitTrail(MotionEvent event) {
        // The vertical mirror of showLandscapeTrail, applied to y on the right panel.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = event.getY();
        }
        int step = 10;
        if (event.getY() < lastTouchY) {
            // reducing
            step = -step;
        }
        float startY = lastTouchY;
        // Example: lastTouchY 100, y 73 gives step -10 and startY 100, 90 and 80, so borders at
        // 100, 90 and 80; 70 is below 73 and stops the loop.
        while ((step > 0 && startY <= event.getY())
                || (step < 0 && startY >= event.getY())) {
            int width = rightPanel.getWidth();
            int height = rightPanel.getHeight();
            // snap to the nearest 10 px
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    width, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = ((int) (startY + 5)) / 10 * 10;
            int[] locations = new int[2];
            rightPanel.getLocationOnScreen(locations);
            // The left margin is taken from the panel's x position on screen.
            lp.leftMargin = locations[0];
            // Stops once the rounded top margin is within 10 px of the panel height, again without
            // updating lastTouchY.
            if (lp.topMargin >= height - 10) {
                return;
            }
            final ImageView border = new ImageView(this);
            border.setImageResource(R.drawable.image_border_portrait_pressed);
            border.setLayoutParams(lp);
            rightLayout.addView(border);
            // build the animation
            Animation alphaAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.alpha);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    border.setVisibility(View.GONE);
                }
            });
            border.startAnimation(alphaAnimation);
            startY += step;
        }
        lastTouchY = event.getY();
    }

    @Override
    public void onTouchPad(MotionEvent event) {
        // The mouse pad scales movement by 1.5 and draws its ball in rightLayout; the slide pad
        // uses 1.0 and draws in slidePanel. When neither panel is visible, nothing is sent or
        // drawn.
        if (mousePanel.getVisibility() == View.VISIBLE) {
            int width = touchPad.getWidth();
            int height = touchPad.getHeight();
            remoteController.setScale(1.5f, 1.5f, width, height);
            showTouchBall(event, rightLayout);
        } else if (slidePanel.getVisibility() == View.VISIBLE) {
            int width = slidePad.getWidth();
            int height = slidePad.getHeight();
            remoteController.setScale(1.0f, 1.0f, width, height);
            showTouchBall(event, slidePanel);
        }
    }

    /**
     * Without a thread mode, EventBus delivers on the posting thread; type 12 goes through the
     * handler so the dialog is built on the UI thread.
     */
    @Subscribe
    public void eventRecv(EventMessage message) {
        // Types 1 and 11 close the remote. Type 12 queues the disabled-function tip, which closes
        // the remote once it is dismissed.
        if (message.getType() == 1
                || message.getType() == 11) {
            finish();
        } else if (message.getType() == 12) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void finish() {
        // Stops the loader and the server as soon as the activity is finishing, before onDestroy
        // runs.
        super.finish();
        appInfoLoader.stop();
        if (socketServer != null) {
            socketServer.stop();
        }
    }

    // Picks the app bound to a user-defined button
    void showAppPicker(boolean key0) {
        // Set on every call, before the one-time build, so the reused dialog binds the button
        // requested now.
        selectingKey0 = key0;
        // Built once and reused. Its grid shares mAdapter with the apps panel, which is why
        // callers run loadApps(true) after opening it; the dialog's own progress bar and refresh
        // button are hidden.
        if (appDialog == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.apps_layout, null);
            // Hide progressBar
            ProgressBar progressBar = (ProgressBar) view
                    .findViewById(R.id.loadingProgress);
            progressBar.setVisibility(View.GONE);
            // Init app grid
            GridView gridView = (GridView) view.findViewById(R.id.appView);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView,
                                        int position, long id) {
                    // The package and label are stored under user_key0/APP_NAME0 or
                    // user_key1/APP_NAME1, which initSettings reads back. commit writes
                    // synchronously before the dialog closes.
                    Logger.error("onItemClick "
                            + appInfoLoader.apps.get(position).packageName);
                    String packName = appInfoLoader.apps.get(position).packageName;
                    String appName = appInfoLoader.apps.get(position).name;
                    String key;
                    String name;
                    if (selectingKey0) {
                        userKey0 = packName;
                        userDefineButton1.setText(appName);
                        Logger.error("mUserKey0 " + userKey0);
                        key = "user_key0";
                        name = "APP_NAME0";
                    } else {
                        userKey1 = packName;
                        userDefineButton2.setText(appName);
                        Logger.error("mUserKey1 " + userKey1);
                        key = "user_key1";
                        name = "APP_NAME1";
                    }
                    SharedPreferences.Editor prefsEditor = preferences.edit();
                    prefsEditor.putString(key, packName);
                    prefsEditor.putString(name, appName);
                    prefsEditor.commit();
                    appDialog.dismiss();
                }
            });
            // Hide the refresh button
            Button refreshButton = (Button) view.findViewById(R.id.refresh);
            refreshButton.setVisibility(View.GONE);
            // Close button
            Button closeButton = (Button) view.findViewById(R.id.app_close);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appDialog.dismiss();
                }
            });

            gridView.setAdapter(mAdapter);
            alertDialog.setView(view);
            appDialog = alertDialog.create();
        }
        appDialog.show();
    }

    void startSocketListener() {
        // Listens on local port 12305. Each connection yields one int read through PacketReader,
        // and the reaction is posted to the UI thread.
        socketServer = new SocketServer(12305,
                "keyBoardListenerSocket");
        socketServer.setConnectionListener(new SocketServer.ConnectionListener() {
            @Override
            public void onConnected(SocketConnection connection) {
                PacketReader reader = new PacketReader(connection);
                final int code = reader.readInt();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // keyboard command: open the keyboard screen
                        if (code == 1536) {
                            remoteController.switchMode(0);
                            openActivity(KeyboardActivity.class);
                        } else {
                            EventBus.getDefault().post(
                                    new EventMessage(4));
                        }
                    }
                });
            }
        });
        socketServer.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Start the package
        if (appInfoLoader.apps.size() > position) {
            remoteController.startApp(appInfoLoader.apps.get(position).packageName);
        }
        onClick(mouseTab);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position,
                                   long id) {
        // Only entries whose flags equal 0 offer the uninstall prompt. Returning true consumes the
        // long press, so no item click follows it.
        if (appInfoLoader.apps.size() > position) {
            AppInfo app = appInfoLoader.apps.get(position);
            if (app.flags == 0) {
                showUninstallDialog(app.icon, app.name, app.packageName);
            }
        }
        return true;
    }

    void initSettings() {
        // Registers on EventBus before any view exists; onDestroy unregisters.
        EventBus.getDefault().register(this);
        contextApp = (ContextApp) getApplication();
        remoteController = new RemoteController(contextApp);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Each stored value defaults to "", so the user keys and names are never null and an
        // unbound button shows up as length 0.
        preferences = getSharedPreferences("belnenex_preference_title",
                MODE_PRIVATE);
        userKey0 = preferences.getString("user_key0", "");
        userKey1 = preferences.getString("user_key1", "");
        appName0 = preferences.getString("APP_NAME0", "");
        appName1 = preferences.getString("APP_NAME1", "");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys change the remote level instead of the phone's: down stops at 0 and up stops
        // at 30 (30 stays 30). The bar is moved to match, and true stops the system from handling
        // the key; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (--volumeLevel < 0)
                volumeLevel = 0;
            remoteController.setVolume(volumeLevel);
            volumeBar.setProgress(volumeLevel);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (++volumeLevel >= 30)
                volumeLevel = 30;
            remoteController.setVolume(volumeLevel);
            volumeBar.setProgress(volumeLevel);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press always reopens the picker, even on a bound button, so a binding can be
        // replaced; returning true stops the normal click from also firing.
        switch (v.getId()) {
            case R.id.keybutton_userdefine01:
                showAppPicker(true);
                loadApps(true);
                break;
            case R.id.keybutton_userdefine02:
                showAppPicker(false);
                loadApps(true);
                break;
        }
        return true;
    }
}
