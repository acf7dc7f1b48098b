/*
 * Checks what the Application sets up at start and what the first screen does. The first test
 * inspects the global hooks one after another: EventBus, the uncaught-exception handler,
 * StrictMode, the process lifecycle and the network callbacks. It then launches MainActivity to
 * see which activity that screen starts for a result. The second test checks the toast helper. The
 * AppDriver wraps the Robolectric application and is closed after each test.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belnenex.util.DialogUtil;
import com.zalletia.remotedebug.CrashHandler;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        driver.close();
    }

    @Test
    public void appStartsAndOpensTheDeviceFinder() throws Exception {
        // The private field is read by reflection because calling EventBus.getDefault() would
        // create the instance itself, which would hide whether the Application had already done
        // so.
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        assertTrue("the Application installs the default EventBus", defaultInstance.get(null) != null);
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertSame(driver.app, ContextApp.getInstance());
        // ThreadPolicy is compared through its text form.
        assertEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());
        LifecycleRegistry lifecycle = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        int observers = lifecycle.getObserverCount();
        // Removing the app and seeing the count drop by one proves it had been registered.
        lifecycle.removeObserver(driver.app);
        assertEquals("the app observes the process lifecycle", observers - 1, lifecycle.getObserverCount());
        ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals("NetworkMonitor listens", 1, shadowOf(cm).getNetworkCallbacks().size());

        MainActivity main = driver.launch();
        // MainActivity is expected to open the device finder at once, with request code 20 and
        // this action.
        ShadowActivity.IntentForResult finder = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(20, finder.requestCode);
        assertEquals("com.zalletia.esharetvx.CONTROLPANE", finder.intent.getAction());
        assertEquals(FindDeviceActivity.class.getName(), finder.intent.getComponent().getClassName());
    }

    @Test
    public void eachToastReplacesTheLastAfterStart() {
        // Showing a second toast made through makeToast must cancel the first one.
        Toast first = DialogUtil.makeToast(driver.app, "first", Toast.LENGTH_LONG);
        first.show();
        assertFalse(shadowOf(first).isCancelled());
        DialogUtil.makeToast(driver.app, "second", Toast.LENGTH_LONG).show();
        assertTrue(shadowOf(first).isCancelled());
    }
}
