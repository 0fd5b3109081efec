/*
 * Tests GPS and GpsExpand under Robolectric by driving the shadow LocationManager. Simulated
 * locations and GnssStatus events are delivered, and the main looper is idled so the callbacks run
 * before anything is read. setUp grants the library's system permission flag through a static
 * call, and tearDown clears it so it does not carry into other tests. The checks cover following
 * updates until stopGps, the permission gate on setGpsOpen, and GpsExpand's command codes and info
 * struct.
 */
package com.landicorp.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.landicorp.config.AndComLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GPSTest {

    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        AndComLib.setSystemPermission(true);
    }

    @After
    public void tearDown() {
        AndComLib.setSystemPermission(false);
    }

    /** The satellites the receiver sees: prn i+1 with SNR 20+i, used in the fix as given. */
    private void satellites(boolean... usedInFix) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 0; i < usedInFix.length; i++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 20f + i, 45f, 180f, true,
                    true, usedInFix[i], false, 0f, false, 0f);
        }
        // Idling after the simulated event delivers the callback on the main looper before the
        // test reads the values.
        shadowOf(locationManager).simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(Location location) {
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startGpsFollowsTheFixAndSatellitesUntilStopped() {
        GPS gps = new GPS(app);
        gps.setGpsOpen(false);
        assertFalse(gps.isGpsOpen());
        gps.setGpsOpen(true);
        assertTrue(gps.isGpsOpen());

        // After startGps, the location and satellite events below reach the gps getters.
        gps.startGps();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.5125);
        location.setLongitude(121.25);
        location.setAltitude(12.5);
        location.setSpeed(3f);
        location.setBearing(90f);
        location.setAccuracy(5f);
        location.setTime(1420000000000L);
        fix(location);
        satellites(true, false, true);

        assertEquals(31.5125, gps.getLatitude(), 0);
        assertEquals(121.25, gps.getLongitude(), 0);
        assertEquals(12.5, gps.getAltitude(), 0);
        assertEquals(3f, gps.getSpeed(), 0);
        assertEquals(90f, gps.getBearing(), 0);
        assertEquals(5f, gps.getAccuracy(), 0);
        assertEquals(1420000000000L, gps.getTime());
        // Three satellites are seen and two are used, following the flags passed above.
        assertEquals(3, gps.getSatelliteNum());
        assertEquals(2, gps.getFixNum());

        // After stopGps a blank location leaves the latitude at 31.5125, but the satellite counts
        // still follow the next status: 1 seen, 0 used.
        gps.stopGps();
        fix(new Location(LocationManager.GPS_PROVIDER));
        assertEquals(31.5125, gps.getLatitude(), 0);
        satellites(false);
        assertEquals(1, gps.getSatelliteNum());
        assertEquals(0, gps.getFixNum());
    }

    @Test
    public void setGpsOpenWritesTheSettingOnlyWithSystemPermission() {
        GPS gps = new GPS(app);
        AndComLib.setSystemPermission(false);
        // The request goes to the system service, which nothing has bound here.
        gps.setGpsOpen(false);
        assertTrue(gps.isGpsOpen());
        AndComLib.setSystemPermission(true);
        // With the flag set, the setting is written directly and the shadow provider turns off.
        gps.setGpsOpen(false);
        assertFalse(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void gpsExpandSwitchesGpsAndHandsTheSatelliteInfoBack() {
        GpsExpand expand = new GpsExpand(app);
        // GPS down, GPS up and cold start each return EM_SUCCESS; cold start leaves the provider
        // enabled.
        assertEquals(GpsExpand.EM_SUCCESS, expand.EA_ucGpsExpand(GpsExpand.EM_CMD_GPSDOWN, null));
        assertFalse(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        assertEquals(GpsExpand.EM_SUCCESS, expand.EA_ucGpsExpand(GpsExpand.EM_CMD_GPSUP, null));
        assertTrue(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        assertEquals(GpsExpand.EM_SUCCESS, expand.EA_ucGpsExpand(GpsExpand.EM_START_COLD, null));
        assertTrue(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        // The named commands listed here are rejected with EM_ERRPARAM, while the raw code 4 is
        // answered with EM_ERROR.
        for (int unsupported : new int[] {GpsExpand.EM_START_WARM, GpsExpand.EM_START_HOT,
                GpsExpand.EM_CMD_GPSRST, GpsExpand.EM_CMD_AGPS, GpsExpand.EM_CMD_SETPROTO}) {
            assertEquals(GpsExpand.EM_ERRPARAM, expand.EA_ucGpsExpand(unsupported, null));
        }
        assertEquals(GpsExpand.EM_ERROR, expand.EA_ucGpsExpand(4, null));

        // before any satellite event, in a zone east of UTC: no satellites, the time in UTC
        Object[] out = new Object[1];
        TimeZone zone = TimeZone.getDefault();
        // Asia/Shanghai is UTC+8, so a local-time conversion of time 0 would give hour 8; the old
        // zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            assertEquals(GpsExpand.EM_SUCCESS, expand.EA_ucGpsExpand(GpsExpand.EM_CMD_GPSGETINFO, out));
        } finally {
            TimeZone.setDefault(zone);
        }
        GpsExpand.ET_GPS_INFO_STRUCT info = (GpsExpand.ET_GPS_INFO_STRUCT) out[0];
        assertEquals(0, info.total_satel);
        // no fix yet: the time is 0, midnight of 1 January 1970 in UTC
        assertEquals(0, info.utc_time.hour);
        // The year is stored as years since 1900, so 1970 appears as 70.
        assertEquals(70, info.utc_data.year);

        // Twenty-four satellites, none of them used: total_satel counts every satellite seen, not
        // just the used ones.
        satellites(new boolean[24]);
        assertEquals(GpsExpand.EM_SUCCESS, expand.EA_ucGpsExpand(GpsExpand.EM_CMD_GPSGETINFO, out));
        assertEquals(24, ((GpsExpand.ET_GPS_INFO_STRUCT) out[0]).total_satel);

        satellites(true, false, true);
        assertEquals(GpsExpand.EM_SUCCESS, expand.EA_ucGpsExpand(GpsExpand.EM_CMD_GPSGETINFO, out));
        info = (GpsExpand.ET_GPS_INFO_STRUCT) out[0];
        assertEquals(3, info.total_satel);
        assertEquals(2, info.used_satel);
        // satel[1] is the second satellite (prn 2, SNR 21), and satel[3] is null because only
        // three slots are filled.
        assertEquals(2, info.satel[1].number);
        assertEquals(21f, info.satel[1].SNR, 0);
        assertNull(info.satel[3]);
        // Nothing has started location updates for it: no fix.
        assertEquals('B', info.status);
    }
}
