/*
 * Finds a TV either from the address the user types or from a scanned QR code, and hands the
 * address back to the caller as its result. Scanning first goes through the camera permission
 * request. The scan result is parsed into a map, and a code that names a Wi-Fi network sends the
 * SSID through the location permission request before connectWifi joins the network. qrIp and
 * wifiPassword keep the scanned values across those later callbacks. Every successful path ends in
 * returnDevice, which splits the address and finishes the screen.
 */
package com.belnenex.clientv2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belnenex.clientv2.wifi.WifiConnector;
import com.belnenex.util.DialogUtil;
import com.belnenex.util.QrCodeParser;
import com.king.zxing.CameraScan;

import java.util.Map;

/**
 * Finds the TV: returns RESULT_OK with "deviceIp" and "devicePort" for the address typed as
 * "ip" or "ip:port", or read from the TV's QR code (joining the Wi-Fi network the code names
 * first), or RESULT_CANCELED when the user goes back.
 */
public class FindDeviceActivity extends AppCompatActivity {
    /**
     * Lets onActivityResult tell the scanner's answer apart from any other result.
     */
    private static final int REQUEST_SCAN = 30;
    private EditText addressInput;
    /**
     * Held from the scan until the Wi-Fi join finishes, because the address is returned only after
     * the connection callback.
     */
    private String qrIp;
    private String wifiPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_device);
        addressInput = findViewById(R.id.edit_address);
        findViewById(R.id.btn_connect_device).setOnClickListener(v -> returnDevice(addressInput.getText().toString().trim()));
        // The scan starts with the camera permission request; the answer comes back through
        // onRequestPermissionsResult to PermissionHelper.
        findViewById(R.id.btn_scan_qr).setOnClickListener(v -> PermissionHelper.requestCameraPermission(this));
    }

    void openQrScanner() {
        startActivityForResult(new Intent(this, QRCaptureActivity.class), REQUEST_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String content = CameraScan.parseScanResult(data);
        // A cancelled scan, an empty result or another request leaves the screen open with nothing
        // changed.
        if (requestCode != REQUEST_SCAN || resultCode != RESULT_OK || content == null) {
            return;
        }
        Map<String, Object> qr = QrCodeParser.parseQrCode(content, this);
        // The map must always hold "key_qr_type", because unboxing a missing value throws
        // NullPointerException.
        int type = (Integer) qr.get("key_qr_type");
        if (!qr.containsKey("key_qr_ip")) {
            DialogUtil.makeToast(this, getString(R.string.str_qr_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        qrIp = (String) qr.get("key_qr_ip");
        // Type 3 is the kind of code that carries a Wi-Fi SSID and password; the password waits in
        // a field while the SSID goes through the location permission request.
        if (type == 3) {
            wifiPassword = (String) qr.get("key_qr_wifi_psw");
            PermissionHelper.requestLocationPermission(this, (String) qr.get("key_qr_wifi_ssid"));
        } else {
            returnDevice(qrIp);
        }
    }

    /**
     * Joins the network with the password saved from the scan; only onConnected returns the
     * device, onError leaves the screen open with a toast, and onBusy does nothing.
     */
    void connectWifi(String ssid) {
        new WifiConnector(this).connect(ssid, wifiPassword, new WifiConnector.ConnectCallback() {
            @Override
            public void onBusy(int code) {
            }

            @Override
            public void onConnected() {
                returnDevice(qrIp);
            }

            @Override
            public void onError(int code, String message) {
                DialogUtil.makeToast(FindDeviceActivity.this, getString(R.string.str_wifi_failed, ssid), Toast.LENGTH_LONG).show();
            }
        });
    }

    void showLocationRationale() {
        DialogUtil.makeToast(this, getString(R.string.str_location_rationale), Toast.LENGTH_LONG).show();
    }

    void showCameraPermissionRationale() {
        DialogUtil.makeToast(this, getString(R.string.str_camera_rationale), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onPermissionResult(this, requestCode, grantResults);
    }

    private void returnDevice(String address) {
        int colon = address.lastIndexOf(':');
        String ip = colon < 0 ? address : address.substring(0, colon);
        String port = colon < 0 ? "" : address.substring(colon + 1);
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("deviceIp", ip);
        // Limiting the port to five digits keeps parseInt within int range, since the largest is
        // 99999.
        data.putExtra("devicePort", TextUtils.isDigitsOnly(port) && !port.isEmpty() && port.length() <= 5 ? Integer.parseInt(port) : 2012);
        setResult(RESULT_OK, data);
        finish();
    }
}
