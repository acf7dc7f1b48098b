/*
 * Tests how the control connection's heartbeat finds a TV that stopped answering, a TV that closed
 * its side, or a lost network. Most tests connect MainActivity to a TvHost through AppDriver; one
 * hands the app a raw loopback socket instead. Each then waits for what the app shows or holds:
 * CheckACK lines the TV received, the GlobalState.missedReplies count, the disconnect toast, a
 * cleared control socket and a stopped HeartBeatServer. tearDown closes the driver and stops any
 * TvHost the test made.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import tvhost.TvHost;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());
    private TvHost tv;

    @After
    public void tearDown() throws Exception {
        driver.close();
        if (tv != null) {
            tv.stop();
        }
    }

    private MainActivity connect(String features) throws Exception {
        // Port 0 lets TvHost take a free port, which getPort reports; its log goes to System.out.
        tv = new TvHost(0, null, features, System.out);
        MainActivity main = driver.launch();
        driver.connectTo(tv.getPort());
        // A successful connect must have started HeartBeatServer before any heartbeat assertion.
        assertTrue(driver.isRunning(HeartBeatServer.class));
        return main;
    }

    private boolean disconnected(MainActivity main) {
        // A disconnect is detected only through the latest toast matching the disconnect_server
        // string.
        return main.getString(R.string.disconnect_server).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tvThatStopsAnsweringIsReportedAfterThreeMisses() throws Exception {
        MainActivity main = connect("sn=0x500");
        // While the TV runs it answers each CheckACK with "live", so the miss count stays 0.
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "CheckACK live"), 5000));
        assertEquals(0, GlobalState.missedReplies);

        tv.stop();
        // After one missed reply the app neither reports a disconnect nor drops the control
        // socket.
        assertTrue(driver.waitFor(() -> GlobalState.missedReplies == 1, 5000));
        assertFalse(disconnected(main));
        assertTrue(driver.app.getControlSocket() != null);

        // Further misses within ten seconds end in the toast, a cleared socket, a stopmirror
        // broadcast and the "not connected" text.
        assertTrue(driver.waitFor(() -> disconnected(main), 10000));
        assertNull(driver.app.getControlSocket());
        assertTrue(shadowOf(driver.app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.belnenex.mirror.stopmirror".equals(i.getAction())));
        assertTrue(AppDriver.screenText(main).contains(main.getString(R.string.str_not_connected)));
        assertTrue(driver.waitFor(() -> !driver.isRunning(HeartBeatServer.class), 1000));
    }

    /** A TV that answered once, then closes its side: its replies end, yet its link still takes probes. */
    @Test
    public void tvThatClosesItsSideIsReportedAfterTheMisses() throws Exception {
        MainActivity main = driver.launch();
        // A backlog of 1 is enough because only the phone socket connects before accept.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket phone = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket tvSide = server.accept()) {
            // The phone end becomes the app's control connection directly, without going through a
            // device search.
            driver.app.setControlConnection(phone, "127.0.0.1", server.getLocalPort());
            assertTrue(driver.waitFor(() -> driver.isRunning(HeartBeatServer.class), 1000));
            // The ten-second read timeout keeps the loop below from waiting forever if no CheckACK
            // arrives.
            tvSide.setSoTimeout(10000);
            InputStream in = tvSide.getInputStream();
            StringBuilder heard = new StringBuilder();
            // Bytes are read one at a time until "CheckACK" appears in what was heard or the
            // stream ends.
            for (int c; heard.indexOf("CheckACK") < 0 && (c = in.read()) >= 0; ) {
                heard.append((char) c);
            }
            // One "live" reply brings missedReplies to 0 before the TV side stops sending.
            tvSide.getOutputStream().write("live".getBytes());
            assertTrue(driver.waitFor(() -> GlobalState.missedReplies == 0, 3000));
            // Half-closing ends the TV's replies while its input stays open, so the phone's probes
            // are still accepted.
            tvSide.shutdownOutput();
            assertTrue(driver.waitFor(() -> disconnected(main), 20000));
        }
    }

    @Test
    public void lostNetworkWithWifiOffDisconnects() throws Exception {
        MainActivity main = connect("sn=0x500");
        WifiManager wifi = (WifiManager) driver.app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off, then each registered network callback is told its network was lost.
        wifi.setWifiEnabled(false);
        ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        assertTrue(driver.waitFor(() -> disconnected(main), 3000));
        assertNull(driver.app.getControlSocket());
    }

    @Test
    public void hostThatDisablesTheHeartbeatGetsNoCheckAck() throws Exception {
        connect("sn=0x500;heartbeat=0");
        // The getFeatures line shows the app has read the features that contain heartbeat=0.
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "getFeatures"), 3000));
        // The condition is never true, so this just waits four seconds for any CheckACK to arrive.
        driver.waitFor(() -> false, 4000);
        assertFalse(AppDriver.received(tv, "CheckACK"));
    }
}
