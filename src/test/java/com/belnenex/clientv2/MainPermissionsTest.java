/*
 * Tests how MainActivity's media, live and mirror buttons handle runtime permissions under
 * Robolectric. With the permissions granted, each button must do its job at once. Without them,
 * the test reads the request codes the activity asks with: 6 for the camera, 8 for storage and 7
 * for the microphone. It answers through onRequestPermissionsResult and checks the denial toasts
 * and rationale dialogs. A granted microphone leads on to the screen-capture request, code 21.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalletia.emylive.EMyLiveActivity9;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPermissionsTest {
    /**
     * One-entry result arrays, paired with the single permission each onRequestPermissionsResult
     * call passes.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    /**
     * One driver per test; tearDown closes it.
     */
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        driver.close();
    }

    private MainActivity launch() {
        MainActivity main = driver.launch();
        // Launching starts the device finder for a result; taking it off here leaves only the
        // intents the test's buttons start.
        shadowOf(main).getNextStartedActivityForResult(); // the device finder
        return main;
    }

    @Test
    public void eachButtonRunsItsJobOnceItsPermissionIsGranted() {
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = launch();
        main.findViewById(R.id.btn_media).performClick();
        assertNotNull("the media list is loaded", ((ListView) main.findViewById(R.id.lv_media)).getAdapter());
        main.findViewById(R.id.btn_live).performClick();
        assertEquals(EMyLiveActivity9.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_mirror).performClick();
        // With RECORD_AUDIO granted, the mirror button goes straight to the screen-capture
        // request.
        assertEquals("the screen capture is asked for", 21, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void refusalsAndRationalesGoToTheirDialogs() {
        MainActivity main = launch();
        ShadowActivity shadowMain = shadowOf(main);
        main.findViewById(R.id.btn_live).performClick();
        // With no permissions granted, the live button asks for the camera with request code 6.
        assertEquals(6, shadowMain.getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(6, new String[] {Manifest.permission.CAMERA}, DENIED);
        assertEquals(main.getString(R.string.str_mylive_camera_denied), ShadowToast.getTextOfLatestToast());

        // With a rationale due, the media button shows the storage rationale dialog instead of
        // asking at once; its positive button then asks with code 8.
        shadowOf(driver.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        main.findViewById(R.id.btn_media).performClick();
        Dialog storage = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.str_storage_rationale), ((TextView) storage.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) storage).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.pump();
        assertEquals(8, shadowMain.getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(8, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, DENIED);
        assertEquals(main.getString(R.string.str_storage_denied), ShadowToast.getTextOfLatestToast());

        // For the mirror button's audio rationale, the negative button gives the denial toast and
        // the positive one asks with code 7.
        shadowOf(driver.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        main.findViewById(R.id.btn_mirror).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.pump();
        assertEquals(main.getString(R.string.str_audio_denied), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btn_mirror).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.pump();
        assertEquals(7, shadowMain.getLastRequestedPermission().requestCode);
        // Granting the microphone carries on to the screen-capture request, as the direct path in
        // the first test does.
        main.onRequestPermissionsResult(7, new String[] {Manifest.permission.RECORD_AUDIO}, GRANTED);
        assertEquals(21, shadowMain.getNextStartedActivityForResult().requestCode);
    }
}
