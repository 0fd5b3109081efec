/*
 * Stand-in for the maker's EMV comm SDK class com.landicorp.emv.comm.api.AudioJackManager: a reader
 * on the headset jack, a comm SDK stand-in audio reader of its own
 * (com.landicorp.robert.comm.api.AudioJackManager) that opens, answers and calibrates as that one
 * does; a calibration completes with this SDK's CommParameter.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;

public class AudioJackManager extends CommunicationManagerBase {
    private static AudioJackManager instance;
    private final com.landicorp.robert.comm.api.AudioJackManager audio;

    protected AudioJackManager(Context context) {
        this(new com.landicorp.robert.comm.api.AudioJackManager(context) {
        });
    }

    private AudioJackManager(com.landicorp.robert.comm.api.AudioJackManager audio) {
        super(audio);
        this.audio = audio;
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

    public int openDevice(String identifier, CommParameter param) {
        return openDevice(identifier);
    }

    /** Returns false when no callback is given or a calibration is running. */
    public boolean calibrateCommParameter(String identifier, final CalibrateParamCallback cb) {
        return cb != null && audio.calibrateCommParameter(identifier,
                new com.landicorp.robert.comm.api.CalibrateParamCallback() {
                    public void onProgress(double percentage) {
                        cb.onProgress(percentage);
                    }

                    public void onInformation(String information) {
                        cb.onInformation(information);
                    }

                    public void onComplete(int ret, com.landicorp.robert.comm.adapter.CommParameter param) {
                        cb.onComplete(ret, param == null ? null : new CommParameter());
                    }
                });
    }

    public void stopCalibrate() {
        audio.stopCalibrate();
    }
}
