package com.talmevex.adsdk.base.common.executor;

import java.util.concurrent.Executor;

/**
 * The executor that runs config requests; hands each one to the pool it wraps.
 */
public final class RequestExecutor implements Executor {
    private final Executor pool;

    /**
     * Commands run on the given pool unchanged. A null pool fails only at the first execute.
     */
    public RequestExecutor(Executor pool) {
        this.pool = pool;
    }

    @Override
    public void execute(Runnable command) {
        pool.execute(command);
    }
}
