/*
 * Implements the host connection callbacks by writing one debug log line on success and one per
 * error, including its message.
 */
package com.belnenex.clientv2;

import android.util.Log;

import com.belnenex.host.HostListener;

class HostConnectLogger implements HostListener {
    HostConnectLogger(MainActivity activity) {
    }

    @Override
    public void onConnected() {
        Log.d("miao", "connect host port success");
    }

    @Override
    public void onError(String message) {
        Log.d("miao", "connect host port error,reason=" + message);
    }
}
