/*
 * Attaches and detaches window-focus callbacks on a view's ViewTreeObserver. Each FocusCallback
 * builds one listener object when it is created and hands out that same instance every time, so
 * removeFocusListener unregisters exactly what addFocusListener registered. Null arguments, or an
 * observer that is no longer alive, make either method return without doing anything.
 */
package com.talmevex.adsdk.base.common.focus;

import android.view.View;
import android.view.ViewTreeObserver;

public final class FocusListeners {

    public static void addFocusListener(
            final View view,
            final FocusCallback callback
    ) {
        if (view == null || callback == null) {
            return;
        }

        final ViewTreeObserver vto = view.getViewTreeObserver();
        // Using a ViewTreeObserver that is not alive throws IllegalStateException, so this check
        // avoids that.
        if (vto == null || !vto.isAlive()) {
            // Can't observe, silently fail.
            return;
        }
        final ViewTreeObserver.OnWindowFocusChangeListener l = callback.getListener();
        if (l != null) {
            vto.addOnWindowFocusChangeListener(l);
        }
    }

    public static void removeFocusListener(
            final View view,
            final FocusCallback callback
    ) {
        if (view == null || callback == null) {
            return;
        }

        final ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto == null || !vto.isAlive()) {
            // Can't observe, silently fail.
            return;
        }
        final ViewTreeObserver.OnWindowFocusChangeListener l = callback.getListener();
        if (l != null) {
            vto.removeOnWindowFocusChangeListener(l);
        }
    }

    /**
     * Subclasses implement onFocusChanged; the inner listener forwards each window focus change to
     * it with the new hasFocus value.
     */
    public abstract static class FocusCallback {

        /**
         * Held as a plain Object and cast back in {@link #getListener()}.
         */
        private final Object listener = new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(final boolean hasFocus) {
                // Notify the callback.
                FocusCallback.this.onFocusChanged(hasFocus);
            }
        };

        public abstract void onFocusChanged(boolean hasFocus);

        /**
         * Package-private, so only code in this package, such as FocusListeners, can reach the
         * listener.
         */
        ViewTreeObserver.OnWindowFocusChangeListener getListener() {
            if (listener instanceof ViewTreeObserver.OnWindowFocusChangeListener) {
                return (ViewTreeObserver.OnWindowFocusChangeListener) listener;
            } else {
                return null;
            }
        }

    }

}
