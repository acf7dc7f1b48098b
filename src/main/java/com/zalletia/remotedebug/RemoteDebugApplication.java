/*
 * Application startup that sets up process-wide services before any component runs. These are
 * dialog settings, a default EventBus that does not rethrow subscriber exceptions, the crash
 * handler, a process lifecycle observer, a permissive StrictMode thread policy on API 23 and
 * later, and a network monitor that onTerminate stops.
 */
package com.zalletia.remotedebug;

import android.app.Application;
import android.os.StrictMode;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belnenex.clientv2.GlobalState;
import com.belnenex.util.DialogUtil;
import com.belnenex.util.NetworkMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

public class RemoteDebugApplication extends Application implements LifecycleObserver {
    private NetworkMonitor networkMonitor;

    @Override
    public void onCreate() {
        super.onCreate();

        DialogUtil.Settings settings = DialogUtil.Settings.getInstance();
        settings.setEnabled(false);
        settings.init();
        EventBusBuilder eventBusBuilder = EventBus.builder();
        eventBusBuilder.throwSubscriberException(false);
        // Makes this builder's bus the one EventBus.getDefault() returns; it throws if a default
        // bus was already created, so this must come before any getDefault call.
        eventBusBuilder.installDefaultEventBus();
        // Passes the application context so the long-lived crash handler holds no activity.
        CrashHandler.getInstance().init(getApplicationContext(), "Beamly", this.getPackageName());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // permitAll lets main-thread code do disk and network I/O without StrictMode
            // penalties.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // True when the app targets Android 11 (API 30, R) or later.
        GlobalState.hostStopRequested = getApplicationContext().getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.R;
        networkMonitor = new NetworkMonitor(this);
        networkMonitor.startMonitoring();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        networkMonitor.stopMonitoring();
    }
}
