/*
 * Process-wide mutable settings and flags, shared through static fields. The three storage paths
 * are resolved once, when the class loads. Other classes read and write these fields directly,
 * with no synchronization.
 */
package com.belnenex.clientv2;

import android.os.Environment;

public class GlobalState {

    public static final String dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    public static final String picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    public static final String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static boolean hostStopRequested;
    public static boolean screenFlag;
    public static boolean controlLinkBusy = false;
    public static boolean fileAccessible = false;
    public static boolean mirrorFlag;

    public static int missedReplies;
    /**
     * Starts at -1, which BaseCastActivity.requestCast treats as neither enabled (1) nor disabled
     * (0), so early cast requests go to the host.
     */
    public static int castMode = -1;
    public static int maxWidth = 1920;
    public static int maxHeight = 1080;
    public static int mirrorMode;
}
