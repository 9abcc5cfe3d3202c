package com.velterix.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers per design number whether its scene was loaded completely (MainActivity marks it once
 * more than 70% of the meshes that TW4Parser lists are on disk). Kept in prefs, so it outlives a
 * run.
 */
public class LoadedConfigStore {

	private static LoadedConfigStore instance;

	/**
	 * Synchronized, so threads racing here all get the same instance.
	 */
	public static synchronized LoadedConfigStore getInstance() {
		if (instance == null) {
			instance = new LoadedConfigStore();
		}
		return instance;
	}

	private SharedPreferences getPrefs() {
		return MyApplication.getInstance().getSharedPreferences("loaded_config", Context.MODE_PRIVATE);
	}

	public boolean isLoaded(String designNo) {
		// "" + designNo turns a null number into the key "null".
		return getPrefs().getBoolean("" + designNo, false);
	}

	public void setLoaded(String designNo, boolean loaded) {
		// commit writes before returning, so the flag is on disk when this call ends.
		getPrefs().edit().putBoolean("" + designNo, loaded).commit();
	}
}
