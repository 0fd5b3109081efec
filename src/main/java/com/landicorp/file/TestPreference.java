/*
 * Stores and reads string settings in one private SharedPreferences file, shared by every
 * instance, so a value written through one instance is seen by all others.
 */
package com.landicorp.file;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 测试参数保存: the app's settings store over SharedPreferences.
 */
public class TestPreference {

	private static final String NAME = "landi_test_preference";
	SharedPreferences preferences;

	public TestPreference(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void putString(String key, String value) {
		// commit writes to storage synchronously before returning, and its success flag is not
		// passed back to the caller.
		preferences.edit().putString(key, value).commit();
	}
}
