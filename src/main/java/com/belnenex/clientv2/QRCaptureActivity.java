/*
 * Runs a camera scanner for QR and other barcode formats on top of the zxing-based
 * CaptureActivity. It tunes decoding, camera resolution, zoom and feedback in initCameraScan, and
 * it offers a flashlight toggle only when the device has a flash.
 */
package com.belnenex.clientv2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.Result;
import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;
import com.king.zxing.config.ResolutionCameraConfig;

public class QRCaptureActivity extends CaptureActivity implements View.OnClickListener{

    private TextView flashView;

    @Override
    public void initCameraScan() {
        super.initCameraScan();
        DecodeConfig config = new DecodeConfig();
        // All supported formats are read, including codes with inverted luminance, but not
        // vertical codes. Only the central 0.8 area of the frame is scanned, not the full area.
        config.setHints(DecodeFormatManager.ALL_HINTS);
        config.setSupportVerticalCode(false);
        config.setSupportLuminanceInvert(true);
        config.setAreaRectRatio(0.8f);
        config.setFullAreaScan(false);
        CameraScan options = getCameraScan();
        options.setPlayBeep(false);
        options.setVibrate(true);
        options.setCameraConfig(new ResolutionCameraConfig(this));
        options.setNeedAutoZoom(false);
        options.setNeedTouchZoom(true);
        // Dark and bright light levels of 45 and 100 lux drive the bound flashlight view,
        // ivFlashlight, which comes from the base class.
        options.setDarkLightLux(45f);
        options.setBrightLightLux(100f);
        options.bindFlashlightView(ivFlashlight);
        options.setOnScanResultCallback(this);
        options.setAnalyzer(new MultiFormatAnalyzer(config));
        options.setAnalyzeImage(true);
    }

    public boolean hasFlash() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public int getFlashlightId() {
        return R.id.ivflash;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivflash) {
            toggleTorchState();
        }
    }

    @Override
    public boolean onScanResultCallback(Result result) {
        // Does nothing with the Result here and returns false.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flashView = findViewById(R.id.ivflash);
        // The toggle is hidden on devices without a camera flash, though its click listener is
        // still set.
        if(!hasFlash()){
            flashView.setVisibility(View.GONE);
        }
        flashView.setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_qr_capture;
    }

    @Override
    public int getPreviewViewId() {
        return R.id.previewView;
    }
}
