/*
 * Collects the inputs for a MAC calculation and packs them into BER-TLV elements through toTLVs,
 * the MPosPackTLVInterface method. Callers fill fields through the setters and then call toTLVs,
 * which checks each field for null and adds one TLV per set field under its FF-prefixed tag.
 * Single-byte fields become one-byte values, and byte arrays are passed as they are. Nothing is
 * validated here, so fields commented as required are left out when unset.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class MPocCalculateMacDataIn implements MPosPackTLVInterface {
    private Byte manufacturerCode; //FF1C 厂商接入码，可选
    private byte[] formatMacBlock; //FF19 格式化MAC数据段，可选
    private byte[] macDataIn; //FF10 输入MAC数据，可选
    private byte[] random; //FF40 随机数，可选
    private Byte macKeyIndex; //FF43 mac密钥索引，必填
    private Byte masterKeyIndex; //FF46 主密钥索引，必填
    private Byte keyType; //FF72 key类型，必填

    public Byte getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(Byte manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public byte[] getFormatMacBlock() {
        return formatMacBlock;
    }

    public void setFormatMacBlock(byte[] formatMacBlock) {
        this.formatMacBlock = formatMacBlock;
    }

    public byte[] getMacDataIn() {
        return macDataIn;
    }

    public void setMacDataIn(byte[] macDataIn) {
        this.macDataIn = macDataIn;
    }

    public byte[] getRandom() {
        return random;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }

    public Byte getMacKeyIndex() {
        return macKeyIndex;
    }

    public void setMacKeyIndex(Byte macKeyIndex) {
        this.macKeyIndex = macKeyIndex;
    }

    /**
     * Output order is fixed by the sequence of checks, not by setter order: FF1C, FF19, FF10,
     * FF40, FF43, FF46, FF72. With only macKeyIndex 0x01 and masterKeyIndex 0x02 set, the list
     * holds two elements: FF43 with value 01, then FF46 with value 02.
     */
    @Override
    public List<BERTLV> toTLVs() throws Exception {
        List<BERTLV> bertlvs = new ArrayList<BERTLV>();

        // The boxed Byte is unboxed into a new one-byte array, so a set value of 0 still yields a
        // TLV; only null skips the tag.
        if (this.getManufacturerCode() != null) {
            BERTLV manufacturerCodeTLV = new BERTLV("FF1C", new byte[]{this.getManufacturerCode()});
            bertlvs.add(manufacturerCodeTLV);
        }
        if (this.getFormatMacBlock() != null) {
            BERTLV formatMacBlockTLV = new BERTLV("FF19", this.getFormatMacBlock());
            bertlvs.add(formatMacBlockTLV);
        }
        // An empty but non-null array still passes this check and is passed to the BERTLV
        // constructor as a zero-length value.
        if (this.getMacDataIn() != null) {
            BERTLV macDataInTLV = new BERTLV("FF10", this.getMacDataIn());
            bertlvs.add(macDataInTLV);
        }
        if (this.getRandom() != null) {
            BERTLV randomTLV = new BERTLV("FF40", this.getRandom());
            bertlvs.add(randomTLV);
        }
        if (this.getMacKeyIndex() != null) {
            BERTLV keyIndexTLV = new BERTLV("FF43", new byte[]{this.getMacKeyIndex()});
            bertlvs.add(keyIndexTLV);
        }
        if (this.getMasterKeyIndex() != null) {
            BERTLV keyIndexTLV = new BERTLV("FF46", new byte[]{this.getMasterKeyIndex()});
            bertlvs.add(keyIndexTLV);
        }
        if (this.getKeyType() != null) {
            BERTLV keyTypeIndexTLV = new BERTLV("FF72", new byte[]{this.getKeyType()});
            bertlvs.add(keyTypeIndexTLV);
        }

        return bertlvs;
    }

    public Byte getMasterKeyIndex() {
        return masterKeyIndex;
    }

    public void setMasterKeyIndex(Byte masterKeyIndex) {
        this.masterKeyIndex = masterKeyIndex;
    }

    public Byte getKeyType() {
        return keyType;
    }

    public void setKeyType(Byte keyType) {
        this.keyType = keyType;
    }
}
