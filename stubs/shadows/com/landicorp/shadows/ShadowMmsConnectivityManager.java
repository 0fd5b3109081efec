// Host stand-in (a Robolectric shadow) for the carrier's MMS network; see the class comment.
package com.landicorp.shadows;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.internal.telephony.PhoneConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for the carrier's MMS network behind the legacy ConnectivityManager calls that the
 * device honours for an app that targets SDK 22 (startUsingNetworkFeature, requestRouteToHost,
 * stopUsingNetworkFeature) and that fail on the host. The state of the MMS network is the
 * NetworkInfo of TYPE_MOBILE_MMS that the test sets through ShadowConnectivityManager.setNetworkInfo
 * (the test also sends the connectivity broadcast, as the device does). Everything else stays
 * Robolectric's ShadowConnectivityManager.
 */
@Implements(ConnectivityManager.class)
public class ShadowMmsConnectivityManager extends ShadowConnectivityManager {

    private final Set<String> featureUsers = new HashSet<String>();

    private static int featureNetworkType(int networkType, String feature) {
        if (networkType == ConnectivityManager.TYPE_MOBILE && "enableMMS".equals(feature)) {
            return ConnectivityManager.TYPE_MOBILE_MMS;
        }
        return networkType;
    }

    /** 0 when the feature's network is already connected, else 1: the request is under way. */
    @Implementation
    protected int startUsingNetworkFeature(int networkType, String feature) {
        featureUsers.add(networkType + ":" + feature);
        NetworkInfo info = getNetworkInfo(featureNetworkType(networkType, feature));
        // Nothing is brought up here, unlike Android, which starts connecting the feature's
        // network; the test marks TYPE_MOBILE_MMS connected itself.
        return info != null && info.isConnected()
                ? PhoneConstants.APN_ALREADY_ACTIVE : PhoneConstants.APN_REQUEST_STARTED;
    }

    /** A host route exists only over a connected network. */
    @Implementation
    protected boolean requestRouteToHost(int networkType, int hostAddress) {
        // hostAddress is ignored and no route is added, unlike Android, which adds a route to that
        // host over the given network.
        NetworkInfo info = getNetworkInfo(networkType);
        return info != null && info.isConnected();
    }

    /** The last user of a feature takes its network down. */
    @Implementation
    protected int stopUsingNetworkFeature(int networkType, String feature) {
        if (featureUsers.remove(networkType + ":" + feature)) {
            int type = featureNetworkType(networkType, feature);
            setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        return 1;
    }
}
