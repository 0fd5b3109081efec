/*
 * Stand-in for the maker's comm SDK device record (com.landicorp.robert.comm.api.DeviceInfo): a
 * name, an identifier (the Bluetooth address, or the audio jack's name) and the kind of link.
 */
package com.landicorp.robert.comm.api;

public class DeviceInfo {

    public enum DevType {
        AUDIOJACK, BLUETOOTH
    }

    private final String name;
    private final String identifier;
    private final DevType devType;

    public DeviceInfo(String name, String identifier, DevType devType) {
        this.name = name;
        this.identifier = identifier;
        this.devType = devType;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public DevType getDevType() {
        return devType;
    }
}
