/*
 * Handles the storage permission for ProFileActivity. When both permissions are already held, the
 * files load at once; otherwise it requests them under code 6. The activity must forward its
 * results to onPermissionsResult, which on a grant loads the files and starts the camera cache,
 * and on a refusal shows the rationale.
 */
package com.belnenex.clientv2;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/** The file screen's storage permission: granted, it loads the phone's files and media. */
final class PermissionCheck {

    private static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_STORAGE = 6;

    /**
     * An already-held permission only loads the files; the camera cache is started separately
     * through ensureStartup.
     */
    static void requestPermissions(ProFileActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.initAndLoad();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, REQUEST_STORAGE);
        }
    }

    /** With the permission held, the camera folder's pictures are cached for the TV. */
    static void ensureStartup(ProFileActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.startCameraCache();
        }
    }

    static void onPermissionsResult(ProFileActivity activity, int requestCode, int[] grantResults) {
        // Results for other request codes belong to other checks and are left alone.
        if (requestCode != REQUEST_STORAGE) {
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            activity.initAndLoad();
            activity.startCameraCache();
        } else {
            activity.showStoragePermissionRationale();
        }
    }
}
