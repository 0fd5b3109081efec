/*
 * Stand-in for the maker's EMV comm SDK class com.landicorp.emv.comm.api.CommunicationManagerBase,
 * the base of its audio and Bluetooth managers. Each manager hands every call on to a reader of the
 * comm SDK stand-in (com.landicorp.robert.comm.api.CommunicationManagerBase and its managers), which
 * answers each exchange with the command and 90 00 at the link's speed, with the same return and
 * error codes; this SDK's callbacks are the comm SDK's (see CommunicationCallBack).
 */
package com.landicorp.emv.comm.api;

import java.util.List;

public abstract class CommunicationManagerBase {
    public enum CommunicationMode {
        MODE_DUPLEX
    }

    private final com.landicorp.robert.comm.api.CommunicationManagerBase reader;

    protected CommunicationManagerBase(com.landicorp.robert.comm.api.CommunicationManagerBase reader) {
        this.reader = reader;
    }

    public static String getLibVersion() {
        return "EMV-COMM-1.0";
    }

    public int openDevice(String identifier) {
        return reader.openDevice(identifier);
    }

    /** cb, when given, answers every exchange that brings no callback of its own. */
    public int openDevice(String identifier, CommunicationCallBack cb) {
        return reader.openDevice(identifier, cb);
    }

    public int openDevice(String identifier, CommParameter param, CommunicationCallBack cb, CommunicationMode mode) {
        return reader.openDevice(identifier, cb);
    }

    public int openDeviceWithSetpin(String identifier, String pin, CommunicationCallBack cb) {
        return reader.openDeviceWithSetpin(identifier, pin, cb);
    }

    public void closeDevice() {
        reader.closeDevice();
    }

    public void closeResource() {
        reader.closeResource();
    }

    public int cancelExchange() {
        return reader.cancelExchange();
    }

    public int exchangeData(List<Byte> cmd, long timeout) {
        return reader.exchangeData(cmd, timeout);
    }

    public int exchangeData(List<Byte> cmd, long timeout, CommunicationCallBack cb) {
        return reader.exchangeData(cmd, timeout, cb);
    }
}
