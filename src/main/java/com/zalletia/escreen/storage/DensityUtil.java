package com.zalletia.escreen.storage;

import android.app.Activity;

/** Screen measures in pixels. */
public class DensityUtil {
    /** The height of the system navigation bar, 0 when the system names none. */
    public static int getNavigationBarSize(Activity activity) {
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
