/*
 * Static helpers for device network identity: a client name from the settings preferences, the
 * Wi-Fi MAC string and the Wi-Fi IPv4 address. getIpAddress may first switch Wi-Fi on, depending
 * on WifiUtils.f.
 */
package com.zalletia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.belnenex.util.WifiUtils;

public class NetworkUtils {
    private static String ipToString(int ip) {
        // WifiInfo keeps the first octet in the low byte, so 0x0100A8C0 gives 192.168.0.1. Masking
        // with 0xff after each shift keeps the top octet positive even though >> carries the sign
        // bit.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    public static String getClientName(Context ctx) {
        // A saved Client_Name preference wins; otherwise the device model is used, and
        // "AndroidClient" only when Build.MODEL is null.
        String clientName = Build.MODEL == null ? "AndroidClient": Build.MODEL;
        SharedPreferences sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sp.getString("Client_Name", clientName);
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns the literal string "null", not a null reference, when no MAC is available.
        String macAddress = "null";
        WifiInfo wifiInfo = null;
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
            macAddress = wifiInfo.getMacAddress();
        }
        return macAddress;
    }

    public static String getIpAddress(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // Enables Wi-Fi when it is off and WifiUtils.f returns false. The address is read right
        // after, and a WifiInfo with no connection gives 0, printed as 0.0.0.0.
        if (!wm.isWifiEnabled() && !WifiUtils.f(ctx))
            wm.setWifiEnabled(true);
        WifiInfo wi = wm.getConnectionInfo();
        return ipToString(wi.getIpAddress());
    }
}
