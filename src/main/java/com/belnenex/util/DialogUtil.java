package com.belnenex.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.clientv2.R;

/**
 * The app's toasts: the message in white on a grey, tinted toast frame.
 */
public class DialogUtil {
    private static boolean allowQueue = true;
    private static Toast lastToast;

    public static Toast makeToast(Context context, CharSequence message) {
        return makeToast(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast makeToast(Context context, CharSequence message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        TextView text = new TextView(context);
        text.setText(message);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(CompatUtils.getColor(context, R.color.white));
        CompatUtils.setBackgroundCompat(text, CompatUtils.createToastFrame(context, CompatUtils.getColor(context, R.color.c_666666)));
        toast.setView(text);
        if (!allowQueue) {
            // A new toast replaces the one still showing.
            if (lastToast != null) {
                lastToast.cancel();
            }
            lastToast = toast;
        }
        return toast;
    }

    /** A long toast on a red frame. */
    public static Toast makeError(Context context, CharSequence message) {
        return createTip(context, message, null, 0xFFC62828, CompatUtils.getColor(context, R.color.white),
                Toast.LENGTH_LONG, false, true);
    }

    /** A long toast in the app's colours. */
    public static Toast makeInfo(Context context, CharSequence message) {
        return makeToast(context, message, Toast.LENGTH_LONG);
    }

    /** A toast in the given colours: the frame tinted when shouldTint, the icon shown when withIcon. */
    public static Toast createTip(Context context, CharSequence message, Drawable icon, int tintColor, int textColor,
                                  int duration, boolean withIcon, boolean shouldTint) {
        Toast toast = makeToast(context, message, duration);
        TextView text = (TextView) toast.getView();
        text.setTextColor(textColor);
        CompatUtils.setBackgroundCompat(text, shouldTint ? CompatUtils.createToastFrame(context, tintColor)
                : CompatUtils.getDrawable(context, R.drawable.toast_frame));
        if (withIcon) {
            text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        return toast;
    }

    /**
     * A message dialog: the message in textColor on backgroundColor, with the title and icon when
     * given, and an OK button that closes it when withButton is set.
     */
    public static Dialog createMessageDialog(Context context, String message, String title, int textColor,
                                             int backgroundColor, int iconRes, boolean cancelable, boolean withButton) {
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(textColor);
        text.setBackgroundColor(backgroundColor);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(text).setCancelable(cancelable);
        if (title != null) {
            builder.setTitle(title);
        }
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }
        if (withButton) {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }

    /** Whether toasts queue up (enabled) or each one replaces the last; init applies it. */
    public static class Settings {
        private static final Settings instance = new Settings();
        private boolean enabled = true;

        public static Settings getInstance() {
            return instance;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void init() {
            allowQueue = enabled;
        }
    }
}
