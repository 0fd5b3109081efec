/*
 * Checks Communication's link switching on a simulated Landi device: choosing Wi-Fi, PPPoE, mobile
 * or none leaves only that link on, a Wi-Fi switch that refuses stops the change, and a device
 * from another maker gets no ethernet or PPPoE. It also checks the dotted-quad rules of
 * isIpAddress and the address from getLocalIpAddress. Setup binds the telephony manager to the
 * default data subscription and installs a pppoe service through EthTest.landiDevice. Mobile data
 * changes come from a delayed thread made by WifiTest.later, as the device would make them.
 */
package com.landicorp.communication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.PppoeManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.landicorp.andcomlib.ethernetlib.EthernetLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    private Application app;
    private WifiManager wifiManager;
    private ShadowTelephonyManager radio;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        wifiManager = app.getSystemService(WifiManager.class);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        radio = shadowOf(tm);
        // Registering tm under the default data subscription id makes lookups by that id return
        // this same shadowed manager, so setDataEnabled on radio is what Communication sees.
        radio.setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        // The LANDI maker together with a "pppoe" system service is what the ethernet and PPPoE
        // paths need; the second test changes the maker to show the opposite.
        EthTest.landiDevice(app, new PppoeManager());
    }

    @Test
    public void eachLinkTypeLeavesOnlyThatLinkOn() throws Exception {
        Communication communication = new Communication(app);
        EthernetLib pppoe = new EthernetLib(app);
        assertTrue(communication.setCommunicationType(Communication.WIFI_COM_TYPE));
        assertTrue(wifiManager.isWifiEnabled());

        // Switching to PPPoE turns Wi-Fi off as well, so both states are checked after this call.
        assertTrue(communication.setCommunicationType(Communication.PPPOE_COM_TYPE));
        assertFalse(wifiManager.isWifiEnabled());
        assertTrue(pppoe.isPppoeEnabled());

        // The device brings mobile data up when asked.
        WifiTest.later(() -> radio.setDataEnabled(true));
        // This call returns true only after the delayed change turns data on, about 200 ms after
        // the change was scheduled.
        assertTrue(communication.setCommunicationType(Communication.MOBILE_COM_TYPE));

        WifiTest.later(() -> radio.setDataEnabled(false));
        assertTrue(communication.setCommunicationType(Communication.NULL_COM_TYPE));
        assertFalse(wifiManager.isWifiEnabled());
        assertFalse(new Mobile(app).getMobileDataEnabled());
    }

    /** A mode that will not switch off stops the change; address rules; the local address. */
    @Test
    public void refusalAddressRulesAndLocalAddress() throws Exception {
        Communication communication = new Communication(app);
        // With Wi-Fi not modifiable it cannot be turned off, so the PPPoE switch returns false and
        // PPPoE is never enabled.
        shadowOf(wifiManager).setWifiModifiable(false);
        assertFalse(communication.setCommunicationType(Communication.PPPOE_COM_TYPE));
        assertFalse(new EthernetLib(app).isPppoeEnabled());
        // another maker's device has no ethernet library: ethernet and PPPoE are refused
        shadowOf(wifiManager).setWifiModifiable(true);
        ShadowBuild.setManufacturer("other");
        // other is built after the maker changes to "other"; communication, built before the
        // change, is used below only for the address checks.
        Communication other = new Communication(app);
        assertFalse(other.setCommunicationType(Communication.ETH_COM_TYPE));
        assertFalse(other.setCommunicationType(Communication.PPPOE_COM_TYPE));

        // Each of the four parts must be 0 to 255, so 255 and 0 pass, while 256, three or five
        // parts, letters, an empty part, a sign and the empty string all fail.
        assertTrue(communication.isIpAddress("192.168.0.255"));
        assertTrue(communication.isIpAddress("0.0.0.0"));
        for (String bad : new String[] {"256.1.1.1", "1.2.3", "1.2.3.4.5", "a.b.c.d", "1..2.3", "-1.2.3.4", ""}) {
            assertFalse(bad, communication.isIpAddress(bad));
        }
        String local = communication.getLocalIpAddress();
        // The host may have no address besides loopback, so null is accepted; any address returned
        // must be a valid dotted quad and must not be loopback.
        if (local != null) {
            assertTrue(local, communication.isIpAddress(local));
            assertFalse(local, java.net.InetAddress.getByName(local).isLoopbackAddress());
        }
    }
}
