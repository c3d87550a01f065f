package com.alnoro.freeprints.secure.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are stored encrypted (AES/CBC, random IV per value) in the
 * private preferences file of the given name. The AES key and the key-name HMAC key are derived
 * from the given key string with PBKDF2. When encryptKeys is set, the entry names are stored as
 * an HMAC of the plain name, so the file shows neither names nor values.
 */
public class EncryptedPreferences {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int ITERATIONS = 1000;
    private static final Map<String, byte[]> derivedKeys = new HashMap<String, byte[]>();

    private final SharedPreferences prefs;
    private final SecretKeySpec aesKey;
    private final SecretKeySpec macKey;
    private final boolean encryptKeys;

    public EncryptedPreferences(Context context, String name, String key, boolean encryptKeys) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        byte[] material = deriveKey(name, key);
        byte[] aes = new byte[16];
        byte[] mac = new byte[32];
        System.arraycopy(material, 0, aes, 0, 16);
        System.arraycopy(material, 16, mac, 0, 32);
        this.aesKey = new SecretKeySpec(aes, "AES");
        this.macKey = new SecretKeySpec(mac, "HmacSHA256");
    }

    private static byte[] deriveKey(String name, String key) {
        String cacheKey = name + "\u0000" + key;
        synchronized (derivedKeys) {
            byte[] cached = derivedKeys.get(cacheKey);
            if (cached != null) {
                return cached;
            }
            try {
                PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), ("EncryptedPreferences:" + name).getBytes(UTF8),
                        ITERATIONS, 48 * 8);
                byte[] material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
                derivedKeys.put(cacheKey, material);
                return material;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot derive the preferences key", e);
            }
        }
    }

    private String storedKey(String key) {
        if (!encryptKeys) {
            return key;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(macKey);
            return Base64.encodeToString(mac.doFinal(key.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot hash the preference name", e);
        }
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(value.getBytes(UTF8));
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encrypt the preference value", e);
        }
    }

    /** Returns null when the entry is missing or cannot be decrypted with this key. */
    private String decrypt(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
        } catch (Exception e) {
            return null;
        }
    }

    private String read(String key) {
        return decrypt(prefs.getString(storedKey(key), null));
    }

    private void write(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(storedKey(key));
        } else {
            editor.putString(storedKey(key), encrypt(value));
        }
        editor.commit();
    }

    public boolean contains(String key) {
        return prefs.contains(storedKey(key));
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = read(key);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int defValue) {
        String value = read(key);
        try {
            return value == null ? defValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public long getLong(String key, long defValue) {
        String value = read(key);
        try {
            return value == null ? defValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public String getString(String key, String defValue) {
        String value = read(key);
        return value == null ? defValue : value;
    }

    public void putBoolean(String key, boolean value) {
        write(key, String.valueOf(value));
    }

    public void putInt(String key, int value) {
        write(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        write(key, String.valueOf(value));
    }

    public void putString(String key, String value) {
        write(key, value);
    }

    public void remove(String key) {
        prefs.edit().remove(storedKey(key)).commit();
    }

    public void clear() {
        prefs.edit().clear().commit();
    }
}
