/*
 * Reads the app's display label and version name from the PackageManager, using the context given
 * at construction.
 */
package com.landicorp.system;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用信息: the label and version name of the calling app.
 */
public class AppInfo {

	Context context;

	public AppInfo(Context context) {
		this.context = context;
	}

	public String getAppName() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returns null when the package lookup fails; getAppName has no such fallback.
			return null;
		}
	}
}
