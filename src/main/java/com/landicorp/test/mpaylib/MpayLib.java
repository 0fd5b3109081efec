/*
 * Selects a communication implementation by transport-type constant, keeps it in a static field,
 * and records the type so the static setComMode later reaches the same implementation class. The
 * abstract methods form the device contract each concrete class supplies: search, open, pair,
 * exchange data, and close. getLibVersion calls isEmvJar, which probes the classpath, to decide
 * which set of communication libraries to report. getInstance must run before setComMode, because
 * setComMode switches on the type that getInstance stored.
 */
package com.landicorp.test.mpaylib;

import android.content.Context;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.test.mpayresponse.OnErrorResp;

import java.util.List;

public abstract class MpayLib
{
    /**
     * Written only by getInstance; it stays 0 until then, and 0 matches no COM_TYPE constant.
     */
    private static int com_type;
    /**
     * Holds the last instance getInstance returned and is shared by all callers.
     */
    private static MpayLib mpayLib = null;
//comm_type
    public static final int COM_TYPE_EMV_AUDIO = 1;
    public static final int COM_TYPE_EMV_BLUETOOTH = 2;
    public static final int COM_TYPE_NATIVE_AUDIO = 3;
    public static final int COM_TYPE_NATIVE_BLUETOOTH = 4;
    public static final int COM_TYPE_RP150_AUDIO = 5;
//comm_mode
    public static final int COM_MODE_FULL_DUPLEX = 0x01;
    public static final int COM_MODE_HALF_DUPLEX = 0x02;


    /**
     * Each if compares against a different constant, so at most one branch assigns. If comType
     * matches none, the previous instance is returned (null before any match).
     */
    public static MpayLib getInstance(Context ctx, int comType, int comMode)
    {
        if(comType==COM_TYPE_EMV_AUDIO)
            mpayLib = AudioEmv.getInstance(ctx, comMode);
        if(comType==COM_TYPE_EMV_BLUETOOTH)
            mpayLib = BluetoothEmv.getInstance(ctx, comMode);
        if(comType==COM_TYPE_NATIVE_AUDIO)
            mpayLib = AudioNative.getInstance(ctx, comMode);
        if(comType==COM_TYPE_NATIVE_BLUETOOTH)
            mpayLib = BluetoothNative.getInstance(ctx, comMode);
        if(comType==COM_TYPE_RP150_AUDIO)
            mpayLib = AudioRp150.getInstance(ctx, comMode);
        // Recorded even when no branch matched, so a later setComMode with an unknown type does
        // nothing.
        com_type = comType;
        return mpayLib;
    }

    /**
     * Routes comMode to the static setter of the class chosen by the last getInstance call; before
     * any getInstance call, no branch matches.
     */
    public static void setComMode(int comMode)
    {
        if(com_type==COM_TYPE_EMV_AUDIO)
            AudioEmv.setAudioEmvComMode(comMode);
        if(com_type==COM_TYPE_EMV_BLUETOOTH)
            BluetoothEmv.setBluetoothEmvComMode(comMode);
        if(com_type==COM_TYPE_NATIVE_AUDIO)
            AudioNative.setAudioNativeComMode(comMode);
        if(com_type==COM_TYPE_NATIVE_BLUETOOTH)
            BluetoothNative.setBluetoothNativeComMode(comMode);
        if(com_type==COM_TYPE_RP150_AUDIO)
            AudioRp150.setAudioRP150ComMode(comMode);
    }


	/**
	 * Transport operations the concrete class returned by getInstance must implement.
	 */
	public abstract boolean searchDevice(Context mContext, long searchTimeSeconds, String macAddr);
    public abstract int openDevice(String macAddr);
    public abstract int openDevice(String macAddr, Object object);
    public abstract int openDeviceWithSetPin(String macAddr, String pin);
    public abstract boolean calibrateCommParameter(String macAddr, Object map);
    public abstract void closeDevice();
    public abstract void closeResource();
    public abstract int getRfCommMethodNum();
    public abstract int exchangeData(List<Byte> commandData, long timeOut);
    public abstract void stopCalibrate();
    public abstract int openDevice(String macAddr, Object object_1, Object object_2, Object object_3);
    public abstract int send(byte[] sendDatas, long timeoutMillis);
    public abstract int send(List<Byte> sendDatas, long timeoutMillis);
    public abstract int receive(long timeOutMillis);
    public abstract int cancelExchange();
    public abstract byte[] getReceive();
    public abstract int getSleepTime();
    public abstract OnErrorResp getOnErrorResp();
    public abstract boolean setBluetoothEnable(boolean bPreInit, boolean bPreOpenSocket);
    public abstract boolean isBluetoothEnable();
    public abstract boolean isBond(String macAddr);
    public abstract boolean bondDevice(String macAddr, boolean bPercent);
    public abstract boolean disBondDevice(String macAddr, boolean bPercent);
    public abstract int getNeedPair();

    /**
     * Builds one line of name:version pairs separated by tabs; for example, the EMV branch yields
     * four pairs and the other branch three.
     */
    public static String getLibVersion()
    {
        String ver = "";
        // Picks which package set to query, so only classes present on the classpath are
        // referenced.
        if(isEmvJar())
        {
            ver =
                "CommunicationManagerBase:"+ CommunicationManagerBase.getLibVersion()+"\t"+
                "BluetoothManager:"+ com.landicorp.emv.comm.api.BluetoothManager.getLibVersion()+"\t"+
                "AudioJackManager:"+ com.landicorp.emv.comm.api.AudioJackManager.getLibVersion()+"\t"+
                "RP150AudioJackManager:"+ com.landicorp.rp150x.comm.api.AudioJackManager.getLibVersion();
        }
        else
        {
            ver =
                "CommunicationManagerBase:" + com.landicorp.robert.comm.api.CommunicationManagerBase.getLibVersion() + "\t" +
                "BluetoothManager:" + com.landicorp.liu.comm.api.BluetoothManager.getLibVersion() + "\t" +
                "AudioJackManager:" + com.landicorp.robert.comm.api.AudioJackManager.getLibVersion();
        }
        return ver;
    }

    /**
     * Returns true only when Class.forName finds the RP150 audio manager class; otherwise it
     * prints the stack trace and returns false.
     */
    public static boolean isEmvJar()
    {
        boolean sign = false;
        try
        {
            Class.forName("com.landicorp.rp150x.comm.api.AudioJackManager");
            sign = true;
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return sign;
    }

}
