/*
 * Acts as one process-wide receiver that fans system broadcasts out to listeners held by weak
 * reference. addListener registers the receiver on the application context the first time, then
 * adds the listener through TaskExecutor; removeListener also goes through TaskExecutor. For each
 * listener that is still reachable, onReceive decides whether to deliver by the marker interface
 * it implements: connectivity changes, screen and power events, or configuration changes.
 */
package com.talmevex.adsdk.base.common.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BroadcastDispatcher extends BroadcastReceiver {

    /**
     * Holder class, so the single instance is created on the first getInstance call; JVM class
     * initialization makes that happen once.
     */
    static final class SingletonHolder {
        private static final BroadcastDispatcher INSTANCE = new BroadcastDispatcher();
    }

    private BroadcastDispatcher() {
        // Intentionally empty
    }

    /**
     * Set only by register, and only after an application context was found, so addListener
     * retries registration until one succeeds.
     */
    private boolean registered = false;
    /**
     * Weak references let listeners be garbage collected without being removed; cleared entries
     * are skipped whenever the list is read.
     */
    private final List<WeakReference<BroadcastListener>> listeners = new ArrayList<>();

    public static BroadcastDispatcher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 广播接收器注册。
     */
    public final void register(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            return;
        }
        registered = true;
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        applicationContext.registerReceiver(this, filter);
    }

    /**
     * 添加收听器。
     *
     * @param listener 收听器。
     */
    public final void addListener(final Context context, final BroadcastListener listener) {
        if (!registered) {
            register(context);
        }
        // The duplicate check and the add run in a Runnable handed to TaskExecutor, so they happen
        // when that executor runs it, not necessarily before this method returns; identity (==)
        // decides what counts as a duplicate.
        TaskExecutor.postDelayed(2, new Runnable() {
            @Override
            public void run() {
                final Iterator<WeakReference<BroadcastListener>> i = listeners.iterator();
                while (i.hasNext()) {
                    final WeakReference<BroadcastListener> next = i.next();
                    final BroadcastListener ins = next.get();
                    if (ins != null) {
                        if (ins == listener) {
                            // Exists, do not add again.
                            return;
                        }
                    }
                }
                listeners.add(new WeakReference<>(listener));
            }
        }, 1L);
    }

    /**
     * 删除收听器。
     *
     * @param listener 收听器。
     */
    public final void removeListener(final BroadcastListener listener) {
        TaskExecutor.post(new Runnable() {
            @Override
            public void run() {
                final Iterator<WeakReference<BroadcastListener>> i = listeners.iterator();
                while (i.hasNext()) {
                    final WeakReference<BroadcastListener> next = i.next();
                    final BroadcastListener ins = next.get();
                    // A null listener matches nothing, and only the first entry holding the same
                    // object is dropped.
                    if (listener != null) {
                        if (ins == listener) {
                            i.remove();
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final Iterator<WeakReference<BroadcastListener>> i = listeners.iterator();
        while (i.hasNext()) {
            final WeakReference<BroadcastListener> next = i.next();
            final BroadcastListener ins = next.get();
            if (ins != null) {
                // Connectivity
                boolean deliver = false;
                final String action0 = intent.getAction();
                // Each branch matches only its own actions, so a listener implementing several
                // marker interfaces still gets one call per intent.
                if (ins instanceof ConnectivityListener
                        && !TextUtils.isEmpty(action0) && ConnectivityManager.CONNECTIVITY_ACTION.equals(action0)) {
                    ins.onBroadcast(context, intent);
                    deliver = true;
                }
                if (!deliver) {
                    // Screen
                    final String action = intent.getAction();
                    // Power-connected and user-present intents also go to ScreenListener; for
                    // example, plugging in a charger calls onBroadcast on a ScreenListener but not
                    // on a listener that only implements ConnectivityListener.
                    if (ins instanceof ScreenListener
                            && StringUtils.isNotEmpty(action)) {
                        switch (action) {
                            case Intent.ACTION_SCREEN_OFF:
                            case Intent.ACTION_SCREEN_ON:
                            case Intent.ACTION_USER_PRESENT:
                            case Intent.ACTION_POWER_CONNECTED:
                                ins.onBroadcast(context, intent);
                                deliver = true;
                                break;
                            default:
                                // Do nothing.
                        }
                    }
                }
                if (!deliver) {
                    // Configuration
                    final String action = intent.getAction();
                    if (ins instanceof ConfigurationListener
                            && !TextUtils.isEmpty(action) && Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                        ins.onBroadcast(context, intent);
                    }
                }
            }
        }
    }
}
