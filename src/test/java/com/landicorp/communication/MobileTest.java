/*
 * Tests Mobile's data switch, airplane mode, phone state listener and radio queries against a
 * shadowed TelephonyManager. Setup binds that manager to the default data subscription, so changes
 * made through radio are what Mobile reads; changes the code waits for come from WifiTest.later
 * after a short delay. The after hook clears the system-permission flag, so the airplane-mode path
 * of one test does not carry into the next. signal and serviceState build the values fed to the
 * listener.
 */
package com.landicorp.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.landicorp.config.AndComLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobileTest {

    private Application app;
    private ShadowTelephonyManager radio;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        radio = shadowOf(tm);
        radio.setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
    }

    @After
    public void dropPermission() {
        AndComLib.setSystemPermission(false);
    }

    static SignalStrength signal(CellSignalStrengthCdma cdma, CellSignalStrengthGsm gsm) {
        // SignalStrength takes one value per radio technology; callers here set only CDMA and GSM,
        // and the rest keep their default values.
        return new SignalStrength(cdma, gsm, new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(), new CellSignalStrengthNr());
    }

    static ServiceState serviceState(int state) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        return serviceState;
    }

    @Test
    public void mobileDataAirplaneModeAndRadioInfo() throws Exception {
        Mobile mobile = new Mobile(app);
        // Mobile data: the device turns it on and the link comes up a little later.
        WifiTest.later(() -> radio.setDataEnabled(true));
        assertTrue(mobile.setMobileDataEnabled(true));
        assertTrue(mobile.getMobileDataEnabled());
        WifiTest.later(() -> radio.setDataState(TelephonyManager.DATA_CONNECTED));
        // The data state turns connected about 200 ms after it is scheduled, so the time counted
        // until it appears is at least 100.
        assertTrue(mobile.getConnectOrDisConnectTime(TelephonyManager.DATA_CONNECTED) >= 100);
        assertTrue(mobile.judgeGetDataState(TelephonyManager.DATA_CONNECTED));
        WifiTest.later(() -> radio.setDataEnabled(false));
        assertTrue(mobile.setMobileDataEnabled(false));

        // Airplane mode with system permission: the global setting and one broadcast.
        AndComLib.setSystemPermission(true);
        // Called twice, yet exactly one broadcast is expected below, so asking again for the mode
        // already set sends nothing more.
        mobile.setAirPhone(true);
        mobile.setAirPhone(true);
        assertTrue(mobile.isAirplaneModeOn());
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("state", false));

        // The phone state listener follows service state and signal.
        mobile.registerPhoneStateListener();
        // With the listener registered, STATE_POWER_OFF is taken as airplane mode having taken
        // effect, and STATE_IN_SERVICE as the SIM having registered.
        radio.setServiceState(serviceState(ServiceState.STATE_POWER_OFF));
        assertTrue(mobile.judgeAirPhoneEnableSuc());
        radio.setServiceState(serviceState(ServiceState.STATE_IN_SERVICE));
        assertTrue(mobile.isSimRegisterSuc());
        radio.setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
        // GSM at -89 dBm with bit error rate 0 and timing advance Integer.MAX_VALUE; on a GPRS
        // network that -89 is reported and maps to level 4.
        radio.setSignalStrength(signal(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-89, 0, Integer.MAX_VALUE)));
        assertEquals(-89, mobile.getSignalStrength());
        assertEquals(4, mobile.getSignalLev());

        // SIM, operator and cell.
        radio.setSimSerialNumber("89860012345678901234");
        radio.setNetworkOperator("46000");
        GsmCellLocation cell = new GsmCellLocation();
        // LAC 4660 and CID 22136 come back unchanged from the cell location.
        cell.setLacAndCid(4660, 22136);
        radio.setCellLocation(cell);
        assertEquals("89860012345678901234", mobile.getSimSerialNumber());
        assertEquals("46000", mobile.getNetworkOperator());
        assertEquals(4660, mobile.getLac());
        assertEquals(22136, mobile.getCid());
    }

    /**
     * Airplane mode without system permission goes to the unbound service and writes nothing;
     * signal levels of CDMA, EVDO and unknown networks; no cell and no neighbours; a state already
     * there on the first poll counts 0 ms.
     */
    @Test
    public void signalLevelsAndMissingRadioData() throws Exception {
        Mobile mobile = new Mobile(app);
        mobile.setAirPhone(true);
        assertFalse(mobile.isAirplaneModeOn());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        mobile.registerPhoneStateListener();
        // The CDMA arguments are CDMA dBm -90, CDMA Ec/Io -100, EVDO dBm -70, EVDO Ec/Io -100 and
        // EVDO SNR 5; on a CDMA network the level is 2, and on EVDO_A the EVDO -70 is reported
        // with level 3.
        CellSignalStrengthCdma cdma = new CellSignalStrengthCdma(-90, -100, -70, -100, 5);
        radio.setNetworkType(TelephonyManager.NETWORK_TYPE_CDMA);
        radio.setSignalStrength(signal(cdma, new CellSignalStrengthGsm()));
        assertEquals(2, mobile.getSignalLev());
        radio.setNetworkType(TelephonyManager.NETWORK_TYPE_EVDO_A);
        radio.setSignalStrength(signal(cdma, new CellSignalStrengthGsm()));
        assertEquals(-70, mobile.getSignalStrength());
        assertEquals(3, mobile.getSignalLev());
        // No signal is set again here: with an unknown network type no level is mapped, so the
        // result is 0.
        radio.setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        assertEquals(0, mobile.getSignalLev());

        // With no cell location, both LAC and CID come back as -1.
        radio.setCellLocation(null);
        assertEquals(-1, mobile.getLac());
        assertEquals(-1, mobile.getCid());
        assertNull(mobile.getNeighboringCellInfo());

        radio.setDataState(TelephonyManager.DATA_DISCONNECTED);
        // The state is already DATA_DISCONNECTED at the first poll, so the counted time is 0.
        assertEquals(0, mobile.getConnectOrDisConnectTime(TelephonyManager.DATA_DISCONNECTED));
    }
}
