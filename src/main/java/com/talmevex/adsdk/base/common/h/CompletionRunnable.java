/*
 * Is the runnable that TaskExecutor.schedule posts to the chosen worker handler, holding the
 * caller's looper, that handler and a TaskWrapper as its completion. The only constructor leaves
 * action null, so run executes the completion directly on the thread that dequeues this runnable.
 */
package com.talmevex.adsdk.base.common.h;

import android.os.Handler;
import android.os.Looper;

final class CompletionRunnable implements Runnable
{
	final Handler handler;
	final Runnable action;
	final Runnable completion;
	final boolean forceMain;
	final Looper looper;

	CompletionRunnable(Looper looper, Handler handler, Runnable completion)
	{
		this.action = null;
		this.forceMain = false;
		this.looper = looper;
		this.handler = handler;
		this.completion = completion;
	}

	public final void run()
	{
		if (null != action)
		{
			if (!forceMain && looper != TaskExecutor.mainHandler.getLooper())
			{
				new Handler(looper).post(new Runnable()
				{
					public final void run()
					{
						action.run();
						handler.post(completion);
					}
				});
			}
			else
			{
				TaskExecutor.mainHandler.post(new Runnable()
				{
					public final void run()
					{
						action.run();
						handler.post(completion);
					}
				});
			}
		}
		else
			completion.run();
	}
}
