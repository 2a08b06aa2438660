/*
 * Wraps one app-private SharedPreferences file that the caller names. Reads return the default
 * when the key is absent. Writes go through apply(), so they show in memory at once and reach disk
 * asynchronously.
 */
package com.lanralor.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named SharedPreferences with plain string and boolean access.
 */
public class PreferencesHelper {

	private final SharedPreferences preferences;

	public PreferencesHelper(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void setString(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}
}
