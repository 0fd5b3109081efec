/*
 * Stand-in for the maker's RP150 comm SDK class com.landicorp.rp150x.comm.api.AudioJackManager:
 * the RP150 reader on the headset jack, answering through the EMV SDK's callbacks as the EMV audio
 * reader does.
 */
package com.landicorp.rp150x.comm.api;

import android.content.Context;

public class AudioJackManager extends com.landicorp.emv.comm.api.AudioJackManager {
    private static AudioJackManager instance;

    private AudioJackManager(Context context) {
        super(context);
    }

    public static synchronized AudioJackManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioJackManager(context);
        }
        return instance;
    }

    public static String getLibVersion() {
        return "RP150-AUDIO-1.0";
    }
}
