package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import tvhost.TvHost;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());
    /**
     * Only the first test starts a TV, so this stays null in the other test and tearDown checks
     * it.
     */
    private TvHost tv;

    @Before
    public void setUp() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) driver.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
        if (tv != null) {
            tv.stop();
        }
        // GlobalState.fileAccessible is static and the first test leaves it true, so resetting it
        // keeps the second test's assertFalse independent of test order.
        GlobalState.fileAccessible = false;
    }

    private UploadActivity open(String port) {
        Intent intent = new Intent(driver.app, UploadActivity.class).putExtra("port", port);
        // setup() moves the activity through create, start and resume, so its handling of the port
        // extra has already run when the screen is returned.
        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        driver.pump();
        return screen;
    }

    /**
     * Returns the address text first and the switch label second, the order used in the expected
     * lists.
     */
    private static List<String> texts(UploadActivity screen) {
        return Arrays.asList(((TextView) screen.findViewById(R.id.textip)).getText().toString(),
                ((TextView) screen.findViewById(R.id.btn_local_server_switch)).getText().toString());
    }

    @Test
    public void switchShowsTheAddressAndOpensTheServerToListing() throws Exception {
        // the app runs its file server once it is connected to a TV
        tv = new TvHost(0, null, "sn=0x0", System.out);
        driver.launch();
        driver.connectTo(tv.getPort());
        UploadActivity screen = open("8888");
        // the screen's widgets are AppCompat's
        assertTrue(screen.findViewById(R.id.btn_local_server_switch) instanceof AppCompatButton);
        // The listing request names the app's external folder, so it checks access to real content
        // as well as to the root.
        String folder = "list.json?path=" + GlobalState.externalDir;
        assertEquals(Arrays.asList(screen.getString(R.string.str_local_server_tip),
                screen.getString(R.string.str_open_local_server)), texts(screen));
        // Element 0 of FileServerTest.get's result is compared with the HTTP status; before the
        // switch is pressed, both the listing and the root answer 403.
        assertEquals("403", FileServerTest.get(folder, null)[0]);
        assertEquals("403", FileServerTest.get("", null)[0]);

        screen.findViewById(R.id.btn_local_server_switch).performClick();
        driver.pump();

        assertTrue(GlobalState.fileAccessible);
        assertTrue(driver.app.getSharedPreferences("belnenex_preference_title", Context.MODE_PRIVATE)
                .getBoolean("file_accessible", false));
        // The tip is followed by a blank line and the URL built from the fake Wi-Fi address and
        // the "8888" port extra.
        assertEquals(Arrays.asList(screen.getString(R.string.wifi_tip) + "\n\nhttp://192.168.1.20:8888",
                screen.getString(R.string.str_close_local_server)), texts(screen));
        assertEquals("200", FileServerTest.get(folder, null)[0]);
        assertEquals("200", FileServerTest.get("", null)[0]);
    }

    @Test
    public void withoutThePortTheScreenSaysSoAndCloses() {
        // A null port extra takes the path that shows the snapstop toast and finishes the screen
        // without opening file access.
        UploadActivity screen = open(null);
        assertEquals(screen.getString(R.string.snapstop), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertFalse(GlobalState.fileAccessible);
    }
}
