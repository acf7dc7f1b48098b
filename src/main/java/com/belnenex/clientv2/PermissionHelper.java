/*
 * Checks and requests location and camera permissions for `FindDeviceActivity`. A permission
 * already held runs its action at once. Otherwise a system request goes out, and the activity must
 * pass the result to `onPermissionResult`, which either continues or shows a rationale. The Wi-Fi
 * name for a pending location request is kept in one static `PermissionCallback` until the result
 * arrives.
 */
package com.belnenex.clientv2;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class PermissionHelper {

    private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] cameraPermissions = { Manifest.permission.CAMERA };

    /**
     * Holds only the latest location request; a second request before the result replaces the
     * first one's SSID.
     */
    private static GrantableRequest pendingCallback;

    static void requestLocationPermission(FindDeviceActivity activity, String ssid) {
        if (PermissionUtils.hasSelfPermissions(activity, locationPermissions)) {
            activity.connectWifi(ssid);
        } else {
            // The callback stores the SSID so the connection can go ahead once permission is
            // granted.
            pendingCallback = new PermissionCallback(activity, ssid);
            ActivityCompat.requestPermissions(activity, locationPermissions, 4);
        }
    }

    // Request code 4: location, 5: camera
    static void onPermissionResult(FindDeviceActivity activity, int requestCode,
                                   int[] grantResults) {
        switch (requestCode) {
            case 4:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingCallback != null) {
                        pendingCallback.grant();
                    }
                } else {
                    activity.showLocationRationale();
                }
                // Cleared after both grant and denial, so a result is used at most once.
                pendingCallback = null;
                break;
            case 5:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openQrScanner();
                } else {
                    activity.showCameraPermissionRationale();
                }
                break;
        }
    }

    /**
     * No state is kept for camera requests; a granted result opens the scanner directly from
     * onPermissionResult.
     */
    static void requestCameraPermission(FindDeviceActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraPermissions)) {
            activity.openQrScanner();
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermissions, 5);
        }
    }

    /**
     * Holds the activity only weakly, so a pending request does not keep a destroyed screen in
     * memory; each method does nothing once it has been collected.
     */
    private static final class PermissionCallback implements GrantableRequest {
        private final WeakReference<FindDeviceActivity> activityRef;
        private final String ssid;

        /**
         * Asks again with request code 4, so the result returns through onPermissionResult.
         */
        @Override
        public void proceed() {
            FindDeviceActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, locationPermissions, 4);
        }

        @Override
        public void grant() {
            FindDeviceActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.connectWifi(ssid);
        }

        @Override
        public void cancel() {
            FindDeviceActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showLocationRationale();
        }

        private PermissionCallback(FindDeviceActivity activity, String ssid) {
            this.activityRef = new WeakReference<>(activity);
            this.ssid = ssid;
        }
    }
}
