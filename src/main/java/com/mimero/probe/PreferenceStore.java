/*
 * Wraps one private SharedPreferences file behind a process-wide singleton; each getter returns
 * the given default for a missing key, and each setter commits its single value synchronously.
 */
package com.mimero.probe;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
	protected Context context;
	SharedPreferences prefs;
	
	static protected PreferenceStore instance = null;
	
	/**
	 * Only the first call's Context is used, and it must be non-null because the constructor reads
	 * preferences from it; later calls, including getInstance(null), return that same instance.
	 */
	public static synchronized PreferenceStore getInstance(Context ctx) {
		if (instance == null) {
			instance = new PreferenceStore(ctx);
		}
		
		return instance;
	}
	
	protected PreferenceStore(Context ctx) {
		// context is still null in a fresh instance, so this branch always runs.
		if (context == null) {
			context = ctx;
			prefs = context.getSharedPreferences("com.mimero.smartuskit.preferences", Context.MODE_PRIVATE);
		}
	}
	
	public float getFloat(String key, float def) {
		return prefs.getFloat(key, def);
	}
	
	public int getInt(String key, int def) {
		return prefs.getInt(key, def);
	}
	
	public String getString(String key, String def) {
		return prefs.getString(key, def);
	}
	
	public boolean getBoolean(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}
	
	public void putFloat(String key, float value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putFloat(key, value);
		edit.commit();
	}
	
	public void putInt(String key, int value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.commit();
	}
	
	public void putString(String key, String value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}
}
