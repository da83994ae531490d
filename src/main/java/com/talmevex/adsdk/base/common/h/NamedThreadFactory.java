/*
 * Builds pool threads, for example for Executor2, by letting the default factory create each
 * thread and then renaming it from a per-factory counter. With prefix "net", threads are named
 * "MxAd-net-1", "MxAd-net-2" and so on. When highPriority is set, each thread is raised to
 * Thread.MAX_PRIORITY.
 */
package com.talmevex.adsdk.base.common.h;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory
{
	private final ThreadFactory delegate;
	private final boolean highPriority;
	private final String namePrefix;
	/**
	 * Starts at 1 and is shared by every thread of this factory; getAndIncrement is atomic, so
	 * threads created concurrently never receive the same number.
	 */
	private final AtomicInteger threadCounter;
	private static TaskListener exceptionReporter;

	public NamedThreadFactory(String prefix)
	{
		this(prefix, false);
	}

	public NamedThreadFactory(String prefix, boolean highPriority)
	{
		this.namePrefix = "MxAd-" + prefix;
		this.threadCounter = new AtomicInteger(1);
		this.delegate = Executors.defaultThreadFactory();
		this.highPriority = highPriority;
	}

	public final Thread newThread(Runnable task)
	{
		Thread thread = delegate.newThread(task);
		thread.setName(namePrefix + '-' + threadCounter.getAndIncrement());
		if (highPriority)
			thread.setPriority(Thread.MAX_PRIORITY);
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public final void uncaughtException(Thread thread, Throwable throwable)
			{
				if (null != exceptionReporter)
				{
					TaskListener listener = exceptionReporter;
				}
			}
		});
		return thread;
	}
}
