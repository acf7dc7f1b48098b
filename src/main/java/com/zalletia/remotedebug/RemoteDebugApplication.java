package com.zalletia.remotedebug;

import android.app.Application;
import android.os.StrictMode;

import androidx.lifecycle.k;
import androidx.lifecycle.u;

import com.belnenex.clientv2.GlobalState;
import com.belnenex.util.DialogUtil;
import com.belnenex.util.NetworkMonitor;

import org.greenrobot.eventbus.c_2;
import org.greenrobot.eventbus.d_2;

/**
 * Installs the crash handler and starts network monitoring once per process, in the order onCreate
 * runs them.
 */
public class RemoteDebugApplication extends Application implements k {
    private NetworkMonitor networkMonitor;

    @Override
    public void onCreate() {
        super.onCreate();

        DialogUtil.Settings settings = DialogUtil.Settings.getInstance();
        settings.setEnabled(false);
        settings.init();
        d_2 eventBusBuilder = c_2.b();
        eventBusBuilder.f(false);
        eventBusBuilder.e();
        // Must run before the policy change and the monitor start, so a crash in the later steps
        // still reaches the crash handler.
        CrashHandler.getInstance().init(getApplicationContext(), "Beamly", this.getPackageName());
        u.k().a().a(this);
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // permitAll lifts every thread check, so disk and network work on the main thread is
            // not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // True only when the target SDK level is 30 or above.
        GlobalState.connectedFlag = getApplicationContext().getApplicationInfo().targetSdkVersion >= 30;
        networkMonitor = new NetworkMonitor(this);
        networkMonitor.startMonitoring();
    }

    @Override
    public void onTerminate() {
        // onTerminate is not called on real devices, so the monitor normally runs until the
        // process dies.
        super.onTerminate();
        networkMonitor.stopMonitoring();
    }
}
