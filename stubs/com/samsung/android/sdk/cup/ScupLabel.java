// Stand-in for Samsung's CUP SDK (the watch and its manager app can't be had here), written from
// the app's callers.
package com.samsung.android.sdk.cup;

/** Text and/or icon label. Keeps what the app sets; performTap stands in for a tap on the watch. */
public class ScupLabel extends ScupWidgetBase {

	/** Tap listener. */
	public interface TapListener {
		void onSingleTap(ScupLabel label, float x, float y);
	}

	/** Widget type of a label: an arbitrary value other than the button's 4, not from the SDK. */
	private static final int TYPE = 2;

	private int width;
	private int height;
	private int alignment;
	private int iconResId;
	private float marginLeft, marginTop, marginRight, marginBottom;
	private String text;
	private float textSize;
	private int textColor;
	private TapListener tapListener;
	private boolean shown;

	public ScupLabel(ScupDialog dialog) {
		super(dialog, TYPE);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public int getAlignment() {
		return alignment;
	}

	/** Icon drawable resource id, kept as given (0 included). */
	public void setIcon(int resId) {
		this.iconResId = resId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setMargin(float left, float top, float right, float bottom) {
		this.marginLeft = left;
		this.marginTop = top;
		this.marginRight = right;
		this.marginBottom = bottom;
	}

	public float getMarginLeft() {
		return marginLeft;
	}

	public float getMarginTop() {
		return marginTop;
	}

	public float getMarginRight() {
		return marginRight;
	}

	public float getMarginBottom() {
		return marginBottom;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setTextSize(float dpSize) {
		this.textSize = dpSize;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTapListener(TapListener listener) {
		this.tapListener = listener;
	}

	public TapListener getTapListener() {
		return tapListener;
	}

	public void show() {
		this.shown = true;
	}

	public boolean isShown() {
		return shown;
	}

	/** Test driver: a single tap at (x, y). Returns false when no tap listener is set. */
	public boolean performTap(float x, float y) {
		if (tapListener == null) {
			return false;
		}
		tapListener.onSingleTap(this, x, y);
		return true;
	}
}
