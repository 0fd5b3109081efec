/*
 * Reports whether a USB disk is mounted at one mount point, which the constructor picks from the
 * system release string. Status is decided by a file probe on the first query. After
 * registerUDiskBroadcastReceiver, the receiver stores each media action for that exact path. Later
 * queries copy the latest stored action into lastUdiskAction, and isUDiskMount and getUDiskPath
 * read that result.
 */
package com.landicorp.udisk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.poslog.Log;
import com.landicorp.system.ProductInfo;

import java.io.File;

public class UDisk {
	private static final String TAG = "landi_tag_AndComLib_UDISK";

	Context context;

	UsbBroadcastReceiver usbReceiver = null;

	private String udiskPath = null;
	private String udiskAction = null;
	private String lastUdiskAction = null;

	/**
	 * Overwritten in the constructor on both branches.
	 */
	String UDISK_PATH = "/mnt/udisk";

	public UDisk(Context context) {
		this.context = context;
		String version = ProductInfo.getRelease();
		if ("4.2.2".equals(version)) {
			UDISK_PATH = "/mnt/usbdisk2";
		} else {
			UDISK_PATH = "/mnt/udisk";
		}
	}

	public void registerUDiskBroadcastReceiver() {
		Log.i(TAG, "registerUDiskBroadcastReceiver...");
		// Guards against double registration; unregistering resets the field so a later register
		// call can succeed.
		if (usbReceiver == null) {
			usbReceiver = new UsbBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_SHARED);

			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_CHECKING);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);

			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			// Needed because media intents carry file: URIs; an action-only filter would not match
			// them.
			filter.addDataScheme("file");

			context.registerReceiver(usbReceiver, filter);
		}
	}

	public void unRegisterUDiskBroadcastReceiver() {
		Log.i(TAG, "unRegisterUDiskBroadcastReceiver...");
		if (usbReceiver != null) {
			context.unregisterReceiver(usbReceiver);
			usbReceiver = null;
		}
	}

	private String getUDiskStatus() {
		// A first query uses only the probe; a broadcast received before it is used on the
		// following query.
		if (lastUdiskAction == null) {
			if (judgeUdiskMountedByFile()) {
				lastUdiskAction = Intent.ACTION_MEDIA_MOUNTED;
			} else {
				lastUdiskAction = Intent.ACTION_MEDIA_UNMOUNTED;
			}
		} else {
			if (udiskAction == null) {
				Log.i(TAG, "udiskAction == null");
			} else {
				// udiskAction is set only together with a udiskPath equal to UDISK_PATH, so this
				// check holds whenever the branch is reached.
				if (udiskPath.equals(UDISK_PATH)) {
					lastUdiskAction = udiskAction;
				}
			}
		}
		Log.i(TAG, "getUdiskStatus:" + lastUdiskAction);

		return lastUdiskAction;
	}

	public boolean isUDiskMount() {
		// Only MEDIA_MOUNTED counts as mounted; shared, checking, removed, eject and unmounted all
		// give false.
		return getUDiskStatus().equals(Intent.ACTION_MEDIA_MOUNTED);
	}

	public String getUDiskPath() {
		String path = null;
		if (isUDiskMount()) {
			// Example: a mounted disk at "/mnt/udisk" yields "/mnt/udisk/" on Android, where
			// File.separator is "/".
			path = udiskPath + File.separator;
		}
		return path;
	}

	private boolean judgeUdiskMountedByFile() {
		Log.i(TAG, "DEBUG...");
		boolean isMount;
		File f = new File(UDISK_PATH + File.separator);
		if (!f.exists()) {
			isMount = false;
		} else {

			// A leftover marker is removed first so mkdir reflects writability rather than prior
			// existence; a failed mkdir counts as unmounted.
			File uDiskFile = new File(UDISK_PATH + File.separator
					+ "landicorp_uDiskMount_test");
			if (uDiskFile.exists()) {
				Log.i(TAG, "delete udisk file : " + uDiskFile.delete());
			}
			boolean isSuccess = uDiskFile.mkdir();
			if (!isSuccess)
				isMount = false;

			else {
				isMount = true;
				// Set only on success, so the path exists for getUDiskPath before a mounted status
				// is returned.
				udiskPath = UDISK_PATH;
				Log.i(TAG, "delete udisk file : " + uDiskFile.delete());
			}

		}
		Log.i(TAG, "judgeUdiskMountedByFile " + isMount);

		return isMount;
	}

	class UsbBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The URI path is the volume's mount point, compared exactly with UDISK_PATH below.
			final String path = intent.getData().getPath();
			Log.i(TAG, "usb broadcast action:" + action);
			Log.i(TAG, "usb broadcast path:" + path);
			// Only this mount point's events count, so another volume's event can't hide it.
			if (!UDISK_PATH.equals(path)) {
				return;
			}

			udiskAction = action;
			udiskPath = path;

		}
	}

}
