/*
 * Stand-in for the maker's comm SDK interface com.landicorp.robert.comm.api.CommunicationCallBack:
 * how an exchange with the reader reports back.
 */
package com.landicorp.robert.comm.api;

public interface CommunicationCallBack {
    void onSendOK();

    void onProgress(byte[] data);

    void onReceive(byte[] data);

    void onTimeout();

    void onError(int code, String msg);
}
