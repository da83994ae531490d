/*
 * A thread that keeps its name and, instead of letting an exception from its runnable escape,
 * passes it with that name to AppServices.reportUncaught.
 */
package com.velvovik.internal.threads;

import com.velvovik.internal.services.AppServices;

public final class NamedThread extends Thread {
    public final String threadName;

    public NamedThread(Runnable runnable,
                       String name,
                       ThreadGroup group) {
        super(group, runnable, name, 0);
        this.threadName = name;
    }

    @Override
    public final void run() {
        try {
            super.run();
        } catch (Throwable e) {
            AppServices.INSTANCE.reportUncaught(e, threadName);
        }
    }
}
