package com.velvovik.internal.threads;

/** Work posted to the SDK's handlers; currentThread is the thread running it, cleared when it starts. */
public abstract class TaskRunnable implements Runnable {
    /**
     * Volatile because the thread running the task writes this field and other threads read it.
     */
    public volatile Thread currentThread;
}
