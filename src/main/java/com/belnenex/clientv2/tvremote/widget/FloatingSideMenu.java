package com.belnenex.clientv2.tvremote.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * The small floating button at the right edge of the remote screen that opens the side panel
 * again. It is a window of the activity that init was given; dismiss takes it away.
 */
public class FloatingSideMenu {
    private static FloatingSideMenu instance;

    private WindowManager windowManager;
    private ImageView view;
    private WindowManager.LayoutParams layoutParams;

    public static FloatingSideMenu getInstance() {
        if (instance == null) {
            instance = new FloatingSideMenu();
        }
        return instance;
    }

    /** Shows the button with the given picture on the activity, in place of any earlier one. */
    public void init(Activity activity, int drawableRes) {
        dismiss();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        view = new ImageView(activity);
        view.setImageResource(drawableRes);
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        layoutParams.y = activity.getResources().getDisplayMetrics().heightPixels / 2;
        windowManager.addView(view, layoutParams);
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        view.setOnTouchListener(listener);
    }

    public void show() {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void dismiss() {
        if (view != null) {
            windowManager.removeView(view);
            view = null;
        }
    }
}
