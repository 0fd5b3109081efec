/*
 * Wraps the device's default NfcAdapter obtained from a Context. State queries call the adapter
 * directly. The on/off switches for the radio and for NDEF push each look up a public method of
 * that name on the adapter's runtime class and invoke it by reflection, returning false when
 * anything in that call fails.
 */
package com.landicorp.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

import java.lang.reflect.Method;

public class LNfcManager {

    NfcAdapter nfcAdapter;
    Context context;

    public LNfcManager(Context context){
        this.context = context;
        // getDefaultAdapter returns null on a device without NFC; isNfcExists reports exactly that
        // case.
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);

    }

    /**
     * 判断nfc模块是否可用
     */
    public boolean isEnable(){
        // Needs a non-null adapter; a null adapter throws NullPointerException here, so callers
        // check isNfcExists first.
        return nfcAdapter.isEnabled();
    }

    public NfcAdapter getNfcAdapter(){
        return nfcAdapter;
    }


    public boolean isNfcExists(){
        return (nfcAdapter != null);
    }

    public boolean enable() {
        Boolean isTrue = false;
        try {
            // Any exception is printed and leaves the result false. This includes
            // NoSuchMethodException when the adapter has no public enable() and
            // NullPointerException from a null adapter.
            Method enableMethod = nfcAdapter.getClass().getMethod("enable");
            isTrue = (Boolean) enableMethod.invoke(nfcAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTrue;
    }

    public boolean disable() {
        Boolean isTrue = false;
        try {
            Method disableMethod = nfcAdapter.getClass().getMethod("disable");
            isTrue = (Boolean) disableMethod.invoke(nfcAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTrue;
    }

    public boolean enableNdefPush() {
        Boolean isTrue = false;
        try {
            Method enableMethod = nfcAdapter.getClass().getMethod("enableNdefPush");
            isTrue = (Boolean) enableMethod.invoke(nfcAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTrue;
    }

    public boolean disableNdefPush() {
        Boolean isTrue = false;
        try {
            Method disableMethod = nfcAdapter.getClass().getMethod("disableNdefPush");
            isTrue = (Boolean) disableMethod.invoke(nfcAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTrue;
    }


}
