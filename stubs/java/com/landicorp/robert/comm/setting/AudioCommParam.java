/*
 * Stand-in for the maker's comm SDK class com.landicorp.robert.comm.setting.AudioCommParam: the
 * settings of an audio link, as a calibration found them.
 */
package com.landicorp.robert.comm.setting;

public class AudioCommParam {
    private final int wave;
    private final short sendBaud;
    private final float sendVolume;
    private final short recvBaud;
    private final short voltage;
    private final int audioSource;
    private final short frameLength;
    private final int playSampleFrequency;
    private final int recordSampleFrequency;

    public AudioCommParam(int wave, short sendBaud, float sendVolume, short recvBaud, short voltage,
            int audioSource, short frameLength, int playSampleFrequency, int recordSampleFrequency) {
        this.wave = wave;
        this.sendBaud = sendBaud;
        this.sendVolume = sendVolume;
        this.recvBaud = recvBaud;
        this.voltage = voltage;
        this.audioSource = audioSource;
        this.frameLength = frameLength;
        this.playSampleFrequency = playSampleFrequency;
        this.recordSampleFrequency = recordSampleFrequency;
    }

    public int XCP_getWave() {
        return wave;
    }

    public short XCP_getSendBaud() {
        return sendBaud;
    }

    public float XCP_getSendVolume() {
        return sendVolume;
    }

    public short XCP_getRecvBaud() {
        return recvBaud;
    }

    public short XCP_getVoltage() {
        return voltage;
    }

    public int XCP_getAudioSource() {
        return audioSource;
    }

    public short XCP_getFrameLength() {
        return frameLength;
    }

    public int XCP_getPlaySampleFrequency() {
        return playSampleFrequency;
    }

    public int XCP_getRecordSampleFrequency() {
        return recordSampleFrequency;
    }
}
