/*
 * Runs the app as a scripted session and prints what it shows rather than asserting. It launches
 * MainActivity, connects to a TvHost without a password over a host link, and waits for CheckACK
 * and the heartbeat. It then stops that TV and connects to one with password 1234, typing the
 * wrong password first and then the right one. After each step, show prints the screen text, the
 * password dialog's text if it is showing, and any new toast.
 */
package com.belnenex.clientv2;

import android.app.Dialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tvhost.TvHost;

/**
 * The README's start command: launches the app under Robolectric against the TV stand-in on this
 * machine, and prints what the screen shows and what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());
    private TvHost tv;
    /**
     * The last toast already printed, so each toast is printed only once however many steps still
     * see it.
     */
    private String lastToast;

    @After
    public void tearDown() throws Exception {
        driver.close();
    }

    @Test
    public void start() throws Exception {
        MainActivity main = driver.launch();
        show("app started", main);

        // Ports come from the tv.port and tv.hostPort system properties, 2012 and 8121 by default.
        tv = new TvHost(Integer.getInteger("tv.port", 2012), null, "sn=0x500", System.out);
        int hostPort = tv.openHostLink(Integer.getInteger("tv.hostPort", 8121));
        // The host link's port is written to the settings preferences so the app uses it.
        driver.app.getSharedPreferences("settings", 0).edit().putInt("host_port", hostPort).commit();
        System.out.println("== TV stand-in without a password on 127.0.0.1:" + tv.getPort() + ", host link on " + hostPort);
        driver.connectTo(tv.getPort());
        // The result of waitFor is ignored, so the session goes on and shows whatever state was
        // reached when the time ran out.
        driver.waitFor(() -> AppDriver.received(tv, "CheckACK") && AppDriver.received(tv, "{\"heartbeat\":2}"), 6000);
        show("connected", main);
        stopTv(main);

        tv = new TvHost(Integer.getInteger("tv.port", 2012), "1234", "sn=0x500", System.out);
        System.out.println("== TV stand-in with password 1234 on 127.0.0.1:" + tv.getPort());
        // The finder is opened again before connecting, since the first TV is gone.
        main.openDeviceFinder();
        driver.connectTo(tv.getPort());
        show("password asked", main);
        System.out.println("== typing the wrong password 0000");
        driver.enterPassword("0000");
        // Waits until the password was checked, the dialog is still up and the latest toast
        // differs from the last printed one, so the wrong password's toast is the one shown.
        driver.waitFor(() -> AppDriver.received(tv, "CHECKPASSWORD") && ShadowToast.shownToastCount() > 0
                && driver.passwordDialog().isShowing() && !ShadowToast.getTextOfLatestToast().equals(lastToast), 5000);
        show("wrong password", main);
        System.out.println("== typing the right password 1234");
        driver.enterPassword("1234");
        // A running HeartBeatServer is taken as the sign that the right password was accepted.
        driver.waitFor(() -> driver.isRunning(HeartBeatServer.class), 5000);
        driver.waitFor(() -> AppDriver.received(tv, "CheckACK"), 6000);
        show("password accepted", main);
        stopTv(main);
    }

    private void stopTv(MainActivity main) {
        System.out.println("== stopping the TV stand-in");
        tv.stop();
        // Allows up to 15 s for the app to notice the TV is gone and stop its HeartBeatServer.
        driver.waitFor(() -> !driver.isRunning(HeartBeatServer.class), 15000);
        show("after the TV stopped", main);
    }

    private void show(String step, MainActivity main) {
        System.out.println("-- screen (" + step + "): " + AppDriver.screenText(main));
        Dialog dialog = driver.passwordDialog();
        if (dialog != null && dialog.isShowing()) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            // Collects the dialog's texts from its window's decor view so the printout shows the
            // dialog's own words.
            AppDriver.collectText(dialog.getWindow().getDecorView(), texts);
            System.out.println("-- dialog: " + texts);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("-- toast: " + toast);
            lastToast = toast;
        }
    }
}
