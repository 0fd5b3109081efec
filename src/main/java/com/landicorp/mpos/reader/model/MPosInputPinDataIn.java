/*
 * Gathers the parameters for a PIN entry request and converts them into a list of BER-TLV elements
 * through toTLVs. Object fields are added only when non-null, and the two int length limits only
 * when non-zero, because a primitive has no null state. One-byte values are wrapped in single-byte
 * arrays, byte arrays are passed unchanged, and each element gets its FF-prefixed tag. No field is
 * checked for presence.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MPosInputPinDataIn implements MPosPackTLVInterface {
    private Byte manufacturerCode; //FF1C 厂商接入码，可选
    private byte[] formatPANBlock; //FF18 格式化PAN数据段，可选
    private byte[] amount; //FF04 金额，可选
    private byte[] random; //FF40 随机数，可选
    private Byte pinKeyIndex; //FF42 pin密钥索引，必填
    private Byte masterKeyIndex; //FF46 主密钥索引
    private Byte timeout; //FF05 超时时间
    private byte[] pan; //FF03 pan 明文
    /**
     * 0 means unset: toTLVs skips FF77 and FF78 while they hold 0, so an explicit length of 0 can
     * never be sent.
     */
    private int minPinLen = 0; //FF77 最小长度
    private int maxPinLen = 0; //FF78 最大长度
    private Byte encryptType; //FF72 加密方式

    public Byte getManufacturerCode() {
        return manufacturerCode;
    }

    public Byte getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(Byte encryptType) {
        this.encryptType = encryptType;
    }

    public void setManufacturerCode(Byte manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public byte[] getFormatPANBlock() {
        return formatPANBlock;
    }

    public void setFormatPANBlock(byte[] formatPANBlock) {
        this.formatPANBlock = formatPANBlock;
    }

    public byte[] getAmount() {
        return amount;
    }

    public void setAmount(byte[] amount) {
        this.amount = amount;
    }

    public byte[] getRandom() {
        return random;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }

    public Byte getPinKeyIndex() {
        return pinKeyIndex;
    }

    public void setPinKeyIndex(Byte pinKeyIndex) {
        this.pinKeyIndex = pinKeyIndex;
    }

    public Byte getTimeout() {
        return timeout;
    }

    public void setTimeout(Byte timeout) {
        this.timeout = timeout;
    }

    /**
     * Tags appear in this fixed order: FF1C, FF18, FF04, FF40, FF42, FF46, FF05, FF03, FF77, FF78,
     * FF72. The order follows the checks below, not the field declarations.
     */
    @Override
    public List<BERTLV> toTLVs() throws Exception {
        List<BERTLV> bertlvs = new ArrayList<BERTLV>();
        if (this.getManufacturerCode() != null) {
            BERTLV manufacturerCodeTLV = new BERTLV("FF1C", new byte[]{this.getManufacturerCode()});
            bertlvs.add(manufacturerCodeTLV);
        }
        if (this.getFormatPANBlock() != null) {
            BERTLV formatPANBlockTLV = new BERTLV("FF18", this.getFormatPANBlock());
            bertlvs.add(formatPANBlockTLV);
        }
        if (this.getAmount() != null) {
            BERTLV amountTLV = new BERTLV("FF04", this.getAmount());
            bertlvs.add(amountTLV);
        }
        if (this.getRandom() != null) {
            BERTLV randomTLV = new BERTLV("FF40", this.getRandom());
            bertlvs.add(randomTLV);
        }
        // Only null skips the tag; a pinKeyIndex of 0 still produces FF42 with value 00.
        if (this.getPinKeyIndex() != null) {
            BERTLV keyIndexTLV = new BERTLV("FF42", new byte[]{this.getPinKeyIndex()});
            bertlvs.add(keyIndexTLV);
        }
        if(this.getMasterKeyIndex()!=null){
            BERTLV keyIndexTLV = new BERTLV("FF46", new byte[]{this.getMasterKeyIndex()});
            bertlvs.add(keyIndexTLV);
        }
        if (this.getTimeout() != null) {
            BERTLV timeoutTLV = new BERTLV("FF05", new byte[]{this.getTimeout()});
            bertlvs.add(timeoutTLV);
        }

        // PAN bytes go out under FF03 as given, with no formatting here, unlike formatPANBlock
        // under FF18, which the caller prepares.
        if (this.getPan() != null) {
            BERTLV panTLV = new BERTLV("FF03", this.getPan());
            bertlvs.add(panTLV);
        }

        // The int becomes one byte through a two-digit hex string: minPinLen 4 gives "04" and
        // value 0x04, and minPinLen 12 gives "0c" and value 0x0C. This holds for 1 through 255,
        // and StringUtil.hexStringToBytes performs the hex-to-byte step.
        if (this.minPinLen != 0) {
            BERTLV minPinLenTLV = new BERTLV("FF77", StringUtil.hexStringToBytes(String.format("%02x", this.minPinLen)));
            bertlvs.add(minPinLenTLV);
        }

        // Same encoding as FF77: maxPinLen 12 yields tag FF78 with the single byte 0x0C.
        if (this.maxPinLen != 0) {
            BERTLV maxPinLenTLV = new BERTLV("FF78", StringUtil.hexStringToBytes(String.format("%02x", this.maxPinLen)));
            bertlvs.add(maxPinLenTLV);
        }

        if (this.getEncryptType() != null) {
            BERTLV enctryptTypeTLV = new BERTLV("FF72", new byte[]{this.getEncryptType()});
            bertlvs.add(enctryptTypeTLV);
        }

        return bertlvs;
    }

    public byte[] getPan() {
        return pan;
    }

    public void setPan(byte[] pan) {
        this.pan = pan;
    }

    public int getMinPinLen() {
        return minPinLen;
    }

    public void setMinPinLen(int minPinLen) {
        this.minPinLen = minPinLen;
    }

    public int getMaxPinLen() {
        return maxPinLen;
    }

    public void setMaxPinLen(int maxPinLen) {
        this.maxPinLen = maxPinLen;
    }

    public Byte getMasterKeyIndex() {
        return masterKeyIndex;
    }

    public void setMasterKeyIndex(Byte masterKeyIndex) {
        this.masterKeyIndex = masterKeyIndex;
    }
}
