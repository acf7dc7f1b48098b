package com.zalletia.escreen.storage;

import android.content.Context;

public class DensityUtil {
    /** Density-independent pixels to pixels, rounded. */
    public static int dip2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
