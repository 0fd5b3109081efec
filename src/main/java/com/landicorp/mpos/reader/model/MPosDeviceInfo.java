package com.landicorp.mpos.reader.model;

/**
 * 设备信息
 */
public class MPosDeviceInfo {
    /** 设备序列号 */
    public String clientSN;
}
