package com.bytedance.sdk.component;

import android.os.HandlerThread;

/** A host may set threadFactory to supply the SDK's handler threads (already started). */
public class ThreadHooks {
    /**
     * Volatile, so a factory set on one thread is seen by the others.
     */
    public static volatile HandlerThreadFactory threadFactory;

    public interface HandlerThreadFactory {
        HandlerThread newHandlerThread(String name, int priority);
    }
}
