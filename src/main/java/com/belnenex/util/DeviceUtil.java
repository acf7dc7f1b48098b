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

    /** A Chrome OS (ARC) device: it takes the screen capture result in the mirror service's start command at every API level. */
    public static boolean isLegacyDevice() {
        return arcDevice;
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

    /** The phone's shared storage is mounted and writable. */
    public static boolean isSdCardReady() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /** From Android 11 an app writes only to the shared media folders of the phone's storage. */
    public static boolean isScopedStorage() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R;
    }

    public static boolean hasAccelerometer() {
        return hasAccelerometer;
    }

    public static boolean hasGyroscope() {
        return hasGyroscope;
    }

    /** A Chrome OS (ARC) device shows the app in a window, whose navigation bar stays. */
    public static boolean keepsNavigationBar() {
        return arcDevice;
    }

    /** The accelerometer, which My Live Pro watches to focus again after the phone moves. */
    public static boolean hasSensor() {
        return hasAccelerometer;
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
