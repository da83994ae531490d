package com.talmevex.adsdk.base.common.h;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * A hook required for running/posting asynchronous tasks with specific thread
 * affinity.
 *
 * @see TaskListener
 */
public final class TaskExecutor
{
	private static HandlerThread backgroundThread;
	private static HandlerThread workThread;
	private static HandlerThread normalThread;
	static TaskHandler mainHandler;
	private static TaskHandler backgroundHandler;
	private static TaskHandler workHandler;
	private static TaskHandler normalHandler;
	/**
	 * Keys are the caller's runnables, held weakly; each entry keeps the posted completion needed
	 * to remove the callback later.
	 */
	static final WeakHashMap<Object, TaskEntry> pendingTasks = new WeakHashMap<>();
	private static boolean running = false;
	static TaskHandler watchdogHandler;
	public static List<TaskListener> listeners;

	/**
	 * Background priority thread
	 */
	public static final int TYPE_BACKGROUND = 0x0;

	/**
	 * Work priority thread
	 */
	public static final int TYPE_WORK = 0x1;

	/**
	 * Main thread
	 */
	public static final int TYPE_MAIN = 0x2;

	/**
	 * Normal priority thread
	 */
	public static final int TYPE_NORMAL = 0x3;

	/**
	 * Dedicated task type; cancelling such a task runs it directly
	 */
	public static final int TYPE_DEDICATED = 0x400;

	/**
	 * Posts a task to the specified thread.
	 *
	 * @param type The thread type to which schedule the {@code task} for
	 *             execution.
	 * @param task The {@link Runnable} to execute.
	 */
	public static void post(int type, Runnable task)
	{
		schedule(type, task, 0L);
	}

	/**
	 * Posts a task to the specified thread with a delay before execution.
	 *
	 * @param type              The thread type to which schedule the {@code task}
	 *                          for execution.
	 * @param task              The {@link Runnable} to execute.
	 * @param delayMilliseconds The delay in milliseconds before the {@code task}
	 *                          will run.
	 */
	public static void postDelayed(int type, Runnable task, long delayMilliseconds)
	{
		schedule(type, task, delayMilliseconds);
	}

	/**
	 * Adds a new listener to receive task callbacks.
	 *
	 * @param listener The {@link TaskListener} to add in the queue.
	 */
	public synchronized static void addListener(TaskListener listener)
	{
		if (null == listeners)
			listeners = new ArrayList<>();
		listeners.add(listener);
	}

	/**
	 * Cancels a queued {@link Runnable}.
	 *
	 * @param task The {@link Runnable} to cancel.
	 */
	public synchronized static void cancel(Runnable task)
	{
		if (null == task)
			return;
		TaskEntry entry = pendingTasks.get(task);
		if (null == entry || null == entry.task)
			return;
		switch (entry.type)
		{
		case TYPE_BACKGROUND:
			if (null != backgroundHandler)
				backgroundHandler.removeCallbacks(entry.task);
			break;
		case TYPE_WORK:
			if (null != workHandler)
				workHandler.removeCallbacks(entry.task);
			break;
		case TYPE_MAIN:
			if (null != mainHandler)
				mainHandler.removeCallbacks(entry.task);
			break;
		case TYPE_NORMAL:
			if (null != normalHandler)
				normalHandler.removeCallbacks(entry.task);
			break;
		case TYPE_DEDICATED:
			// A dedicated task is removed from the main queue and then run synchronously on
			// cancel.
			if (null != mainHandler)
				mainHandler.removeCallbacks(entry.task);
			entry.task.run();
			break;
		}
		synchronized (pendingTasks)
		{
			// The entry is dropped even when no handler existed to remove the callback.
			pendingTasks.remove(task);
		}
	}

	/**
	 * Used to check if we are currently on the work thread or not.
	 *
	 * @return True if executing on work thread, otherwise false.
	 */
	public static boolean isWorkThread()
	{
		return workThread == Thread.currentThread();
	}

	/**
	 * Schedules a task to the specified thread.
	 *
	 * @param type              The thread type to which the {@code task} is
	 *                          scheduled for execution.
	 * @param task              The {@link Runnable} to execute.
	 * @param delayMilliseconds The delay in milliseconds before the {@code task}
	 *                          is executed.
	 */
	private synchronized static void schedule(int type, Runnable task, long delayMilliseconds)
	{
		if (null == task)
			return;
		// The main handler is created first because it also supplies the fallback looper below.
		if (null == mainHandler)
			initMainHandler();
		Handler worker;
		switch (type)
		{
		case TYPE_BACKGROUND:
			if (null == backgroundThread)
				startBackgroundThread();
			worker = backgroundHandler;
			break;
		case TYPE_WORK:
			if (null == workThread)
				startWorkThread();
			worker = workHandler;
			break;
		case TYPE_NORMAL:
			if (null == normalThread)
				startNormalThread();
			worker = normalHandler;
			break;
		// Any unknown type, including TYPE_MAIN and TYPE_DEDICATED, is posted to the main thread.
		default:
			worker = mainHandler;
			break;
		}
		if (null == worker)
			return;
		Looper looper;
		// The caller's looper is recorded as the completion target; threads without a looper fall
		// back to the main looper.
		if ((looper = Looper.myLooper()) == null)
			looper = mainHandler.getLooper();
		TaskWrapper work = new TaskWrapper(task, looper);
		CompletionRunnable completion = new CompletionRunnable(looper, worker, work);
		synchronized (pendingTasks)
		{
			// A second schedule of the same runnable overwrites its entry, so cancel reaches only
			// the latest posting.
			pendingTasks.put(task, new TaskEntry(completion, type));
		}
		// The handler receives the wrapper, not the caller's runnable, so removal must use the
		// stored entry.
		worker.postDelayed(completion, delayMilliseconds);
	}

	/**
	 * Convenience method that will arrange to run the passed-in {@link Runnable}
	 * on the next/current main looper cycle.
	 *
	 * @param task The task to run on the main thread.
	 */
	public static void runOrPostToMain(final Runnable task)
	{
		if (isMainThread())
			task.run();
		else
			schedule(TYPE_MAIN, task, 0L);
	}

	/**
	 * Used to check if we are currently on the main thread or not.
	 *
	 * @return True if executing on main thread, otherwise false.
	 */
	public static boolean isMainThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Internal method for reading the engine status.
	 *
	 * @return The status of the {@link TaskExecutor#running} state.
	 */
	static boolean isRunning()
	{
		return running;
	}

	private synchronized static void startBackgroundThread()
	{
		if (null == backgroundThread)
		{
			backgroundThread = new HandlerThread("MxAd-Background", Process.THREAD_PRIORITY_BACKGROUND);
			backgroundThread.start();
			backgroundHandler = new TaskHandler("MxAd-Background", backgroundThread.getLooper());
		}
	}

	private synchronized static void startWorkThread()
	{
		if (null == workThread)
		{
			// Priority 5 is passed raw to the thread; it is not one of the named Process constants
			// used elsewhere.
			workThread = new HandlerThread("MxAd-Work", 5);
			workThread.start();
			workHandler = new TaskHandler("MxAd-Work", workThread.getLooper());
		}
	}

	private synchronized static void startNormalThread()
	{
		if (null == normalThread)
		{
			normalThread = new HandlerThread("MxAd-Normal", Process.THREAD_PRIORITY_DEFAULT);
			normalThread.start();
			normalHandler = new TaskHandler("MxAd-Normal", normalThread.getLooper());
		}
	}

	private synchronized static void initMainHandler()
	{
		if (null == mainHandler)
			mainHandler = new TaskHandler("MxAd-Background.Main + 38", Looper.getMainLooper());
	}

	static final class TaskEntry
	{
		final Runnable task;
		final Integer type;

		public TaskEntry(Runnable task, Integer type)
		{
			this.task = task;
			this.type = type;
		}
	}

	/** Posts the task to the main thread. */
	public static void post(Runnable task)
	{
		schedule(TYPE_MAIN, task, 0L);
	}

	/** Same as {@link #post(int, Runnable)}; the name the SDK's callers use. */
	public static void execute(int type, Runnable task)
	{
		schedule(type, task, 0L);
	}

	/** Same as {@link #postDelayed(int, Runnable, long)}. */
	public static void executeDelayed(int type, Runnable task, long delayMilliseconds)
	{
		schedule(type, task, delayMilliseconds);
	}

	public static void submit(int type, Runnable task)
	{
		schedule(type, task, 0L);
	}

	/** Runs the task at once on the main thread, else posts it there. */
	public static void runOnMain(Runnable task)
	{
		runOrPostToMain(task);
	}

	public static void runOnMainThread(Runnable task)
	{
		runOrPostToMain(task);
	}

	/** Always posts, even from the main thread. */
	public static void postToMain(Runnable task)
	{
		schedule(TYPE_MAIN, task, 0L);
	}

	/** Fails fast when view work is attempted off the main thread. */
	public static void ensureMainThread()
	{
		if (!isMainThread())
			throw new IllegalStateException("Must be called on the main thread.");
	}
}
