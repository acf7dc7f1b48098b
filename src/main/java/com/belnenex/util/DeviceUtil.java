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

    /** The air mouse needs a motion sensor: the gyroscope, or the accelerometer as fallback. */
    public static boolean isAirMouseSupported() {
        return hasGyroscope || hasAccelerometer;
    }

    /** From Android 11 other apps' documents are reached only through the system's document picker. */
    public static boolean isDocsPickerSupported() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R;
    }

    /** From Android 10 the media store lists no other app's documents, so their folders are read. */
    public static boolean useDirectoryScan() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
    }
}
