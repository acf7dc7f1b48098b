/*
 * Each entry point runs the action at once when its permissions are held; otherwise it asks
 * Android and lets onRequestPermissionsResult replay the action. The activity must forward its
 * permission callback here. Codes 12 and 13 differ from ActionHelper's 10 and 11.
 */
package com.zalletia.emylive;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * My Live Pro's permission checks: the capture needs the storage permissions, the microphone the
 * audio one. A request that Android still has to answer is carried out when it is granted.
 */
final class PermissionHelper {
    private static final int RC_CAPTURE = 12;
    private static final int RC_VOICE = 13;
    /**
     * Capture needs both storage permissions. If only one is held, the request is made again for
     * both.
     */
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String[] AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    /**
     * Static and overwritten by each new request, so only the latest choice is applied when the
     * grant arrives.
     */
    private static boolean pendingVoice;

    static void requestCaptureWithCheck(EMyLiveProActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.requestCapture();
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, RC_CAPTURE);
        }
    }

    static void setVoiceEnabledWithCheck(EMyLiveProActivity activity, boolean enabled) {
        if (PermissionUtils.hasSelfPermissions(activity, AUDIO_PERMISSIONS)) {
            activity.setVoiceEnabled(enabled);
        } else {
            pendingVoice = enabled;
            ActivityCompat.requestPermissions(activity, AUDIO_PERMISSIONS, RC_VOICE);
        }
    }

    static void onRequestPermissionsResult(EMyLiveProActivity activity, int requestCode, int[] grantResults) {
        // Any denied permission drops the pending action without retrying it.
        if (!PermissionUtils.verifyPermissions(grantResults)) {
            return;
        }
        // Results with any other request code are ignored.
        if (requestCode == RC_CAPTURE) {
            activity.requestCapture();
        } else if (requestCode == RC_VOICE) {
            activity.setVoiceEnabled(pendingVoice);
        }
    }
}
