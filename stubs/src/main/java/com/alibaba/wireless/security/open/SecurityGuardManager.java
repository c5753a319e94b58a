// Stand-in for the security guard SDK (not served by any registry): deterministic AES for the
// dynamic encryption (the same text gives the same cipher text, as the SDK's callers match
// encrypted columns against encrypted selection arguments) with a key kept in the application's
// SharedPreferences (generated per process without an Application), SharedPreferences (in memory
// without an Application) for the store.
package com.alibaba.wireless.security.open;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.alibaba.wireless.security.open.dynamicdataencrypt.IDynamicDataEncryptComponent;
import com.alibaba.wireless.security.open.dynamicdatastore.IDynamicDataStoreComponent;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityGuardManager {

    private static final String STORE_NAME = "security_guard_dynamic_store";
    private static final String KEY_STORE_NAME = "security_guard_key";
    private static final String KEY_NAME = "dynamic_key";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static SecurityGuardManager sInstance;
    private static final Initializer sInitializer = new Initializer();

    private final IDynamicDataStoreComponent mDataStoreComp;
    private final IDynamicDataEncryptComponent mDataEncryptComp;

    private SecurityGuardManager(Application application) {
        if (application != null) {
            mDataStoreComp = new PreferencesDataStore(application.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE));
        } else {
            mDataStoreComp = new MemoryDataStore();
        }
        mDataEncryptComp = new AesDataEncrypt(application == null ? null
                : application.getSharedPreferences(KEY_STORE_NAME, Context.MODE_PRIVATE));
    }

    public static synchronized SecurityGuardManager getInstance(Application application) {
        if (sInstance == null) {
            sInstance = new SecurityGuardManager(application);
        }
        return sInstance;
    }

    public static Initializer getInitializer() {
        return sInitializer;
    }

    public IDynamicDataStoreComponent getDynamicDataStoreComp() {
        return mDataStoreComp;
    }

    public IDynamicDataEncryptComponent getDynamicDataEncryptComp() {
        return mDataEncryptComp;
    }

    public static class Initializer {

        // Creates the manager for the application.
        public void initialize(Application application) {
            getInstance(application);
        }
    }

    private static class AesDataEncrypt implements IDynamicDataEncryptComponent {

        private final byte[] mKey;

        // Takes the key kept in prefs, else makes one and keeps it there (prefs may be null).
        AesDataEncrypt(SharedPreferences prefs) {
            String kept = prefs == null ? null : prefs.getString(KEY_NAME, null);
            if (kept != null) {
                mKey = Base64.decode(kept, Base64.NO_WRAP);
            } else {
                mKey = new byte[16];
                new SecureRandom().nextBytes(mKey);
                if (prefs != null) {
                    prefs.edit().putString(KEY_NAME, Base64.encodeToString(mKey, Base64.NO_WRAP)).commit();
                }
            }
        }

        // Base64 of the IV followed by the cipher text; the IV is an HMAC of the text.
        @Override
        public String dynamicEncrypt(String data) {
            try {
                byte[] plain = data.getBytes("UTF-8");
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(mKey, "HmacSHA256"));
                byte[] iv = Arrays.copyOf(mac.doFinal(plain), IV_LENGTH);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(plain);
                byte[] out = new byte[IV_LENGTH + encrypted.length];
                System.arraycopy(iv, 0, out, 0, IV_LENGTH);
                System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
                return Base64.encodeToString(out, Base64.NO_WRAP);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String dynamicDecrypt(String data) {
            try {
                byte[] in = Base64.decode(data, Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
                return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static class PreferencesDataStore implements IDynamicDataStoreComponent {

        private final SharedPreferences mPreferences;

        PreferencesDataStore(SharedPreferences preferences) {
            mPreferences = preferences;
        }

        @Override
        public void putString(String key, String value) {
            mPreferences.edit().putString(key, value).commit();
        }

        @Override
        public String getString(String key) {
            return mPreferences.getString(key, null);
        }

        @Override
        public void putLong(String key, long value) {
            mPreferences.edit().putLong(key, value).commit();
        }

        @Override
        public long getLong(String key) {
            return mPreferences.getLong(key, 0);
        }
    }

    private static class MemoryDataStore implements IDynamicDataStoreComponent {

        private final Map<String, Object> mValues = new HashMap<String, Object>();

        @Override
        public synchronized void putString(String key, String value) {
            mValues.put(key, value);
        }

        @Override
        public synchronized String getString(String key) {
            Object value = mValues.get(key);
            return value instanceof String ? (String) value : null;
        }

        @Override
        public synchronized void putLong(String key, long value) {
            mValues.put(key, value);
        }

        @Override
        public synchronized long getLong(String key) {
            Object value = mValues.get(key);
            return value instanceof Long ? (Long) value : 0;
        }
    }
}
