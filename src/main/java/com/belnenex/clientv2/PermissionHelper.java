package com.belnenex.clientv2;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import e.a.a_2;
import e.a.c_2;

import java.lang.ref.WeakReference;

final class PermissionHelper {

    private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] cameraPermissions = { Manifest.permission.CAMERA };

    private static a_2 pendingCallback;

    static void requestLocationPermission(FindDeviceActivity activity, String ssid) {
        if (c_2.b(activity, locationPermissions)) {
            activity.connectWifi(ssid);
        } else {
            pendingCallback = new PermissionCallback(activity, ssid);
            ActivityCompat.requestPermissions(activity, locationPermissions, 4);
        }
    }

    // Request code 4: location, 5: camera
    static void onPermissionResult(FindDeviceActivity activity, int requestCode,
                                   int[] grantResults) {
        switch (requestCode) {
            case 4:
                if (c_2.e(grantResults)) {
                    if (pendingCallback != null) {
                        pendingCallback.b();
                    }
                } else {
                    activity.showLocationRationale();
                }
                pendingCallback = null;
                break;
            case 5:
                if (c_2.e(grantResults)) {
                    activity.openQrScanner();
                } else {
                    activity.showCameraPermissionRationale();
                }
                break;
        }
    }

    static void requestCameraPermission(FindDeviceActivity activity) {
        if (c_2.b(activity, cameraPermissions)) {
            activity.openQrScanner();
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermissions, 5);
        }
    }

    private static final class PermissionCallback implements a_2 {
        private final WeakReference<FindDeviceActivity> activityRef;
        private final String ssid;

        @Override
        public void a() {
            FindDeviceActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, locationPermissions, 4);
        }

        @Override
        public void b() {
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
