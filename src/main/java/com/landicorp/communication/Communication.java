/*
 * Switches the terminal's active data link among mobile, Wi-Fi, ethernet and PPPoE through Wifi,
 * Mobile and Eth helpers built in the constructor. setCommunicationType first turns the links off,
 * then turns on the one requested. The class also validates dotted IPv4 strings and finds the
 * first local IPv4 address.
 */
package com.landicorp.communication;

import android.content.Context;
import android.os.Build;

import com.landicorp.poslog.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

@SuppressWarnings("deprecation")
public class Communication {
	
	public static final int PPPOE_COM_TYPE = 4;
	public static final int ETH_COM_TYPE = 3;
	public static final int WIFI_COM_TYPE = 2;
	public static final int MOBILE_COM_TYPE = 1;
	public static final int NULL_COM_TYPE = 0;
	Wifi wifi;
	Mobile mobile;
	Eth eth;
	Context context;

	public Communication(Context context) {
		this.context = context;
		wifi = new Wifi(context);
		mobile = new Mobile(context);
		eth = new Eth(context);
	}
	

	/**
	 * Stops at the first link that fails to turn off and returns false, leaving links handled
	 * before it already off.
	 */
	@SuppressWarnings("deprecation")
	private boolean closeAllCommunicationMode()
	{
		boolean isTrue;
		
		// Ethernet and PPPoE are turned off only on these two Build.PRODUCT values; elsewhere they
		// are left as they are.
		if(Build.PRODUCT.equals("imx53_w280")||Build.PRODUCT.equals("unimarsh_w280pv2_me2")) {
			isTrue=eth.setEthEnable(false);
			if(!isTrue)
			{
				return false;
			}
			isTrue=eth.setPppoeEnable(false);
			if(!isTrue)
			{
				return false;
			}
		}
		
		isTrue = wifi.setWifiEnable(false);
		if(!isTrue)
		{
			return false;
		}
		isTrue=mobile.setMobileDataEnabled(false);
		if(!isTrue)
		{
			return false;
		}
		else{
			return isTrue;
		}

	}

	/**
	 * A type matching no constant, such as NULL_COM_TYPE, leaves every link off and returns true.
	 */
	public boolean setCommunicationType(int type) {
		boolean isTrue;
		isTrue = closeAllCommunicationMode();
		if (!isTrue) {
			return false;
		}
		switch (type) {

		case Communication.MOBILE_COM_TYPE:
			
			isTrue = mobile.setMobileDataEnabled(true);
			break;
		case Communication.WIFI_COM_TYPE: 
			isTrue= wifi.setWifiEnable(true);
			break;
		case Communication.ETH_COM_TYPE:
			isTrue= eth.setEthEnable(true);
			break;
		case Communication.PPPOE_COM_TYPE:
			isTrue= eth.setPppoeEnable(true);
			break;
		default:
			break;
		}
		return isTrue;
	}

	public boolean isIpAddress(String value) {
		int start = 0;
		int end = value.indexOf('.');
		int numBlocks = 0;

		while (start < value.length()) {
			if (end == -1) {
				end = value.length();
			}
			try {
				int block = Integer.parseInt(value.substring(start, end));
				if ((block > 255) || (block < 0)) {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
			numBlocks++;
			start = end + 1;
			end = value.indexOf('.', start);
		}
		return numBlocks == 4;
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
	 * there is none or listing interfaces fails.
	 */
	public String getLocalIpAddress()
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface networkInterface = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
					{
						return inetAddress.getHostAddress();
					}
				}
			}
		}
		catch (SocketException ex)
		{
			Log.e("here", ex.toString());
		}
		return null;
	}
	
}
