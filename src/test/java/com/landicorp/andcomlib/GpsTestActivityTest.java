/*
 * Opens the GPS screen with AndComLib's system permission flag set and checks its buttons. readSMS
 * turns GPS off, sendMMS then reports that GPS is not on, and sendSMS turns it on again. After
 * sendMMS starts, a simulated fix must appear as one longitude and latitude line. The flag is
 * static, so tearDown clears it for the tests that follow.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.landicorp.config.AndComLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The GPS screen, opened by an explicit Intent (no home row leads to it). */
@RunWith(RobolectricTestRunner.class)
public class GpsTestActivityTest {

    private Activity screen;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndComLib.setSystemPermission(true);
    }

    @After
    public void tearDown() {
        AndComLib.setSystemPermission(false);
    }

    private String shown() {
        // Idling the main looper runs posted work first, so the text read includes what the click
        // or location update scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(R.id.gprResultView)).getText().toString();
    }

    /**
     * Returns the result text as it stands just after the click, which the assertions compare
     * directly.
     */
    private String click(int button) {
        screen.findViewById(button).performClick();
        return shown();
    }

    @Test
    public void buttonsSwitchGpsAndBeginShowsTheFixEachSecond() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager locationManager =
                (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        screen = AppStart.open(new Intent().setClassName(app, GpsTestActivity.class.getName()));

        assertEquals("关闭GPS", click(R.id.readSMS));
        assertFalse(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        assertEquals("GPS未打开", click(R.id.sendMMS));
        assertEquals("打开GPS", click(R.id.sendSMS));
        assertTrue(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

        click(R.id.sendMMS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.5);
        location.setLongitude(121.25);
        // The shadow location manager hands this fix to the GPS listeners the screen registered.
        shadowOf(locationManager).simulateLocation(location);
        String line = "";
        // The line is updated over time, so the text is re-read every 50 ms for at most 5 s until
        // it starts with longitude 121.25.
        for (long end = System.currentTimeMillis() + 5000; !line.startsWith("经度：121.25")
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            line = shown();
        }
        // Longitude comes before latitude, split by "; ", and the line ends with \r\n.
        assertEquals("经度：121.25; 纬度：31.5\r\n", line);
        // Stop is clicked last so the screen's GPS updates end with the test.
        click(R.id.stopGps);
    }
}
