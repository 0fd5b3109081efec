/*
 * Stand-in for the maker's comm SDK class com.landicorp.robert.comm.adapter.CommParameter: the link
 * parameters an audio calibration hands back; the project reads the audio ones.
 */
package com.landicorp.robert.comm.adapter;

import com.landicorp.robert.comm.setting.AudioCommParam;

public class CommParameter {
    private final AudioCommParam audioCommParam;

    public CommParameter(AudioCommParam audioCommParam) {
        this.audioCommParam = audioCommParam;
    }

    public AudioCommParam getAudioCommParam() {
        return audioCommParam;
    }
}
