package com.belnenex.util;

import android.content.Context;

/**
 * What this phone has, as the Application reports it at start, and its screen size.
 */
public class DeviceUtil {
    private static boolean hasCamera;
    private static boolean hasAutoFocus;
    private static boolean arcDevice;
    private static boolean hasMicrophone;
    private static boolean hasFlash;
    private static boolean hasGyroscope;
    private static boolean hasAccelerometer;

    public static void setHasCamera(boolean value) {
        hasCamera = value;
    }

    public static void setHasAutoFocus(boolean value) {
        hasAutoFocus = value;
    }

    public static void setArcDevice(boolean value) {
        arcDevice = value;
    }

    public static void setHasMicrophone(boolean value) {
        hasMicrophone = value;
    }

    public static void setHasFlash(boolean value) {
        hasFlash = value;
    }

    public static void setHasGyroscope(boolean value) {
        hasGyroscope = value;
    }

    public static void setHasAccelerometer(boolean value) {
        hasAccelerometer = value;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** True when the phone runs at least the given Android API level. */
    public static boolean checkVersion(Context context, String minApi) {
        return android.os.Build.VERSION.SDK_INT >= Integer.parseInt(minApi);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Whether commands go through MsgPassService, which writes them to the control link that
     * ContextApp holds; without the app's instance they go to HeartBeatServer as event 6.
     */
    public static boolean isServiceAvailable() {
        return com.belnenex.clientv2.ContextApp.getInstance() != null;
    }

    /** The air mouse needs a motion sensor: the gyroscope, or the accelerometer as fallback. */
    public static boolean isAirMouseSupported() {
        return hasGyroscope || hasAccelerometer;
    }
}
