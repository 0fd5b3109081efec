/*
 * Adapts the rp150x AudioJackManager to the MpayLib contract through EmvMpayLib, keeping one
 * shared instance. getInstance and setAudioRP150ComMode both write the mode into a static field,
 * and comMode() reads it, so a change affects the next openDevice and send made through any
 * reference. In full-duplex mode openDevice hands this object to the manager as its callback and
 * selects MODE_DUPLEX. Otherwise it opens without a callback, and EmvMpayLib passes this object
 * with each exchange instead.
 */
package com.landicorp.test.mpaylib;

import android.content.Context;
import android.util.Log;

import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.rp150x.comm.api.AudioJackManager;

/**
 * Audio link to the RP150 reader with one shared instance, as AudioEmv is for the EMV reader. The
 * callback queues and blocking send/receive are EmvMpayLib's; here are the calibration and the
 * open forms that take a CommParameter. It has no Bluetooth: those members answer false or 0.
 */
public class AudioRp150 extends EmvMpayLib<AudioJackManager> {
    private final static String TAG = "landi_tag_mpaylib_AudioRp150";
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static AudioRp150 audioRp150 = null;
    /** Static, so every caller shares one mode. */
    private static int com_mode;

    private AudioRp150(Context context, int com_mode) {
        super(TAG, AudioJackManager.getInstance(context));
        Log.i(TAG, "AudioRp150 构造函数");
        AudioRp150.com_mode = com_mode;
    }

    /** The first call fixes the context; later calls only update the static com_mode. */
    public static AudioRp150 getInstance(Context context, int com_mode) {
        // Example: getInstance(ctxA, 1) followed by getInstance(ctxB, 0) returns the same object,
        // still built on ctxA's manager, with com_mode now 0.
        if (audioRp150 == null)
            audioRp150 = new AudioRp150(context, com_mode);
        else
            setAudioRP150ComMode(com_mode);
        return audioRp150;
    }

    public static void setAudioRP150ComMode(int mode) {
        com_mode = mode;
    }

    @Override
    int comMode() {
        return com_mode;
    }

    @Override
    public boolean setBluetoothEnable(boolean isEnable, boolean isBlock) {
        return false;
    }

    @Override
    public boolean isBond(String mac) {
        return false;
    }

    @Override
    public boolean bondDevice(String mac, boolean isBlock) {
        return false;
    }

    @Override
    public boolean disBondDevice(String mac, boolean isBlock) {
        return false;
    }

    @Override
    public boolean isBluetoothEnable() {
        return false;
    }

    @Override
    public boolean searchDevice(Context context, long timeout, String mac) {
        return false;
    }

    /**
     * getNeedPair and getSleepTime answer 0 here, whereas BluetoothEmv asks BluetoothManager for
     * them.
     */
    @Override
    public int getNeedPair() {
        return 0;
    }

    @Override
    public int getSleepTime() {
        return 0;
    }

    /** Throws ClassCastException unless the argument is a com.landicorp.emv.comm.api.CommParameter. */
    @Override
    public int openDevice(String identifiers, Object commParameter) {
        // The mode is read at open time, so changing com_mode afterwards does not re-register the
        // callback. send reads the mode again on each call to decide whether to pass a callback
        // with the exchange.
        if (com_mode == COM_MODE_FULL_DUPLEX)
            return manager.openDevice(identifiers, (CommParameter) commParameter, this, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
        return manager.openDevice(identifiers, (CommParameter) commParameter);
    }

    @Override
    public int openDevice(String identifier, Object param, Object cb, Object mode) {
        // Passes all three objects through with casts and ignores com_mode. Each must be the
        // emv.comm type named in its cast or a ClassCastException is thrown; a null passes the
        // cast.
        return manager.openDevice(identifier, (CommParameter) param, (CommunicationCallBack) cb, (CommunicationManagerBase.CommunicationMode) mode);
    }

    /** Throws ClassCastException unless the argument is a com.landicorp.emv.comm.api.CalibrateParamCallback. */
    @Override
    public boolean calibrateCommParameter(String identifiers, Object callback) {
        return manager.calibrateCommParameter(identifiers, (CalibrateParamCallback) callback);
    }

    @Override
    public void stopCalibrate() {
        // Forwards with no check that a calibration is running.
        manager.stopCalibrate();
    }
}
