/*
 * Wraps a task so any exception or error it throws is caught and dropped, and the worker's Future
 * completes normally.
 */
package com.talmevex.adsdk.inner.metric;

final class SafeRunnable implements Runnable {
    final Runnable delegate;

    SafeRunnable(Runnable runnable) {
        this.delegate = runnable;
    }

    @Override
    public final void run() {
        try {
            delegate.run();
        } catch (Exception e) {
            e.getLocalizedMessage();
        } catch (Throwable t) {
            t.getLocalizedMessage();
        }
    }
}
