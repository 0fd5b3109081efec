/*
 * Wraps the platform ethernet and PPPoE system services in calls that switch the wired link and
 * dial-up on and off, pick static or DHCP addressing, and read connection state. Every method
 * looks its manager up again from the stored Context, so that Context is the only shared state.
 * The set and judge methods block the calling thread, polling a state source every 100 ms for up
 * to two minutes. Static addressing works by writing system settings and then enabling ethernet,
 * and Android needs write-settings permission for those writes.
 */
package com.landicorp.andcomlib.ethernetlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.EthernetManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.PppoeManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class EthernetLib {
    /**
     * Set once by the constructor and used for every service lookup and every settings write.
     */
    Context context;
    private static final String TAG = "landi_tag_andcomlib_EthernetLib";
    /**
     * Network type passed to ConnectivityManager.getNetworkInfo, on every SDK level.
     */
    private static final int ETH_STATE_VALUE = ConnectivityManager.TYPE_ETHERNET;
    /**
     * Network type passed to ConnectivityManager.getNetworkInfo for PPPoE: 10 on API level 10
     * (GINGERBREAD_MR1) and 15 on every other level.
     */
    private static final int PPPOE_STATE_VALUE = Build.VERSION.SDK_INT
            == Build.VERSION_CODES.GINGERBREAD_MR1 ? 10 : 15;
    /**
     * Compared with the ints from EthernetManager.getEthernetState() and
     * PppoeManager.getPppoeState() in the set methods, but only DISABLED (1) and ENABLED (3) are
     * ever tested.
     */
    public static final int ETHERNET_STATE_DISABLING = 0;
    public static final int ETHERNET_STATE_DISABLED = 1;
    public static final int ETHERNET_STATE_ENABLING = 2;
    public static final int ETHERNET_STATE_ENABLED = 3;
    public static final int ETHERNET_STATE_UNKNOWN = 4;
    /**
     * Upper bound for every polling loop: 2 * 60 * 1000 = 120000 ms.
     */
    private static final int TIMEOUT = 2 * 60 * 1000;
    /**
     * The constructor logs this string and getVersion returns it.
     */
    private static final String VERSION = "1.1.2.20140414";

    /********************************************************************
     * @hide
     ********************************************************************/
    public EthernetLib(Context context) {
        this.context = context;
        Log.i(TAG, "eth lib version:" + VERSION);
    }

    /********************************************************************
     * @hide
     ********************************************************************/
    public static String getVersion() {
        return VERSION;
    }

    /********************************************************************
     * @hide
     ********************************************************************/
    private EthernetManager getEthernetManager() {
        // Looked up by service name on each call rather than cached, and cast to EthernetManager.
        return (EthernetManager) context.getSystemService("ethernet");
    }

    /********************************************************************
     * @hide
     ********************************************************************/
    private PppoeManager getPppoeManager() {
        // Looked up by service name on each call, the same way as the ethernet manager.
        return (PppoeManager) context.getSystemService("pppoe");
    }

    /**
     * @return 是否开启了以太网设备
     */
    public boolean isEthEnable() {
        EthernetManager ethManager = getEthernetManager();
        return ethManager.isEthernetEnabled();
    }

    /**
     * 设置有线网络的开关(带返回值)
     * 
     * @param Enable
     *            true打开有线网络，false关闭有线网络
     * @return 操作成功返回true，否则返回false
     */
    public boolean setEthEnable(boolean Enable) {
        // Starts as true so that when the link is already in the requested state, the switch is
        // skipped and the method goes straight to waiting for confirmation.
        boolean isTrue = true;
        EthernetManager ethManager = getEthernetManager();
        boolean isOpen = ethManager.isEthernetEnabled();
        // Reading the current state first avoids a setEthernetEnabled call that would change
        // nothing.
        if (isOpen == Enable) {
        } else {
            isTrue = ethManager.setEthernetEnabled(Enable);
        }
        // The wait runs only after an accepted request or no request at all; a refused request
        // returns false at once, without polling.
        if (isTrue == true) {
            long lBegin = System.currentTimeMillis();
            // Reset so the result becomes true only if the target state is actually seen before
            // TIMEOUT.
            isTrue = false;
            // Polls every 100 ms. For example, if the state reaches ENABLED (3) after 2.5 s the
            // loop ends after about 25 polls, and if it never does the method returns false after
            // 120000 ms.
            while (System.currentTimeMillis() - lBegin < TIMEOUT) {
                int status = ethManager.getEthernetState();
                if (Enable) {
                    if (status == ETHERNET_STATE_ENABLED) {
                        isTrue = true;
                        break;
                    }
                    sleep(100);
                } else {
                    if (status == ETHERNET_STATE_DISABLED) {
                        isTrue = true;
                        break;
                    }
                    sleep(100);
                }
            }
        }
        Log.i(TAG, "set eth " + (Enable ? "Enable:" : "Disable:") + isTrue);
        return isTrue;
    }

    /**
     * 获取有线网卡的连接状态
     * <p>
     * <b>系统接口</b>
     * 
     * @return 返回EthernetManager类中定义的以太网状态的值
     */
    public int getEthernetState() {
        EthernetManager ethernetManager = getEthernetManager();
        int ethState = ethernetManager.getEthernetState();
        Log.i(TAG, "getEthernetState = " + ethState);
        return ethState;
    }

    /**
     * 判断有线网络是否连接成功
     * <p>
     * 可作为有线网络连接设备端连接成功与否的条件
     * 
     * @param expState
     *            State.CONNECTED表示设备连接上，State.DISCONNECTED表示设备断开连接
     * @return true表示满足expState定义的有线网络的状态，false表示不满足
     */
    public boolean judgeEthConnectState(State expState) {
        // Stays false unless expState is seen. The timeout check comes before each read, so the
        // state is read at least once.
        boolean isTrue = false;
        long beginTime = System.currentTimeMillis();
        // Each poll goes through getEthConnectState, so it also writes one info log line every 100
        // ms.
        while (true) {
            // The test is strictly greater than, so a read made at exactly 120000 ms still counts,
            // as with the <= bound in judgePppoeConnectState.
            if (System.currentTimeMillis() - beginTime > TIMEOUT) {
                Log.w(TAG, "judgeEthConnectState timeout");
                return isTrue;
            }
            State curState = getEthConnectState();
            if (curState == expState) {
                break;
            }
            sleep(100);
        }
        isTrue = true;
        return isTrue;
    }

    /**
     * 
     * @return true is enable, false is disable
     */
    public boolean isPppoeEnabled() {
        PppoeManager pppoeManager = getPppoeManager();
        return pppoeManager.isPppoeEnabled();
    }

    /**
     * 设置拨号的开关(带返回值)
     * 
     * @param Enable
     *            true打开拨号器，false关闭拨号器
     * @return 操作成功返回true, 否则返回false
     * @see PppoeManager#setPppoeEnabled(boolean)
     */
    public boolean setPppoeEnable_system(boolean Enable) {
        // Same check-switch-wait flow as setEthEnable, except that the request and the polled
        // state both come from PppoeManager.
        boolean isTrue = true;
        PppoeManager pppoeManager = getPppoeManager();
        boolean isOpen = pppoeManager.isPppoeEnabled();
        if (isOpen == Enable) {
        } else {
            isTrue = pppoeManager.setPppoeEnabled(Enable);
        }

        if (isTrue == true) {
            long lBegin = System.currentTimeMillis();
            isTrue = false;
            while (System.currentTimeMillis() - lBegin < TIMEOUT) {
                // The PPPoE state is compared with the ETHERNET_STATE_* constants, so success
                // means getPppoeState returned 3 when enabling or 1 when disabling.
                int status = pppoeManager.getPppoeState();
                if (Enable) {
                    if (status == ETHERNET_STATE_ENABLED) {
                        isTrue = true;
                        break;
                    }
                    sleep(100);
                } else {
                    if (status == ETHERNET_STATE_DISABLED) {
                        isTrue = true;
                        break;
                    }
                    sleep(100);
                }
            }
        }
        Log.i(TAG, "set pppoe " + (Enable ? "Enable:" : "Disable:") + isTrue);
        return isTrue;
    }

    /**
     * Pauses between polls. An InterruptedException is printed and not rethrown, so the calling
     * loop keeps going until it sees a match or reaches its timeout.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取有线设备的连接状态
     * 
     * @return 有线以太网的网络状态，定义在{@link android.net.NetworkInfo.State}中,通常做法是判断当前是否已经连接：CONNECTED
     * @see android.net.NetworkInfo.State
     */
    public State getEthConnectState() {
        ConnectivityManager mCM = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for the TYPE_ETHERNET entry; getState reduces it to the coarse NetworkInfo.State,
        // such as CONNECTED or DISCONNECTED.
        NetworkInfo networkInfo = mCM.getNetworkInfo(ETH_STATE_VALUE);
        State state = networkInfo.getState();
        Log.i(TAG, "getEthConnectState:" + state + " ; ordinal:" + state.ordinal());
        return state;
    }

    /**
     * 静态以太网连接
     * 
     * @param ethStaticIp
     *            要设置的ip地址
     * @param ethMask
     *            要设置的子网掩码
     * @param ethGateway
     *            要设置的网关地址
     * @param ethDns
     *            要设置的DNS地址
     * @param ethDns1
     *            要设置的另一个DNS地址,作为备份
     * @return 操作成功返回true
     */
    public boolean ethStaticIpConnect(String ethStaticIp, String ethMask, String ethGateway,
            String ethDns, String ethDns1) {
        EthernetManager ethernetManager = getEthernetManager();
        // Raises the static-IP flag and then stores each address as a plain string; the values are
        // not checked for format here.
        Settings.System.putInt(context.getContentResolver(), "ethernet_use_static_ip", 1);
        Settings.System.putString(context.getContentResolver(), "ethernet_static_ip", ethStaticIp);
        Settings.System
                .putString(context.getContentResolver(), "ethernet_static_netmask", ethMask);
        Settings.System
                .putString(context.getContentResolver(), "ethernet_static_gateway", ethGateway);
        Settings.System.putString(context.getContentResolver(), "ethernet_static_dns1", ethDns);
        Settings.System.putString(context.getContentResolver(), "ethernet_static_dns2", ethDns1);
        // Enabling comes after all the settings are written, so the request is made with the new
        // values already stored. The return value is only that request's result; nothing waits for
        // a connection.
        boolean isTrue = ethernetManager.setEthernetEnabled(true);
        Log.i(TAG, "ethStaticIpConnect(): " + isTrue);
        return isTrue;
    }

    /**
     * 动态分配地址的以太网连接
     * <p>
     * 如果之前静态连接之后要还原成dhcp的方式，就调用此函数
     * 
     * @return true表示连接成功，false表示连接失败
     */
    public boolean ethDhcpConnect() {
        EthernetManager ethernetManager = getEthernetManager();
        // Setting the flag to 0 selects DHCP. The stored static addresses stay in settings
        // untouched.
        Settings.System.putInt(context.getContentResolver(), "ethernet_use_static_ip", 0);
        // Returns without waiting; judgeEthConnectState can be used afterwards to wait for
        // CONNECTED.
        boolean isTrue = ethernetManager.setEthernetEnabled(true);
        Log.i(TAG, "ethDhcpConnect(): " + isTrue);
        return isTrue;
    }

    /**
     * 
     * @return 如果断开成功, 或者设备本身不是CONNECTED状态, 为true.
     */
    public boolean disconnectEth() {
        boolean isTestSuccess = true;
        EthernetManager etherManager = getEthernetManager();
        // Only a CONNECTED link is disconnected. Any other state, CONNECTING included, counts as
        // done and returns true.
        if (getEthConnectState() == State.CONNECTED) {
            isTestSuccess = etherManager.disconnect();
        }
        Log.i(TAG, "disconnectEth = " + isTestSuccess);
        return isTestSuccess;
    }

    /**
     * 以太网设置PPPOE连接
     * 
     * @param ethPppoeName
     *            要设置的拨号用户名
     * @param ethPppoePassword
     *            要设置的拨号密码
     * @return 操作成功返回true
     */
    public boolean pppoeConnect(String ethPppoeName, String ethPppoePassword) {
        PppoeManager pppoeManager = getPppoeManager();
        // The credentials must be stored before enabling. If storing fails, enabling is skipped
        // and false is returned.
        boolean isTrue = pppoeManager.setPppoeAccount(ethPppoeName, ethPppoePassword);
        if (isTrue) {
            // Returns the result of the enable request without waiting; judgePppoeConnectState can
            // wait for CONNECTED.
            isTrue = pppoeManager.setPppoeEnabled(true);
        } else {
            Log.i(TAG, "setPppoeAccount(pppoeName, pppoePassword) err");
        }

        Log.i(TAG, "pppoeConnect(): " + isTrue);
        return isTrue;
    }

    /**
     * 获取pppoe连接状态
     * <p>
     * <b>系统接口</b>
     * 
     * @return State.CONNECTED表示连上了，State.DISCONNECTED表示无连接
     */
    public NetworkInfo.State getPppoeConnectState() {
        ConnectivityManager mCM = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Uses PPPOE_STATE_VALUE, so the network type queried depends on the SDK level. Unlike
        // getEthConnectState, this method writes no log.
        NetworkInfo networkInfo = mCM.getNetworkInfo(PPPOE_STATE_VALUE);
        State state = networkInfo.getState();
        return state;
    }

    /**
     * 判断pppoe是否连接成功
     * <p>
     * 可作为pppoe连接端连接成功与否的条件
     * 
     * @param expState
     *            State.CONNECTED表示设备连接上，State.DISCONNECTED表示设备断开连接
     * @return true表示满足expState定义的pppoe的状态，false表示不满足
     */
    public boolean judgePppoeConnectState(NetworkInfo.State expState) {
        boolean isTrue = false;
        long beginTime = System.currentTimeMillis();
        // Reads the state every 100 ms for up to 120000 ms, returning true on the first match and
        // false when time runs out.
        while (System.currentTimeMillis() - beginTime <= TIMEOUT) {
            NetworkInfo.State curState = getPppoeConnectState();
            if (curState == expState) {
                isTrue = true;
                break;
            }
            sleep(100);
        }
        return isTrue;
    }

    /**
     * @hide
     * @return 如果断开成功, 或者设备本身不是CONNECTED状态, 为true.
     */
    public boolean disconnectPppoe() {
        boolean isTestSuccess = true;
        PppoeManager pppoeManager = getPppoeManager();
        // Same rule as disconnectEth: only a CONNECTED PPPoE link is torn down, and any other
        // state returns true.
        if (getPppoeConnectState() == State.CONNECTED) {
            isTestSuccess = pppoeManager.disconnect();
        }
        Log.i(TAG, "disconnectPppoe = " + isTestSuccess);
        return isTestSuccess;
    }

    /** @hide */
    public int getEthernetIfaceState() {
        // From here to the end, each method hands its call straight to a newly looked-up manager,
        // with no logging and no waiting.
        return getEthernetManager().getEthernetIfaceState();
    }

    /** @hide */
    public int getEthernetCarrierState() {
        return getEthernetManager().getEthernetCarrierState();
    }

    /*
     * @hide
     */
    public String getEthernetIfaceName() {
        return getEthernetManager().getEthernetIfaceName();
    }

    /** @hide */
    public String getEthernetHwaddr(String iface) {
        return getEthernetManager().getEthernetHwaddr(iface);
    }

    /** @hide */
    public DhcpInfo getDhcpInfo() {
        return getEthernetManager().getDhcpInfo();
    }

    /** @hide */
    public boolean setupPppoe(String user, String iface, String dns1, String dns2, String password) {
        // Forwards the arguments unchanged; it does not enable PPPoE or wait for a session, unlike
        // pppoeConnect.
        return getPppoeManager().setupPppoe(user, iface, dns1, dns2, password);
    }

    /** @hide */
    public boolean startPppoe() {
        return getPppoeManager().startPppoe();
    }

    /** @hide */
    public boolean stopPppoe() {
        return getPppoeManager().stopPppoe();
    }

    /*
     * @hide
     */
    public String getPppoePhyIface() {
        return getPppoeManager().getPppoePhyIface();
    }
}
