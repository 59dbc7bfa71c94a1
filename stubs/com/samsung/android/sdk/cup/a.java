// Stand-in for Samsung's CUP SDK (the watch and its manager app can't be had here), written from
// the app's callers.
package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Command to or from the watch, in the shape ScupButton uses it. The writers start a command
 * (dialog id, widget id, widget type, command id), append values and send it with c(); there is
 * no watch here, so they keep nothing. The static readers parse a command coming from the watch:
 * each value is a tag byte (1 = byte, 3 = int) followed by the value, read at absolute offsets.
 */
final class a {

	void a(int dialogId, int widgetId, int widgetType, int command) {
	}

	void a(String value, boolean more) {
	}

	void a(int value, boolean more) {
	}

	void a(byte value, boolean more) {
	}

	void a(float value, boolean more) {
	}

	void a(int[] values, boolean more) {
	}

	void a(int[] imageValues, Bitmap[] images, boolean more) {
	}

	void a(long imageValue, Bitmap image, boolean more) {
	}

	/** Sends the command. */
	void c() {
	}

	/** Tag byte at offset. */
	static int a(ByteBuffer buf, int offset) {
		return buf.get(offset);
	}

	/** Byte value at offset. */
	static int b(ByteBuffer buf, int offset) {
		return buf.get(offset);
	}

	/** Int value at offset (four bytes, in the buffer's byte order). */
	static int c(ByteBuffer buf, int offset) {
		return buf.getInt(offset);
	}
}
