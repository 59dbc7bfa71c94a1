// Stand-in for Samsung's CUP SDK (the watch and its manager app can't be had here), written from
// the app's callers.
package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

/**
 * Base of the widgets placed on a ScupDialog. A widget joins its dialog when built and gets an id
 * unique within that dialog; commands from the watch reach it through a(id, type, command, buf,
 * offset), routed by id (see ScupDialog.performWidgetCommand).
 */
public abstract class ScupWidgetBase {

	private final ScupDialog dialog;
	private final int widgetType;
	private final int id;

	ScupWidgetBase(ScupDialog dialog, int widgetType) {
		this.dialog = dialog;
		this.widgetType = widgetType;
		this.id = dialog.addWidget(this);
	}

	public int getId() {
		return id;
	}

	/** Removes the widget from its dialog. */
	public void destroy() {
		dialog.removeWidget(this);
	}

	public void setBackgroundColor(int color) {
	}

	public void setBackgroundImage(Bitmap image) {
	}

	public void setBackgroundImage(int imgResId) {
	}

	/** Widget type, the one written into this widget's commands. */
	int a() {
		return widgetType;
	}

	/** String resource. */
	String a(int resId) {
		return dialog.getContext().getString(resId);
	}

	/** Bitmap resource. */
	Bitmap b(int resId) {
		return BitmapFactory.decodeResource(dialog.getContext().getResources(), resId);
	}

	/** Value identifying an image in commands; 0 for null. */
	long a(Bitmap image) {
		return (image == null) ? 0 : System.identityHashCode(image);
	}

	/** Id of the dialog this widget is on. */
	int d() {
		return dialog.getDialogId();
	}

	/** A new command to the watch. */
	a e() {
		return new a();
	}

	/**
	 * Handles a command from the watch whose values start at offset; returns the offset after the
	 * values read. This base reads nothing.
	 */
	int a(int id, int widgetType, int command, ByteBuffer buf, int offset) {
		return offset;
	}

	/** Sends every setting again; this base has nothing to send. */
	void b() {
	}
}
