/*
 * Watches the device's network through ConnectivityManager and turns availability changes into
 * EventBus posts: EventMessage(18) when a network becomes available and EventMessage(17) when one
 * is lost. startMonitoring builds the callback and registers it. stopMonitoring unregisters that
 * same stored callback, so it has to follow a startMonitoring call on the same instance.
 */
package com.belnenex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import base.bus.event.EventMessage;

public class NetworkMonitor {
    private Context context;
    /**
     * Kept between calls so stopMonitoring can unregister exactly the object that was registered.
     */
    ConnectivityManager.NetworkCallback networkCallback;

    public NetworkMonitor(Context _context) {
        context = _context;
    }

    //开始监听网络连接
    public void startMonitoring() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    //网络可用的回调
                    Log.d("miao", "network onAvailable");
                    EventBus.getDefault().post(new EventMessage(18));
                }

                @Override
                public void onLost(Network network) {
                    Log.e("miao", "Network Lost");
                    //网络丢失的回调
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Passing null clears any binding of the process to a specific network, so
                        // later traffic uses the default network.
                        connectivityManager.bindProcessToNetwork(null);
                    }
                    EventBus.getDefault().post(new EventMessage(17));
                }
            };
        }
        if (connectivityManager != null) {
            // From API 24 the callback follows whatever the system default network is. Before that
            // it watches any network with internet capability, and from API 23 only networks the
            // system has also validated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } else {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
                connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            }
        }
    }

    //停止监听网络连接
    public void stopMonitoring() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        //只有5.0及以上才有此方法，用于注销网络连接回调对象
        ConnectivityManager.NetworkCallback callback = networkCallback;
        // Null when startMonitoring never created a callback, in which case there is nothing to
        // unregister.
        if (callback != null) {
            connectivityManager.unregisterNetworkCallback(callback);
        }

    }
}
