/*
 * Reports whether a USB OTG disk is mounted at one mount point, chosen from the system release
 * string in the constructor. The first status query probes the filesystem. After that, media
 * broadcasts for that exact path, which arrive only after registerUDiskOtgBroadcastReceiver,
 * update udiskOtgAction and udiskOtgPath. Each later query copies that action into
 * lastUdiskAction. isUDiskOtgMount and getUDiskOtgPath both go through this status.
 */
package com.landicorp.udisk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.poslog.Log;
import com.landicorp.system.ProductInfo;

import java.io.File;

public class OTG {
	private static final String TAG = "landi_tag_AndComLib_UDISKOTG";

	Context context;

	OtgBroadcastReceiver usbReceiver = null;

	private String udiskOtgPath = null;
	private String udiskOtgAction = null;
	/**
	 * Cached status; null means no query has run yet.
	 */
	private String lastUdiskAction = null;

	String UDISK_OTG_PATH;

	public OTG(Context context) {
		this.context = context;
		String version = ProductInfo.getRelease();
		if ("4.2.2".equals(version)) {
			UDISK_OTG_PATH = "/mnt/usbdisk";
		} else {
			UDISK_OTG_PATH = "/mnt/udiskotg";
		}
	}

	public void registerUDiskOtgBroadcastReceiver() {
		Log.i(TAG, "registerUDiskOtgBroadcastReceiver...");
		// The null check keeps repeated calls from registering twice; unregistering clears it so
		// registering works again.
		if (usbReceiver == null) {
			usbReceiver = new OtgBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_SHARED);

			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_CHECKING);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);

			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			// Media broadcasts carry file: URIs, so without this scheme the filter would not match
			// them.
			filter.addDataScheme("file");

			context.registerReceiver(usbReceiver, filter);
		}
	}

	public void unRegisterUDiskOtgBroadcastReceiver() {
		Log.i(TAG, "unRegisterUDiskOtgBroadcastReceiver...");
		if (usbReceiver != null) {
			context.unregisterReceiver(usbReceiver);
			usbReceiver = null;
		}
	}

	/**
	 * On the first call only the file probe decides, even if a broadcast has already arrived; the
	 * broadcast is used from the next call on.
	 */
	private String getUDiskOtgStatus() {
		if (lastUdiskAction == null) {
			if (judgeUdiskOtgMountedByFile()) {
				lastUdiskAction = Intent.ACTION_MEDIA_MOUNTED;
			} else {
				lastUdiskAction = Intent.ACTION_MEDIA_UNMOUNTED;
			}
		} else {
			if (udiskOtgAction == null) {
				Log.i(TAG, "udiskOtgAction = null");
			} else {
				// The receiver stores only events whose path equals UDISK_OTG_PATH, so once
				// udiskOtgAction is set this comparison holds.
				if (udiskOtgPath.equals(UDISK_OTG_PATH)) {
					lastUdiskAction = udiskOtgAction;
				}
			}
		}

		return lastUdiskAction;
	}

	public boolean isUDiskOtgMount() {
		// Any stored action other than MEDIA_MOUNTED, such as MEDIA_EJECT or MEDIA_CHECKING,
		// counts as not mounted.
		return getUDiskOtgStatus().equals(Intent.ACTION_MEDIA_MOUNTED);
	}

	public String getUDiskOtgPath() {
		String path = null;
		if (isUDiskOtgMount()) {
			// udiskOtgPath was set by either the probe or the receiver before a mounted status
			// could be reached.
			path = udiskOtgPath + File.separator;
		}
		return path;
	}

	private boolean judgeUdiskOtgMountedByFile() {
		boolean isMount;
		File f = new File(UDISK_OTG_PATH + File.separator);
		if (!f.exists()) {
			isMount = false;
		} else {

			// Probes by creating a marker directory: mkdir succeeds only on a writable, present
			// volume. A leftover marker is deleted first so that mkdir does not fail just because
			// it already exists.
			File uDiskFile = new File(UDISK_OTG_PATH + File.separator
					+ "landicorp_uDiskMount_test");
			if (uDiskFile.exists()) {
				Log.i(TAG, "delete otg file : " + uDiskFile.delete());
			}
			boolean isTrue = uDiskFile.mkdir();
			if (!isTrue)
				isMount = false;

			else {
				isMount = true;
				// Only a successful probe sets the path, which getUDiskOtgPath later joins with a
				// separator.
				udiskOtgPath = UDISK_OTG_PATH;
				Log.i(TAG, "delete otg file : " + uDiskFile.delete());
			}

		}

		return isMount;
	}

	class OtgBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The exact string comparison below means a path that differs, for example by a
			// trailing slash, is ignored.
			final String path = intent.getData().getPath();
			Log.i(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@usb broadcast action:"
					+ action);
			Log.i(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@usb broadcast path:" + path);
			// Only this mount point's events count, so another volume's event can't hide it.
			if (!UDISK_OTG_PATH.equals(path)) {
				return;
			}

			udiskOtgAction = action;
			udiskOtgPath = path;

		}
	}

}
