package com.ironsource.adqualitysdk.sdk.ads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.ironsource.adqualitysdk.sdk.StringFog;

public final class EncryptedStorage {

    public static Handler handler;

    public final SecureStore store;

    public EncryptedStorage(Context context, String sdkAppKey, String sdkAppId) {
        this.store = new SecureStore(context, sdkAppKey, sdkAppId);
    }

    public static Handler getHandler() {
        synchronized (EncryptedStorage.class) {
            if (handler == null) {
                HandlerThread handlerThread = new HandlerThread(StringFog.decrypt("", ""));
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            }
            return handler;
        }
    }

    public final void remove(final String key) {
        try {
            KeyValueDatabase database = store.database;
            synchronized (database) {
                database.sqliteDatabase.delete(KeyValueDatabase.TABLE_NAME,
                        StringFog.decrypt("", ""), new String[]{key});
            }
        } catch (Throwable ignore) {
            // Ignore
        }
    }

    public final String get(final String key) {
        String encrypted;
        try {
            encrypted = store.database.get(key);

            if (encrypted == null || TextUtils.isEmpty(encrypted)) {
                return encrypted;
            }
        } catch (Throwable ignore) {
            return null;
        }

        try {
            try {
                return store.cipher.decrypt(encrypted);
            } catch (CryptoException e) {
                return "";
            }
        } catch (Throwable ignore) {
            // Ignore
        }

        return null;
    }

    public final void put(final String key, String value) {
        try {
            String encrypted = store.cipher.encrypt(value);

            store.database.put(key, encrypted);
        } catch (Throwable ignore) {
            // Ignore
        }
    }
}
