package com.belnenex.clientv2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalletia.escreen.PenToolController;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import tvhost.TvHost;

/**
 * Drives the app under Robolectric as a user would, and plays the part of Android for the
 * services the app starts and stops (Robolectric only records those requests).
 */
class AppDriver {
    final ContextApp app;
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    ActivityController<MainActivity> main;
    private final Map<Activity, Intent> requests = new HashMap<>();

    AppDriver(Application app) {
        this.app = (ContextApp) app;
    }

    /** Launches MainActivity; it opens the device finder at once when not connected. */
    MainActivity launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Types "127.0.0.1:port" into the device finder that MainActivity opened, and connects. */
    void connectTo(int port) {
        FindDeviceActivity finder = openFinder();
        ((EditText) finder.findViewById(R.id.edit_address)).setText("127.0.0.1:" + port);
        finder.findViewById(R.id.btn_connect_device).performClick();
        returnResult(finder, main.get());
    }

    /** Opens the screen that the activity last started for a result. */
    <T extends Activity> T openStarted(Activity from, Class<T> cls) {
        requests.put(from, shadowOf(from).getNextStartedActivityForResult().intent);
        return Robolectric.buildActivity(cls, requests.get(from)).setup().get();
    }

    FindDeviceActivity openFinder() {
        return openStarted(main.get(), FindDeviceActivity.class);
    }

    /** Hands a finished screen's result back to the one that started it, as Android does. */
    void returnResult(Activity finished, Activity to) {
        shadowOf(to).receiveResult(requests.get(to), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        pump();
    }

    Dialog passwordDialog() {
        return ShadowDialog.getLatestDialog();
    }

    void enterPassword(String password) {
        Dialog dialog = passwordDialog();
        ((EditText) dialog.findViewById(R.id.txt_password)).setText(password);
        dialog.findViewById(R.id.btn_connect).performClick();
    }

    /** Runs the main looper and the service requests until the condition holds or time runs out. */
    boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Starts each requested service, then stops each stopped one, as Android would. */
    void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) { // an action with the package, as the app sends some
                android.content.pm.ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
                component = new ComponentName(info.packageName, info.name);
            }
            Class<? extends Service> cls = serviceClass(component);
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            stop(serviceClass(intent.getComponent()));
        }
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                stop(cls);
            }
        }
    }

    boolean isRunning(Class<? extends Service> cls) {
        return services.containsKey(cls);
    }

    private void stop(Class<?> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the services, the default EventBus and the pen overlay (a singleton that keeps its first
     * context), so the next test's app installs its own.
     */
    void close() throws Exception {
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            stop(cls);
        }
        app.setControlConnection(null, "", 0);
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
        for (String name : new String[]{"instance", "prefs"}) {
            Field field = PenToolController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The texts the activity's views show, in layout order. */
    static List<String> screenText(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectText(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static void collectText(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), texts);
            }
        }
    }

    static boolean received(TvHost tv, String command) {
        return tv.getReceived().stream().anyMatch(line -> line.startsWith(command));
    }
}
