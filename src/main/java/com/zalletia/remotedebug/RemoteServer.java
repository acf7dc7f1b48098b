/*
 * IntentService that receives crash reports started by CrashHandler and uploads each one through
 * StackTraceUploader while a network is connected. The endpoint comes from the "settings"
 * preference crash_report_url, with REPORT_URL as the default. Intents are handled one at a time
 * on a worker thread. With no connection, the report is logged as skipped and dropped.
 */
package com.zalletia.remotedebug;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class RemoteServer extends IntentService {
    public RemoteServer() {
        super("Nimbus RemoteDebugServer");
    }

    /**
     * No active network, or one that reports not connected, both count as offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if ((ni == null) || (!ni.isConnected()))
            return false;
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (isNetworkConnected()) {
            String apk = intent.getStringExtra("apk_name");
            String version = intent.getStringExtra("version_code");
            String mainPackage = intent.getStringExtra("main_package");
            String device = intent.getStringExtra("device_msg");
            String stack = intent.getStringExtra("stack_trace");
            String url = getSharedPreferences("settings", MODE_PRIVATE)
                    .getString("crash_report_url", StackTraceUploader.REPORT_URL);
            boolean ret;
            // Up to three attempts: for example false, false, true stops after the third call,
            // while three falses end the loop with the report dropped.
            int count = 0;
            // Try the upload at most three times
            do {
                ret = StackTraceUploader.sendStackTrace(url, apk, version, mainPackage, device, stack);
                count++;
            } while (!ret && count < 3);
        } else {
            Log.e("RemoteDebug", "network not ok!!!");
        }
    }
}
