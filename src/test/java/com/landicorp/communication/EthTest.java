/*
 * Tests Eth's PPPoE and Ethernet calls on a host made to look like a Landi device that has a
 * "pppoe" system service. Link state is faked as ConnectivityManager network info set by setLink,
 * and state changes the code waits for are made after a delay on another thread through
 * WifiTest.later. landiDevice is also used by CommunicationTest.
 */
package com.landicorp.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.PppoeManager;
import android.os.Environment;

import com.landicorp.andcomlib.ethernetlib.EthernetLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Eth on a Landi device whose vendor "pppoe" service is the stand-in. The Ethernet half of the
 * vendor framework cannot run here (android-all's own EthernetManager is loaded).
 */
@RunWith(RobolectricTestRunner.class)
public class EthTest {

    /**
     * Type ids under which setLink stores the fake network info; Eth reads link state under the
     * same ids.
     */
    static final int TYPE_ETHERNET = 9;
    static final int TYPE_PPPOE = 15;

    private Application app;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        landiDevice(app, new PppoeManager());
    }

    /** Makes the host a Landi device whose "pppoe" service is the given one. */
    static void landiDevice(Application app, PppoeManager pppoe) {
        ShadowBuild.setManufacturer("LANDI");
        shadowOf(app).setSystemService("pppoe", pppoe);
    }

    static void setLink(Application app, int type, State state) {
        // Only CONNECTED maps to the connected detailed state; every other State is stored with
        // DISCONNECTED detail, while the coarse State is kept as given.
        NetworkInfo.DetailedState detail = state == State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(app.getSystemService(ConnectivityManager.class))
                .setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state));
    }

    @Test
    public void pppoeDialsWaitsAndHangsUp() throws Exception {
        Eth eth = new Eth(app);
        assertTrue(eth.setPppoeEnable(true));
        assertTrue(eth.setPppoeEnable(false));
        // The link is marked down before dialing, so the connected state seen next can only come
        // from the delayed change.
        setLink(app, TYPE_PPPOE, State.DISCONNECTED);
        assertTrue(eth.pppoeConnect("user01", "pass01"));
        WifiTest.later(() -> setLink(app, TYPE_PPPOE, State.CONNECTED));
        // judgePppoeConnectState returns true once the delayed setLink marks PPPoE connected, and
        // the state read after it is CONNECTED.
        assertTrue(eth.judgePppoeConnectState(State.CONNECTED));
        assertEquals(State.CONNECTED, eth.getPppoeConnectState());
        assertTrue(eth.disconnectPppoe());

        assertTrue(eth.setupPppoe("user01", "eth1", "192.0.2.53", "192.0.2.54", "pass01"));
        assertEquals("eth1", eth.getPppoePhyIface());
        assertTrue(eth.startPppoe());
        assertTrue(eth.stopPppoe());

        // The Ethernet link state comes from ConnectivityManager; a link that is not up needs no
        // disconnect.
        setLink(app, TYPE_ETHERNET, State.DISCONNECTED);
        assertTrue(eth.judgeEthConnectState(State.DISCONNECTED));
        assertTrue(eth.disconnectEth());
    }

    /** A rejected account dials nothing; a switch that refuses reports failure. */
    @Test
    public void rejectedAccountAndRefusedSwitch() throws Exception {
        Eth eth = new Eth(app);
        // An empty user name is rejected before anything is dialed, so PPPoE is still disabled
        // afterwards.
        assertFalse(eth.pppoeConnect("", "pass01"));
        assertFalse(new EthernetLib(app).isPppoeEnabled());

        // Installing a pppoe service whose setPppoeEnabled always returns false makes a new Eth
        // report the enable as failed.
        landiDevice(app, new PppoeManager() {
            @Override
            public boolean setPppoeEnabled(boolean enable) {
                return false;
            }
        });
        assertFalse(new Eth(app).setPppoeEnable(true));
    }
}
