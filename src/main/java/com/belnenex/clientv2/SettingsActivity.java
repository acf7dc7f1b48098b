/*
 * Settings screen with two switches, each saved as a boolean in the same private SharedPreferences
 * file as soon as it is toggled: audio transfer, shown only on Android 10 (Q) and later, and pen
 * in sharing. Turning the pen on calls PenUtil.enablePen, and any activity result returns through
 * PenUtil.handleResult. On every resume the pen setting is forced off when a device check fails: a
 * version check for one manufacturer, a Wi-Fi connection check for all others. A bus event of type
 * 1 closes the screen.
 */
package com.belnenex.clientv2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import base.bus.event.EventMessage;

import com.belnenex.util.ConnectionUtil;
import com.belnenex.util.DeviceUtil;
import com.belnenex.util.TimeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout wifiLayout;
    private LinearLayout aboutButton;
    private LinearLayout backLayout;
    private ImageButton backButton;
    private SwitchCompat penSwitch;

    /**
     * The Wi-Fi row and its divider are hidden; penSwitch is kept because the pen setup and the
     * resume checks use it.
     */
    private void initViews() {
        wifiLayout = findViewById(R.id.settings_wifi);
        wifiLayout.setOnClickListener(this);
        wifiLayout.setVisibility(View.GONE);
        findViewById(R.id.iv_divider_network).setVisibility(View.GONE);

        aboutButton = findViewById(R.id.settings_about);
        aboutButton.setOnClickListener(this);

        backLayout = findViewById(R.id.ll_settingsback);
        backLayout.setOnClickListener(this);

        backButton = findViewById(R.id.settings_back);
        backButton.setOnClickListener(this);

        penSwitch = findViewById(R.id.switch_brush);
    }

    private void initAudioSwitch() {
        SwitchCompat audioSwitch = findViewById(R.id.switch_audio);
        SharedPreferences sharedPreferences = getSharedPreferences("belnenex_preference_title", MODE_PRIVATE);
        // Defaults to on when the key has never been saved.
        boolean checked = sharedPreferences.getBoolean("key_belnenex_transfer_audio_above_Q", true);
        audioSwitch.setChecked(checked);
        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("key_belnenex_transfer_audio_above_Q", isChecked).apply();
            }
        });
    }

    private void initPenSwitch() {
        SharedPreferences sharedPreferences = getSharedPreferences("belnenex_preference_title", MODE_PRIVATE);
        // Defaults to off; switching off only saves false, switching on also asks PenUtil to
        // enable the pen.
        boolean checked = sharedPreferences.getBoolean("key_belnenex_pen_in_sharing", false);
        penSwitch.setChecked(checked);
        penSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("key_belnenex_pen_in_sharing", isChecked).apply();
                if (isChecked) {
                    PenUtil.enablePen(SettingsActivity.this, true);
                }
            }
        });
    }

    private void initSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            initAudioSwitch();
        } else {
            findViewById(R.id.settings_audio).setVisibility(View.GONE);
            findViewById(R.id.iv_divider_audio).setVisibility(View.GONE);
        }
        initPenSwitch();

    }

    /**
     * Saves the value and moves the switch to match; if the state changes, the switch's listener
     * fires too, saving again and calling PenUtil.enablePen when true.
     */
    public void setPenInSharing(boolean isChecked) {
        SharedPreferences sharedPreferences = getSharedPreferences("belnenex_preference_title", MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("key_belnenex_pen_in_sharing", isChecked).apply();
        penSwitch.setChecked(isChecked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        EventBus.getDefault().register(this);
        // initViews must come first, since initSettings uses penSwitch.
        initViews();
        initSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void eventRecv(EventMessage message) {
        if (message.getType() == 1) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that TimeUtils deems too close together are ignored.
        if (TimeUtils.isThrottled()) {
            return;
        }
        switch (v.getId()) {
            case R.id.settings_about:
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
                break;
            case R.id.ll_settingsback:
            case R.id.settings_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PenUtil.handleResult(this, resultCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getSharedPreferences("belnenex_preference_title", MODE_PRIVATE);
        // A failed check saves false and unchecks the switch; the listener then saves false again
        // and doesn't call enablePen.
        if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            if (!DeviceUtil.checkVersion(this, "24")) {
                sharedPreferences.edit().putBoolean("key_belnenex_pen_in_sharing", false).apply();
                boolean checked = sharedPreferences.getBoolean("key_belnenex_pen_in_sharing", false);
                penSwitch.setChecked(checked);
            }
        } else {
            if (!ConnectionUtil.isWifiConnected(this)) {
                sharedPreferences.edit().putBoolean("key_belnenex_pen_in_sharing", false).apply();
                boolean checked = sharedPreferences.getBoolean("key_belnenex_pen_in_sharing", false);
                penSwitch.setChecked(checked);
            }
        }
    }
}
