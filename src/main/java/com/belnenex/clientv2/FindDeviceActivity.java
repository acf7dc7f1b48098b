package com.belnenex.clientv2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Finds the TV: returns RESULT_OK with "deviceIp" and "devicePort" for the address typed as
 * "ip" or "ip:port", or RESULT_CANCELED when the user goes back.
 */
public class FindDeviceActivity extends AppCompatActivity {
    private EditText addressInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_device);
        addressInput = findViewById(R.id.edit_address);
        findViewById(R.id.btn_connect_device).setOnClickListener(v -> returnDevice(addressInput.getText().toString().trim()));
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
        data.putExtra("devicePort", TextUtils.isDigitsOnly(port) && !port.isEmpty() && port.length() <= 5 ? Integer.parseInt(port) : 2012);
        setResult(RESULT_OK, data);
        finish();
    }
}
