/*
 * A Handler bound to the given looper that adds only a label. TaskExecutor creates one for each of
 * its queues, and toString shows the label for debugging.
 */
package com.talmevex.adsdk.base.common.h;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class TaskHandler extends Handler
{
	private String name;

	public TaskHandler(String name, Looper looper)
	{
		super(looper);
		this.name = name;
	}

	public final void dispatchMessage(Message msg)
	{
		super.dispatchMessage(msg);
	}

	public final boolean sendMessageAtTime(Message msg, long uptimeMillis)
	{
		return super.sendMessageAtTime(msg, uptimeMillis);
	}

	public final String toString()
	{
		return "TaskHandler (" + this.name + ") {}";
	}
}
