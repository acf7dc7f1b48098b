/*
 * Tests the JSON host link the app keeps with the TV beside the control connection. setUp resets
 * the static cast and mirror modes, starts a TvHost and stores its host-link port under host_port
 * in the "settings" preferences before any connect. The tests check heartbeat numbering across
 * reconnects and a switch to another TV, mode replies turned into EventBus codes, several messages
 * arriving in one read, and link resets after a garbled line or seven missed replies. Codes
 * collects the codes of every EventMessage the app posts once a test registers it.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.belnenex.clientv2.tvremote.NewRemoteMainActivity;
import com.belnenex.host.HostService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import base.bus.event.EventMessage;
import tvhost.TvHost;

@RunWith(RobolectricTestRunner.class)
public class HostLinkTest {
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());
    private final Codes codes = new Codes();
    private TvHost tv;

    /** Collects the codes of the events the app posts. */
    public static class Codes {
        /**
         * A copy-on-write list lets the posting thread append while the test thread counts.
         */
        final List<Integer> posted = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(EventMessage message) {
            posted.add(message.getCode());
        }

        long count(int code) {
            return posted.stream().filter(c -> c == code).count();
        }
    }

    @Before
    public void setUp() throws Exception {
        // GlobalState is static and outlives each test's app.
        GlobalState.castMode = -1;
        GlobalState.mirrorMode = 0;
        tv = new TvHost(0, null, "sn=0x500", System.out);
        driver.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("host_port", tv.openHostLink(0)).commit();
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
        tv.stop();
    }

    static MainActivity connect(AppDriver driver, TvHost tv) {
        MainActivity main = driver.launch();
        driver.connectTo(tv.getPort());
        // The first heartbeat message, numbered 1, shows the host link is up.
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "{\"heartbeat\":1}"), 5000));
        return main;
    }

    @Test
    public void connectingOpensTheHostLinkAndKeepsItAlive() throws Exception {
        MainActivity main = connect(driver, tv);
        assertNotNull(driver.app.getHostSocket());
        assertTrue(driver.isRunning(HostService.class));
        assertTrue(tv.getReceived().stream().anyMatch(m -> m.contains("\"reportClientInfo\"")));
        // A later heartbeat numbered 3 shows the link keeps beating while missedReplies stays 0.
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "{\"heartbeat\":3}"), 5000));
        assertEquals(0, GlobalState.missedReplies);

        // The control link drops (as HeartBeatServer reports it), then the user connects again.
        EventBus.getDefault().post(new EventMessage(1));
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "{\"disconnect\""), 3000));
        main.openDeviceFinder();
        driver.connectTo(tv.getPort());
        // After reconnecting, a second "{\"heartbeat\":1}" shows the numbering restarts on the new
        // link.
        assertTrue(driver.waitFor(() -> tv.getReceived().stream().filter(m -> m.equals("{\"heartbeat\":1}")).count() == 2, 5000));

        // Another TV, picked while connected, gets the heartbeats.
        TvHost other = new TvHost(0, null, "sn=0x500", System.out);
        try {
            // The new TV's host port is stored before the device finder opens, so the next connect
            // uses it.
            driver.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putInt("host_port", other.openHostLink(0)).commit();
            main.openDeviceFinder();
            driver.connectTo(other.getPort());
            assertTrue(driver.waitFor(() -> AppDriver.received(other, "{\"heartbeat\":2}"), 5000));
        } finally {
            other.stop();
        }
    }

    @Test
    public void heartbeatRepliesSetTheModesAndPostOnlyChanges() {
        connect(driver, tv);
        EventBus.getDefault().register(codes);
        // The remote screen is open so the test can see mirrorMode 0 close it.
        NewRemoteMainActivity remote = Robolectric.buildActivity(NewRemoteMainActivity.class).setup().get();
        // The first argument is the cast mode and the second the mirror mode, as the GlobalState
        // checks below show.
        tv.setModes(1, 0);
        assertTrue(driver.waitFor(() -> GlobalState.castMode == 1 && codes.count(11) == 1, 3000));
        assertTrue("mirrorMode 0 closes the remote", driver.waitFor(remote::isFinishing, 1000));
        tv.setModes(1, 2);
        assertTrue(driver.waitFor(() -> GlobalState.mirrorMode == 2, 3000));
        tv.setModes(0, 2);
        assertTrue(driver.waitFor(() -> GlobalState.castMode == 0, 3000));
        driver.waitFor(() -> false, 2500);
        // Three changes took place (cast to 1, mirror to 2, cast to 0), so 11, 12 and 10 each
        // appear once; repeated replies with the same modes post nothing.
        assertEquals(1, codes.count(11));
        assertEquals(1, codes.count(12));
        assertEquals(1, codes.count(10));
    }

    @Test
    public void tvMessagesInOneReadAreEachHandled() {
        shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = connect(driver, tv);
        EventBus.getDefault().register(codes);
        // Each pair goes out in one write, one object a line.
        tv.tell("{\"reportInfo\":1,\"deviceName\":\"Lounge TV\"}\n{\"inviteCast\":1}");
        // Both lines in the single read are handled: the info reply and its codes, and the
        // invitation.
        assertTrue(driver.waitFor(() -> codes.count(16) == 1 && AppDriver.received(tv, "{\"replyInfo\":0}"), 3000));
        assertEquals(1, codes.count(11));
        assertEquals(1, codes.count(19));
        assertTrue(driver.waitFor(() -> AppDriver.screenText(main).contains(main.getString(R.string.str_connected, "Lounge TV")), 1000));
        assertEquals("the invitation starts the Mirror button's flow", 21, shadowOf(main).getNextStartedActivityForResult().requestCode);

        // Two disconnect requests in one read must still post code 1 only once, as the final count
        // shows.
        tv.tell("{\"disconnectClient\":1}\n{\"disconnectClient\":1}");
        assertTrue(driver.waitFor(() -> !driver.isRunning(HostService.class), 3000));
        assertNull(driver.app.getHostSocket());
        assertNull(driver.app.getControlSocket());
        assertFalse(driver.isRunning(HeartBeatServer.class));
        driver.waitFor(() -> false, 500);
        assertEquals(1, codes.count(1));
    }

    /**
     * Counts every heartbeat line the TV has received so far.
     */
    private long beats() {
        return tv.getReceived().stream().filter(m -> m.startsWith("{\"heartbeat\"")).count();
    }

    @Test
    public void anUnansweredExitKeepsTheHeartbeatAndAGarbledLineResetsTheLink() {
        connect(driver, tv);
        EventMessage exit = new EventMessage(9);
        exit.setAction("exitFullscreen");
        exit.setData("{\"exitFullscreen\":1}");
        EventBus.getDefault().post(exit);
        // The TV never answers the exit message, yet at least two more heartbeats must follow it.
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "{\"exitFullscreen\""), 3000));
        long before = beats();
        assertTrue(driver.waitFor(() -> beats() >= before + 2, 5000));

        // A line that is not JSON clears both the host and the control socket and stops
        // HostService.
        tv.tell("garbled");
        assertTrue(driver.waitFor(() -> driver.app.getHostSocket() == null, 5000));
        assertNull(driver.app.getControlSocket());
        assertTrue(driver.waitFor(() -> !driver.isRunning(HostService.class), 1000));
    }

    @Test
    public void sevenMissedRepliesResetTheLink() throws Exception {
        // The test restarts the TV and hands the app a host socket directly, without a control
        // connection.
        tv.stop();
        tv = new TvHost(0, null, "sn=0x500", System.out);
        int hostPort = tv.openHostLink(0);
        EventBus.getDefault().register(codes);
        driver.app.setHostSocket(new java.net.Socket("127.0.0.1", hostPort));
        driver.app.startService(new android.content.Intent(driver.app, HostService.class));
        // Without a connect, the heartbeat count starts at 0 here.
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "{\"heartbeat\":0}"), 3000));

        tv.stop();
        // After six misses the socket is still held and code 1 has not been posted; the seventh
        // clears it and posts code 1 once.
        assertTrue(driver.waitFor(() -> GlobalState.missedReplies == 6, 10000));
        assertNotNull(driver.app.getHostSocket());
        assertEquals(0, codes.count(1));
        assertTrue(driver.waitFor(() -> driver.app.getHostSocket() == null, 3000));
        assertTrue(driver.waitFor(() -> !driver.isRunning(HostService.class), 1000));
        assertEquals(1, codes.count(1));
    }
}
