/*
 * Unbounded first-in, first-out queue of Runnables for blocking consumers, built on the object's
 * own monitor. After close(), enqueue throws, while dequeue keeps returning the remaining items
 * and throws only once the list is empty.
 */
package com.galreria.allsafeF.thread;

import com.galreria.allsafeF.thread.exception.AlreadyClosedException;

import java.util.LinkedList;

public class WorkQueue {
	private LinkedList xList = new LinkedList();
	private boolean isClosed = false;

	public synchronized void enqueue(Runnable work)
			throws AlreadyClosedException {
		if (isClosed)
			throw new AlreadyClosedException();

		xList.addLast(work);
		// Wakes one waiter, enough for the single item added.
		notify();
	}

	public synchronized Runnable dequeue()
			throws AlreadyClosedException, InterruptedException {
		// Loops so that a thread woken by notifyAll, or spuriously, rechecks both emptiness and
		// the closed flag.
		while (xList.isEmpty()) {
			if (isClosed)
				throw new AlreadyClosedException();

			wait();
		}

		return (Runnable) xList.removeFirst();
	}

	public synchronized int size() {
		return xList.size();
	}

	public synchronized boolean isEmpty() {
		return xList.isEmpty();
	}

	public synchronized void close() {
		isClosed = true;
		notifyAll();
	}
}
