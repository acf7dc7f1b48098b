/*
 * Joins a Wi-Fi network by SSID on a background thread and reports the result through
 * ConnectCallback on the main thread. connect quotes the SSID and marks an attempt as running.
 * connectToNetwork turns Wi-Fi on and returns at once if that network is already joined. Otherwise
 * it drops one saved entry with the same SSID, builds a new config for the security type, adds it
 * and enables it. The main-thread handler then checks the link on each connectivity broadcast
 * until it succeeds or the 20 s timeout runs out. notifyResult ends every attempt: it clears the
 * running flag and pending messages, then posts the callback.
 */
package com.belnenex.clientv2.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class WifiConnector {

    /**
     * Joins all arguments with ", " and writes "<null>" for null ones. For example, ("a", null, 3)
     * logs "a, <null>, 3".
     */
    private static void logMessage(Object... obj) {
        if (obj == null) return;
        if (obj.length <= 0) return;
        String msg = obj[0] == null ? "<null>" : obj[0].toString();
        for (int i = 1; i < obj.length; i++) {
            Object t = obj[i];
            msg += ", " + (t == null ? "<null>" : t.toString());
        }
        Log.d("Lee", msg);
    }

    /**
     * These strings are both the type values and the lowercase substrings searched for in a scan
     * result's capabilities.
     */
    public static class WifiType {
        public static final String NONE = "none";
        public static final String WPA = "wpa";
        public static final String WEP = "wep";
    }

    private static final int STATE_CONNECT_STARTED = 1001;
    private static final int STATE_CONNECT_STOPPED = 1002;

    /**
     * Milliseconds after enableNetwork before the final check decides the attempt.
     */
    private static final int CONNECT_TIMEOUT = 20000;

    private String ssid;
    private boolean connecting;
    private ConnectivityReceiver receiver;

    private WifiManager wifiManager;
    private ConnectCallback listener;

    private Context context;

    public WifiConnector(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void connect(String ssid, String password, ConnectCallback listener) {
        logMessage("connect", "ssid = " + ssid, "password = ******", "isConnecting = " + connecting);
        // A call made while an attempt is running gets onBusy(-1) and starts nothing new: the
        // running attempt keeps its network and listener.
        if (!connecting) {
            connecting = true;
            // Android reports and stores SSIDs in double quotes, so the quoted form is kept here
            // for comparison with saved configs and connection info.
            this.ssid = String.format("\"%s\"", ssid);
            this.listener = listener;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connectToNetwork(WifiConnector.this.ssid, password == null ? "" : password);
                }
            }).start();
        } else {
            if (listener != null) {
                logMessage("connect - isConnecting");
                listener.onBusy(-1);
            }
        }
    }

    /**
     * Counts as connected only when Wi-Fi is on, the current SSID equals the quoted ssid and an IP
     * address is assigned. A link that is joined but has no address yet, with IP 0, still returns
     * false.
     */
    private boolean isConnectedTo(String ssid) {
        if (!wifiManager.isWifiEnabled()) {
            logMessage("checkConnection - isWifiEnabled - failed");
            return false;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        String connectedSsid = info.getSSID();
        logMessage("checkConnection - getConnectionInfo", "Ip = " + info.getIpAddress());
        logMessage("checkConnection - getConnectionInfo", "SSID = " + connectedSsid);
        Log.e("miao", "checkConnection=" + connectedSsid);
        if (TextUtils.isEmpty(connectedSsid)) return false;
        if (!connectedSsid.equals(ssid)) return false;
        if (info.getIpAddress() == 0) return false;
        return true;
    }

    private void connectToNetwork(String ssid, String password) {
        if (wifiManager == null) {
            logMessage("connect - getSystemService", false);
            notifyResult(false, 1, "Wifi manager is null!");
            return;
        }
        if (!wifiManager.isWifiEnabled()) {
            boolean enabled = wifiManager.setWifiEnabled(true);
            if (!enabled) {
                logMessage("connect - setWifiEnabled", false);
                notifyResult(false, 2, "Set wifi enabled failed!");
                return;
            }
            logMessage("connect - setWifiEnabled", true);
        } else {
            logMessage("connect - isWifiEnabled", true);
        }
        if (isConnectedTo(ssid)) {
            notifyResult(true, 0, null);
            return;
        }
        // A null list ends the attempt with code 2, the same code as a failure to turn Wi-Fi on.
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            Log.e("", "configuredNetworks null");
            notifyResult(false, 2, "getConfiguredNetworks is null!");
            return;
        }
        // Only the first saved entry with this SSID is removed, so the new config below does not
        // sit beside an old one.
        for (WifiConfiguration wifiConfiguration : configuredNetworks) {
            logMessage("connect - getConfiguredNetworks", wifiConfiguration.networkId, wifiConfiguration.SSID);
            if (TextUtils.isEmpty(wifiConfiguration.SSID)) continue;
            if (wifiConfiguration.SSID.equals(ssid)) {
                logMessage("connect - removeNetwork", wifiConfiguration.networkId, wifiConfiguration.SSID);
                wifiManager.removeNetwork(wifiConfiguration.networkId);
                break;
            }
        }
        // Build the configuration according to the network's security type
        String type = getSecurityType(ssid, password);
        Log.d("getSecurityType", "type = " + type);
        WifiConfiguration config = new WifiConfiguration();
        // The bit sets are cleared before the chosen security type sets its own bits.
        config.allowedKeyManagement.clear();
        config.allowedProtocols.clear();
        config.allowedAuthAlgorithms.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedGroupCiphers.clear();
        config.SSID = ssid;
        if (WifiType.NONE.equals(type)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (WifiType.WPA.equals(type)) {
            config.status = WifiConfiguration.Status.ENABLED;
            // Android expects a passphrase in double quotes.
            config.preSharedKey = String.format("\"%s\"", password);
            config.hiddenSSID = true;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        } else if (WifiType.WEP.equals(type)) {
            config.wepKeys[0] = String.format("\"%s\"", password);
            config.wepTxKeyIndex = 0;
            config.hiddenSSID = true;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        }
        int networkId = wifiManager.addNetwork(config);
        Log.d("", "connect - addNetwork=" + networkId);
        // If adding fails, a saved entry with the same SSID is used instead, and the attempt fails
        // with code 3 only when none exists.
        if (networkId == -1) {
            logMessage("connect - addNetwork", false);
            networkId = findExistingNetworkId(ssid, wifiManager);
            if (networkId == -1) {
                logMessage("connect - getExistingNetworkId", false);
                notifyResult(false, 3, "Add network failed!");
                return;
            }
        }
        logMessage("connect - addNetwork", "networkId = " + networkId);
        enableNetwork(networkId);
    }

    private void enableNetwork(int networkId) {
        // The second argument asks Android to connect to this network and turn off the others. On
        // success the timeout is queued before the receiver starts waking the handler.
        boolean enabled = wifiManager.enableNetwork(networkId, true);
        if (!enabled) {
            logMessage("enableNetwork - failed", "networkId = " + networkId);
            notifyResult(false, 4, "Enable network failed!");
        } else {
            logMessage("enableNetwork - success", "networkId = " + networkId);
            handler.sendMessageDelayed(handler.obtainMessage(STATE_CONNECT_STOPPED), CONNECT_TIMEOUT);
            registerReceiver();
        }
    }

    /**
     * Returns the id of the first saved config whose SSID matches exactly, or -1.
     */
    private int findExistingNetworkId(String ssid, WifiManager wifiManager) {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (ssid.equals(existingConfig.SSID)) {
                    return existingConfig.networkId;
                }
            }
        }
        return -1;
    }

    private String getSecurityType(String ssid, String password) {
        // Without a matching scan result, the type comes from the password alone: empty means open
        // and anything else means WPA. A match overrides this. For example, capabilities
        // "[WPA2-PSK-CCMP][ESS]" lowercase to contain "wpa" and give WPA. WPA is checked before
        // WEP.
        String type = TextUtils.isEmpty(password) ? WifiType.NONE : WifiType.WPA;
        List<ScanResult> scanResults = wifiManager.getScanResults();
        for (ScanResult result : scanResults) {
            logMessage("getSecurityType - getScanResults", result.SSID, result.capabilities);
            // Scan results hold SSIDs without quotes, so each is quoted before it is compared with
            // the quoted ssid.
            if (ssid.equals(String.format("\"%s\"", result.SSID))) {
                logMessage("getSecurityType", result.SSID, result.capabilities);
                String capabilities = result.capabilities.toLowerCase();
                if (capabilities.contains(WifiType.WPA)) {
                    type = WifiType.WPA;
                } else if (capabilities.contains(WifiType.WEP)) {
                    type = WifiType.WEP;
                } else {
                    type = WifiType.NONE;
                }
                break;
            }
        }
        return type;
    }

    private void notifyResult(final boolean success, final int code, final String message) {
        // Runs for every outcome. Removing all queued messages first stops a pending timeout from
        // reporting a second result. The callback is posted after that removal, so it is not
        // removed too.
        connecting = false;
        handler.removeCallbacksAndMessages(null);
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        listener.onConnected();
                    } else {
                        listener.onError(code, message);
                    }
                }
            });
        }
    }

    /**
     * Listens for the three actions that can mark a change in the link. The receiver lives only
     * from a successful enableNetwork until the link is found or the timeout fires.
     */
    private void registerReceiver() {
        receiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logMessage("NetworkReceiver", action, "isConnecting = " + connecting);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ||
                    WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) ||
                    WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Broadcasts that arrive after the attempt has ended are ignored.
                if (connecting) {
                    handler.sendMessage(handler.obtainMessage(STATE_CONNECT_STARTED));
                }
            }
        }
    }

    /**
     * Uses the main looper, so link checks and callbacks run on the UI thread even when messages
     * come from the worker thread or the receiver.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            logMessage("handleMessage", msg.what);
            switch (msg.what) {
                case STATE_CONNECT_STARTED: {
                    // A failed check just waits for the next broadcast or the timeout. A success
                    // also removes the pending timeout, through notifyResult.
                    if (isConnectedTo(ssid)) {
                        unregisterReceiver();
                        logMessage("handleMessage - checkConnection", true);
                        notifyResult(true, 0, null);
                    } else {
                        logMessage("handleMessage - checkConnection", false);
                    }
                    break;
                }
                // The timeout makes one last check, so a link that came up without a broadcast
                // still counts. Otherwise the attempt fails with code 5.
                case STATE_CONNECT_STOPPED: {
                    unregisterReceiver();
                    if (isConnectedTo(ssid)) {
                        logMessage("handleMessage - stopCheckConnection", true);
                        notifyResult(true, 0, null);
                    } else {
                        logMessage("handleMessage - stopCheckConnection", false);
                        notifyResult(false, 5, "Connect failed!");
                    }
                    break;
                }
            }
        }
    };

    /**
     * onBusy(-1) is called straight from connect on the caller's thread; the other two are posted
     * to the main thread. onError codes are: 1 no WifiManager, 2 Wi-Fi could not be turned on or
     * the saved list was null, 3 the network could not be added, 4 it could not be enabled, 5 no
     * connection before the timeout.
     */
    public interface ConnectCallback {
        void onBusy(int code);
        void onConnected();
        void onError(int code, String message);
    }

}
