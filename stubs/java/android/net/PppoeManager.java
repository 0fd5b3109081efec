/*
 * Stand-in for the POS device's vendor framework service "pppoe" (android.net.PppoeManager), which
 * the public Android SDK does not have. It keeps the dial-up state in memory so EthernetLib's
 * calls compile and run; no link is dialled.
 */
package android.net;

public class PppoeManager {

    public static final int PPPOE_STATE_DISABLED = 1;
    public static final int PPPOE_STATE_ENABLED = 3;

    private boolean enabled;
    private boolean connected;
    private String user;
    private String password;
    private String iface = "eth0";

    public boolean isPppoeEnabled() {
        return enabled;
    }

    public boolean setPppoeEnabled(boolean enable) {
        enabled = enable;
        connected = enable && user != null;
        return true;
    }

    public int getPppoeState() {
        return enabled ? PPPOE_STATE_ENABLED : PPPOE_STATE_DISABLED;
    }

    public boolean setPppoeAccount(String user, String password) {
        if (user == null || user.isEmpty() || password == null) {
            return false;
        }
        this.user = user;
        this.password = password;
        return true;
    }

    public boolean disconnect() {
        connected = false;
        return true;
    }

    public boolean setupPppoe(String user, String iface, String dns1, String dns2, String password) {
        this.iface = iface;
        return setPppoeAccount(user, password);
    }

    public boolean startPppoe() {
        connected = user != null;
        return connected;
    }

    public boolean stopPppoe() {
        return disconnect();
    }

    public String getPppoePhyIface() {
        return iface;
    }
}
