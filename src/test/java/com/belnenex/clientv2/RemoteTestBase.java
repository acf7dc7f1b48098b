package com.belnenex.clientv2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belnenex.clientv2.tvremote.NewRemoteMainActivity;
import com.zalletia.escreen.storage.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tvhost.TvHost;

/** Connects the app to a TV stand-in, and opens and closes the remote's screens. */
abstract class RemoteTestBase {
    final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());
    final List<Activity> opened = new ArrayList<>();
    TvHost tv;

    @Before
    public void connect() throws Exception {
        tv = new TvHost(0, null, features(), System.out);
        if (features().contains("host=1")) {
            GlobalState.castMode = -1;
            driver.app.getSharedPreferences("settings", 0).edit().putInt("host_port", tv.openHostLink(0)).commit();
        }
        driver.launch();
        driver.connectTo(tv.getPort());
    }

    /** The file the app keeps under this name in its folder of the phone's storage. */
    static File inStorage(String name) {
        assertTrue(StorageUtils.primaryPath, StorageUtils.primaryPath.startsWith(Consts.SDCARD_PATH + "/"));
        return new File(StorageUtils.primaryPath, name);
    }

    /** What the stand-in TV reports in its getFeatures answer. */
    String features() {
        return "sn=0x500";
    }

    @After
    public void tearDown() throws Exception {
        for (Activity activity : opened) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        driver.close();
        tv.stop();
    }

    <T extends Activity> T open(ActivityController<T> controller) {
        T activity = controller.setup().get();
        opened.add(activity);
        return activity;
    }

    NewRemoteMainActivity openRemote() {
        return open(Robolectric.buildActivity(NewRemoteMainActivity.class));
    }

    /** The intent by which the screen opened the given screen, or null if it opened none. */
    Intent startedScreen(Activity from, Class<?> screen) {
        Intent[] found = new Intent[1];
        driver.waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (intent.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        }, 3000);
        return found[0];
    }

    boolean has(String command) {
        return AppDriver.received(tv, command);
    }

    /** How many commands the stand-in received that start so. */
    int count(String command) {
        return (int) tv.getReceived().stream().filter(line -> line.startsWith(command)).count();
    }

    /** The last command the stand-in received that starts so. */
    String last(String prefix) {
        String found = null;
        for (String line : tv.getReceived()) {
            if (line.startsWith(prefix)) {
                found = line;
            }
        }
        return found;
    }

    /** A tap as a user makes it: taps closer than 360 ms apart are dropped by the screen. */
    void click(Activity activity, int id) throws InterruptedException {
        Thread.sleep(400);
        activity.findViewById(id).performClick();
        driver.pump();
    }
}
