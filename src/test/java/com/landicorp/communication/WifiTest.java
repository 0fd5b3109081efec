/*
 * Tests Wifi's switching, scanning, security typing, connecting, waiting and forgetting against
 * the shadowed WifiManager and ConnectivityManager. The Wi-Fi link state that Wifi waits on is set
 * as network info by setWifiLink. later plays the device by changing state on another thread about
 * 200 ms after a wait begins, and the other communication tests in the package use it too.
 */
package com.landicorp.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    private Application app;
    private WifiManager wifiManager;
    private ConnectivityManager cm;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        wifiManager = app.getSystemService(WifiManager.class);
        cm = app.getSystemService(ConnectivityManager.class);
    }

    /**
     * Builds a scan entry holding only an SSID and the capability string that getSecurity types.
     */
    static ScanResult scanResult(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    void setWifiLink(NetworkInfo.State state) {
        NetworkInfo.DetailedState detail = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Runs the action on another thread after a short delay, as the device would. */
    static Thread later(Runnable action) {
        Thread thread = new Thread(() -> {
            try {
                // The 200 ms delay gives the caller time to start waiting before the change
                // arrives; if the thread is interrupted, the action is skipped.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        });
        thread.start();
        return thread;
    }

    @Test
    public void wifiSwitchesScansJoinsAndForgets() throws Exception {
        Wifi wifi = new Wifi(app);
        assertTrue(wifi.setWifiEnable(false));
        assertEquals(WifiManager.WIFI_STATE_DISABLED, wifi.getWifiState());
        assertTrue(wifi.setWifiEnable(true));
        assertTrue(wifi.isWifiEnable());

        // Capabilities for open, WEP, WPA/WPA2-PSK and WPA2-EAP networks; getSecurity must map
        // them to 0, 1, 2 and 3 in that order.
        List<ScanResult> seen = Arrays.asList(scanResult("Open", "[ESS][WPS]"),
                scanResult("Wep", "[WEP]"), scanResult("Psk", "[ESS][WPA-PSK-CCMP][WPA2-PSK-CCMP][WPS]"),
                scanResult("Eap", "[WPA2-EAP-CCMP]"));
        shadowOf(wifiManager).setScanResults(seen);
        assertTrue(wifi.scanWifi());
        assertEquals(seen, wifi.getWifiList());
        int[] security = new int[4];
        for (int i = 0; i < 4; i++) {
            security[i] = wifi.getSecurity(wifi.getWifiList().get(i));
        }
        assertTrue(Arrays.equals(new int[] {0, 1, 2, 3}, security));

        setWifiLink(NetworkInfo.State.DISCONNECTED);
        // The open network gets an empty password, WEP a 5-character key and PSK an 8-character
        // one; each saved entry below wraps its SSID and key in quotes.
        assertTrue(wifi.wifiConnect(seen.get(0), ""));
        assertTrue(wifi.wifiConnect(seen.get(1), "12345"));
        assertTrue(wifi.wifiConnect(seen.get(2), "secret88"));
        wifi.scanWifi();
        List<WifiConfiguration> saved = wifi.getWifiConfigurationList();
        // Entries are saved in connect order, so index 0 is open, 1 is WEP and 2 is PSK.
        assertEquals(3, saved.size());
        WifiConfiguration open = saved.get(0), wep = saved.get(1), psk = saved.get(2);
        assertEquals("\"Open\"", open.SSID);
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals("\"12345\"", wep.wepKeys[0]);
        assertTrue(wep.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED));
        assertEquals("\"secret88\"", psk.preSharedKey);
        assertTrue(psk.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        // The device joins the PSK network.
        shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder().setSsid("Psk".getBytes())
                .setNetworkId(psk.networkId).setRssi(-60).build());
        later(() -> setWifiLink(NetworkInfo.State.CONNECTED));
        assertTrue(wifi.judgeWifiState(NetworkInfo.State.CONNECTED));
        assertTrue(wifi.isWifiConnected(app));
        assertEquals("\"Psk\"", wifi.getConnectSSID());
        assertEquals(-60, wifi.getSignalPower());
        assertEquals(4, wifi.getSignalLev());

        // Only the current network, the PSK entry set above, is removed, leaving 2 of the 3;
        // removeAllWifiCfg then clears the rest.
        assertTrue(wifi.removeCurrentNetwork());
        assertEquals(2, wifiManager.getConfiguredNetworks().size());
        assertTrue(wifi.removeAllWifiCfg());
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }

    /**
     * Connect rules (replacing a same-named entry, open when the password is empty, nothing for
     * EAP), entries without SSID, a link that is available but not connected, an exit request
     * ending a wait, and a switch that refuses.
     */
    @Test
    public void connectRulesAndWaitsAndRefusals() throws Exception {
        Wifi wifi = new Wifi(app);
        setWifiLink(NetworkInfo.State.DISCONNECTED);
        // An entry with no SSID is saved first and is still present in the final count of 3.
        wifiManager.addNetwork(new WifiConfiguration());
        // The third argument takes the numbers getSecurity returns; the second Home call replaces
        // the first rather than adding one, and Cafe with an empty password is saved as open even
        // though it is given type 2.
        assertTrue(wifi.wifiConnect("Home", "first-pass", 2));
        assertTrue(wifi.wifiConnect("Home", "second-pass", 2));
        assertTrue(wifi.wifiConnect("Cafe", "", 2));
        // Type 3, EAP, saves nothing, and "Odd", given type 0 with a password, is refused as well.
        assertFalse(wifi.wifiConnect("Corp", "x", 3));
        assertFalse(wifi.wifiConnect("Odd", "x", 0));
        int home = 0, cafe = 0;
        for (WifiConfiguration c : wifiManager.getConfiguredNetworks()) {
            if ("\"Home\"".equals(c.SSID)) {
                home++;
                assertEquals("\"second-pass\"", c.preSharedKey);
            } else if ("\"Cafe\"".equals(c.SSID)) {
                cafe++;
                assertNull(c.preSharedKey);
                assertTrue(c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
            }
        }
        assertEquals(1, home);
        assertEquals(1, cafe);
        assertEquals(3, wifiManager.getConfiguredNetworks().size());

        // The link is available but DISCONNECTED, so it is not counted as connected; a null
        // context also gives false.
        assertFalse(wifi.isWifiConnected(app));
        assertFalse(wifi.isWifiConnected(null));

        AtomicBoolean waited = new AtomicBoolean(true);
        Thread waiter = new Thread(() -> waited.set(wifi.judgeWifiState(NetworkInfo.State.CONNECTED)));
        waiter.start();
        // setWifiBlockJudgeExit is called about 200 ms after the wait begins, so the waiter
        // returns false instead of waiting for CONNECTED; join(5000) limits how long the test
        // waits if it does not return.
        later(Wifi::setWifiBlockJudgeExit).join();
        waiter.join(5000);
        assertFalse(waited.get());

        shadowOf(wifiManager).setWifiModifiable(false);
        // When Wi-Fi cannot be modified, the switch reports false.
        assertFalse(wifi.setWifiEnable(false));
    }
}
