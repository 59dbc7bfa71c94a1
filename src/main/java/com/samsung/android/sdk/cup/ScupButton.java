package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * <p>
 * Button Class
 * </p>
 * 
 */
public class ScupButton extends ScupWidgetBase {
	
	/** default normal state */
	public static final int STATE_NORMAL		= 0;
	/** when button is pushed */
	public static final int STATE_PUSH			= 1;
	/** when button is disabled */
	public static final int STATE_DISABLE		= 2;
	
	/** internal use. state max */
	public static final int STATE_MAX			= 3;
	
	/** left */
	public static final int ICON_POSITION_LEFT	= 1;
	/** right */
	public static final int ICON_POSITION_RIGHT = 2;
	/** above */
	public static final int ICON_POSITION_ABOVE = 3;
	/** below */
	public static final int ICON_POSITION_BELOW = 4;
	
	/**
	 * These fields are read here only through the setters and getters below. Their defaults are as
	 * follows: alignment is 240, text size is 7, every padding is 0.5, icon position is LEFT,
	 * enabled is true, and continuous click and single line are false.
	 */
	private ClickListener clickListener;
	private int alignment = 240;
	private String text = null;
	/**
	 * These per-state arrays are indexed by STATE_NORMAL, STATE_PUSH and STATE_DISABLE. Every
	 * array setter requires exactly STATE_MAX entries.
	 */
	private final int[] textColors = new int[STATE_MAX];
	private final int[] backgroundColors = new int[STATE_MAX];
	private final long[] backgroundImageValues = new long[STATE_MAX];
	private final Bitmap[] backgroundImages = new Bitmap[STATE_MAX];
	private float textSize = 7f;
	private float paddingLeft = 0.5f;
	private float paddingTop = 0.5f;
	private float paddingRight = 0.5f;
	private float paddingBottom = 0.5f;
	private int iconPosition = ICON_POSITION_LEFT;
	private Bitmap icon;
	private boolean enabled = true;
	private boolean continuousClickEnabled = false;
	private boolean singleLineModeEnabled = false;
	/**
	 * This is the icon value from a(icon). It starts at 0, so a first icon whose value is also 0
	 * counts as unchanged and is not sent unless forced.
	 */
	private long iconValue;
	
	private static final String TAG = ScupButton.class.getSimpleName();
	
	/**
	 * Button Click Listener
	 */
	public interface ClickListener {
		/**
		 * Called when the button is clicked
		 * 
		 * @param button
		 *        clicked button
		 */
		public void onClick(ScupButton button);
	}
	
	/**
	 * Button constructor
	 * 
	 * @param dialog
	 */
	public ScupButton(final ScupDialog dialog) {
		// This 4 must match a(), the type written into every command below, and the type checked
		// in dispatch.
		super(dialog, 4);
		
		this.textColors[STATE_DISABLE] = Color.WHITE;
		this.textColors[STATE_PUSH] = Color.WHITE;
		this.textColors[STATE_NORMAL] = Color.WHITE;
		
		this.backgroundColors[STATE_DISABLE] = Color.BLACK;
		this.backgroundColors[STATE_PUSH] = Color.BLACK;
		this.backgroundColors[STATE_NORMAL] = Color.BLACK;
		
		this.iconValue = 0;
	}
	
	/**
	 * Destroy Button object
	 */
	@Override
	public void destroy() {
		
		// backgroundImageValues.length equals STATE_MAX, so every entry of backgroundImages is
		// cleared before the base class is destroyed.
		for (int i = 0; i < this.backgroundImageValues.length; i++) {
			this.backgroundImages[i] = null;
		}
		this.icon = null;
		
		super.destroy();
	}
	
	@Override
	int a() {
		return 4;
	}
	
	/**
	 * Set Text of Button
	 * 
	 * @param resid
	 *        string resource id
	 */
	public void setText(final int resid) {
		setText(a(resid));
	}
	
	/**
	 * Set Text of Button
	 * 
	 * @param text
	 */
	public void setText(final String text) {
		setTextInternal(text, false);
	}
	
	/**
	 * setText internal
	 * 
	 * @param text
	 * @param force
	 */
	private void setTextInternal(final String text, final boolean force) {
		
		// Null text clears only a text that is already set, and the clear is sent as an empty
		// string. Null over null sends nothing, even when forced, so replay skips an unset text.
		if ((text != null) || (this.text != null)) {
			
			if (text == null) {
				this.text = text;
				
				a cmd = e();
				if (cmd != null) {
					cmd.a(d(), getId(), 4, 18);
					cmd.a("", false);
					cmd.c();
				}
				
			} else if ((this.text == null) || ((this.text != null) && (force || (!force && (text.compareTo(this.text) != 0))))) {
				this.text = text;
				
				a cmd = e();
				if (cmd != null) {
					cmd.a(d(), getId(), 4, 18);
					cmd.a(text, false);
					cmd.c();
				}
			}
		}
	}
	
	/**
	 * Get Text of Button
	 * 
	 * @return text string
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Set TextColor of Button
	 * 
	 * @param color
	 *        color value
	 */
	public void setTextColor(final int color) {
		// This sends only if some state differs. All three states then take the one color in a
		// single command (23), unlike the array form (19).
		if (!((this.textColors[STATE_NORMAL] == color)
				&& (this.textColors[STATE_PUSH] == color) && (this.textColors[STATE_DISABLE] == color))) {
			
			this.textColors[STATE_DISABLE] = this.textColors[STATE_PUSH] = this.textColors[STATE_NORMAL] = color;
			
			a cmd = e();
			if (cmd != null) {
				cmd.a(d(), getId(), 4, 23);
				cmd.a(color, false);
				cmd.c();
			}
		}
	}
	
	/**
	 * Set TextColor of Button
	 * 
	 * @param colors
	 *        normal, push, disable state color array
	 */
	public void setTextColor(final int[] colors) {
		setTextColorInternal(colors, false);
	}
	
	/**
	 * setTextColors internal
	 * 
	 * @param colors
	 *        normal, push, disable state color array
	 * @param force
	 */
	private void setTextColorInternal(final int[] colors, final boolean force) {
		
		// Null or a length other than STATE_MAX throws before any state changes.
		if ((colors == null) || (colors.length != STATE_MAX)) {
			throw new IllegalArgumentException("Array size of color must be " + STATE_MAX);
		}
		
		if (force || (this.textColors[STATE_NORMAL] != colors[STATE_NORMAL]
				|| this.textColors[STATE_PUSH] != colors[STATE_PUSH] || this.textColors[STATE_DISABLE] != colors[STATE_DISABLE])) {
			
			this.textColors[STATE_NORMAL] = colors[STATE_NORMAL];
			this.textColors[STATE_PUSH] = colors[STATE_PUSH];
			this.textColors[STATE_DISABLE] = colors[STATE_DISABLE];
			
			a cmd = e();
			if (cmd != null) {
				cmd.a(d(), getId(), 4, 19);
				cmd.a(colors, false);
				cmd.c();
			}
		}
	}
	
	/**
	 * Get Text Color of Button for each state
	 * 
	 * @return text color array
	 */
	public int[] getTextColor() {
		// This returns a copy, so callers cannot alter the stored colors.
		return this.textColors.clone();
	}
	
	/**
	 * Set Text Size of Button
	 * 
	 * @param dpSize
	 *        text size (greater than 0, up to 64)
	 */
	public void setTextSize(final float dpSize) {
		setTextSizeInternal(dpSize, false);
	}
	
	private void setTextSizeInternal(final float dpSize, final boolean force) {
		// Any value in (0, 64] is accepted: 0 and 64.5 throw, 64 passes.
		if ((dpSize <= 0) || (dpSize > 64f)) {
			throw new IllegalArgumentException("size should be 1 ~ 64 value.");
		}
		
		if (force || (this.textSize != dpSize)) {
			this.textSize = dpSize;
			
			a cmd = e();
			if (cmd != null) {
				cmd.a(d(), getId(), 4, 20);
				cmd.a(dpSize, false);
				cmd.c();
				
			}
		}
	}
	
	/**
	 * Get Text Size of Button
	 * 
	 * @return text size
	 */
	public float getTextSize() {
		return this.textSize;
	}
	
	/**
	 * Set single text line mode enabled if enabled is set true. Default value
	 * is false.
	 * 
	 * @param enabled
	 */
	public void setSingleLineModeEnabled(final boolean enabled) {
		setSingleLineModeEnabledInternal(enabled, false);
	}
	
	/**
	 * setSingleLineModeEnabled internal
	 * 
	 * @param enabled
	 * @param force
	 */
	private void setSingleLineModeEnabledInternal(final boolean enabled, final boolean force) {
		if (force || (this.singleLineModeEnabled != enabled)) {
			this.singleLineModeEnabled = enabled;
			
			a cmd = e();
			if (cmd != null) {
				final byte enble = (byte) (enabled ? 1 : 0);
				
				cmd.a(d(), getId(), 4, 29);
				cmd.a(enble, false);
				cmd.c();
			}
		}
	}
	
	/**
	 * When single text line is enabled, this function return true else return
	 * false. Default value is false.
	 * 
	 * @return enable or disable
	 */
	public boolean isSingleLineModeEnabled() {
		return this.singleLineModeEnabled;
	}
	
	/**
	 * Set Background Color of Button
	 * 
	 * @param color
	 *        color value
	 */
	@Override
	public void setBackgroundColor(final int color) {
		// There is no change check here. The one color is stored for all states and handed to the
		// base class, and replay resends backgroundColors through the array form.
		for (int i = 0; i < STATE_MAX; i++) {
			this.backgroundColors[i] = color;
		}
		super.setBackgroundColor(color);
	}
	
	/**
	 * Set Background Color of Button
	 * 
	 * @param colors
	 *        normal, push, disable state color array
	 */
	public void setBackgroundColor(final int colors[]) {
		setBackgroundColorInternal(colors, false);
	}
	
	/**
	 * setBackgroundColors internal
	 * 
	 * @param colors
	 * @param force
	 */
	private void setBackgroundColorInternal(final int colors[], final boolean force) {
		boolean change = false;
		
		if ((colors == null) || ((colors != null) && (colors.length != STATE_MAX))) {
			throw new IllegalArgumentException("Array size of color must be " + STATE_MAX);
		}
		
		if (force || (!((this.backgroundColors[STATE_NORMAL] == colors[STATE_NORMAL])
				&& (this.backgroundColors[STATE_PUSH] == colors[STATE_PUSH]) && (this.backgroundColors[STATE_DISABLE] == colors[STATE_DISABLE])))) {
			change = true;
		}
		
		if (change) {
			// The values are copied, so later edits to the caller's array leave backgroundColors unchanged.
			System.arraycopy(colors, 0, this.backgroundColors, 0, colors.length);
			
			a cmd = e();
			if (cmd != null) {
				cmd.a(d(), getId(), 4, 16);
				cmd.a(colors, false);
				cmd.c();
			}
		}
		
	}
	
	/**
	 * Set Background Image of Button
	 * 
	 * @param image
	 *        Bitmap
	 */
	@Override
	public void setBackgroundImage(final Bitmap image) {
		final Bitmap[] images = new Bitmap[STATE_MAX];
		
		for (int i = 0; i < STATE_MAX; i++) {
			images[i] = image;
		}
		setBackgroundImageInternal(images, false);
	}
	
	/**
	 * Set Background Image of Button
	 * 
	 * @param images
	 *        normal, push, disable state images array
	 */
	public void setBackgroundImage(final Bitmap[] images) {
		setBackgroundImageInternal(images, false);
	}
	
	/**
	 * setBackgroundImages internal
	 * 
	 * @param images
	 * @param force
	 */
	private void setBackgroundImageInternal(final Bitmap[] images, final boolean force) {
		int[] newHashes;
		boolean unchanged = true;
		
		if ((images == null) || ((images != null) && (images.length != STATE_MAX))) {
			throw new IllegalArgumentException("Array size of bitmap must be " + STATE_MAX);
		}
		
		newHashes = new int[STATE_MAX];
		// Change is judged by the int-truncated values from a(...), not by Bitmap reference.
		// Different Bitmaps with equal values in every state send nothing unless forced.
		for (int i = 0; i < images.length; i++) {
			newHashes[i] = (int) a(images[i]);
			if (this.backgroundImageValues[i] != newHashes[i]) {
				unchanged = false;
			}
		}
		
		// All three states are stored and sent together, even if only one changed.
		if (force || !unchanged) {
			for (int i = 0; i < images.length; i++) {
				this.backgroundImageValues[i] = newHashes[i];
				this.backgroundImages[i] = images[i];
			}
			
			a cmd = e();
			if (cmd != null) {
				cmd.a(d(), getId(), 4, 17);
				cmd.a(newHashes, images, false);
				cmd.c();
			}
		}
		
	}
	
	/**
	 * Set Background Image of Button
	 * 
	 * @param imgResId
	 *        normal Background id
	 */
	@Override
	public void setBackgroundImage(final int imgResId) {
		final int[] ids = new int[STATE_MAX];
		
		for (int i = 0; i < STATE_MAX; i++) {
			ids[i] = imgResId;
		}
		// This goes through the int[] overload, which checks the length and resolves each id
		// through b(...).
		setBackgroundImage(ids);
	}
	
	/**
	 * Set Background Image of Button
	 * 
	 * @param imgResIds
	 *        normal, push, disable state res id
	 */
	public void setBackgroundImage(final int[] imgResIds) {
		
		if ((imgResIds == null) || ((imgResIds != null) && (imgResIds.length != STATE_MAX))) {
			throw new IllegalArgumentException("Array size of imgResIds must be " + STATE_MAX);
		}
		
		final Bitmap[] images = new Bitmap[STATE_MAX];
		for (int i = 0; i < imgResIds.length; i++) {
			images[i] = b(imgResIds[i]);
		}
		setBackgroundImage(images);
	}
	
	/**
	 * Set Click Listener
	 * 
	 * @param listener
	 */
	public void setClickListener(final ClickListener listener) {
		this.clickListener = listener;
		
		a cmd = e();
		if (cmd != null) {
			cmd.a(d(), getId(), 4, 21);
			// This always sends, with no change check. A click must later carry this same hashCode
			// back, and a null listener sends 0.
			cmd.a((listener != null) ? listener.hashCode() : 0, false);
			cmd.c();
		}
	}
	
	/**
	 * Set Icon Image of Button
	 * 
	 * @param icon
	 *        Bitmap
	 */
	public void setIcon(final Bitmap icon) {
		setIconInternal(icon, false);
	}
	
	private void setIconInternal(final Bitmap icon, final boolean force) {
		// The icon keeps the full long value, while background images keep it truncated to int.
		long newHash = a(icon);
		
		if (force || (this.iconValue != newHash)) {
			this.iconValue = newHash;
			this.icon = icon;
			
			a cmd = e();
			if (cmd != null) {
				cmd.a(d(), getId(), 4, 22);
				cmd.a(newHash, icon, false);
				cmd.c();
			}
		}
	}
	
	/**
	 * Set Icon Image of Button
	 * 
	 * @param resId
	 *        image res id
	 */
	public void setIcon(final int resId) {
		setIcon(b(resId));
	}
	
	/**
	 * Set Alignment of Button
	 * 
	 * @param align
	 *        alignment
	 */
	public void setAlignment(final int align) {
		setAlignmentInternal(align, false);
	}
	
	private void setAlignmentInternal(final int align, final boolean force) {
		// Valid values are multiples of 16 from 16 to 240. For example, 48 passes, while 40 (40 %
		// 16 = 8), 0 and 256 throw. The default 240 is the largest.
		if ((align < 16)
				|| (align > 240)
				|| ((align % 16) != 0)) {
			throw new IllegalArgumentException("The align is invalid");
		}
		
		if ((this.alignment != align) || force) {
			this.alignment = align;
			
			a cmd = e();
			if (cmd != null) {
				cmd.a(d(), getId(), 4, 24);
				cmd.a(align, false);
				cmd.c();
			}
		}
	}
	
	/**
	 * Get Alignment
	 * 
	 * @return alignment
	 */
	public int getAlignment() {
		return this.alignment;
	}
	
	/**
	 * Set Icon Position of Button
	 * 
	 * @param position
	 */
	public void setIconPosition(final int position) {
		setIconPositionInternal(position, false);
	}
	
	private void setIconPositionInternal(final int position, final boolean force) {
		// Only the four ICON_POSITION values, 1 to 4, are accepted.
		if ((position < ScupButton.ICON_POSITION_LEFT) || (position > ScupButton.ICON_POSITION_BELOW)) {
			throw new IllegalArgumentException("The position is invalid");
		}
		
		if ((this.iconPosition != position) || force) {
			this.iconPosition = position;
			
			a cmd = e();
			if (cmd != null) {
				cmd.a(d(), getId(), 4, 26);
				cmd.a(position, false);
				cmd.c();
			}
		}
	}
	
	/**
	 * Get Icon Position
	 * 
	 * @return icon position
	 */
	public int getIconPosition() {
		return this.iconPosition;
	}
	
	/**
	 * Set Padding
	 * 
	 * @param left
	 *        left padding
	 * @param top
	 *        top padding
	 * @param right
	 *        right padding
	 * @param bottom
	 *        bottom padding
	 */
	public void setPadding(final float left, final float top, final float right, final float bottom) {
		setPaddingInternal(left, top, right, bottom, false);
	}
	
	private void setPaddingInternal(final float left, final float top, final float right,
			final float bottom, final boolean force) {
		// Zero is allowed. Any negative side throws before anything is stored.
		if ((left < 0.0f) || (top < 0.0f) || (right < 0.0f) || (bottom < 0.0f)) {
			throw new IllegalArgumentException("padding value can not be negative");
		}
		
		if (force || !((this.paddingLeft == left) && (this.paddingTop == top)
				&& (this.paddingRight == right) && (this.paddingBottom == bottom))) {
			this.paddingLeft = left;
			this.paddingTop = top;
			this.paddingRight = right;
			this.paddingBottom = bottom;
			
			a cmd = e();
			if (cmd != null) {
				cmd.a(d(), getId(), 4, 25);
				cmd.a(this.paddingLeft, true);
				cmd.a(this.paddingTop, true);
				cmd.a(this.paddingRight, true);
				cmd.a(this.paddingBottom, false);
				cmd.c();
			}
		}
	}
	
	/**
	 * Get Padding Left
	 * 
	 * @return padding left
	 */
	public float getPaddingLeft() {
		return this.paddingLeft;
	}
	
	/**
	 * Get Padding Top
	 * 
	 * @return padding top
	 */
	public float getPaddingTop() {
		return this.paddingTop;
	}
	
	/**
	 * Get Padding Right
	 * 
	 * @return padding right
	 */
	public float getPaddingRight() {
		return this.paddingRight;
	}
	
	/**
	 * Get Padding Bottom
	 * 
	 * @return padding bottom
	 */
	public float getPaddingBottom() {
		return this.paddingBottom;
	}
	
	/**
	 * Set Enable
	 * 
	 * @param enable
	 */
	public void setEnabled(final boolean enable) {
		setEnabledInternal(enable, false);
	}
	
	private void setEnabledInternal(final boolean enable, final boolean force) {
		if (force || (this.enabled != enable)) {
			this.enabled = enable;
			
			byte enableByte = (byte) (enable ? 1 : 0);
			
			a cmd = e();
			if (cmd != null) {
				cmd.a(d(), getId(), 4, 27);
				cmd.a(enableByte, false);
				cmd.c();
			}
		}
	}
	
	/**
	 * Return Enable value
	 * 
	 * @return enable value
	 */
	public boolean isEnabled() {
		return this.enabled;
	}
	
	/**
	 * Set Continuous click enable of Button
	 * 
	 * @param enable
	 */
	public void setContinuousClickEnabled(final boolean enable) {
		setContinuousClickEnabledInternal(enable, false);
	}
	
	private void setContinuousClickEnabledInternal(final boolean enable, final boolean force) {
		if (force || (this.continuousClickEnabled != enable)) {
			this.continuousClickEnabled = enable;
			
			byte enableByte = (byte) (enable ? 1 : 0);
			
			a cmd = e();
			if (cmd != null) {
				cmd.a(d(), getId(), 4, 28);
				cmd.a(enableByte, false);
				cmd.c();
			}
		}
	}
	
	/**
	 * if continuous click is enabled, this will return true, otherwise return
	 * false
	 * 
	 * @return enable value
	 */
	public boolean isContinuousClickEnabled() {
		return this.continuousClickEnabled;
	}
	
	@Override
	int a(final int id, final int widgetType, final int command, final ByteBuffer buf,
			int offset) {
		
		// For a valid click starting at offset 10, the tag byte, int, tag byte and check byte
		// consume 7 bytes, and 17 is returned.
		int next = offset;
		
		// A mismatched type or id returns the offset unchanged, consuming nothing. Commands other
		// than 2 also consume nothing.
		if (widgetType != 4) {
			Log.e(TAG, "Dispatch failed. classId = "
					+ 4 + ", dispatch classId = " + widgetType);
			return next;
		}
		
		if (id != getId()) {
			Log.e(TAG, "Dispatch failed. instanceId = " + getId()
					+ ", dispatch classId = " + id);
			return next;
		}
		
		switch (command) {
			case 2: {
				int listenerId;
				int checkBits;
				
				// Without a listener the payload is left unread and the offset is returned as is.
				if (this.clickListener == null) {
					Log.e(TAG, "Invalid command. Buttonlistener is not set.");
					return next;
				}
				
				// listener id, expected as an int value (type 3)
				if (a.a(buf, next) == 3) {
					
					// This skips the tag byte, then reads four payload bytes.
					next++;
					listenerId = a.c(buf, next);
					next += 4;
					
				} else {
					
					// On a wrong tag only the tag byte is skipped before returning.
					Log.e(TAG, "Command interpreter error. " + widgetType + ", "
							+ command);
					next++;
					return next;
				}
				
				// check byte, expected as a byte value (type 1)
				if (a.a(buf, next) == 1) {
					
					next++;
					checkBits = a.b(buf, next);
					next++;
					
				} else {
					
					Log.e(TAG, "Command interpreter error. " + widgetType + ", "
							+ command);
					next++;
					return next;
				}
				
				// A click fires only if the id equals the current listener's hashCode and the
				// check byte is 0. A listener replaced after its id was sent fails this match and
				// is only logged.
				if ((listenerId == this.clickListener.hashCode()) && (checkBits == 0)) {
					this.clickListener.onClick(this);
					
				} else {
					
					Log.i(TAG, "Button Click Listener : Id isn't equal. "
							+ this.clickListener.hashCode() + "/" + listenerId);
				}
			}
    			break;
		}
		return next;
	}
	
	/**
	 * This replays every stored value with force=true, so equality checks are skipped and each
	 * setting is sent again after super.b(). Only a null text sends nothing.
	 */
	@Override
	void b() {
		// resend all setting values
		super.b();
		setAlignmentInternal(this.alignment, true);
		setIconPositionInternal(this.iconPosition, true);
		setClickListener(this.clickListener);
		setTextInternal(this.text, true);
		setTextColorInternal(this.textColors, true);
		setTextSizeInternal(this.textSize, true);
		setSingleLineModeEnabledInternal(this.singleLineModeEnabled, true);
		setBackgroundColorInternal(this.backgroundColors, true);
		setBackgroundImageInternal(this.backgroundImages, true);
		setIconInternal(this.icon, true);
		setPaddingInternal(this.paddingLeft, this.paddingTop, this.paddingRight,
				this.paddingBottom, true);
		setEnabledInternal(this.enabled, true);
		setContinuousClickEnabledInternal(this.continuousClickEnabled, true);
	}
}
