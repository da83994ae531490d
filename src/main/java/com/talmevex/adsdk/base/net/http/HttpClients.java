/*
 * Creates the SDK's HTTP thread pools lazily on first use and then reuses them. The static
 * synchronized getters make sure each pool is built only once, even when callers arrive at the
 * same time. The config executor wraps the request pool instead of owning threads.
 */
package com.talmevex.adsdk.base.net.http;

import com.talmevex.adsdk.base.common.executor.RequestExecutor;
import com.talmevex.adsdk.base.common.h.Executor2;
import com.talmevex.adsdk.inner.config.GlobalConfig;

/**
 * The shared thread pools on which HTTP requests run.
 */
public final class HttpClients {
    private static Executor2 requestPool;
    private static Executor2 reportPool;
    private static RequestExecutor configExecutor;

    private HttpClients() {
    }

    /** Campaign, metric and download requests. */
    public static synchronized Executor2 getDefault() {
        if (requestPool == null) {
            // The pool gets at least one thread, even when the configured count is zero or
            // negative.
            requestPool = new Executor2("Http", Math.max(1, GlobalConfig.getAdWrapThreads()), false);
        }
        return requestPool;
    }

    /** The app-settings request. */
    public static synchronized RequestExecutor getDefaultExecutor() {
        if (configExecutor == null) {
            // getDefault is called while this method already holds the same class lock, and Java
            // locks are reentrant, so it cannot deadlock.
            configExecutor = new RequestExecutor(getDefault());
        }
        return configExecutor;
    }

    /** Event requests. */
    public static synchronized Executor2 defaultExecutor() {
        if (reportPool == null) {
            reportPool = new Executor2("Report");
        }
        return reportPool;
    }
}
