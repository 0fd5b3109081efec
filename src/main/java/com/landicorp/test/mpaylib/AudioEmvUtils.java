/*
 * Forwards each call unchanged to the AudioJackManager fetched once in the constructor, logging
 * before and after with the result. Only the first two openDevice overloads also time the call.
 * They store start and end in the shared beginTime and currentTime fields, which each timed call
 * overwrites. The same manager is used by every later call.
 */
package com.landicorp.test.mpaylib;

import android.content.Context;
import android.util.Log;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.util.List;

/**
 * Thin wrapper over the EMV AudioJackManager that logs each call and its elapsed time, as
 * BluetoothNativeUtils does for Bluetooth.
 */
public class AudioEmvUtils {
    private final static String TAG = "landi_tag_mpaylib_AudioEmvUtils";

    AudioJackManager audioJackManager;
    Context context;
    /**
     * Wall-clock start, in milliseconds, of the most recent timed openDevice call.
     */
    long beginTime;
    /**
     * End of that call; end minus start is the logged duration, so 1200 and 1950 give 750.
     */
    long currentTime;

    public AudioEmvUtils(Context context) {
        this.context = context;
        audioJackManager = AudioJackManager.getInstance(context);
    }

    public int openDevice(String identifiers) {
        Log.i(TAG, "openDevice(" + identifiers + ")...");
        beginTime = System.currentTimeMillis();
        int ret = audioJackManager.openDevice(identifiers);
        currentTime = System.currentTimeMillis();
        Log.i(TAG, "openDevice(" + identifiers + ") end.ret:" + ret + " ; coast time:" + (currentTime - beginTime));
        return ret;
    }

    public int openDevice(String identifiers, CommunicationCallBack cb) {
        Log.i(TAG, "openDevice(" + identifiers + ",callback)...");
        beginTime = System.currentTimeMillis();
        int ret = audioJackManager.openDevice(identifiers, cb);
        currentTime = System.currentTimeMillis();
        Log.i(TAG, "openDevice(" + identifiers + ",callback) end.ret:" + ret + " ; coast time:" + (currentTime - beginTime));
        return ret;
    }

    /**
     * This overload and the ones after it are not timed, unlike the two above.
     */
    public int openDevice(String identifiers, CommParameter commParameter) {
        Log.i(TAG, "openDevice(" + identifiers + ",commParameter)...");
        int ret = audioJackManager.openDevice(identifiers, commParameter);
        Log.i(TAG, "openDevice(" + identifiers + ",commParameter) end.ret:" + ret);
        return ret;
    }

    public int openDevice(String identifiers, CommParameter commParameter, CommunicationCallBack cb, CommunicationManagerBase.CommunicationMode mode) {
        Log.i(TAG, "openDevice(" + identifiers + ",commParameter,callback," + mode + ")...");
        int ret = audioJackManager.openDevice(identifiers, commParameter, cb, mode);
        Log.i(TAG, "openDevice(" + identifiers + ",commParameter,callback," + mode + ") end.ret:" + ret);
        return ret;
    }

    public int openDeviceWithSetPin(String identifiers, String pinCode, CommunicationCallBack cb) {
        Log.i(TAG, "openDeviceWithSetpin(" + identifiers + "," + pinCode + ",callback)...");
        int ret = audioJackManager.openDeviceWithSetpin(identifiers, pinCode, cb);
        Log.i(TAG, "openDeviceWithSetpin(" + identifiers + "," + pinCode + ",callback) end.ret:" + ret);
        return ret;
    }

    public int cancelExchange() {
        Log.i(TAG, "cancelExchange()...");
        int ret = audioJackManager.cancelExchange();
        Log.i(TAG, "cancelExchange() end.ret:" + ret);
        return ret;
    }

    public void closeResource() {
        Log.i(TAG, "closeResource()...");
        audioJackManager.closeResource();
        Log.i(TAG, "closeResource() end");
    }

    public void closeDevice() {
        Log.i(TAG, "closeDevice()...");
        audioJackManager.closeDevice();
        Log.i(TAG, "closeDevice() end");
    }

    public boolean calibrateCommParameter(String identifiers, CalibrateParamCallback callback) {
        Log.i(TAG, "calibrateCommParameter(" + identifiers + ",callback)...");
        boolean ret = audioJackManager.calibrateCommParameter(identifiers, callback);
        Log.i(TAG, "calibrateCommParameter(" + identifiers + ",callback) end.ret:" + ret);
        return ret;
    }

    public void stopCalibrate() {
        Log.i(TAG, "stopCalibrate()");
        // Logs only once, before forwarding, since there is no result to report.
        audioJackManager.stopCalibrate();
    }

    public int exchangeData(List<Byte> cmd, long timeout, CommunicationCallBack cb) {
        // cmd must be non-null, because its size is read for the log before the call is forwarded.
        Log.i(TAG, "exchangeData(cmd length:" + cmd.size() + " ," + timeout + ",callback)...");
        int ret = audioJackManager.exchangeData(cmd, timeout, cb);
        // The size is read again after the exchange returns, so this line shows the list's length
        // at that point.
        Log.i(TAG, "exchangeData(cmd length:" + cmd.size() + " ," + timeout + ",callback) end.ret:" + ret);
        return ret;
    }

    /**
     * Same as the overload above but without a callback; the return value comes straight from the
     * manager.
     */
    public int exchangeData(List<Byte> cmd, long timeout) {
        Log.i(TAG, "exchangeData(cmd length:" + cmd.size() + " ," + timeout + ")...");
        int ret = audioJackManager.exchangeData(cmd, timeout);
        Log.i(TAG, "exchangeData(cmd length:" + cmd.size() + " ," + timeout + ") end.ret:" + ret);
        return ret;
    }
}
