/*
 * Entry point of the event SDK. create stores the application context globally and returns an
 * AppLogger built from a Config as the EventFilter that decides which events are accepted.
 * setDebug turns logging on or off. The class also defines the callback, cipher, executor and
 * uploader interfaces used by event tables, and Config, an abstract builder whose setters do
 * nothing once it is locked. Subclasses of Config decide through isValid whether the settings can
 * be used.
 */
package com.bytedance.appevent;

import android.content.Context;

import com.bytedance.appevent.db.AppLogger;
import com.bytedance.appevent.db.ContextHolder;
import com.bytedance.appevent.db.LogSwitch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;

public class AppEventSdk {

    public static EventFilter create(Context context, Config config) {
        // Stores the application context in ContextHolder before the logger is built; a null
        // context is ignored there and the previous value is kept.
        ContextHolder.init(context);
        return new AppLogger(context, config);
    }

    public static void setDebug(boolean debug) {
        LogSwitch.setEnabled(debug);
    }

    public interface UploadCallback<T extends AppEvent> {
        /**
         * Receives the events that were uploaded, plus a flag telling whether the batch as a whole
         * failed.
         */
        void onResult(ArrayList<T> successEvents, boolean failed);
    }

    public interface Cipher2 {
        byte[] encrypt(byte[] value, int cypherType);

        byte[] decrypt(byte[] value, int cypherType);
    }

    public interface ExecutorProvider{
        ExecutorService getExecutor();
    }


    public interface Uploader {

        /**
         * 设置uploadid
         */
        void setUploadId(String appId);

        /**
         * 获取上报间隔
         */
        long getInterval();
    }


    /**
     * Defaults: timeout 3000, batchSize 2, retryCount 0, async off, verbose off, encryption off.
     */
    public abstract static class Config {
        private final String appId;
        private long timeout = 3000;
        private int retryCount;
        private int batchSize = 2;
        private boolean async = false;
        private boolean verbose;
        private boolean encrypted;
        private ExecutorProvider executorProvider;
        private Cipher2 cipher;
        /**
         * The tables map is keyed by event class. tableNames keeps table names unique across all
         * registered classes.
         */
        private final HashMap<Class<? extends AppEvent>, EventTable<? extends AppEvent>> tables = new HashMap<>();
        private final HashSet<String> tableNames = new HashSet<>();
        /**
         * After setLocked(true), every setter except setLocked returns without changing anything,
         * so all settings are frozen.
         */
        private boolean locked;

        public Config(String appId) {
            this.appId = appId;
        }

        public Config setAsync(boolean async) {
            if (locked) {
                return this;
            }
            this.async = async;
            return this;
        }

        public final String getAppId() {
            return appId;
        }

        public final Cipher2 getCipher() {
            return cipher;
        }

        public final boolean isEncrypted() {
            return encrypted;
        }

        public int getBatchSize() {
            return batchSize;
        }

        /**
         * Returns the map itself, not a copy.
         */
        public final HashMap<Class<? extends AppEvent>, EventTable<? extends AppEvent>> getTables() {
            return tables;
        }

        public int getRetryCount() {
            return retryCount;
        }

        public final Config setVerbose(boolean verbose) {
            if (locked) {
                return this;
            }
            this.verbose = verbose;
            return this;
        }

        public boolean isAsync() {
            return async;
        }


        public Config setBatchSize(int batchSize) {
            if (locked) {
                return this;
            }
            this.batchSize = batchSize;
            return this;
        }

        public Config setTimeout(long timeout) {
            if (locked) {
                return this;
            }
            this.timeout = timeout;
            return this;
        }

        public final Config setExecutorProvider(ExecutorProvider executorProvider) {
            if (locked) {
                return this;
            }
            this.executorProvider = executorProvider;
            return this;
        }

        public final Config setCipher(Cipher2 cipher) {
            if (locked) {
                return this;
            }
            this.cipher = cipher;
            return this;
        }


        /**
         * A table whose name is already registered is dropped, so the first registration wins.
         * Registering the same class twice with different names replaces its map entry but keeps
         * both names. For example, addTable(A, table named "x") followed by addTable(A, table
         * named "y") leaves A mapped to the "y" table while tableNames holds both "x" and "y".
         */
        public final Config addTable(Class<? extends AppEvent> clazz, EventTable<? extends AppEvent> eventTable) {
            if (locked || clazz == null || eventTable == null) {
                return this;
            }
            String name = eventTable.getTableName();
            if (tableNames.contains(name)) {
                return this;
            }
            tableNames.add(name);
            tables.put(clazz, eventTable);
            return this;
        }


        public final Config setEncrypted(boolean encrypted) {
            if (locked) {
                return this;
            }
            this.encrypted = encrypted;
            return this;
        }

        public abstract boolean isValid();

        public ExecutorProvider getExecutorProvider() {
            return executorProvider;
        }

        /**
         * Returns void, unlike the other setters, so this call cannot be chained.
         */
        public void setRetryCount(int retryCount) {
            if (locked) {
                return;
            }
            this.retryCount = retryCount;
        }

        /**
         * This setter is not gated by the lock, so a locked Config can be unlocked again.
         */
        public final void setLocked(boolean locked) {
            this.locked = locked;
        }

        public long getTimeout() {
            return timeout;
        }
    }
}
