/*
 * Routes the field's key events and the soft keyboard's committed text through an optional
 * interceptor before the EditText handles them. Keys are checked in dispatchKeyEvent, and text in
 * a wrapper around the input connection that the EditText creates, so text the interceptor takes
 * never reaches the field.
 */
package com.belnenex.clientv2.tvremote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * The text field that takes the soft keyboard's input. An interceptor sees each committed text
 * and each key first; returning true consumes it, false lets the field handle it as well.
 */
public class FadingTextView extends EditText {

    public interface TextInterceptor {
        boolean onText(CharSequence text);

        boolean onKey(int keyCode, KeyEvent event);
    }

    private TextInterceptor interceptor;

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptor(TextInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no interceptor, or when it returns false, the key takes its normal route.
        if (interceptor != null && interceptor.onKey(event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection target = super.onCreateInputConnection(outAttrs);
        // Without a connection from the EditText there is no keyboard input to wrap.
        if (target == null) {
            return null;
        }
        // true lets the wrapped target be replaced later through setTarget.
        return new InputConnectionWrapper(target, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                if (interceptor != null && interceptor.onText(text)) {
                    return true;
                }
                return super.commitText(text, newCursorPosition);
            }
        };
    }
}
