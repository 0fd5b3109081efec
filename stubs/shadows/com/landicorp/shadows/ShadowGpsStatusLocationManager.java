// Host stand-in (a Robolectric shadow) for the device's GpsStatus calls; see the class comment.
package com.landicorp.shadows;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the device's LocationManager GpsStatus calls (addGpsStatusListener, getGpsStatus)
 * as the device serves them to an app that targets SDK 22: the listener hears the GNSS status
 * events (simulated through Robolectric's ShadowLocationManager.simulateGnssStatus*) as GPS_EVENT_*
 * codes, and getGpsStatus gives the satellites of the last status. Robolectric refuses both calls
 * above SDK 30. Everything else stays Robolectric's ShadowLocationManager.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

    private final Map<GpsStatus.Listener, GnssStatus.Callback> gpsStatusCallbacks =
            new HashMap<GpsStatus.Listener, GnssStatus.Callback>();
    private GnssStatus lastStatus = new GnssStatus.Builder().build();
    private int timeToFirstFix;

    @Implementation
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        if (gpsStatusCallbacks.containsKey(listener)) {
            return true;
        }
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
            }

            @Override
            public void onStopped() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                timeToFirstFix = ttffMillis;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                lastStatus = status;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        gpsStatusCallbacks.put(listener, callback);
        // Like the device, the events arrive on the Looper of the registering thread.
        return registerGnssStatusCallback(callback, new Handler());
    }

    /** The callers pass null, so a new GpsStatus is built from the last status each time. */
    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The status argument is ignored and a new GpsStatus is always returned, unlike Android,
        // which refills and returns a non-null status passed in.
        return GpsStatus.create(lastStatus, timeToFirstFix);
    }
}
