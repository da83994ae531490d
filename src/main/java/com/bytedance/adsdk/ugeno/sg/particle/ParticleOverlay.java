/*
 * Shows a particle effect as a drawable in a target view's overlay, and runs the simulation only
 * while that view is really on screen. setConfig turns text into a config and setTargetView picks
 * the view. Once both are set and the view is in a window, attachListeners adds the overlay, the
 * scroll and focus observers and the activity lifecycle callbacks, then works out visibility.
 * Visibility comes from the view's own state, its global visible rectangle and whether its
 * activity is resumed. setVisible is the one switch that starts or stops both the ParticleUpdater
 * and the ParticleDrawable. The flags started, visible and listenersAttached keep each
 * registration from happening twice as the view attaches and detaches.
 */
package com.bytedance.adsdk.ugeno.sg.particle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

public final class ParticleOverlay {
    /**
     * Kept as the application context, which is used here only for parsing the config. A null
     * context stays null.
     */
    private final Context context;
    private View view;
    private ParticleConfig config;

    /**
     * Created lazily by ensureParticles and dropped by releaseOverlay; the drawable wraps this
     * same updater.
     */
    private ParticleUpdater particles;
    private ParticleDrawable overlay;

    /**
     * started is true from a successful attachListeners until the next detachListeners. visible is
     * the last value applied by setVisible, so a repeated call with the same value does nothing.
     */
    private boolean started;
    private boolean visible;
    /**
     * Starts true so a view is treated as shown before any pause or resume callback has arrived.
     */
    private boolean resumed = true;
    /**
     * Tracks the layout and attach-state listeners apart from started, because they stay
     * registered while the view is out of its window so that reattaching can restart everything.
     */
    private boolean listenersAttached;
    /**
     * Non-null exactly while lifecycleCallbacks is registered on it.
     */
    private Application application;

    /**
     * Reused by every visibility check so scroll events do not allocate.
     */
    private final Rect visibleRect = new Rect();

    public ParticleOverlay(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * Only detaches; view, config and the particle objects are kept, so attach can bring the
     * effect back.
     */
    public void release() {
        detachListeners();
    }

    /**
     * Does nothing unless a view and config are set and the effect is not already started.
     */
    public void attach() {
        attachListeners();
    }

    /**
     * The same view is ignored. Any other value first tears down the previous view through
     * destroy. Layout and attach listeners are added even when the view has no window yet, so
     * onViewAttachedToWindow can start the effect later.
     */
    public void setTargetView(View target) {
        if (view == target) {
            return;
        }
        destroy();
        view = target;
        if (view == null || config == null || !isEnabled()) {
            return;
        }
        addLayoutListeners();
        // A window token means the view is attached right now.
        if (view.getWindowToken() != null) {
            attachListeners();
        }
    }

    /**
     * Unparseable or invalid text clears the current config and its overlay, leaving the effect
     * off.
     */
    public void setConfig(String configText) {
        ParticleConfig newConfig = ParticleConfig.parse(context, configText);
        if (newConfig == null || !newConfig.isValid()) {
            if (config != null) {
                removeOverlay();
                releaseOverlay();
                config = null;
            }
            return;
        }
        // Identity check only: a distinct but equal config object still rebuilds the overlay.
        if (config == newConfig) {
            return;
        }

        removeOverlay();
        releaseOverlay();
        config = newConfig;

        // When already running, the overlay is rebuilt for the new config on the same view.
        if (started && view != null) {
            addOverlay();
            // visible is cleared so setVisible's same-value guard cannot skip starting the new
            // updater. The effect is shown again if it was visible before, or if the view passes a
            // fresh check.
            boolean shouldShow = visible;
            visible = false;
            setVisible(shouldShow || isViewVisible());
        }
    }

    public boolean hasConfig() {
        return config != null;
    }

    /**
     * Listeners are removed while view is still set so they come off that view, then the view is
     * forgotten and the particles released.
     */
    public void destroy() {
        detachListeners();
        view = null;
        releaseOverlay();
    }

    /**
     * started is set before refreshVisibility because isViewVisible reports false while started is
     * false.
     */
    private void attachListeners() {
        if (started || view == null || config == null || !isEnabled()) {
            return;
        }
        addLayoutListeners();
        started = true;
        addOverlay();

        ViewTreeObserver observer = view.getViewTreeObserver();
        // Adding or removing on an observer that is no longer alive throws IllegalStateException,
        // hence the isAlive check.
        if (observer != null && observer.isAlive()) {
            observer.addOnScrollChangedListener(scrollListener);
            if (windowFocusListener != null) {
                observer.addOnWindowFocusChangeListener(windowFocusListener);
            }
        }

        registerLifecycle();
        refreshVisibility();
    }

    /**
     * With no view there is nothing to unhook from, so only the flags are reset and the lifecycle
     * callbacks unregistered.
     */
    private void detachListeners() {
        if (view == null) {
            started = false;
            visible = false;
            unregisterLifecycle();
            listenersAttached = false;
            return;
        }
        if (started) {
            started = false;
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                observer.removeOnScrollChangedListener(scrollListener);
                if (windowFocusListener != null) {
                    observer.removeOnWindowFocusChangeListener(windowFocusListener);
                }
            }
            // Stops the drawable and the background frame loop before the drawable leaves the
            // overlay.
            setVisible(false);
            removeOverlay();
        }
        removeLayoutListeners();
        unregisterLifecycle();
    }

    private void refreshVisibility() {
        setVisible(isViewVisible());
    }

    /**
     * Checks run from cheapest to most costly. getGlobalVisibleRect is false when the view is
     * fully clipped. A view scrolled until only a 1-pixel row shows has a rect height of 1 and
     * counts as hidden.
     */
    private boolean isViewVisible() {
        if (!started || view == null || !resumed) {
            return false;
        }

        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.getWindowVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.getWidth() <= 0 || view.getHeight() <= 0 || view.getAlpha() <= 0.0f) {
            return false;
        }
        if (!view.getGlobalVisibleRect(visibleRect)) {
            return false;
        }
        return visibleRect.width() > 1 && visibleRect.height() > 1;
    }

    /**
     * On show, the updater is created and sized before its frame loop starts, then the drawable
     * starts. On hide, they stop in the reverse order.
     */
    private void setVisible(boolean visible) {
        if (this.visible == visible) {
            return;
        }
        this.visible = visible;

        if (visible) {
            ensureParticles();
            if (particles != null) {
                particles.start2();
            }
            if (overlay != null) {
                overlay.start();
            }
        } else {
            if (overlay != null) {
                overlay.stop();
            }
            if (particles != null) {
                particles.stop();
            }
        }
    }

    /**
     * Bounds are set only once the view has been laid out; until then layoutListener supplies them
     * on the next layout.
     */
    private void addOverlay() {
        if (view == null || config == null || !isEnabled()) {
            return;
        }
        ensureParticles();
        if (overlay == null) {
            overlay = new ParticleDrawable(particles);
        }
        int width = view.getWidth();
        int height = view.getHeight();
        if (width > 0 && height > 0) {
            overlay.setBounds(0, 0, width, height);
        }
        view.getOverlay().add(overlay);
    }

    /**
     * The drawable object is kept after removal, so addOverlay can add it back.
     */
    private void removeOverlay() {
        if (view == null || overlay == null || !isEnabled()) {
            return;
        }
        view.getOverlay().remove(overlay);
    }

    /**
     * Resetting the updater stops its frame task and drops its buffers. Nulling both objects makes
     * the next ensureParticles build fresh ones from the current config.
     */
    private void releaseOverlay() {
        if (overlay != null) {
            overlay.stop();
        }
        if (particles != null) {
            particles.reset();
            particles = null;
        }
        overlay = null;
    }

    /**
     * Pushes the view size on every call, even for an existing updater. A size of zero before
     * layout keeps ParticleSystem.update idle.
     */
    private void ensureParticles() {
        if (config == null) {
            return;
        }
        if (particles == null) {
            particles = new ParticleUpdater(config);
        }

        if (view != null) {
            particles.setViewSize(view.getWidth(), view.getHeight());
        }
    }

    /**
     * Registers at most once. If the view's context chain holds no Activity, pause and resume are
     * not tracked and resumed keeps its last value.
     */
    private void registerLifecycle() {
        if (application != null) {
            return;
        }
        Activity activity = currentActivity();
        if (activity == null) {
            return;
        }
        application = activity.getApplication();
        if (application != null) {
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    private void unregisterLifecycle() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            application = null;
        }
    }

    private void addLayoutListeners() {
        if (view == null || listenersAttached) {
            return;
        }
        view.addOnLayoutChangeListener(layoutListener);
        view.addOnAttachStateChangeListener(attachListener);
        listenersAttached = true;
    }

    private void removeLayoutListeners() {
        if (view == null || !listenersAttached) {
            return;
        }
        view.removeOnLayoutChangeListener(layoutListener);
        view.removeOnAttachStateChangeListener(attachListener);
        listenersAttached = false;
    }

    /**
     * Looked up on each callback, so lifecycle events from other activities are ignored.
     */
    private Activity currentActivity() {
        return view == null ? null : findActivity(view.getContext());
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. It returns null on reaching a
     * non-wrapper, and stops when getBaseContext returns the same object, which would otherwise
     * loop forever.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return null;
    }

    private static boolean isEnabled() {
        return true;
    }

    /**
     * Keeps the drawable's bounds matched to the view's new size and checks visibility again.
     */
    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v,
                                   int left,
                                   int top,
                                   int right,
                                   int bottom,
                                   int oldLeft,
                                   int oldTop,
                                   int oldRight,
                                   int oldBottom) {
            if (overlay != null) {
                overlay.setBounds(0, 0, right - left, bottom - top);
            }
            refreshVisibility();
        }
    };

    /**
     * Scrolling can move the view into or out of the visible area.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            refreshVisibility();
        }
    };

    /**
     * A change in window focus prompts the visibility check again.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            refreshVisibility();
        }
    };

    /**
     * detachListeners also removes the layout and attach listeners, so they are added back right
     * away; otherwise a later reattach would never call attachListeners.
     */
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            attachListeners();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            detachListeners();
            addLayoutListeners();
        }
    };

    /**
     * Only resume and pause of the view's own activity change resumed.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new LifecycleAdapter() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == currentActivity()) {
                resumed = true;
                refreshVisibility();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == currentActivity()) {
                resumed = false;
                refreshVisibility();
            }
        }
    };

    /**
     * Empty implementations, so subclasses override only the callbacks they need.
     */
    private static abstract class LifecycleAdapter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
