// Stand-in for the security guard SDK (not served by any registry): AES with a key generated per
// process for the dynamic encryption, SharedPreferences (in memory without an Application) for the store.
package com.alibaba.wireless.security.open;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.alibaba.wireless.security.open.dynamicdataencrypt.IDynamicDataEncryptComponent;
import com.alibaba.wireless.security.open.dynamicdatastore.IDynamicDataStoreComponent;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class SecurityGuardManager {

    private static final String STORE_NAME = "security_guard_dynamic_store";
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
        mDataEncryptComp = new AesDataEncrypt();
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

        private final SecretKey mKey;
        private final SecureRandom mRandom = new SecureRandom();

        AesDataEncrypt() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                mKey = generator.generateKey();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        // Base64 of the random IV followed by the cipher text.
        @Override
        public String dynamicEncrypt(String data) {
            try {
                byte[] iv = new byte[IV_LENGTH];
                mRandom.nextBytes(iv);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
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
                cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, IV_LENGTH));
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
