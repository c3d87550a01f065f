/*
 * Process-wide singleton facade over a SharedPrefsWrapper bound to one named store. Every getter
 * and setter forwards its key and default unchanged to that wrapper, so all callers read and write
 * the same store. The instance is built lazily on the first call to instance().
 */
package com.alnoro.freeprints.tools;

import android.annotation.SuppressLint;

import java.util.Set;

@SuppressLint({"ParserError","WorldWriteableFiles"})
public class AppPreferences {
	private static AppPreferences instance = null;

	private SharedPrefsWrapper preferences = null;


	@SuppressLint({"ParserError","ParserError","WorldReadableFiles"})
	public static AppPreferences instance() {
		// Created on the first call; every later call returns that same object, and with it the
		// same wrapper.
		if (instance == null) {
			instance = new AppPreferences();
		}
		return instance;
	}

	private AppPreferences() {
		// The store name is used exactly as written; changing it would open a different store and
		// leave values saved under the old name unread.
		preferences = new SharedPrefsWrapper("purlerain_perferences");
	}

	public boolean contains(String key) {
		return preferences.contains(key);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public int getInt(final String key, final int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public Long getLong(final String key, final long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public String getString(String key, String defResult) {
		return preferences.getString(key, defResult);
	}

	public Set<String> getStringSet(String key, Set<String> defResult){
		return preferences.getStringSet(key, defResult);
	}

	public void putBoolean(String key, boolean value) {
		preferences.putBoolean(key, value);
	}

	public void putInt(final String key, final int value) {
		preferences.putInt(key, value);
	}

	public void putLong(final String key, final long value) {
		preferences.putLong(key, value);
	}

	public void putString(String key, String value) {
		preferences.putString(key, value);
	}

	public void putStringSet(String key, Set<String> value) {
		preferences.putStringSet(key, value);
	}

	public void remove(String key) {
		preferences.remove(key);
	}
}
