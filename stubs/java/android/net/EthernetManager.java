/*
 * Stand-in for the vendor members of the POS device's android.net.EthernetManager, which the public
 * Android SDK lacks. It keeps the adapter state in memory so EthernetLib compiles; at run time on
 * the host the framework's own android.net.EthernetManager is loaded instead.
 */
package android.net;

public class EthernetManager {

    public static final int ETHERNET_STATE_DISABLED = 1;
    public static final int ETHERNET_STATE_ENABLED = 3;

    private boolean enabled;
    private final DhcpInfo dhcpInfo = new DhcpInfo();

    public boolean isEthernetEnabled() {
        return enabled;
    }

    public boolean setEthernetEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public int getEthernetState() {
        return enabled ? ETHERNET_STATE_ENABLED : ETHERNET_STATE_DISABLED;
    }

    public boolean disconnect() {
        return true;
    }

    public int getEthernetIfaceState() {
        return enabled ? 1 : 0;
    }

    public int getEthernetCarrierState() {
        return enabled ? 1 : 0;
    }

    public String getEthernetIfaceName() {
        return "eth0";
    }

    public String getEthernetHwaddr(String iface) {
        return "00:00:00:00:00:00";
    }

    public DhcpInfo getDhcpInfo() {
        return dhcpInfo;
    }
}
