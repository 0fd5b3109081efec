/*
 * Static helpers for byte-level responses. One checks whether the last two bytes match the success
 * status pair, two convert between List<Byte> and byte[], and one finds a local IPv4 address. Each
 * status constant is kept both as a hex string and as a two-byte array.
 */
package com.landicorp.test.responseutils;

import android.util.Log;

import com.landicorp.file.FileCfg;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ResponseUtils
{
	private static final String TAG = "landi_tag_mpaylib_ResponseUtils";
	public static final int EM_SUCCESS = 0;
	public static String APDU_SUCCESS = "9000";
	public static byte[] BYTE_SUCCESS = new byte[]{(byte) 0x90, 0x00};

	//APDU command execute timeout
	public static String APDU_TIMEOUT = "8e0a";
	public static byte[] BYTE_TIMEOUT = new byte[]{(byte) 0x8e, 0x0A};

	public static String APDU_RELOAD = "c109";
	public static byte[] BYTE_RELOAD = new byte[]{(byte) 0xc1, 0x09};

	/**
	 * Compares only the trailing two bytes, using FileCfg.cmpBuf. For example, {0x01, 0x90, 0x00}
	 * gives true, while null or an array shorter than 2 gives false.
	 */
	public static boolean isExcRet9000(byte[] datas)
	{
		boolean isTrue = false;
		if( datas!=null && datas.length>=2 )
		{
			byte [] bytes = new byte[2];
			bytes[0] = datas[datas.length-2];
			bytes[1] = datas[datas.length-1];
			if(FileCfg.cmpBuf(bytes, BYTE_SUCCESS))
				isTrue = true;
		}
		Log.i(TAG, "isExcRet9000 "+isTrue);
		return isTrue;
	}

	/**
	 * An empty list yields an empty array; a null element throws when byteValue is called on it.
	 */
	public static byte[] getCmdArray(List<Byte> dataList)
	{
		int size = dataList.size();
		byte[] cmd = new byte[size];
		for (int i=0; i<size; i++)
			cmd[i] = dataList.get(i).byteValue();
		return cmd;
	}

	/**
	 * Boxes each byte in order into a new list and logs how long the copy took.
	 */
	public static List<Byte> setCmdList(byte[] datas)
	{
		long beginTime = System.currentTimeMillis();
		List<Byte> cmdList = new ArrayList<>();
		cmdList.clear();
		for (byte byt : datas)
			cmdList.add(byt);
		long diffTime = System.currentTimeMillis()-beginTime;
		Log.i(TAG, "setCmdList cost time:"+diffTime+" ms");
		return cmdList;
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order. It returns null
	 * when there is none or when listing the interfaces throws SocketException.
	 */
	public static String getLocalIpAddress()
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address))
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
