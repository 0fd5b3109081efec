package com.landicorp.emv.comm.api;

/**
 * Stand-in for the maker's EMV comm SDK interface com.landicorp.emv.comm.api.CommunicationCallBack:
 * how an exchange with the reader reports back.
 */
public interface CommunicationCallBack {
    void onSendOK();

    void onProgress(byte[] data);

    void onReceive(byte[] data);

    void onTimeout();

    void onError(int code, String msg);
}
