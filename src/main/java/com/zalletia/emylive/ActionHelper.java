/*
 * Each entry point runs its action at once when the permission is already held, or asks Android
 * under its own request code. handlePermissionResult must be fed the activity's permission
 * callback so that it can replay the action once every permission is granted.
 */
package com.zalletia.emylive;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * My Live's permission checks: the snapshot needs the storage permission, the microphone the
 * audio one. A request that Android still has to answer is carried out when it is granted.
 */
final class ActionHelper {
    private static final int RC_SNAPSHOT = 10;
    private static final int RC_SPEAKER = 11;
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    /**
     * Static, so a single value is shared by every activity. A second request made before the
     * first is answered overwrites it, and the later choice is the one applied.
     */
    private static boolean pendingSpeaker;

    static void saveSnapshot(EMyLiveActivity9 activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.requestSnapshot();
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, RC_SNAPSHOT);
        }
    }

    static void setSpeakerEnabled(EMyLiveActivity9 activity, boolean enabled) {
        if (PermissionUtils.hasSelfPermissions(activity, AUDIO_PERMISSIONS)) {
            activity.setAudioEnabled(enabled);
        } else {
            pendingSpeaker = enabled;
            ActivityCompat.requestPermissions(activity, AUDIO_PERMISSIONS, RC_SPEAKER);
        }
    }

    static void handlePermissionResult(EMyLiveActivity9 activity, int requestCode, int[] grantResults) {
        // If any permission is denied, the request is dropped. It is not retried and the user gets
        // no feedback from here.
        if (!PermissionUtils.verifyPermissions(grantResults)) {
            return;
        }
        // Request codes other than 10 and 11 are ignored, so results meant for other helpers pass
        // through harmlessly.
        if (requestCode == RC_SNAPSHOT) {
            activity.requestSnapshot();
        } else if (requestCode == RC_SPEAKER) {
            activity.setAudioEnabled(pendingSpeaker);
        }
    }
}
