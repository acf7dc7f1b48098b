/*
 * Checks that crash reports reach a report server, and how failed uploads are retried. pointAt
 * switches the test to a given ReportServer and stores its URL under crash_report_url for the
 * reporting code to use. The first test drives CrashHandler's handling directly. The second starts
 * RemoteServer with a stack-trace extra and counts the uploads that arrive.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.zalletia.remotedebug.CrashHandler;
import com.zalletia.remotedebug.RemoteServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Map;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());
    private ReportServer server;

    @After
    public void tearDown() throws Exception {
        server.stop();
        driver.close();
    }

    private void pointAt(ReportServer reportServer) {
        server = reportServer;
        // commit rather than apply, so the URL is written to the preferences before any report is
        // sent.
        driver.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("crash_report_url", server.getUrl()).commit();
    }

    @Test
    public void aCrashReachesTheReportServerWithItsFields() throws Exception {
        pointAt(new ReportServer(0, 0, System.out));
        // uncaughtException ends the process after handling, so the test runs the handling alone.
        Method handle = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
        handle.setAccessible(true);
        // The installed default handler is the CrashHandler, so the private method is invoked on
        // it.
        handle.invoke(Thread.getDefaultUncaughtExceptionHandler(), new IllegalStateException("boom"));

        assertTrue(driver.waitFor(() -> server.getReports().size() == 1, 10000));
        Map<String, String> report = server.getReports().get(0);
        assertEquals("Beamly", report.get("apk_name"));
        assertEquals("273", report.get("version_code"));
        assertEquals("com.belnenex.clientv2", report.get("main_package"));
        assertTrue(report.get("device_msg").contains("version 7.9.6"));
        assertTrue(report.get("stack_trace").contains("IllegalStateException: boom"));
    }

    @Test
    public void theUploadIsRetriedOnANon200AtMostThreeTimes() throws Exception {
        // Built with 1, this server sees two uploads. Built with 5 below, the next server sees
        // three uploads and no fourth.
        pointAt(new ReportServer(0, 1, System.out));
        Intent report = new Intent(driver.app, RemoteServer.class).putExtra("stack_trace", "trace");
        driver.app.startService(report);
        assertTrue(driver.waitFor(() -> server.getReports().size() == 2, 10000));
        server.stop();

        pointAt(new ReportServer(0, 5, System.out));
        driver.app.startService(report);
        assertTrue(driver.waitFor(() -> server.getReports().size() == 3, 10000));
        // Half a second more leaves room for a fourth try to show up if the limit were broken.
        driver.waitFor(() -> false, 500);
        assertEquals("gives up after three tries", 3, server.getReports().size());
    }
}
