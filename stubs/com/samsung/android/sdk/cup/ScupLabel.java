// Stand-in for Samsung's CUP SDK (the watch and its manager app can't be had here), written from
// the app's callers.
package com.samsung.android.sdk.cup;

/** Text and/or icon label. Keeps its text and icon; layout and style only take effect on a watch. */
public class ScupLabel extends ScupWidgetBase {

	/** Tap listener. */
	public interface TapListener {
		void onSingleTap(ScupLabel label, float x, float y);
	}

	/** Widget type of a label: an arbitrary value other than the button's 4, not from the SDK. */
	private static final int TYPE = 2;

	private int iconResId;
	private String text;

	public ScupLabel(ScupDialog dialog) {
		super(dialog, TYPE);
	}

	public void setWidth(int width) {
	}

	public void setHeight(int height) {
	}

	public void setAlignment(int alignment) {
	}

	/** Icon drawable resource id, kept as given (0 included). */
	public void setIcon(int resId) {
		this.iconResId = resId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setMargin(float left, float top, float right, float bottom) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setTextSize(float dpSize) {
	}

	public void setTextColor(int color) {
	}

	public void setTapListener(TapListener listener) {
	}

	public void show() {
	}
}
