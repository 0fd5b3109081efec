// Host stand-in (a Robolectric shadow) for the device's secure location-provider setting; see the class comment.
package com.landicorp.shadows;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stands in for the device's Settings.Secure location-provider calls (isLocationProviderEnabled,
 * setLocationProviderEnabled) as the device serves them to an app that targets SDK 22: the secure
 * setting switches the provider on or off in the LocationManager. At SDK 35 the setter does nothing
 * and the reader asks a location service the host lacks. Everything else stays Robolectric's
 * ShadowSettings.ShadowSecure.
 */
@Implements(Settings.Secure.class)
public class ShadowGpsProviderSecureSettings extends ShadowSettings.ShadowSecure {

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    @Implementation
    protected static boolean isLocationProviderEnabled(ContentResolver cr, String provider) {
        return locationManager().isProviderEnabled(provider);
    }

    /**
     * The ContentResolver is ignored and no permission is checked, unlike Android, where changing
     * this secure setting needs WRITE_SECURE_SETTINGS.
     */
    @Implementation
    protected static void setLocationProviderEnabled(ContentResolver cr, String provider,
            boolean enabled) {
        ((ShadowLocationManager) Shadow.extract(locationManager()))
                .setProviderEnabled(provider, enabled);
    }
}
