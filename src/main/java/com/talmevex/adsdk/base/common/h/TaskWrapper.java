/*
 * Runs a scheduled task on its worker thread. It first removes the task from
 * TaskExecutor.pendingTasks and then runs it, either letting exceptions propagate or catching
 * them, depending on TaskExecutor.isRunning. When a watchdog handler is set, a 30-second timer is
 * armed around the call.
 */
package com.talmevex.adsdk.base.common.h;

import android.os.Handler;
import android.os.Looper;

final class TaskWrapper implements Runnable
{
	final Runnable task;
	final Runnable completion;
	final boolean forceMain;
	final Looper looper;

	TaskWrapper(Runnable task, Looper looper)
	{
		this.task = task;
		this.completion = null;
		this.forceMain = false;
		this.looper = looper;
	}

	public final void run()
	{
		Runnable watchdog;
		if (null != TaskExecutor.watchdogHandler)
		{
			watchdog = new Runnable()
			{
				public final void run()
				{
					TaskExecutor.mainHandler.post(new Runnable()
					{
						public final void run()
						{
						}
					});
				}
			};
		}
		else
		{
			watchdog = null;
		}
		// The timer is cancelled below only after task.run returns. If the task throws on the
		// isRunning path, that removal is skipped and the watchdog still fires after 30000 ms.
		if (null != TaskExecutor.watchdogHandler)
			TaskExecutor.watchdogHandler.postDelayed(watchdog, 30000L);
		synchronized (TaskExecutor.pendingTasks)
		{
			// The entry is keyed by the caller's original runnable and is removed before the task
			// runs, so a later TaskExecutor.cancel finds no entry and does nothing. The lock
			// matches the one that schedule and cancel hold.
			TaskExecutor.pendingTasks.remove(task);
		}
		if (TaskExecutor.isRunning())
		{
			// exceptions propagate to the caller
			task.run();
		}
		else
		{
			try
			{
				task.run();
			}
			catch (Throwable throwable)
			{
				// exceptions are swallowed; listeners are only iterated
				if (null != TaskExecutor.listeners) for (TaskListener listener : TaskExecutor.listeners)
				{
				}
			}
		}
		if (null != TaskExecutor.watchdogHandler)
			TaskExecutor.watchdogHandler.removeCallbacks(watchdog);
		if (null != completion)
		{
			if (!forceMain && looper != TaskExecutor.mainHandler.getLooper())
				new Handler(looper).post(completion);
			else
				TaskExecutor.mainHandler.post(completion);
		}
	}
}
