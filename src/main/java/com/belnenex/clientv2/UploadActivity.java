/*
 * Shows the phone's Wi-Fi address and a port so a browser can reach the local file server, and
 * lets the user turn file access on or off. The on/off state lives in GlobalState.fileAccessible
 * and is saved in shared preferences so it survives restarts. Each change posts message 0 to the
 * handler, which redraws the address text and the button label. The screen closes on the back
 * button, on an EventBus message of type 1, or when no usable address or port is available.
 */
package com.belnenex.clientv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import base.bus.event.EventMessage;

import com.belnenex.util.TimeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UploadActivity extends AppCompatActivity implements View.OnClickListener{
    private Button backButton;//返回按钮
    private Button localServerSwitchButton;//开启/关闭文件下载按钮
    private String port;//端口号
    private String localIp;
    private TextView ipTextView;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    /**
     * Views must be found before initData runs, because the refresh message posted there sets
     * their text.
     */
    private void initViews() {
        ipTextView = findViewById(R.id.textip);
        backButton = findViewById(R.id.re_back);
        backButton.setOnClickListener(this);
        localServerSwitchButton = findViewById(R.id.btn_local_server_switch);
        localServerSwitchButton.setOnClickListener(this);
    }

    private void initData()
    {
        preferences = getApplicationContext().getSharedPreferences("belnenex_preference_title", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // Restores the flag saved by the switch button; on first run it defaults to false, so
        // access starts off.
        GlobalState.fileAccessible = preferences.getBoolean("file_accessible", false);
        // This is null if the launching intent has no "port" extra, and the first refresh then
        // closes the screen.
        port = getIntent().getStringExtra("port");//传入参数获取端口号

        localIp = getLocalIpAddress();

        // 刷新UI
        handler.sendEmptyMessage(0);

        // Registration here is paired with unregister in onDestroy, so events stop arriving once
        // the activity is gone.
        EventBus.getDefault().register(this);
    }

    // Converts a little-endian int IPv4 address to dotted notation
    private static String intToIpString(int i) {

        // The lowest byte is the first octet, so 0x0100A8C0 becomes 192.168.0.1.
        return (i & 0xFF ) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF) ;
    }

    public String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            return intToIpString(ipAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0.0.0.0";
    }

    @Subscribe
    public void eventRecv(EventMessage msg) {
        // Only type 1 is acted on; every other event type is ignored.
        switch (msg.getType()) {
            case 1:
                UploadActivity.this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        // When TimeUtils.isThrottled() returns true, the click is dropped.
        if (TimeUtils.isThrottled())
        {
            return;
        }

        switch (v.getId()) {
            case R.id.re_back:
                UploadActivity.this.finish();
                break;
            case R.id.btn_local_server_switch:
            {
                // Flips the shared flag and saves it before the refresh, so the text shown matches
                // what is stored.
                GlobalState.fileAccessible = !GlobalState.fileAccessible;
                preferencesEditor.putBoolean("file_accessible", GlobalState.fileAccessible);
                // commit() writes synchronously, so the saved value is up to date when the refresh
                // message is handled.
                preferencesEditor.commit();

                // 刷新UI
                handler.sendEmptyMessage(0);
            }
                break;
        }
    }

    private Handler handler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                {
                    // The address is checked before the flag, so with no Wi-Fi address
                    // (getIpAddress() gives 0) the screen closes whether access is on or off.
                    if(localIp.equals("0.0.0.0") || port == null) {
                        Toast.makeText(UploadActivity.this, R.string.snapstop, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        if (GlobalState.fileAccessible) {
                            ipTextView.setText(getString(R.string.wifi_tip) + "\n\nhttp://" + localIp + ":" + port);
                            localServerSwitchButton.setText(R.string.str_close_local_server);
                        } else {
                            ipTextView.setText(getString(R.string.str_local_server_tip));
                            localServerSwitchButton.setText(getString(R.string.str_open_local_server));
                        }
                    }
                }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
