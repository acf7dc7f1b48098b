package com.zalletia.escreen.storage;

import android.app.Activity;
import android.content.Context;

/** Screen measures in pixels. */
public class DensityUtil {
    /** The height of the system navigation bar, 0 when the system names none. */
    public static int getNavigationBarSize(Activity activity) {
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Density-independent pixels to pixels, rounded. */
    public static int dip2px(Context context, int dp) {
        return scale(context, dp);
    }

    /** Density-independent pixels to pixels, rounded. */
    public static int scale(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
