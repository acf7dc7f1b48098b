package com.belnenex.clientv2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The pen draws over other apps: turning it on asks for the overlay permission, and the answer is
 * reported back to the settings screen.
 */
public class PenUtil {
    static final int REQUEST_OVERLAY = 1001;

    public static void enablePen(Activity activity, boolean enable) {
        if (enable && !canDrawOverlays(activity)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), REQUEST_OVERLAY);
        } else {
            report(activity, enable);
        }
    }

    public static void handleResult(Activity activity, int resultCode) {
        report(activity, canDrawOverlays(activity));
    }

    private static boolean canDrawOverlays(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    private static void report(Activity activity, boolean enabled) {
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).setPenInSharing(enabled);
        }
    }
}
