/*
 * Tracks activity lifecycle for the whole application once init registers the singleton as its
 * lifecycle callbacks. Static fields hold the created-minus-destroyed and started-minus-stopped
 * counts, and the most recently resumed activity is held weakly until it pauses. When the started
 * count rises from zero, the SessionClock is reset; when it falls back to zero, the clock is
 * marked as not in the foreground. Observers live in a weak-keyed map that add and remove change
 * through TaskExecutor.
 */
package com.talmevex.adsdk.base.common.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.talmevex.adsdk.base.common.h.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    static final class SingletonHolder {
        private static final ActivityTracker INSTANCE = new ActivityTracker();
    }

    /**
     * Both counters stay at -1 until init sets them to 0, so hasLiveActivities reports false
     * before init.
     */
    private static int liveActivities = -1;
    private static int startedCount = -1;
    private static Application application;
    private static boolean initialized;
    /**
     * WeakHashMap keys let observers be garbage collected once nothing else holds them; the value
     * is only a placeholder.
     */
    private final Map<LifecycleObserver, Object> listeners = new WeakHashMap<>();
    /**
     * Null before the first resume and again after every pause.
     */
    private WeakReference<Activity> resumedActivity;

    public static Activity getResumedActivity() {
        final WeakReference<Activity> reference = SingletonHolder.INSTANCE.resumedActivity;
        // Returns null when no activity is resumed or when the resumed one has been garbage
        // collected.
        return reference == null ? null : reference.get();
    }

    private ActivityTracker() {
        // Intentionally empty
    }

    /**
     * Initialize.
     */
    public static synchronized void init(final Application app) {
        // A second call returns here, so a different Application passed later is ignored.
        if (initialized) {
            return;
        }
        initialized = true;
        liveActivities = 0;
        startedCount = 0;
        application = app;
        // Callbacks arrive only after this registration, by which point both counters are 0.
        app.registerActivityLifecycleCallbacks(SingletonHolder.INSTANCE);
    }

    /**
     *
     * @param observer Observer.
     */
    public static void addListener(final LifecycleObserver observer) {
        // The map change runs in a Runnable given to TaskExecutor.post, not necessarily before
        // this method returns.
        TaskExecutor.post(new Runnable() {
            @Override
            public void run() {
                SingletonHolder.INSTANCE.listeners.put(observer, SingletonHolder.INSTANCE);
            }
        });
    }

    /**
     *
     * @param observer Observer.
     */
    public static void removeListener(final LifecycleObserver observer) {
        TaskExecutor.post(new Runnable() {
            @Override
            public void run() {
                SingletonHolder.INSTANCE.listeners.remove(observer);
            }
        });
    }

    /**
     * @return true, Atividade viva, false caso contrário.
     */
    public static boolean hasLiveActivities() {
        // Counts creations minus destructions; for example, two created and one destroyed gives 1,
        // so this returns true.
        return liveActivities > 0;
    }

    @Override
    public final void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
        // Incremented before the posted task, so hasLiveActivities reflects the new activity
        // immediately.
        liveActivities++;
        TaskExecutor.post(new Runnable() {
            @Override
            public void run() {
                final Iterator<Map.Entry<LifecycleObserver, Object>> i = listeners.entrySet().iterator();
                while (i.hasNext()) {
                    final Map.Entry<LifecycleObserver, Object> next = i.next();
                    final LifecycleObserver ob = next.getKey();
                    if (ob != null) {
                        TaskExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public final void onActivityDestroyed(final Activity activity) {
        liveActivities--;
        TaskExecutor.post(new Runnable() {
            @Override
            public void run() {
                final Iterator<Map.Entry<LifecycleObserver, Object>> i = listeners.entrySet().iterator();
                while (i.hasNext()) {
                    final Map.Entry<LifecycleObserver, Object> next = i.next();
                    final LifecycleObserver ob = next.getKey();
                    if (ob != null) {
                        TaskExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        // Cleared before the next activity resumes, so during a switch between activities
        // getResumedActivity briefly returns null.
        resumedActivity = null;
        TaskExecutor.post(new Runnable() {
            @Override
            public void run() {
                final Iterator<Map.Entry<LifecycleObserver, Object>> i = listeners.entrySet().iterator();
                while (i.hasNext()) {
                    final Map.Entry<LifecycleObserver, Object> next = i.next();
                    final LifecycleObserver ob = next.getKey();
                    if (ob != null) {
                        TaskExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
        resumedActivity = new WeakReference<>(activity);
        TaskExecutor.post(new Runnable() {
            @Override
            public void run() {
                final Iterator<Map.Entry<LifecycleObserver, Object>> i = listeners.entrySet().iterator();
                while (i.hasNext()) {
                    final Map.Entry<LifecycleObserver, Object> next = i.next();
                    final LifecycleObserver ob = next.getKey();
                    if (ob != null) {
                        TaskExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {
    }

    @Override
    public final void onActivityStarted(final Activity activity) {
        // Only the first start after all activities have stopped resets the clock. When A launches
        // B, B starts (1 to 2) before A stops (2 to 1), so the count never hits 0 and no reset
        // happens.
        if (startedCount == 0) {
            // Reset session clock.
            SessionClock.getInstance().reset();
        }
        startedCount++;
    }

    @Override
    public final void onActivityStopped(final Activity activity) {
        startedCount--;
        // Reaching 0 means every started activity has stopped.
        if (startedCount == 0) {
            final SessionClock clock = SessionClock.getInstance();
            if (clock.observer != null && clock.startElapsed > 0L) {
                SystemClock.elapsedRealtime();
                System.currentTimeMillis();
            }
            clock.foreground = false;
        }
    }

    /**
     * Marker type with no methods; any object implementing it can be added as an observer.
     */
    public interface LifecycleObserver {
        // Intentionally empty.
    }
}
