/*
 * Drives the device finder through QR scans under Robolectric. Each scan grants the camera and
 * location permissions, launches the app, clicks the scan button and gives ProcessCameraProvider a
 * generated QR picture. It then waits for QRCaptureActivity to finish and hands its result to the
 * finder. The pincode and address tests pass the finder's result on to the main screen and check
 * what the TvHost receives. The Wi-Fi test uses the shadowed WifiManager and a connectivity
 * broadcast instead, while the last two tests call QrCodeParser directly and check the
 * permission-denied toasts.
 */
package com.belnenex.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.belnenex.util.QrCodeParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import tvhost.TvHost;

@RunWith(RobolectricTestRunner.class)
public class QrConnectTest {
    private final AppDriver driver = new AppDriver(RuntimeEnvironment.getApplication());
    /**
     * Stays null in tests that never build a TvHost (parser, Wi-Fi, permissions), which is why
     * tearDown checks it before stopping.
     */
    private TvHost tv;

    @After
    public void tearDown() throws Exception {
        // setPicture is a static call, so the picture would stay in place for the next test unless
        // it is cleared here.
        ProcessCameraProvider.setPicture(null);
        driver.close();
        if (tv != null) {
            tv.stop();
        }
    }

    /** A white picture with the QR code of the text in its middle, as the camera would see it. */
    private static BufferedImage qrPicture(String text) throws Exception {
        // The 240 x 240 matrix goes at offset 80 inside a 400 x 400 picture, leaving an 80-pixel
        // white margin on every side (80 + 240 + 80 = 400).
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage picture = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                // Pixels outside the square from 80 to 319 are always white; inside it, pixel
                // (100, 100) reads matrix cell (20, 20).
                boolean dark = x >= 80 && x < 320 && y >= 80 && y < 320 && code.get(x - 80, y - 80);
                picture.setRGB(x, y, dark ? 0x000000 : 0xffffff);
            }
        }
        return picture;
    }

    /** Scans the picture with the finder's scan button, and hands the scan back to the finder. */
    private FindDeviceActivity scan(String text) throws Exception {
        // Both permissions are granted up front so neither the scan nor the Wi-Fi join stops at a
        // permission request; the denied path is covered by deniedPermissionsShowTheirReason.
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        driver.launch();
        FindDeviceActivity finder = driver.openFinder();
        finder.findViewById(R.id.btn_scan_qr).performClick();
        // The picture is set before openStarted builds the capture screen, so it is in place when
        // that screen reads from the camera.
        ProcessCameraProvider.setPicture(qrPicture(text));
        QRCaptureActivity capture = driver.openStarted(finder, QRCaptureActivity.class);
        // The capture screen finishing within 10 s is the sign that the picture was decoded.
        assertTrue("zxing-lite decodes the camera's picture", driver.waitFor(capture::isFinishing, 10000));
        // Delivers the capture screen's result to the finder as if the camera screen had returned.
        driver.returnResult(capture, finder);
        return finder;
    }

    @Test
    public void aQrCodeWithAPincodeConnectsWithoutThePassword() throws Exception {
        // The TvHost requires password 1234 while the code carries pincode 5678, so a connection
        // without CHECKPASSWORD shows that the pincode path skips the password check.
        tv = new TvHost(2012, "1234", "sn=0x500", System.out);
        FindDeviceActivity finder = scan("http://127.0.0.1:8121?pincode=5678&devicename=TV");
        assertTrue(finder.isFinishing());
        // The finder's result goes to the main screen, which then connects to the code's address.
        driver.returnResult(finder, driver.main.get());

        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "sayHello"), 3000));
        assertFalse(AppDriver.received(tv, "CHECKPASSWORD"));
        assertEquals("127.0.0.1", driver.app.getDeviceIp());
    }

    @Test
    public void anAddressCodeWithAQueryConnectsToItsAddress() throws Exception {
        // A null password: the TV needs no check, so sayHello alone shows the address was used.
        tv = new TvHost(2012, null, "sn=0x500", System.out);
        // The code has no pincode and no ssid, so the extra devicename and sn parameters must not
        // change the address that is dialled.
        FindDeviceActivity finder = scan("http://127.0.0.1:8121?devicename=Lounge&sn=0x500");
        assertTrue(finder.isFinishing());
        driver.returnResult(finder, driver.main.get());
        assertTrue(driver.waitFor(() -> AppDriver.received(tv, "sayHello"), 3000));
    }

    @Test
    public void aQrCodeWithWifiDetailsJoinsTheNetworkFirst() throws Exception {
        WifiManager wifi = (WifiManager) driver.app.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadowWifi = shadowOf(wifi);
        // The WPA2-PSK capability in this scan result is what leads to WPA_PSK key management in
        // the added network, as checked below.
        ScanResult seen = new ScanResult();
        seen.SSID = "TVNet";
        seen.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowWifi.setScanResults(Collections.singletonList(seen));

        // No TvHost is built here; only the Wi-Fi setup and the finder's result are checked.
        FindDeviceActivity finder = scan("http://127.0.0.1:8121?ssid=TVNet&password=secret12");
        assertTrue(driver.waitFor(() -> !wifi.getConfiguredNetworks().isEmpty(), 5000));
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        // WifiConfiguration keeps the SSID and the pre-shared key inside double quotes.
        assertEquals("\"TVNet\"", added.SSID);
        assertEquals("\"secret12\"", added.preSharedKey);
        assertTrue("WPA from the scan", added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertFalse("not until the phone is on the TV's network", finder.isFinishing());
        // The finder stays open while a receiver whose class name contains WifiConnector is
        // registered and waits for the network change.
        assertTrue("it waits for the network", driver.waitFor(() -> shadowOf(driver.app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver.getClass().getName().contains("WifiConnector")), 5000));

        // Simulates the join: the connection info now reports TVNet with an address, and the
        // broadcast wakes the waiting receiver.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("TVNet");
        shadowOf(joined).setInetAddress(InetAddress.getByName("192.168.49.2"));
        shadowWifi.setConnectionInfo(joined);
        driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(driver.waitFor(finder::isFinishing, 3000));
        // The result carries the host from the QR code, not the phone's new Wi-Fi address
        // 192.168.49.2.
        assertEquals("127.0.0.1", shadowOf(finder).getResultIntent().getStringExtra("deviceIp"));
    }

    @Test
    public void qrTypesAndTheQueryKeepTheirFirstParameter() {
        Context ctx = driver.app;
        assertEquals(0, QrCodeParser.parseQrCode("hello", ctx).get("key_qr_type"));
        assertEquals(1, QrCodeParser.parseQrCode("http://10.0.0.5", ctx).get("key_qr_type"));
        assertEquals(1, QrCodeParser.parseQrCode("10.0.0.5:8121", ctx).get("key_qr_type"));
        // The empty port parameter leaves the port at 8121 from the address part.
        Map<String, Object> pin = QrCodeParser.parseQrCode("10.0.0.5:8121?pincode=42&port=", ctx);
        assertEquals("the first parameter counts", 2, pin.get("key_qr_type"));
        assertEquals("42", pin.get("key_qr_pin"));
        assertEquals("8121", pin.get("key_qr_port"));
        // Parsing a code of this kind also stores come_from_qr in the app's preferences.
        assertTrue(ctx.getSharedPreferences("belnenex_preference_title", Context.MODE_PRIVATE).getBoolean("come_from_qr", false));
        // The pincode is empty but an ssid is present, so the type is 3 and wifi_password is kept
        // as the Wi-Fi password.
        Map<String, Object> wifi = QrCodeParser.parseQrCode("10.0.0.5:8121?ssid=Net&pincode=&wifi_password=pw", ctx);
        assertEquals("Wi-Fi details win over the pincode", 3, wifi.get("key_qr_type"));
        assertEquals("pw", wifi.get("key_qr_wifi_psw"));
        // The unfinished escape %2 drops the query, but the address before it still parses.
        assertEquals("a broken escape loses only the query", "10.0.0.5",
                QrCodeParser.parseQrCode("10.0.0.5:8121?devicename=TV%2", ctx).get("key_qr_ip"));
    }

    @Test
    public void deniedPermissionsShowTheirReason() throws Exception {
        driver.launch();
        FindDeviceActivity finder = driver.openFinder();
        finder.findViewById(R.id.btn_scan_qr).performClick();
        // Robolectric records a permission request as an activity started for result, so its
        // request code (5 for the camera) is read from there.
        assertEquals("asks for the camera first", 5, shadowOf(finder).getNextStartedActivityForResult().requestCode);
        finder.onRequestPermissionsResult(5, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
        assertEquals(finder.getString(R.string.str_camera_rationale), ShadowToast.getTextOfLatestToast());
        // Location is requested with code 4, as the result passed below shows; the ssid argument
        // does not matter for the toast.
        PermissionHelper.requestLocationPermission(finder, "Net");
        finder.onRequestPermissionsResult(4, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {-1});
        assertEquals(finder.getString(R.string.str_location_rationale), ShadowToast.getTextOfLatestToast());
    }
}
