/*
 * Checked exception that WorkQueue throws when work is added to, or awaited from, a closed queue.
 */
package com.galreria.allsafeF.thread.exception;

public class AlreadyClosedException extends Exception {
	public AlreadyClosedException() {
		super();
	}

	public AlreadyClosedException(String msg) {
		super(msg);
	}
}
