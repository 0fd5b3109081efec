/*
 * Wraps the Android Wi-Fi and connectivity services for enabling the radio, scanning, and
 * connecting to or forgetting networks by SSID. Most calls go through one WifiManager taken from
 * the constructor's Context, and the blocking methods poll that service until a target state
 * appears or two minutes pass. To connect, wifiConnect drops any live link, deletes saved profiles
 * with the same SSID, builds a configuration for the security type and hands it to addNetwork.
 * Every removal is written back with saveConfiguration. Scan results and saved networks are cached
 * by scanWifi and returned by the two list getters.
 */
package com.landicorp.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;

import java.util.List;

public class Wifi {
    Context context;
    WifiManager wifiManager;
    /**
     * Filled only by scanWifi; both list getters return null until it has run.
     */
    private List<ScanResult> wifiList;
    private List<WifiConfiguration> wifiConfigurationList;
    private static final String TAG = "landi_tag_andcomlib_Wifi";
    /**
     * Two minutes in milliseconds, the limit for both judgeWifiState and setWifiEnable.
     */
    private static final int TIMEOUT = 120000;
    /**
     * Static and volatile so that setWifiBlockJudgeExit, called from another thread, stops a
     * judgeWifiState loop on any instance; judgeWifiState sets it back to true each time it
     * starts.
     */
    private static volatile boolean isContinue = false;

    public static void setWifiBlockJudgeExit() {
        isContinue = false;
    }

    public Wifi(Context context) {
        this.context = context;
        wifiManager = GetWifiManager();
    }

    private WifiManager GetWifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns one of the WifiManager.WIFI_STATE_* codes and logs it.
     */
    public int getWifiState() {
        int state = wifiManager.getWifiState();
        Log.i(TAG, "getWifiState : " + state);
        return state;
    }

    /**
     * Uses the context passed in, not the field. Returns false when that context is null or there
     * is no Wi-Fi NetworkInfo; otherwise returns isConnected().
     */
    public boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isConnected();
            }
        }

        return false;
    }

    /**
     * Unlike isWifiConnected, this reads the connectivity service through the stored context.
     */
    public NetworkInfo.State getWifiConnectState() {
        ConnectivityManager mCM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mCM.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State state = networkInfo.getState();
        Log.i(TAG, "getWifiConnectState : " + state);
        return state;
    }

    public String getConnectSSID() {
        return wifiManager.getConnectionInfo().getSSID();
    }

    /**
     * Polls the Wi-Fi connection state every 100 ms until it equals expState; returns false when
     * two minutes pass or setWifiBlockJudgeExit clears the flag first.
     */
    public boolean judgeWifiState(NetworkInfo.State expState) {
        boolean isTrue = false;
        long beginTime = System.currentTimeMillis();
        isContinue = true;
        Log.i(TAG, "judge wifi state " + expState);
        while (((System.currentTimeMillis() - beginTime) <= TIMEOUT) && isContinue) {
            NetworkInfo.State curState = getWifiConnectState();
            if (curState == expState) {
                isTrue = true;
                break;
            }
            Sleeper.sleep(100);
        }
        return isTrue;
    }

    /**
     * Asks for the radio state only if it differs from bEnable, then polls every 500 ms for up to
     * two minutes until the state is fully ENABLED or DISABLED; transitional states keep it
     * waiting.
     */
    public boolean setWifiEnable(boolean bEnable) {
        boolean isTrue = true;
        int state;
        boolean isOpen = wifiManager.isWifiEnabled();
        // True when the current state is the opposite of the request, e.g. enabled with bEnable
        // false; if it already matches, isTrue stays true and the loop below just confirms the
        // state.
        if (isOpen == (!bEnable)) {
            isTrue = wifiManager.setWifiEnabled(bEnable);
        }
        if (isTrue) {
            long lBegin = System.currentTimeMillis();
            // From here isTrue means the target state was seen, not that the request was accepted.
            isTrue = false;
            while ((System.currentTimeMillis() - lBegin) < TIMEOUT) {
                state = wifiManager.getWifiState();
                if (bEnable) {
                    if (state == WifiManager.WIFI_STATE_ENABLED) {
                        isTrue = true;
                        break;
                    } else {
                        Sleeper.sleep(500);
                    }
                } else {
                    if (state == WifiManager.WIFI_STATE_DISABLED) {
                        isTrue = true;
                        break;
                    } else {
                        Sleeper.sleep(500);
                    }
                }
            }
        }
        Log.i(TAG, "set wifi " + (bEnable ? "Enable:" : "Disable:") + isTrue);
        return isTrue;
    }

    public boolean isWifiEnable() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Registers the profile, enables it with disableOthers true so the device prefers it, and
     * saves. A null configuration returns false without touching the service.
     */
    private boolean addNetwork(WifiConfiguration wifiConfiguration) {
        boolean isTrue = false;
        if (wifiConfiguration != null) {
            int netId = wifiManager.addNetwork(wifiConfiguration);
            Log.i(TAG, "addNetwork return netId = " + netId);
            isTrue = wifiManager.enableNetwork(netId, true);
            // The configuration only learns its id from addNetwork's return, so updateNetwork
            // needs it set first.
            wifiConfiguration.networkId = netId;
            wifiManager.updateNetwork(wifiConfiguration);
            Log.i(TAG, "enableNetwork = " + isTrue);
            wifiManager.saveConfiguration();
        }
        return isTrue;
    }

    /**
     * Derives the security code from the scan capabilities string, so the SSID and security type
     * always come from the same access point.
     */
    public boolean wifiConnect(ScanResult scanResult, String password) {
        String ssid = scanResult.SSID;
        int security = getSecurity(scanResult);
        return wifiConnect(ssid, password, security);
    }

    /**
     * Drops any live link and waits for DISCONNECTED, deletes every saved profile with this SSID,
     * then adds a new one. password must be non-null because it is compared with "".
     */
    public boolean wifiConnect(String SSID, String password, int security) {
        Log.i(TAG, "wifiConnect SSID:" + SSID + "; security:" + security);
        NetworkInfo.State state = getWifiConnectState();
        if (state == NetworkInfo.State.CONNECTED) {
            boolean isTrue = wifiManager.disconnect();
            // If disconnect itself returns false, the method does not wait and continues to the
            // removal step anyway.
            if (isTrue) {
                isTrue = judgeWifiState(NetworkInfo.State.DISCONNECTED);
                if (isTrue == false) {
                    return false;
                }
            }
        }

        // Stale profiles with the same SSID are cleared first, so only the newly built one stays
        // saved.
        boolean isTrue = removeCurrentWifiCfg(SSID);
        if (!isTrue) {
            return false;
        }

        WifiConfiguration wifiConfiguration = null;
        // An empty password always gives an open profile, whatever the security code.
        if (password.equals("")) {
            wifiConfiguration = setNoPasswordConfig(SSID);
        } else {
            // Codes follow getSecurity: 1 is WEP and 2 is WPA-PSK. For 0 and 3 the configuration
            // stays null, so addNetwork returns false.
            switch (security) {
                case 0:
                    break;
                case 1:
                    wifiConfiguration = setWepConfig(SSID, password);
                    break;
                case 2:
                    wifiConfiguration = setWapPskConfig(SSID, password);
                    break;
                case 3:
                    break;
            }
        }
        return addNetwork(wifiConfiguration);
    }

    private WifiConfiguration setWepConfig(String SSID, String password) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // WifiConfiguration expects plain-text SSIDs and keys in double quotes; without quotes
        // they are read as hex.
        wifiConfiguration.SSID = "\"" + SSID + "\"";
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        // Both OPEN and SHARED authentication are allowed, with the password in key slot 0.
        wifiConfiguration.wepKeys[0] = "\"" + password + "\"";
        return wifiConfiguration;
    }

    private WifiConfiguration setWapPskConfig(String SSID, String password) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = "\"" + SSID + "\"";
        wifiConfiguration.preSharedKey = "\"" + password + "\"";
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return wifiConfiguration;
    }

    private WifiConfiguration setNoPasswordConfig(String SSID) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = "\"" + SSID + "\"";
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return wifiConfiguration;
    }

    /**
     * Saves right after removing, so the deletion persists even if removal reported failure.
     */
    public boolean removeNetwork(int netId) {
        Log.i(TAG, "removeNetwork " + netId);
        boolean isTrue = wifiManager.removeNetwork(netId);
        wifiManager.saveConfiguration();
        return isTrue;
    }

    /**
     * Uses the network id of the current connection; with no association the connection info holds
     * -1.
     */
    public boolean removeCurrentNetwork() {
        int netId = getCurrentWifiNetID();
        boolean isTrue = removeNetwork(netId);
        Log.i(TAG, "removeCurrentNetwork " + isTrue);
        return isTrue;
    }

    /**
     * The disableNetwork result is only logged; the return value comes from disconnect alone.
     */
    public boolean disconnectWifi(int netId) {
        Log.i(TAG, "disableNetwork :" + wifiManager.disableNetwork(netId));
        boolean isTrue = wifiManager.disconnect();
        Log.i(TAG, "disconnectWifi:" + isTrue);
        return isTrue;
    }

    public int getCurrentWifiNetID() {
        return wifiManager.getConnectionInfo().getNetworkId();
    }

    /**
     * Returns true without doing anything when Wi-Fi is not CONNECTED.
     */
    public boolean disconnectCurrentWifi() {
        boolean isTestSuccess = true;
        NetworkInfo.State state;
        state = getWifiConnectState();
        if (state == NetworkInfo.State.CONNECTED) {
            isTestSuccess = disconnectWifi(getCurrentWifiNetID());
        }
        return isTestSuccess;
    }

    /**
     * startScan only requests a scan, so the lists read right after it may still hold the previous
     * scan's results.
     */
    public boolean scanWifi() {
        boolean isTrue = wifiManager.startScan();
        wifiList = wifiManager.getScanResults();
        wifiConfigurationList = wifiManager.getConfiguredNetworks();
        return isTrue;
    }

    public List<ScanResult> getWifiList() {
        return wifiList;
    }

    public List<WifiConfiguration> getWifiConfigurationList() {
        return wifiConfigurationList;
    }

	/*
     * "[WEP]" "[ESS][WPA-PSK-CCMP][WPA2-PSK-CCMP][WPS]" "[ESS][WPS]"
	 */

    public int getSecurity(ScanResult scanResult) {
        // Checks in the order WEP, PSK, EAP, giving codes 1, 2 and 3, else 0. For example
        // "[ESS][WPA-PSK-CCMP][WPA2-PSK-CCMP][WPS]" yields 2 and "[ESS][WPS]" yields 0.
        int security = 0;
        if (scanResult.capabilities.contains("WEP")) {
            security = 1;
        } else if (scanResult.capabilities.contains("PSK")) {
            security = 2;
        } else if (scanResult.capabilities.contains("EAP")) {
            security = 3;
        }

        Log.i(TAG, "ScanResult SSID " + scanResult.SSID + "security " + security);
        return security;
    }

    /**
     * Raw RSSI of the current connection in dBm.
     */
    public int getSignalPower() {
        WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
        return mWifiInfo.getRssi();
    }

    public int getSignalLev() {
        WifiInfo info = wifiManager.getConnectionInfo();
        int numberOfLevels = 5;
        // With 5 levels the result runs from 0, weakest, to 4, strongest.
        int Lev = WifiManager.calculateSignalLevel(
                info.getRssi(), numberOfLevels);
        Log.i(TAG, "Lev = " + Lev);
        return Lev;
    }

    /**
     * Compares the quoted SSID with each saved profile and removes every match, stopping at the
     * first failed removal. Returns true when nothing matches.
     */
    public boolean removeCurrentWifiCfg(String ssid) {
        boolean isTrue = true;
        List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
        ssid = "\"" + ssid + "\"";
        for (WifiConfiguration config : wifiList) {
            if (!ssid.equals(config.SSID)) {
                continue;
            }
            isTrue = removeNetwork(config.networkId);
            if (!isTrue) {
                break;
            }
        }
        return isTrue;
    }

    /**
     * Removes every saved profile in list order and stops at the first failure, so earlier
     * removals stay in effect.
     */
    public boolean removeAllWifiCfg() {
        boolean isTrue = true;
        List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : wifiList) {
            isTrue = removeNetwork(config.networkId);
            if (!isTrue) {
                break;
            }
        }
        return isTrue;
    }

    public WifiInfo getWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Only logs the id and SSID of each saved network.
     */
    public void test() {
        List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
        for (int i = 0; i < wifiList.size(); i++) {
            Log.i(TAG, "netId:" + wifiList.get(i).networkId);
            Log.i(TAG, wifiList.get(i).SSID);
        }
    }
}
