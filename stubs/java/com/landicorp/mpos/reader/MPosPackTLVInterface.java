/*
 * Stand-in for the card-reader SDK's interface of request models that the reader receives as
 * BER-TLV items (com.landicorp.mpos.reader.MPosPackTLVInterface).
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.util.BERTLV;

import java.util.List;

public interface MPosPackTLVInterface {

    List<BERTLV> toTLVs() throws Exception;
}
