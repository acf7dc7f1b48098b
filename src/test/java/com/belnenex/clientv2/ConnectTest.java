/*
 * Checks how MainActivity connects to a simulated TV, with and without a password. TvHost is built
 * with a port, an optional password, a feature text and a log stream. The driver connects to its
 * port. The tests then read the commands the TV received in handshake order: first the
 * password-config query, then, only after any password has been accepted, sayHello, the heartbeat
 * service and getFeatures.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

import tvhost.TvHost;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());
    private TvHost tv;

    @After
    public void tearDown() throws Exception {
        driver.close();
        tv.stop();
    }

    @Test
    public void connectsWithoutPasswordAndSaysHello() throws Exception {
        // The TV has no password here, so the handshake must go straight on to sayHello.
        tv = new TvHost(0, null, "sn=0x500", System.out);
        MainActivity main = driver.launch();
        driver.connectTo(tv.getPort());

        assertTrue(AppDriver.received(tv, "GETPASSWORDCONFIG belnenex"));
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "sayHello"), 2000));
        assertTrue(driver.isRunning(HeartBeatServer.class));
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "getFeatures"), 3000));
        // The feature text sn=0x500 has serial bits 8 and 10 set, which isSupportedDevice
        // requires.
        assertTrue(driver.waitFor(ContextApp::isSupportedDevice, 3000));
        assertEquals("127.0.0.1", driver.app.getDeviceIp());
        assertTrue(AppDriver.screenText(main).contains(main.getString(R.string.str_connected, "127.0.0.1")));
        assertFalse(AppDriver.received(tv, "CHECKPASSWORD"));
    }

    @Test
    public void asksForThePasswordUntilTheTvAcceptsIt() throws Exception {
        // The TV wants 1234, so a wrong try must leave the dialog up and the handshake stopped.
        tv = new TvHost(0, "1234", "sn=0x500", System.out);
        MainActivity main = driver.launch();
        driver.connectTo(tv.getPort());
        assertTrue(driver.passwordDialog().isShowing());
        assertFalse(driver.isRunning(HeartBeatServer.class));

        driver.enterPassword("0000");
        String failed = main.getString(R.string.str_password_failed);
        assertTrue(driver.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(driver.passwordDialog().isShowing());
        assertFalse(AppDriver.received(tv, "sayHello"));

        driver.enterPassword("1234");
        String success = main.getString(R.string.str_password_success);
        assertTrue(driver.waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(driver.passwordDialog().isShowing());
        // Both tries reached the TV, one after the other.
        assertTrue(AppDriver.received(tv, "CHECKPASSWORD 0000"));
        assertTrue(AppDriver.received(tv, "CHECKPASSWORD 1234"));
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "sayHello"), 2000));
        assertTrue(driver.isRunning(HeartBeatServer.class));
    }

    @Test
    public void aQrCodesPincodeSkipsThePasswordOnce() throws Exception {
        tv = new TvHost(0, "1234", "sn=0x500", System.out);
        MainActivity main = driver.launch();
        // A controller on its own socket, outside the connect flow, so needsPassword can be called
        // directly.
        PasswordDialogController controller = new PasswordDialogController(main);
        controller.setSocket(new Socket("127.0.0.1", tv.getPort()));

        // A QR code that carried the pincode skips the question once.
        main.getSharedPreferences("belnenex_preference_title", Context.MODE_PRIVATE)
                .edit().putBoolean("come_from_qr", true).apply();
        // The first call uses up the QR flag, so the second call asks for the password again.
        assertFalse(controller.needsPassword());
        assertTrue(controller.needsPassword());
    }
}
