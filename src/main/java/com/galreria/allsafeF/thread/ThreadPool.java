/*
 * Runs Runnable tasks on worker threads that belong to this ThreadGroup and all take work from one
 * shared WorkQueue. execute adds a worker only when none is idle and the cap allows, then queues
 * the task. Each worker loops through dequeue, beginRun, the task and terminate, and it exits when
 * terminate finds too many idle threads. The created, idle and working counters are guarded by the
 * xWorkQueue monitor.
 */
package com.galreria.allsafeF.thread;

import com.galreria.allsafeF.thread.exception.AlreadyClosedException;
import com.galreria.allsafeF.util.Logger;

public class ThreadPool extends ThreadGroup {

	// default setting
	public static final int DEAFULT_MAX_THREAD_COUNT = 10;
	public static final int DEFAULT_ALLOWED_IDLE_COUNT = 5;
	public static final int DEFAULT_INITIAL_THREAD_COUNT = 3;
	public static final int DEAFULT_MIN_THREAD_COUNT = 3;

	// id
	private static int groupId = 0;
	private static int threadId = 0;

	// workqueue
	private WorkQueue xWorkQueue = new WorkQueue();

	// set count
	private int maxThreadCount;
	private int minThreadCount;
	private int createdThreadCount = 0;
	private int workThreadCount = 0;
	private int idleThreadCount = 0;
	private int allowedIdleCount = 0;
	private boolean isClosed = false;
	private static ThreadPool INSTANCE;

	/**
	 * Arguments are normalised first. For example, (1, 2, 3, -1) becomes initial 3 (raised to the
	 * minimum), max Integer.MAX_VALUE (2 is below the minimum) and allowed idle 5 (the default).
	 */
	public ThreadPool(int initialThreadCount, int maxThreadCount,
			int minThreadCount, int allowedIdleCount) {

		super(ThreadPool.class.getName() + Integer.toString(groupId++));

		// problem control min count
		if (minThreadCount < 0)
			minThreadCount = 0;

		// problem control initial count
		if (initialThreadCount < minThreadCount) {
			initialThreadCount = minThreadCount;

			// problem control max count
		}
		if (maxThreadCount < minThreadCount
				|| maxThreadCount < initialThreadCount) {
			maxThreadCount = Integer.MAX_VALUE;
		}
		// problem allowedidle count
		if (allowedIdleCount < 0)
			allowedIdleCount = ThreadPool.DEFAULT_ALLOWED_IDLE_COUNT;

		// set count
		this.minThreadCount = minThreadCount;
		this.maxThreadCount = maxThreadCount;
		this.createdThreadCount = initialThreadCount;
		// Starting threads count as idle, which matches the decrement beginRun makes after their
		// first dequeue.
		this.idleThreadCount = initialThreadCount;
		this.allowedIdleCount = allowedIdleCount;
		// new thread fomatation

		for (int i = 0; i < createdThreadCount; i++)
			new PooledThread().start();
	}

	// default fomatation
	public ThreadPool() {
		this(ThreadPool.DEFAULT_INITIAL_THREAD_COUNT,
				ThreadPool.DEAFULT_MAX_THREAD_COUNT,
				ThreadPool.DEAFULT_MIN_THREAD_COUNT,
				ThreadPool.DEFAULT_ALLOWED_IDLE_COUNT);
	}

	// work
	public synchronized void execute(Runnable work)
			throws AlreadyClosedException {
		// Growth is decided before the task is queued, and the synchronized method keeps
		// concurrent callers from each adding a thread for the same gap.
		increasePooledThread();
		xWorkQueue.enqueue(work);
	}

	private void increasePooledThread() {
		// lock work queue
		synchronized (xWorkQueue) {
			// A thread is added only when all existing ones are busy. With the defaults, once 10
			// are created, further tasks wait in the queue.
			if (idleThreadCount == 0 && createdThreadCount < maxThreadCount) {
				new PooledThread().start();
				// increase thread count
				createdThreadCount++;
				// Counted as idle at once, before the thread runs, so the next execute sees it and
				// does not add another.
				idleThreadCount++;
			}

		}
	}

	public int getWorkThreadCount() {
		return this.workThreadCount;
	}

	private void beginRun() {
		synchronized (xWorkQueue) {
			workThreadCount++;
			idleThreadCount--;
		}
	}

	/**
	 * Moves the worker back to idle, then retires it if idle workers exceed allowedIdleCount while
	 * the pool is above its minimum. With the defaults, the sixth idle thread out of seven is
	 * removed, leaving five.
	 */
	private boolean terminate() {
		// return true: should be destroy this thread
		// return false: should not be destroy this thread

		synchronized (xWorkQueue) {
			// decrease work count and idle count
			workThreadCount--;
			idleThreadCount++;

			// decide wheather should destroy
			if (idleThreadCount > allowedIdleCount
					&& createdThreadCount > minThreadCount) {
				// decrease idle count and all thread count
				createdThreadCount--;
				idleThreadCount--;
				return true;
			}
		}

		return false;
	}

	public void printStatus() {
		synchronized (xWorkQueue) {
		}
	}

	// pooled thread
	private class PooledThread extends Thread {
		public PooledThread() {
			super(ThreadPool.this, "PooledThread #" + ThreadPool.threadId++);
		}

		public void run() {
				try {
					while (isClosed == false) {
						Runnable work = xWorkQueue.dequeue();
						beginRun();
						try {
							work.run();
						} catch (RuntimeException e) {
							// A failing task ends here, so this thread lives on and the counts stay right.
							Logger.e("ThreadPool work failed", e);
						}

						if (terminate() == true)
							return;
					}
				} catch (AlreadyClosedException ace) {
				} catch (InterruptedException ie) {
				}

			}
	}

	/**
	 * Lazily builds one default pool (3 initial, 10 max, 3 min, 5 idle) that the static run helper
	 * uses.
	 */
	public static final ThreadPool getInstance()
	{
		if (INSTANCE == null)
		{
			synchronized (ThreadPool.class)
			{
				if (INSTANCE == null)
					INSTANCE = new ThreadPool();
			}
		}
		return INSTANCE;
	}

	/**
	 * An AlreadyClosedException is swallowed, so the task is silently dropped.
	 */
	public final static void run(Runnable runnable)
	{
		try
		{
			getInstance().execute(runnable);
		}
		catch (AlreadyClosedException e)
		{

		}
	}
}
