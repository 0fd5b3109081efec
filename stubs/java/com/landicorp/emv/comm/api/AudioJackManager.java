package com.landicorp.emv.comm.api;

import android.content.Context;
import android.media.AudioManager;

/**
 * Stand-in for the maker's EMV comm SDK class com.landicorp.emv.comm.api.AudioJackManager: a reader
 * on the headset jack (see CommunicationManagerBase for how it answers). It opens only while a
 * wired headset is plugged in. Calibration steps through CALIBRATE_STEPS settings reporting
 * progress, and completes with 0 and the parameters, -2 when nothing is plugged in, -1 when the
 * music stream is muted (no setting gets through) or -3 when stopped.
 */
public class AudioJackManager extends CommunicationManagerBase {
    /** 9600 baud */
    private static final int BYTES_PER_SECOND = 1200;
    private static final int ERROR_NO_DEVICE = -2;
    private static final int CALIBRATE_STEPS = 5;
    private static final int STEP_MS = 20;

    private static AudioJackManager instance;
    private final Context context;
    private volatile boolean calibrating;

    protected AudioJackManager(Context context) {
        super(BYTES_PER_SECOND);
        this.context = context;
    }

    public static synchronized AudioJackManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioJackManager(context);
        }
        return instance;
    }

    public static String getLibVersion() {
        return "EMV-AUDIO-1.0";
    }

    private AudioManager audio() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected int connect(String identifier) {
        return audio().isWiredHeadsetOn() ? 0 : ERROR_NO_DEVICE;
    }

    public int openDevice(String identifier, CommParameter param) {
        return openDevice(identifier);
    }

    /** Returns false when no callback is given or a calibration is running. */
    public synchronized boolean calibrateCommParameter(String identifier, final CalibrateParamCallback cb) {
        if (cb == null || calibrating) {
            return false;
        }
        calibrating = true;
        new Thread() {
            public void run() {
                calibrate(cb);
            }
        }.start();
        return true;
    }

    public void stopCalibrate() {
        calibrating = false;
    }

    @SuppressWarnings("deprecation")
    private void calibrate(CalibrateParamCallback cb) {
        int ret = audio().isWiredHeadsetOn() ? 0 : ERROR_NO_DEVICE;
        for (int step = 1; ret == 0 && step <= CALIBRATE_STEPS; step++) {
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                calibrating = false;
            }
            if (!calibrating) {
                ret = -3;
            } else {
                cb.onProgress(step * 100.0 / CALIBRATE_STEPS);
            }
        }
        if (ret == 0 && audio().getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            ret = -1;
        }
        calibrating = false;
        cb.onComplete(ret, ret == 0 ? new CommParameter() : null);
    }
}
