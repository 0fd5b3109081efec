/*
 * Chooses which network carries traffic to one host while several links are up, by asking
 * ConnectivityManager for a host route. The constructor fetches that manager. prepareRoute reads
 * the Wi-Fi, ethernet and mobile states, picks a link, and converts the host with lookupHost into
 * the int passed to requestRouteToHost. checkCoexist reads a system property through
 * MySystemProperties.
 */
package com.landicorp.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.landicorp.poslog.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

@SuppressWarnings("deprecation")
public class Coexist {
	Context context;
	private static final String TAG_LOG="landi_tag";
	ConnectivityManager connectivityManager; 
	
	/**
	 * These match the legacy ConnectivityManager TYPE_WIFI, TYPE_MOBILE and TYPE_ETHERNET values.
	 */
	private static final int TYPE_WIFI=1;
	private static final int TYPE_MOBILE=0;
	private static final int TYPE_ETHERNET=9;
	
	public Coexist(Context context){  
        this.context=context;  
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
    }  

	/**
	 * With ethernet up, the route goes over Wi-Fi if it is connected, else over mobile. With
	 * ethernet down, mobile is routed only when Wi-Fi and mobile are both connected. Every other
	 * mix returns false, as does a host that cannot be resolved. Example: ethernet down with Wi-Fi
	 * and mobile connected gives a route over mobile.
	 */
	private boolean prepareRoute(String hostIp) {
		int hostAddress;  
		boolean resultBool;
		
		NetworkInfo.State state_wifi;  
		NetworkInfo.State state_ethernet;
		NetworkInfo.State state_mobile;
		
        if ( null == connectivityManager ) {  
            Log.d(TAG_LOG, "ConnectivityManager is null, cannot try to force a mobile connection");
            return false; 
        }  
        else{
        	state_wifi=connectivityManager.getNetworkInfo(TYPE_WIFI).getState();
        	// A device without ethernet or mobile has no info for it: that link counts as down.
        	NetworkInfo ethernet = connectivityManager.getNetworkInfo(TYPE_ETHERNET);
        	NetworkInfo mobile = connectivityManager.getNetworkInfo(TYPE_MOBILE);
        	state_ethernet = ethernet == null ? State.DISCONNECTED : ethernet.getState();
        	state_mobile = mobile == null ? State.DISCONNECTED : mobile.getState();
        }

        // compareTo returns 0 only for the same enum constant, so this tests for CONNECTED.
        if(0==state_ethernet.compareTo(State.CONNECTED)){
        	if(0==state_wifi.compareTo(State.CONNECTED)){
                hostAddress=lookupHost(hostIp);
                if (-1 == hostAddress) {
                    Log.e(TAG_LOG, "Wrong host address transformation, result was "+hostAddress);
                    return false;
                }  
        		resultBool=connectivityManager.requestRouteToHost(TYPE_WIFI,hostAddress);
        		Log.d(TAG_LOG, "requestRouteToHost result: " + resultBool);
                return resultBool;
        	}
        	else if(0==state_mobile.compareTo(State.CONNECTED)){
                hostAddress=lookupHost(hostIp);
                if (-1 == hostAddress) {
                    Log.e(TAG_LOG, "Wrong host address transformation, result was "+hostAddress);
                    return false;
                }  
        		resultBool=connectivityManager.requestRouteToHost(TYPE_MOBILE,hostAddress);
        		Log.d(TAG_LOG, "requestRouteToHost result: " + resultBool);
                return resultBool;
        	}
        }
        else{
        	if(0==state_wifi.compareTo(State.CONNECTED)&&0==state_mobile.compareTo(State.CONNECTED)){
        		hostAddress=lookupHost(hostIp);
                if (-1 == hostAddress) {
                    Log.e(TAG_LOG, "Wrong host address transformation, result was "+hostAddress);
                    return false;
                }
                resultBool=connectivityManager.requestRouteToHost(TYPE_MOBILE,hostAddress);
        		Log.d(TAG_LOG, "requestRouteToHost result: " + resultBool);
                return resultBool;
        	}
        }
		return false;
		
	}
	
	private boolean checkCoexist() {
		boolean ret = true;
		String temp=null;
		// Logs another property only as a read check; it does not affect the result.
		Log.d(TAG_LOG, "test read prop:" + MySystemProperties.get("ro.epay.ota.ver"));
		temp=MySystemProperties.get("persist.sys.network.coexist");
		// Only the exact string true enables coexistence; null or any other text gives false.
		if(temp==null || !temp.equals("true")){
			ret=false;
		}
		return ret;
	}

	private static int lookupHost(String hostname) {  
        InetAddress inetAddress;  
        try {  
        inetAddress = InetAddress.getByName(hostname);  
        } catch (UnknownHostException e) {  
        return -1;  
        }  
        byte[] addrBytes;  
        int addr;  
        addrBytes = inetAddress.getAddress();  
        // The & 0xff undoes sign extension, since Java bytes above 127 are negative.
        addr = ((addrBytes[3] & 0xff) << 24)  
                | ((addrBytes[2] & 0xff) << 16)  
                | ((addrBytes[1] & 0xff) << 8)  
                |  (addrBytes[0] & 0xff);  
                return addr;  
	}  
}
