/*
 * Holds the parameters for a track-data read and turns them into BER-TLV elements through toTLVs.
 * Each non-null field becomes one TLV under its FF-prefixed tag. The random array is passed as is,
 * and every other field is a Byte wrapped into a one-byte array. Unset fields are omitted,
 * including the two commented as required, and nothing checks them.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class MPosTrackParameter implements MPosPackTLVInterface {
    private static final String DEBUG_TAG = "MPosTrackParameter";
    private Byte manufacturerCode;//FF1C 厂商接入码，可选
    private byte[] random;//FF40 随机数，可选
    private Byte trackKeyIndex;//FF44 轨道密钥索引，必填
    private Byte timeout;//FF06 超时时间
    private Byte panCache;//FF1B 是否panCache
    private Byte masterKeyIndex;//FF46 主密钥索引 必填


    public Byte getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(Byte manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public byte[] getRandom() {
        return random;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }

    public Byte getTrackKeyIndex() {
        return trackKeyIndex;
    }

    public void setTrackKeyIndex(Byte trackKeyIndex) {
        this.trackKeyIndex = trackKeyIndex;
    }

    public Byte getTimeout() {
        return timeout;
    }

    public void setTimeout(Byte timeout) {
        this.timeout = timeout;
    }

    public Byte getPanCache() {
        return panCache;
    }

    public void setPanCache(Byte panCache) {
        this.panCache = panCache;
    }

    /**
     * Emission order is FF1C, FF40, FF44, FF46, FF06, FF1B, so masterKeyIndex goes out before
     * timeout even though it is declared last. With trackKeyIndex 0x03 and timeout 0x3C set, the
     * result is FF44 with 03, then FF06 with 3C.
     */
    @Override
    public List<BERTLV> toTLVs() throws Exception {
        List<BERTLV> bertlvs = new ArrayList<BERTLV>();

        if (this.getManufacturerCode() != null) {
            BERTLV manufacturerCodeTLV = new BERTLV("FF1C", new byte[]{this.getManufacturerCode()});
            bertlvs.add(manufacturerCodeTLV);
        }
        if (this.getRandom() != null) {
            BERTLV randomTLV = new BERTLV("FF40", this.getRandom());
            bertlvs.add(randomTLV);
        }
        if (this.getTrackKeyIndex() != null) {
            BERTLV trackKeyIndexTLV = new BERTLV("FF44", new byte[]{this.getTrackKeyIndex()});
            bertlvs.add(trackKeyIndexTLV);
        }
        if (this.getMasterKeyIndex() != null) {
            BERTLV keyIndexTLV = new BERTLV("FF46", new byte[]{this.getMasterKeyIndex()});
            bertlvs.add(keyIndexTLV);
        }
        if (this.getTimeout() != null) {
            BERTLV timeoutTLV = new BERTLV("FF06", new byte[]{this.getTimeout()});
            bertlvs.add(timeoutTLV);
        }
        // panCache is sent as the raw byte the caller set, and this class gives no meaning to
        // particular values.
        if (this.getPanCache() != null) {
            BERTLV panCacheTLV = new BERTLV("FF1B", new byte[]{this.getPanCache()});
            bertlvs.add(panCacheTLV);
        }
        return bertlvs;
    }


    public Byte getMasterKeyIndex() {
        return masterKeyIndex;
    }

    public void setMasterKeyIndex(Byte masterKeyIndex) {
        this.masterKeyIndex = masterKeyIndex;
    }
}
