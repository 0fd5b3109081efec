/*
 * Stand-in for the maker's comm SDK class com.landicorp.robert.comm.api.AudioJackManager: a reader
 * on the headset jack (see CommunicationManagerBase for how it answers). It opens only while a
 * wired headset is plugged in. Calibration steps through CALIBRATE_STEPS settings reporting
 * progress, and completes with 0 and the parameters (send volume: the music stream's share of its
 * maximum), -2 when nothing is plugged in, -1 when the music stream is muted (no setting gets
 * through) or -3 when stopped. The EMV and RP150 SDK stand-ins' audio managers answer through
 * readers of this class.
 */
package com.landicorp.robert.comm.api;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.setting.AudioCommParam;

public class AudioJackManager extends CommunicationManagerBase {
    /** 9600 baud */
    private static final int BAUD = 9600;
    private static final int ERROR_NO_DEVICE = -2;
    private static final int CALIBRATE_STEPS = 5;
    private static final int STEP_MS = 20;
    private static final int SAMPLE_FREQUENCY = 44100;

    private static AudioJackManager instance;
    private final Context context;
    private volatile boolean calibrating;

    /** Protected so the EMV SDK stand-in's audio manager can have a reader of its own. */
    protected AudioJackManager(Context context) {
        super(BAUD / 8);
        this.context = context;
    }

    public static synchronized AudioJackManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioJackManager(context);
        }
        return instance;
    }

    public static String getLibVersion() {
        return "AUDIO-1.0";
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
        // Nothing is played or recorded here. The outcome rests only on the headset state and the
        // music volume, and every parameter but the send volume is fixed, whereas the SDK's
        // calibration measures the link to the reader.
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
        int volume = audio().getStreamVolume(AudioManager.STREAM_MUSIC);
        if (ret == 0 && volume == 0) {
            ret = -1;
        }
        calibrating = false;
        CommParameter param = null;
        if (ret == 0) {
            float share = (float) volume / audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            cb.onInformation("send volume " + share);
            param = new CommParameter(new AudioCommParam(1, (short) BAUD, share, (short) BAUD, (short) 0,
                    MediaRecorder.AudioSource.MIC, (short) FRAME_LENGTH, SAMPLE_FREQUENCY, SAMPLE_FREQUENCY));
        }
        cb.onComplete(ret, param);
    }
}
