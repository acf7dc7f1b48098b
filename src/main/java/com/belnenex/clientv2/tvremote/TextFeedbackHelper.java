package com.belnenex.clientv2.tvremote;

import android.app.Activity;
import android.view.WindowManager;

import com.belnenex.clientv2.tvremote.widget.FadingTextView;

/**
 * Gives a text field the soft keyboard: the field takes the focus, the keyboard opens with the
 * window, and the window resizes for it, so its showing and hiding can be watched.
 */
public class TextFeedbackHelper {
    private final Activity activity;

    public TextFeedbackHelper(Activity activity) {
        this.activity = activity;
    }

    public void attach(FadingTextView view) {
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
