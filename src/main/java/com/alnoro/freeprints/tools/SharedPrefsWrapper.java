package com.alnoro.freeprints.tools;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.alnoro.freeprints.PurpleRainApp;
import com.alnoro.freeprints.secure.preferences.EncryptedPreferences;

import java.util.Set;

/**
 * Helper class to wrap the SharedPreferences together with EncryptedPreferences. Values found only in the regular
 * SharedPreferences are migrated to the EncryptedPreferences when they are read.
 * <p>
 * The name of SharedPrefs must be the same with SecurePrefs prefix without the "secure_"
 * <p>
 * Note: the secure pref name must start with "secure_"
 */
@SuppressLint({"ParserError", "WorldWriteableFiles"})
public class SharedPrefsWrapper {
    private EncryptedPreferences securePrefs = null;
    private SharedPreferences prefs = null;

    public SharedPrefsWrapper(String name) {
        // Name "x" pairs the plain store "x" with the secure store "secure_x". Mode 0 is private
        // to the app.
        securePrefs = PurpleRainApp.getLastInstance().getSecureSharedPreferences("secure_" + name);
        prefs = PurpleRainApp.getLastInstance().getSharedPreferences(name, 0);
    }

    /***
     * Clear all secure preferences and regular preference values.
     */
    public void clear() {
        // commit() writes synchronously. The plain store is emptied before the secure one.
        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.clear();
        spEditor.commit();
        securePrefs.clear();
    }

    /***
     * Check if the key exists in the preference values.
     */
    public boolean contains(String key) {
        // True for a key that is still only in the plain store and not yet migrated.
        return securePrefs.contains(key) || prefs.contains(key);
    }

    /***
     * In order to boost security enhancement, first, we will get the Boolean value from the securePreference, if the
     * securePrefs.contains(key) returns false but prefs.contains(key) returns true. The returned value and this key
     * will be migrated to securePrefs and be removed from the prefs.
     */
    public boolean getBoolean(String key, boolean defValue) {
        // The secure value always wins. The plain copy is read only when the secure store lacks
        // the key, and it is removed after copying, so later reads go straight to the secure
        // store. A plain value of another type makes the typed getter throw.
        if (!securePrefs.contains(key)) {
            if (prefs.contains(key)) {
                // migrating to securePrefs.
                securePrefs.putBoolean(key, prefs.getBoolean(key, defValue));
                SharedPreferences.Editor spEditor = prefs.edit();
                spEditor.remove(key);
                spEditor.commit();
            }
        }

        return securePrefs.getBoolean(key, defValue);
    }

    /***
     * In order to boost security enhancement, first, we will get the int value from the securePreference, if the
     * securePrefs.contains(key) returns false but prefs.contains(key) returns true. The returned value and this key
     * will be migrated to securePrefs and be removed from the prefs.
     */
    public int getInt(String key, int defValue) {
        if (!securePrefs.contains(key)) {
            if (prefs.contains(key)) {
                // migrating to securePrefs.
                securePrefs.putInt(key, prefs.getInt(key, defValue));
                SharedPreferences.Editor spEditor = prefs.edit();
                spEditor.remove(key);
                spEditor.commit();
            }
        }

        return securePrefs.getInt(key, defValue);
    }

    /***
     * In order to boost security enhancement, first, we will get the long value from the securePreference, if the
     * securePrefs.contains(key) returns false but prefs.contains(key) returns true. The returned value and this key
     * will be migrated to securePrefs and be removed from the prefs.
     */
    public Long getLong(String key, long defValue) {
        if (!securePrefs.contains(key)) {
            if (prefs.contains(key)) {
                // migrating to securePrefs.
                securePrefs.putLong(key, prefs.getLong(key, defValue));
                SharedPreferences.Editor spEditor = prefs.edit();
                spEditor.remove(key);
                spEditor.commit();
            }
        }

        return securePrefs.getLong(key, defValue);
    }

    /***
     * In order to boost security enhancement, first, we will get the String value from the securePreference, if the
     * securePrefs.contains(key) returns false but prefs.contains(key) returns true. The returned value and this key
     * will be migrated to securePrefs and be removed from the prefs.
     */
    public String getString(String key, String defValue) {
        if (!securePrefs.contains(key)) {
            if (prefs.contains(key)) {
                // migrating to securePrefs.
                securePrefs.putString(key, prefs.getString(key, defValue));
                SharedPreferences.Editor spEditor = prefs.edit();
                spEditor.remove(key);
                spEditor.commit();
            }
        }

        return securePrefs.getString(key, defValue);
    }

    /***
     * String set will not go through secure preferences
     */
    public Set<String> getStringSet(String key, Set<String> defValues) {
        // String sets are kept only in the plain store. remove() and clear() still cover them
        // because they touch both stores.
        return prefs.getStringSet(key, defValues);
    }

    /***
     * Save the given Boolean value.
     */
    public void putBoolean(String key, boolean value) {
        // Writes go only to the secure store. An older plain copy of the key is never read after
        // this, and it stays until remove() or clear().
        securePrefs.putBoolean(key, value);
    }

    /***
     * Save the given int value.
     */
    public void putInt(String key, int value) {
        securePrefs.putInt(key, value);
    }

    /***
     * Save the given long value.
     */
    public void putLong(String key, long value) {
        securePrefs.putLong(key, value);
    }

    /***
     * Save the given String value.
     */
    public void putString(String key, String value) {
        securePrefs.putString(key, value);
    }

    /**
     * String set will not go through secure preferences
     */
    public void putStringSet(String key, Set<String> values) {
        SharedPreferences.Editor spEditor = prefs.edit();
        // The old set is removed and committed before the new one is written.
        if (prefs.contains(key)) {
            spEditor.remove(key);
            spEditor.commit();
        }

        spEditor.putStringSet(key, values);
        spEditor.commit();
    }

    /***
     * Remove the given key from preferences.
     */
    public void remove(String key) {
        // The key is removed from both stores, so a leftover plain copy cannot be migrated back on
        // the next read.
        if (prefs.contains(key)) {
            SharedPreferences.Editor spEditor = prefs.edit();
            spEditor.remove(key);
            spEditor.commit();
        }

        if (securePrefs.contains(key)) {
            securePrefs.remove(key);
        }
    }
}
