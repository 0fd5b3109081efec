/*
 * Builds request models for the card reader: a PIN-entry input from plain arguments, and AID or CA
 * public key models from BER-TLV blobs. Each parser runs TlvUtils.parseTLV once into a tag-keyed
 * table, then copies selected tag values through the value helper, which yields null for a missing
 * tag. The version bytes are passed through untouched.
 */
package com.landicorp.android.mpos.reader.util;

import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.poslog.Log;

import java.util.Hashtable;

/**
 * 读卡器请求参数的组装与解析
 */
public class MposLibUtils {
	private static final String TAG = "MposLibUtils";

	/**
	 * 组装输入密码参数. The PAN, when given, is sent as its ASCII digits.
	 */
	public static MPosInputPinDataIn createMPosInputPinDataIn(byte manufacturerCode, byte pinKeyIndex,
			byte timeout, byte[] amount, String pan) {
		MPosInputPinDataIn in = new MPosInputPinDataIn();
		in.setManufacturerCode(manufacturerCode);
		in.setPinKeyIndex(pinKeyIndex);
		in.setTimeout(timeout);
		in.setAmount(amount);
		if (pan != null) {
			// A null pan leaves the model's PAN unset instead of storing an empty array.
			in.setPan(pan.getBytes());
		}
		return in;
	}

	/**
	 * 解析AID参数: aid is the BER-TLV parameter set of one application (9F06 AID, 9F09 version,
	 * DF11/DF12/DF13 TAC default/online/denial, 9F1B floor limit as 4 binary bytes); absent tags
	 * stay unset.
	 */
	public static MPosAID parseAid(byte[] versionData, byte[] aid) {
		Hashtable<String, BERTLV> tlvs = TlvUtils.parseTLV(aid);
		MPosAID model = new MPosAID();
		model.setVersion(versionData);
		model.setAid(value(tlvs, "9F06"));
		model.setAppVersion(value(tlvs, "9F09"));
		model.setTacDefault(value(tlvs, "DF11"));
		model.setTacOnline(value(tlvs, "DF12"));
		model.setTacDenial(value(tlvs, "DF13"));
		byte[] floorLimit = value(tlvs, "9F1B");
		if (floorLimit != null) {
			long limit = 0;
			for (byte b : floorLimit) {
				// Big-endian accumulation: bytes 00 00 27 10 give 0x2710 = 10000. The & 0xFF stops
				// a byte above 0x7F from sign-extending, and with more than eight bytes the
				// leading ones are shifted out.
				limit = (limit << 8) | (b & 0xFF);
			}
			model.setFloorLimit(limit);
		}
		// Only the tag names found are logged, not their values.
		Log.d(TAG, "parseAid: " + tlvs.keySet());
		return model;
	}

	/**
	 * 解析CA公钥: key is the BER-TLV of one key (9F06 RID, 9F22 index, DF02 modulus, DF04
	 * exponent, DF03 checksum).
	 */
	public static MPosAddPublicKeyParameter parsePublicKey(byte[] versionData, byte[] key) {
		Hashtable<String, BERTLV> tlvs = TlvUtils.parseTLV(key);
		MPosAddPublicKeyParameter model = new MPosAddPublicKeyParameter();
		model.setVersion(versionData);
		model.setRid(value(tlvs, "9F06"));
		byte[] index = value(tlvs, "9F22");
		// The index is set only when the tag is exactly one byte; a missing or longer value leaves
		// the model's index at its default.
		if (index != null && index.length == 1) {
			model.setIndex(index[0]);
		}
		model.setModulus(value(tlvs, "DF02"));
		model.setExponent(value(tlvs, "DF04"));
		model.setChecksum(value(tlvs, "DF03"));
		Log.d(TAG, "parsePublicKey: " + tlvs.keySet());
		return model;
	}

	/**
	 * Returns null when the tag is absent, so callers can tell a missing tag from an empty value.
	 */
	private static byte[] value(Hashtable<String, BERTLV> tlvs, String tag) {
		BERTLV tlv = tlvs.get(tag);
		return tlv == null ? null : tlv.getValueBytes();
	}
}
