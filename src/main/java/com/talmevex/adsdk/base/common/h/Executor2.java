package com.talmevex.adsdk.base.common.h;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Executor2 extends ThreadPoolExecutor
{
	private final AtomicInteger activeCount = new AtomicInteger(0);

	public Executor2(String threadName)
	{
		// Up to three tasks run at once; idle threads exit after ten seconds.
		super(3, 3, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(threadName, false));
		allowCoreThreadTimeOut(true);
	}

	public Executor2(String threadName, int maxThreads, boolean highPriority)
	{
		// An unbounded queue never starts threads beyond the core ones, so all maxThreads are core.
		super(maxThreads, maxThreads, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(threadName, highPriority));
		allowCoreThreadTimeOut(true);
	}

	protected final void afterExecute(Runnable r, Throwable t)
	{
		// The counter is decremented after each completed task, balancing the increment in
		// execute.
		this.activeCount.decrementAndGet();
		super.afterExecute(r, t);
	}

	public final void execute(Runnable task)
	{
		// Incremented before submission, so a rejected task leaves the count one too high.
		this.activeCount.incrementAndGet();
		super.execute(task);
	}
}
