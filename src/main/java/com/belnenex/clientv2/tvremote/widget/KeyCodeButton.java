package com.belnenex.clientv2.tvremote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.belnenex.clientv2.R;

/**
 * A button that carries an Android key code (attribute keyCode). A touch and a click on it are
 * reported to the screen it sits in, when that screen is a KeyCodeButtonListener. A button
 * without a key code is a plain button.
 */
public class KeyCodeButton extends Button {

    public interface KeyCodeButtonListener {
        void onKeyCodeTouch(KeyCodeEvent event);

        void onKeyCodeClick(KeyCodeEvent event);
    }

    private final int keyCode;

    public KeyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyCodeButton);
        keyCode = a.getInt(R.styleable.KeyCodeButton_keyCode, 0);
        a.recycle();
    }

    private KeyCodeButtonListener listener() {
        return keyCode != 0 && getContext() instanceof KeyCodeButtonListener
                ? (KeyCodeButtonListener) getContext() : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener() != null) {
            listener().onKeyCodeTouch(new KeyCodeEvent(keyCode));
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        if (listener() != null) {
            listener().onKeyCodeClick(new KeyCodeEvent(keyCode));
        }
        return super.performClick();
    }
}
