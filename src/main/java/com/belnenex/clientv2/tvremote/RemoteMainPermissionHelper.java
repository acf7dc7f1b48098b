package com.belnenex.clientv2.tvremote;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * The remote screen's permission checks: the file button needs the storage permission, the screen
 * button the camera. A request that Android answers later is carried out when it is granted, or
 * the reason is shown when it is refused.
 */
final class RemoteMainPermissionHelper {
    private static final int RC_OPEN_FILE = 21;
    private static final int RC_START_MIRROR = 22;
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    static void openFileWithPermissionCheck(RemoteMainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.openProfile();
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, RC_OPEN_FILE);
        }
    }

    static void startMirrorWithPermissionCheck(RemoteMainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.openLiveActivity();
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, RC_START_MIRROR);
        }
    }

    static void onRequestPermissionsResult(RemoteMainActivity activity, int requestCode, int[] grantResults) {
        boolean granted = PermissionUtils.verifyPermissions(grantResults);
        if (requestCode == RC_OPEN_FILE) {
            if (granted) {
                activity.openProfile();
            } else {
                activity.showStoragePermissionRationale();
            }
        } else if (requestCode == RC_START_MIRROR) {
            if (granted) {
                activity.openLiveActivity();
            } else {
                activity.showCameraPermissionRationale();
            }
        }
    }

    /** None of these checks goes through a settings screen, so no screen's result is waited for. */
    static void onActivityResult(RemoteMainActivity activity, int requestCode) {
    }
}
