/*
 * Runs a floating pen overlay made of two windows: a full-screen window holding a paint view, and
 * a small draggable button window with a color row. Callers get the single instance, which builds
 * both window layouts and inflates the views, then call initViews, which binds the buttons and
 * paint view and shows the collapsed button. Taps on the button go through onTouch to onClick and
 * togglePen, which switch between showPen (collapsed, paint hidden) and showMenu (drawing). These
 * methods share overlayAdded, collapsed, savedY and the button window's params.
 */
package com.zalletia.escreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zalletia.escreen.storage.DensityUtil;
import com.belnenex.clientv2.R;

public class PenToolController implements View.OnClickListener, View.OnTouchListener, AndroidMirrorPaintView.DrawCallBack {
    private float downX;
    private float downY;
    private long downTime;
    private int buttonSize;
    /**
     * True while the button is collapsed; togglePen reads it to decide whether to open drawing or
     * close it.
     */
    private boolean collapsed;
    private View penView, penButton;
    private View menuView;
    /**
     * penParams size the full-screen paint window; menuParams size and place the button window,
     * whose x counts from the right edge once its gravity is END.
     */
    private WindowManager.LayoutParams penParams;
    private WindowManager.LayoutParams menuParams;
    private int menuHeight;
    private Context context;
    private WindowManager windowManager;
    private int currentColor;
    private View changeColorButton;
    private int screenWidth;
    private View saveButton;
    private View pixelView;
    /**
     * Read from ViewConfiguration in initViews; onTouch uses them to tell a tap from a drag.
     */
    private int touchSlop;
    private long tapTimeout;
    private static PenToolController instance;
    /**
     * Tells the show methods whether to add both windows or only update them; removeViews resets
     * it.
     */
    private boolean overlayAdded;
    /**
     * Last y the button was dropped at; showPen puts the button back there.
     */
    private float savedY;
    private static SharedPreferences prefs;
    private boolean penViewStale;
    private AndroidMirrorPaintView paintView;
    private RelativeLayout paintRoot;

    /**
     * Private, so getInstance is the only way to create one; the views and params exist as soon as
     * it returns.
     */
    private PenToolController(Context context) {
        this.context = context;
        initWindowParams();
    }

    /**
     * Opens drawing mode. Clearing collapsed sends the next pen tap into the collapse branch of
     * togglePen.
     */
    private void showMenu() {
        collapsed = false;
        menuParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        menuParams.height = menuHeight;
        // x counts from the right edge because gravity is END, so an x above half the width snaps
        // to screenWidth (the left edge) and anything else to 0 (the right edge). With screenWidth
        // 1080, x 700 becomes 1080.
        if (menuParams.x > screenWidth / 2) {
            menuParams.x = screenWidth;
        } else {
            menuParams.x = 0;
        }
        paintRoot.setVisibility(View.VISIBLE);
        paintView.setVisibility(View.VISIBLE);

        // Adding a view that is already in the window manager throws, so the flag picks add on the
        // first show and update afterwards; END gravity is set just before the first add.
        if (!overlayAdded) {
            menuParams.gravity = Gravity.END | Gravity.TOP;
            windowManager.addView(penView, penParams);
            windowManager.addView(menuView, menuParams);
        } else {
            windowManager.updateViewLayout(penView, penParams);
            windowManager.updateViewLayout(menuView, menuParams);
        }
        overlayAdded = true;
    }

    /**
     * All five color buttons are always toggled together, which lets onPaintDone check only the
     * red one to know whether the row is open.
     */
    private void showColorButtons() {
        menuView.findViewById(R.id.red).setVisibility(View.VISIBLE);
        menuView.findViewById(R.id.white).setVisibility(View.VISIBLE);
        menuView.findViewById(R.id.black).setVisibility(View.VISIBLE);
        menuView.findViewById(R.id.yello).setVisibility(View.VISIBLE);
        menuView.findViewById(R.id.blue).setVisibility(View.VISIBLE);
    }

    private void hideColorButtons() {
        menuView.findViewById(R.id.red).setVisibility(View.GONE);
        menuView.findViewById(R.id.white).setVisibility(View.GONE);
        menuView.findViewById(R.id.black).setVisibility(View.GONE);
        menuView.findViewById(R.id.yello).setVisibility(View.GONE);
        menuView.findViewById(R.id.blue).setVisibility(View.GONE);
    }

    /**
     * While the button is collapsed, this opens drawing with red as the starting color; otherwise
     * it wipes the drawing and collapses.
     */
    private void togglePen() {
        if (collapsed) {
            showColorButtons();
            currentColor = Color.RED;
            paintView.setColor(Color.RED);
            showMenu();
            // The close drawable marks the open state; the collapse branch puts the open drawable
            // back.
            penButton.setBackgroundResource(R.drawable.close);
        } else {
            // Collapsing wipes the strokes and hides both the color row and change_color before
            // showPen shrinks the window.
            paintView.clear();
            penButton.setBackgroundResource(R.drawable.belnenex_ic_open);
            changeColorButton.setVisibility(View.GONE);
            hideColorButtons();
            showPen();
        }
    }

    @Override
    public void onPaintDone() {
        // When the color row is still showing as a stroke finishes, the row folds away,
        // change_color appears and the window takes the same fixed 250 by 400 size that a color
        // pick gives it in onClick.
        if (menuView.findViewById(R.id.red).getVisibility() == View.VISIBLE) {
            penButton.setBackgroundResource(R.drawable.close);
            hideColorButtons();
            changeColorButton.setVisibility(View.VISIBLE);
            menuParams.width = 250;
            menuParams.height = 400;
            windowManager.updateViewLayout(menuView, menuParams);
        }
    }

    /**
     * Takes both windows down and resets the flags, so the next showPen adds them again instead of
     * updating them. Each view is removed only if attached; an exception is printed and leaves the
     * flags as they were.
     */
    public void removeViews() {
        try {
            paintView.clear();
            if (menuView != null && menuView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(menuView);
            }
            if (penView != null && penView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(penView);
            }
            penViewStale = false;
            overlayAdded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the window manager from the application context and inflates both layouts with no
     * parent; the views get their window layout only when added. The overlay type is
     * TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE below it.
     */
    public void initWindowParams() {
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        penView = LayoutInflater.from(context).inflate(R.layout.pen_for_android_mirror, null);
        menuView = LayoutInflater.from(context).inflate(R.layout.pen_menu_for_android_mirror, null);

        penParams = new WindowManager.LayoutParams();
        menuParams = new WindowManager.LayoutParams();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            penParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            menuParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            penParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            menuParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // NOTE: FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL to allow touches to pass through
        penParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        penParams.format = PixelFormat.RGBA_8888;

        menuParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        menuParams.format = PixelFormat.RGBA_8888;

        // The paint window covers the whole screen; the button window gets its size from the show
        // methods.
        penParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        penParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        penParams.gravity = Gravity.START | Gravity.TOP;
    }

    /**
     * Loads the preferences once into the static field through the first caller's application
     * context; later calls reuse them whatever context they pass.
     */
    public static boolean getSettingBoolean(Context context, String key, boolean defaultValue) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("belnenex_preference_title", Context.MODE_PRIVATE);
        }
        return prefs.getBoolean(key, defaultValue);
    }

    public void showPen() {
        try {
            collapsed = true;
            boolean buttonHidden = !getSettingBoolean(context, "key_belnenex_pen_in_sharing", false);
            // With the pen setting off, the button window shrinks to 10 by 10 pixels; otherwise it
            // is buttonSize square.
            menuParams.width = buttonHidden ? 10 : buttonSize;
            menuParams.height = buttonHidden ? 10 : buttonSize;
            // The saved y is restored only when it lies more than 1.5 button sizes away. With
            // buttonSize 150 the threshold is 150*3/2 = 225 pixels.
            if (Math.abs(savedY - menuParams.y) > buttonSize * 3 / 2) {
                menuParams.y = (int) savedY;
            }
            if (menuParams.x > screenWidth / 2) {
                menuParams.x = screenWidth;
            } else {
                menuParams.x = 0;
            }
            // When penViewStale is set, penView is removed here first.
            if (penViewStale) {
                penViewStale = false;
                windowManager.removeViewImmediate(penView);
            }
            if (!overlayAdded) {
                menuParams.gravity = Gravity.END | Gravity.TOP;
                windowManager.addView(penView, penParams);
                windowManager.addView(menuView, menuParams);
            } else {
                windowManager.updateViewLayout(penView, penParams);
                windowManager.updateViewLayout(menuView, menuParams);
            }
            // Hiding the paint view and its root is posted to the paint view's queue, so it runs
            // after this call returns rather than inline.
            paintView.post(() -> {
                paintView.setVisibility(View.GONE);
                paintRoot.setVisibility(View.GONE);
            });
            overlayAdded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run once after getInstance and before the toggle and touch paths, which use the views
     * and sizes found here; it ends by showing the collapsed button.
     */
    public void initViews() {
        penButton = menuView.findViewById(R.id.pen);
        pixelView = menuView.findViewById(R.id.iv_pixel);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // screenWidth is read only here and drives every edge snap and the drag x.
        screenWidth = metrics.widthPixels;
        savedY = 80;
        penButton.setOnClickListener(this);
        penButton.setOnTouchListener(this);
        penButton.setBackgroundResource(R.drawable.belnenex_ic_open);
        changeColorButton = menuView.findViewById(R.id.change_color);
        changeColorButton.setOnClickListener(this);
        saveButton = menuView.findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(View.GONE);
        menuView.findViewById(R.id.red).setOnClickListener(this);
        menuView.findViewById(R.id.white).setOnClickListener(this);
        menuView.findViewById(R.id.black).setOnClickListener(this);
        menuView.findViewById(R.id.yello).setOnClickListener(this);
        menuView.findViewById(R.id.blue).setOnClickListener(this);
        paintView = penView.findViewById(R.id.paint_view);
        paintView.setDrawCallBack(this);
        paintRoot = penView.findViewById(R.id.rl_paint_root);
        boolean penInSharing = getSettingBoolean(context, "key_belnenex_pen_in_sharing", false);
        // With the pen setting off, the pen button is gone and a fully transparent black pixel
        // view takes its place, with a 5 dp button and menu height; with it on, the button is 50
        // dp and the menu 105 dp tall.
        if (!penInSharing) {
            pixelView.setBackgroundColor(Color.BLACK);
            pixelView.setVisibility(View.VISIBLE);
            penButton.setVisibility(View.GONE);
            pixelView.setAlpha(0);
            buttonSize = DensityUtil.dip2px(context, 5);
            menuHeight = DensityUtil.dip2px(context, 5);
        } else {
            buttonSize = DensityUtil.dip2px(context, 50);
            menuHeight = DensityUtil.dip2px(context, 105);
            pixelView.setVisibility(View.GONE);
            penButton.setVisibility(View.VISIBLE);
        }
        showPen();
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        tapTimeout = ViewConfiguration.getTapTimeout();
    }

    public static synchronized PenToolController getInstance(Context context) {
        // The first context passed is the one kept; later calls get the same instance and their
        // context is ignored.
        if (instance == null) {
            instance = new PenToolController(context);
        }
        return instance;
    }

    @Override
    public void onClick(View v) {
        boolean changeColor = false;
        // Color ids only set currentColor and raise the flag for the shared step below; pen
        // toggles drawing, and change_color opens the row across the full width.
        switch (v.getId()) {
            case R.id.blue:
                currentColor = 0xFF00C2FF;
                changeColor = true;
                break;
            case R.id.black:
                currentColor = Color.BLACK;
                changeColor = true;
                break;
            case R.id.yello:
                currentColor = 0xFFFFF100;
                changeColor = true;
                break;
            case R.id.red:
                currentColor = Color.RED;
                changeColor = true;
                break;
            case R.id.white:
                currentColor = Color.WHITE;
                changeColor = true;
                break;
            case R.id.pen:
                togglePen();
                break;
            case R.id.change_color:
                showColorButtons();
                changeColor = false;
                // change_color hides itself while the row is open, and a color pick or a stroke
                // shows it again.
                v.setVisibility(View.GONE);
                menuParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                menuParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                windowManager.updateViewLayout(menuView, menuParams);
        }
        // For a color pick: apply the color, keep the close drawable, fold the row away and show
        // change_color at a fixed 250 by 400 size.
        if (changeColor) {
            paintView.setColor(currentColor);
            penButton.setBackgroundResource(R.drawable.close);
            hideColorButtons();
            changeColorButton.setVisibility(View.VISIBLE);
            menuParams.width = 250;
            menuParams.height = 400;
            paintView.setColor(currentColor);
            windowManager.updateViewLayout(menuView, menuParams);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // Only the pen button is handled. Returning true consumes its whole gesture, so the view
        // never fires a click by itself and ACTION_UP calls performClick for taps.
        switch (v.getId()) {
            case R.id.pen:
                handled = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        downTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs((event.getRawX() - downX)) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop) {
                            // Once the finger leaves the slop the window follows it, with x as the
                            // distance from the right edge: with screenWidth 1080 and rawX 900, x
                            // is 180.
                            menuParams.x = (int) Math.abs(event.getRawX() - screenWidth);
                            // y uses the height from before it is reset to buttonSize on the next
                            // line.
                            menuParams.y = (int) (Math.abs(event.getRawY()) - menuParams.height);
                            menuParams.width = buttonSize;
                            menuParams.height = buttonSize;
                            windowManager.updateViewLayout(menuView, menuParams);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap is a release inside the slop on both axes and sooner than the tap
                        // timeout; a slow release inside the slop does nothing.
                        if (Math.abs((event.getRawX() - downX)) < touchSlop && Math.abs(event.getRawY() - downY) < touchSlop) {
                            if (System.currentTimeMillis() - downTime < tapTimeout) {
                                v.performClick();
                            }
                            break;
                        }
                        // snap the button to the nearest screen edge
                        if (menuParams.x > screenWidth / 2) {
                            menuParams.x = screenWidth;
                        } else {
                            menuParams.x = 0;
                        }
                        // y moves on release only after a vertical drag of at least the slop plus
                        // half the button's measured height, for example 24 + 150/2 = 99 pixels.
                        // savedY is updated after every release outside the slop.
                        if (Math.abs(event.getRawY() - downY) >= (touchSlop + penButton.getMeasuredHeight() / 2)) {
                            menuParams.y = (int) (event.getRawY() - menuParams.height / 2);
                        }
                        savedY = (int) (event.getRawY() - menuParams.height / 2);
                        windowManager.updateViewLayout(menuView, menuParams);
                        break;
                }
        }
        return handled;
    }
}
