/*
 * Wraps EthernetLib to switch and query wired ethernet and PPPoE. The library is created only when
 * SystemLib.checkLandiDevice() passes. Without it, setEthEnable and setPppoeEnable return false,
 * while the other methods call it directly and so need such a device. The two enable methods call
 * the library only when the current state differs from the requested one. When DEBUG is true, most
 * methods return fixed success values without touching hardware.
 */
package com.landicorp.communication;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.landicorp.andcomlib.ethernetlib.EthernetLib;
import com.landicorp.system.SystemLib;

@SuppressWarnings("deprecation")
public class Eth {
	private static final String TAG="landi_tag_andcomlib_Eth";
	private static final int TIMEOUT=120000;

	public static final int ETHERNET_STATE_DISABLING=0;
	public static final int ETHERNET_STATE_DISABLED=1;
	public static final int ETHERNET_STATE_ENABLING=2;
	public static final int ETHERNET_STATE_ENABLED=3;
	public static final int ETHERNET_STATE_UNKNOWN=4;
	
	EthernetLib ethernetLib;
	Context context;
	
	private boolean DEBUG=false;
	
	/**
	 * On other devices, context and ethernetLib stay null.
	 */
	public Eth(Context context) {
		if(SystemLib.checkLandiDevice())
		{
			this.context = context;
			ethernetLib=new EthernetLib(context);
		}
	

	}
	
	/**
	 * Example: with ethernet already on, isEnable true returns true with no library call. With
	 * ethernet off, isEnable true returns whatever the library's switch call reports.
	 */
	public boolean setEthEnable(boolean isEnable)
	{
		boolean isOpen;
		boolean isTrue;
		
		if (DEBUG) {
			return true;
		}
		// Another maker's device has no ethernet library, so nothing can be switched.
		if (ethernetLib == null) {
			return false;
		}
		isOpen=ethernetLib.isEthEnable();
		if(!(isOpen==isEnable))
		{
			isTrue=setEthEnable_system(isEnable);
		}
		else
		{
			isTrue=true;
		}
		return isTrue;
	}
	private boolean setEthEnable_system(boolean isEnable)
	{
		
		return ethernetLib.setEthEnable(isEnable);

	}
	
	private boolean setPppoeEnable_system(boolean isEnable)
	{
		
		return ethernetLib.setPppoeEnable_system(isEnable);

	}
	
	/**
	 * In DEBUG mode this returns 0, the value of ETHERNET_STATE_DISABLING.
	 */
	public int getEthernetState()
	{
		if (DEBUG) {
			return 0;
		}
		return ethernetLib.getEthernetState();
	}
	
	public boolean judgeEthConnectState(State expState)
	{
		if (DEBUG) {
			return true;
		}
		return ethernetLib.judgeEthConnectState(expState);
	}
	/**
	 * Follows the same compare-then-switch rule as setEthEnable, but has no DEBUG shortcut, so it
	 * reads the library state even in debug.
	 */
	public boolean setPppoeEnable(boolean isEnable)
	{
		boolean isTrue;
		boolean isOpen;
		if (ethernetLib == null) {
			return false;
		}
		isOpen=ethernetLib.isPppoeEnabled();
		if(!(isOpen==isEnable))
		{
			isTrue=setPppoeEnable_system(isEnable);
		}
		else
		{
			isTrue=true;
		}
		return isTrue;
	}

	/**
	 * In DEBUG mode this reports CONNECTED without asking the library.
	 */
	public NetworkInfo.State getEthConnectState()
	{
		State state;
		if (DEBUG) {
			return State.CONNECTED;
		}
		state=ethernetLib.getEthConnectState();
		return state;
	}



	/**
	 * Arguments go to the library unchanged; in DEBUG mode true is returned without connecting.
	 */
	public boolean ethStaticIpConnect(String eth_static_ip,String netmask,String gateway,String dns1,String dns2)
	{
		if (DEBUG) {
			return true;
		}
		return ethernetLib.ethStaticIpConnect(eth_static_ip, netmask, gateway, dns1, dns2);
	}

	public boolean ethDhcpConnect()
	{
		if (DEBUG) {
			return true;
		}
		return ethernetLib.ethDhcpConnect();
	}
	

	public boolean disconnectEth()
	{
		if (DEBUG) {
			return true;
		}
		return ethernetLib.disconnectEth();
	}

	public boolean pppoeConnect(String eth_pppoe_name,String eth_pppoe_password)
	{
		if (DEBUG) {
			return true;
		}
		return ethernetLib.pppoeConnect(eth_pppoe_name, eth_pppoe_password);
	}

	/**
	 * From here on the methods have no DEBUG or null check, so they need ethernetLib to exist.
	 */
	public State getPppoeConnectState()
	{
		return ethernetLib.getPppoeConnectState();
	}

	public boolean judgePppoeConnectState(State expState)
	{
		return ethernetLib.judgePppoeConnectState(expState);
	}

	public boolean disconnectPppoe()
	{
		return ethernetLib.disconnectPppoe();
	}
    
	
	public int getEthernetIfaceState()
	{
		return ethernetLib.getEthernetIfaceState();
	}
	
	public int getEthernetCarrierState()
	{
		return ethernetLib.getEthernetCarrierState();
	}
	
	public String getEthernetIfaceName()
	{
		return ethernetLib.getEthernetIfaceName();
	}
	
	public String getEthernetHwaddr(String iface)
	{
		return ethernetLib.getEthernetHwaddr(iface);
	}
	
	
	public DhcpInfo getDhcpInfo()
	{
		return ethernetLib.getDhcpInfo();
	}


	public boolean setupPppoe(String user,String iface,String dns1,String dns2,String password)
	{
		return ethernetLib.setupPppoe(user, iface, dns1, dns2, password);
	}


	public boolean startPppoe()
	{
		return ethernetLib.startPppoe();
	}


	public boolean stopPppoe()
	{
		return ethernetLib.stopPppoe();
	}


	public String getPppoePhyIface()
	{
		return ethernetLib.getPppoePhyIface();
	}
}
