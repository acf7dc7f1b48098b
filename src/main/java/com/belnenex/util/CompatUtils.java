/*
 * Package-private helpers that smooth over API-level differences for colors, drawables and view
 * backgrounds. createToastFrame chains getDrawable and tintDrawable, so the toast frame is loaded
 * and tinted in one call.
 */
package com.belnenex.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.belnenex.clientv2.R;

final class CompatUtils {

    static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    static Drawable getDrawable(Context context, int id) {
        return AppCompatResources.getDrawable(context, id);
    }

    static void setBackgroundCompat(View view, Drawable drawable) {
        // setBackground only exists from API 16, so older devices use the older setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    static Drawable createToastFrame(Context context, int color) {
        // The cast needs toast_frame to resolve to a nine-patch; any other drawable type throws
        // ClassCastException.
        NinePatchDrawable frame = (NinePatchDrawable) getDrawable(context, R.drawable.toast_frame);
        tintDrawable(frame, color);
        return frame;
    }

    static Drawable tintDrawable(Drawable drawable, int tint) {
        // SRC_IN keeps the drawable's alpha shape but paints every visible pixel in the tint; the
        // same object is changed and then returned.
        drawable.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
