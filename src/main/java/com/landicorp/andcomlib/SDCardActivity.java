/*
 * On creation, queries a fresh SDCard object once and appends each reported value as its own line
 * to the promt text view; nothing refreshes the values afterwards.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.landicorp.sdcard.SDCard;

/**
 * Shows what SDCard reports: mount state, path, total and available size (MiB), outer SD path.
 */
public class SDCardActivity extends Activity {
	private static final String TAG = "landi_tag_andcomlib_SDCardActivity";

	TextView promt;
	SDCard sdCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdcard_layout);
		// promt has to be found before the first writeLog call, because writeLog appends to it.
		promt = (TextView) findViewById(R.id.promt);
		sdCard = new SDCard();

		writeLog("is SD card mount: " + sdCard.isSDCardMount());
		writeLog("SD card path : " + sdCard.getSDCardPath());
		writeLog("total size : " + sdCard.getTotalSize() + " MB");
		writeLog("available size : " + sdCard.getAvailableSize() + " MB");
		writeLog("outer SD card path : " + sdCard.getOutSDCardPath());
	}

	public void writeLog(String log) {
		// Appends instead of replacing, so the five lines pile up in the order they were written,
		// each ending in CR LF.
		promt.append(log + "\r\n");
	}
}
