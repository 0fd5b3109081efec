/*
 * Android Beam activity that pushes NDEF messages over NFC and logs the ones it receives. onCreate
 * sets a fixed message and also registers a callback that builds the message at push time with an
 * application record and a URI record. Incoming messages go to processIntent by two routes:
 * onResume, when the current intent is an NDEF discovery, and a broadcast receiver for that
 * action, which is registered in onCreate and released in onDestroy.
 */
package com.landicorp.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.landicorp.poslog.Log;

public class Beam extends Activity implements NfcAdapter.CreateNdefMessageCallback {
	/**
	 * Null on devices without NFC, in which case the activity finishes at once.
	 */
	NfcAdapter mNfcAdapter;
	private static final String TAG = "landi_tag_andcomlib_Beam";
	NFCBrocast nfcBrocast=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		// Check for available NFC Adapter
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mNfcAdapter == null) {
			Toast.makeText(this, "NFC is not available", Toast.LENGTH_LONG).show();
			finish();
			// Returning here skips receiver registration, so the null check in onDestroy's
			// unregister path keeps it from failing.
			return;
		}
		// Set the message to push
		String text = ("Beam me up, Android!\n\n" +
                "Beam Time: " + System.currentTimeMillis());
		 NdefMessage msg = new NdefMessage(
	                new NdefRecord[] { 
	                NdefRecord.createApplicationRecord("com.landicorp.andcomlib")
	         });
	        // The callback registered next supplies the message at push time, so the fixed message
	        // applies only when no callback builds one.
	        mNfcAdapter.setNdefPushMessage(msg, this);
	        mNfcAdapter.setNdefPushMessageCallback(this, this);
	        registerBluetoothReceiver();
	}
	
	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		Log.i(TAG, "createNdefMessage...");
		 String text = ("Beam me up, Android!\n\n" +
                 "Beam Time: " + System.currentTimeMillis());
		 NdefMessage msg = new NdefMessage(
	                new NdefRecord[] { 
	                NdefRecord.createApplicationRecord("com.landicorp.andcomlib") ,
	                NdefRecord.createUri("http://www.baidu.com")
	         });
		return msg;
	}
	
	 @Override
	protected void onPause() {
		 super.onPause();	
		 Log.i(TAG, "onPause");
	}
	 
	 @Override
	protected void onStop() {
		 super.onStop();
		 Log.i(TAG, "onStop");
	}
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		unregisteredBluetoothReceiver();
	}
	
	 @Override
	protected void onStart() {
		 super.onStart();
		 Log.i(TAG, "onStart");
	}
	 
	 @Override
		protected void onRestart() {
			super.onRestart();
			Log.i(TAG, "onRestart");
		}
	 
	public void registerBluetoothReceiver(){
		if (nfcBrocast == null) {
			Log.i(TAG, "registerBluetoothLeReceiver...");
			nfcBrocast = new NFCBrocast();
			IntentFilter filter = new IntentFilter();
			// Highest system priority puts this receiver ahead of lower-priority receivers for
			// ordered broadcasts of this action.
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
			registerReceiver(nfcBrocast, filter);
		}
	}
	
	public void unregisteredBluetoothReceiver(){
		if (nfcBrocast != null) {
			Log.i(TAG, "unregisteredBluetoothLeReceiver...");
			unregisterReceiver(nfcBrocast);
			nfcBrocast = null;
		}
	}
	
	
	/**
	 * The class is an inner, non-static class, so onReceive can call the enclosing activity's
	 * processIntent.
	 */
	class NFCBrocast extends BroadcastReceiver {
		
		public static final String ACTION_TYPE_POWERMANAGEMENT = "android.permission.NFC";
		
	@Override
	public void onReceive(Context context, Intent intent) {
	    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
	        processIntent(intent);
	    }
	}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Check to see that the Activity started due to an Android Beam
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
        	processIntent(getIntent());
        }
    }
	
	@Override
    public void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent");
        // onResume gets called after this to handle the intent
        setIntent(intent);
    }
	
	/**
     * Parses the NDEF Message from the intent and logs the payload of its first record
     */
    void processIntent(Intent intent) {
    	Log.i(TAG, "processIntent");
        // If the extra is absent, rawMsgs is null and the indexing below throws
        // NullPointerException. The payload bytes are decoded with the platform default charset.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);
        // only one message sent during the beam
        NdefMessage msg = (NdefMessage) rawMsgs[0];
        Log.i(TAG, ""+new String(msg.getRecords()[0].getPayload()));
    }
	
}
