// Stand-in for Samsung's CUP SDK (the watch and its manager app can't be had here), written from
// the app's callers.
package com.samsung.android.sdk;

/** Thrown by Scup.initialize when the SDK can't run; the callers test getType() for 0, 2 and 3. */
public class SsdkUnsupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int type;

	public SsdkUnsupportedException(String message, int type) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
