package com.zalletia.escreen.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Tells the listener when Wi-Fi drops: the radio is turned off, or the Wi-Fi network is
 * disconnected. The sticky "connected" broadcast delivered on registering is ignored.
 */
public class WifiStateReceiver extends BroadcastReceiver {
	private final DoneListener listener;

	public WifiStateReceiver(DoneListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			if (state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_DISABLING) {
				listener.onDone();
			}
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info != null && info.getState() == NetworkInfo.State.DISCONNECTED) {
				listener.onDone();
			}
		}
	}
}
