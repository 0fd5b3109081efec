/*
 * Checks how three request models turn their fields into BER-TLVs. A model with nothing set yields
 * no TLVs, and each set field adds exactly one TLV.
 */
package com.landicorp.mpos.reader.model;

import static org.junit.Assert.assertEquals;

import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;

import org.junit.Test;

import java.util.List;

/** The request models' TLVs, as the reader receives them. */
public class MPosRequestModelTest {

    /**
     * Hex-encodes each TLV's bytes and joins them with single spaces, so an empty list gives "".
     */
    static String hex(List<BERTLV> tlvs) {
        StringBuilder sb = new StringBuilder();
        for (BERTLV tlv : tlvs) {
            byte[] b = tlv.toBytes();
            sb.append(ByteUtils.byte2hex(b, 0, b.length)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void requestModelsSendOnlyTheFieldsSet() throws Exception {
        MPosInputPinDataIn pin = new MPosInputPinDataIn();
        assertEquals("", hex(pin.toTLVs()));
        pin.setFormatPANBlock(ByteUtils.hex2byte("0000123456789012"));
        pin.setRandom(ByteUtils.hex2byte("A1B2"));
        pin.setPinKeyIndex((byte) 2);
        pin.setMinPinLen(6);
        pin.setMaxPinLen(12);
        pin.setEncryptType((byte) 0);
        // Each TLV is tag, one length byte and value: setMinPinLen(6) gives FF77 01 06,
        // setMaxPinLen(12) gives FF78 01 0C, and the 8-byte PAN block gives FF18 08 and its bytes.
        // The expected order follows the order of the setter calls here.
        assertEquals("FF18080000123456789012 FF4002A1B2 FF420102 FF770106 FF78010C FF720100", hex(pin.toTLVs()));

        MPocCalculateMacDataIn mac = new MPocCalculateMacDataIn();
        assertEquals("", hex(mac.toTLVs()));
        mac.setManufacturerCode((byte) 5);
        mac.setFormatMacBlock(ByteUtils.hex2byte("11"));
        mac.setMacDataIn(ByteUtils.hex2byte("2233"));
        mac.setRandom(ByteUtils.hex2byte("44"));
        mac.setMacKeyIndex((byte) 1);
        mac.setMasterKeyIndex((byte) 3);
        mac.setKeyType((byte) 1);
        assertEquals("FF1C0105 FF190111 FF10022233 FF400144 FF430101 FF460103 FF720101", hex(mac.toTLVs()));

        MPosTrackParameter track = new MPosTrackParameter();
        assertEquals("", hex(track.toTLVs()));
        track.setRandom(ByteUtils.hex2byte("0102030405060708"));
        track.setMasterKeyIndex((byte) 2);
        track.setTimeout((byte) 30);
        // A timeout of 30 is encoded as the single value byte 1E.
        assertEquals("FF40080102030405060708 FF460102 FF06011E", hex(track.toTLVs()));
    }
}
