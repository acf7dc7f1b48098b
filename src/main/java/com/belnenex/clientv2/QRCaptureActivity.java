package com.belnenex.clientv2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.scan.core.ScanResult;

import com.king.zxing.h;
import com.king.zxing.i;
import com.king.zxing.j;
import com.king.zxing.k;
import com.king.zxing.u.b_2;

/**
 * Scan screen whose layout, preview view and flash view ids are supplied by the overrides below.
 */
public class QRCaptureActivity extends i implements View.OnClickListener{

    private TextView flashView;

    @Override
    public void b0() {
        super.b0();
        j config = new j();
        config.n(k.a);
        config.p(false);
        config.o(true);
        config.l(0.8f);
        config.m(false);
        h options = W();
        options.q(false);
        options.r(true);
        options.l(new b_2(this));
        options.n(false);
        options.o(true);
        options.m(45f);
        options.k(100f);
        options.e(A);
        options.p(this);
        options.j(new com.king.zxing.t.d_2(config));
        options.i(true);
    }

    public boolean hasFlash() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public int X() {
        return R.id.ivflash;
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.ivflash) {
            j0();
        }
    }

    @Override
    public boolean s(ScanResult result) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flashView = findViewById(R.id.ivflash);
        // The flash toggle is hidden on devices without FEATURE_CAMERA_FLASH but keeps its click
        // listener.
        if(!hasFlash()){
            flashView.setVisibility(View.GONE);
        }
        flashView.setOnClickListener(this);
    }

    @Override
    public int Y() {
        return R.layout.activity_qr_capture;
    }

    @Override
    public int Z() {
        return R.id.previewView;
    }
}
