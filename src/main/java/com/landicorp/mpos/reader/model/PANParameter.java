/*
 * Optional one-byte inputs for reading the card number. toTLVs turns them into a list of BER-TLV
 * items and skips every field left null.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * Input for reading the PAN; only the fields set are sent.
 */
public class PANParameter implements MPosPackTLVInterface {
    /**
     * Boxed Byte, so null can mean "not set"; a primitive field would always produce a zero item.
     */
    private Byte manufacturerCode; //FF1C 厂商接入码
    private Byte forceSwipe; //FF1E 是否强制刷卡
    private Byte dataKeyIndex; //FF44 数据密钥索引

    public Byte getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(Byte manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public Byte getForceSwipe() {
        return forceSwipe;
    }

    public void setForceSwipe(Byte forceSwipe) {
        this.forceSwipe = forceSwipe;
    }

    public Byte getDataKeyIndex() {
        return dataKeyIndex;
    }

    public void setDataKeyIndex(Byte dataKeyIndex) {
        this.dataKeyIndex = dataKeyIndex;
    }

    @Override
    public List<BERTLV> toTLVs() throws Exception {
        // Items follow a fixed order: FF1C, then FF1E, then FF44, each with a one-byte value. With
        // only manufacturerCode and dataKeyIndex set, the list holds two items; with nothing set,
        // it is empty.
        List<BERTLV> bertlvs = new ArrayList<BERTLV>();
        if (this.getManufacturerCode() != null) {
            // The null check above keeps the unboxing into the array from throwing.
            bertlvs.add(new BERTLV("FF1C", new byte[]{this.getManufacturerCode()}));
        }
        if (this.getForceSwipe() != null) {
            bertlvs.add(new BERTLV("FF1E", new byte[]{this.getForceSwipe()}));
        }
        if (this.getDataKeyIndex() != null) {
            bertlvs.add(new BERTLV("FF44", new byte[]{this.getDataKeyIndex()}));
        }
        return bertlvs;
    }
}
