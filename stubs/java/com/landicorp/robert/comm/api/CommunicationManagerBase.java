/*
 * Stand-in for the maker's comm SDK base (com.landicorp.robert.comm.api.CommunicationManagerBase):
 * here only its nested types, the search listener and the communication mode.
 */
package com.landicorp.robert.comm.api;

public abstract class CommunicationManagerBase {

    /** Told of each device a search finds, then once that the search is over. */
    public interface DeviceSearchListener {

        void discoverOneDevice(DeviceInfo deviceInfo);

        void discoverComplete();
    }

    public enum CommunicationMode {
        MODE_DUPLEX
    }
}
