package com.belnenex.clientv2.tvremote;

import android.view.MotionEvent;
import android.view.View;

/**
 * Makes a view a touch pad: each touch on it goes to the listeners first (they may set the scale
 * or move the event), then to the TV through RemoteController.sendTouch.
 */
public class TouchPadHandler implements View.OnTouchListener {

    public interface TouchEventListener {
        void onTouchEvent(MotionEvent event);
    }

    public interface OnTouchPadListener {
        void onTouchPad(MotionEvent event);
    }

    private final RemoteController remoteController;
    private TouchEventListener touchEventListener;
    private OnTouchPadListener onTouchPadListener;

    public TouchPadHandler(View pad, RemoteController remoteController) {
        this.remoteController = remoteController;
        pad.setOnTouchListener(this);
    }

    public void setTouchEventListener(TouchEventListener listener) {
        touchEventListener = listener;
    }

    public void setOnTouchPadListener(OnTouchPadListener listener) {
        onTouchPadListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (touchEventListener != null) {
            touchEventListener.onTouchEvent(event);
        }
        if (onTouchPadListener != null) {
            onTouchPadListener.onTouchPad(event);
        }
        if (remoteController != null) {
            remoteController.sendTouch(event);
        }
        return true;
    }
}
