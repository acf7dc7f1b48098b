/*
 * Routes each runtime permission that MainActivity needs (camera, audio recording, storage writes)
 * to the action that needs it, to a rationale screen or to a system request. A request method runs
 * the action at once when the permission is already held. Otherwise it shows the system dialog,
 * whose outcome comes back through onPermissionsResult, matched by request code. That method runs
 * the same action on grant, or shows a denial or rationale screen on refusal. For audio, the
 * rationale step hands the activity a callback that can re-issue the request.
 */
package com.belnenex.clientv2;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class PermissionHelper2 {

    /**
     * These codes tie a request to its result, so each must stay distinct and be the same in
     * requestPermissions and onPermissionsResult.
     */
    private static final int RC_CAMERA_PERMISSIONS = 6;
    private static final int RC_AUDIO_PERMISSIONS = 7;
    private static final int RC_STORAGE_PERMISSIONS = 8;

    private static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    private static final String[] AUDIO_PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO};
    private static final String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void onPermissionsResult(@NonNull final MainActivity activity, int requestCode, @NonNull int[] grantResults) {
        // Request codes other than the three below are ignored.
        switch (requestCode) {
            case RC_AUDIO_PERMISSIONS:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startScreenCaptureQ();
                } else {
                    activity.showAudioDenied();
                }
                break;
            case RC_STORAGE_PERMISSIONS:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.loadData();
                } else {
                    activity.showStorageRationale();
                }
                break;
            case RC_CAMERA_PERMISSIONS:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openEMyLive();
                } else {
                    activity.showCameraRationale();
                }
                break;
        }
    }


    /**
     * Camera has no rationale step: when the permission is not held, the system dialog is
     * requested directly.
     */
    static void requestCameraPermission(@NonNull final MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.openEMyLive();
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, RC_CAMERA_PERMISSIONS);
        }
    }

    static void requestAudioPermission(@NonNull final MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, AUDIO_PERMISSIONS)) {
            activity.startScreenCaptureQ();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, AUDIO_PERMISSIONS)) {
            activity.showAudioRationale(new PermissionCallback(activity));
        } else {
            ActivityCompat.requestPermissions(activity, AUDIO_PERMISSIONS, RC_AUDIO_PERMISSIONS);
        }
    }

    /**
     * Unlike audio, the storage rationale dialog is shown here without a callback.
     */
    static void requestStoragePermission(@NonNull final MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.loadData();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, STORAGE_PERMISSIONS)) {
            activity.showStorageDialog();
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, RC_STORAGE_PERMISSIONS);
        }
    }


    /**
     * Holds the activity weakly so a pending rationale dialog does not keep a finished activity
     * alive. Both methods do nothing once it is gone.
     */
    private static final class PermissionCallback implements PermissionRequest {
        private final WeakReference<MainActivity> activityRef;

        private PermissionCallback(MainActivity context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        public void proceed() {
            final MainActivity activity = activityRef.get();
            if (activity == null) return;
            // Re-issues the request with the audio code, so the user's answer arrives in the audio
            // branch of onPermissionsResult.
            ActivityCompat.requestPermissions(activity, AUDIO_PERMISSIONS, RC_AUDIO_PERMISSIONS);
        }


        @Override
        public void cancel() {
            final MainActivity activity = activityRef.get();
            if (activity == null) return;
            activity.showAudioDenied();
        }
    }
}
