/*
 * Stand-in for the maker's EMV comm SDK interface com.landicorp.emv.comm.api.CommunicationCallBack:
 * how an exchange with the reader reports back, with the comm SDK's members (onSendOK, onProgress,
 * onReceive, onTimeout, onError), so the comm SDK stand-in's reader answers it.
 */
package com.landicorp.emv.comm.api;

public interface CommunicationCallBack extends com.landicorp.robert.comm.api.CommunicationCallBack {
}
