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
	 * Fields with one-letter names are read here only through the setters and getters below. Their
	 * defaults are as follows: alignment c is 240, text size k is 7, every padding is 0.5, icon
	 * position is LEFT, enabled q is true, and continuous click r and single line s are false.
	 */
	private ClickListener b;
	private int c = 240;
	private String d = null;
	/**
	 * These per-state arrays are indexed by STATE_NORMAL, STATE_PUSH and STATE_DISABLE. Every
	 * array setter requires exactly STATE_MAX entries.
	 */
	private final int[] e = new int[STATE_MAX];
	private final int[] f = new int[STATE_MAX];
	private final long[] g = new long[STATE_MAX];
	private final Bitmap[] h = new Bitmap[STATE_MAX];
	private float k = 7f;
	private float l = 0.5f;
	private float m = 0.5f;
	private float n = 0.5f;
	private float o = 0.5f;
	private int p = ICON_POSITION_LEFT;
	private Bitmap j;
	private boolean q = true;
	private boolean r = false;
	private boolean s = false;
	/**
	 * This is the icon value from a(icon). It starts at 0, so a first icon whose value is also 0
	 * counts as unchanged and is not sent unless forced.
	 */
	private long i;
	
	private static final String a_5 = ScupButton.class.getSimpleName();
	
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
		
		this.e[STATE_DISABLE] = Color.WHITE;
		this.e[STATE_PUSH] = Color.WHITE;
		this.e[STATE_NORMAL] = Color.WHITE;
		
		this.f[STATE_DISABLE] = Color.BLACK;
		this.f[STATE_PUSH] = Color.BLACK;
		this.f[STATE_NORMAL] = Color.BLACK;
		
		this.i = 0;
	}
	
	/**
	 * Destroy Button object
	 */
	@Override
	public void destroy() {
		
		// g.length equals STATE_MAX, so every entry of h is cleared before the base class is
		// destroyed.
		for (int i = 0; i < this.g.length; i++) {
			this.h[i] = null;
		}
		this.j = null;
		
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
		a(text, false);
	}
	
	/**
	 * setText internal
	 * 
	 * @param text
	 * @param force
	 */
	private void a(final String text, final boolean force) {
		
		// Null text clears only a text that is already set, and the clear is sent as an empty
		// string. Null over null sends nothing, even when forced, so replay skips an unset text.
		if ((text != null) || (this.d != null)) {
			
			if (text == null) {
				this.d = text;
				
				a cmd = e();
				if (cmd != null) {
					cmd.a(d(), getId(), 4, 18);
					cmd.a("", false);
					cmd.c();
				}
				
			} else if ((this.d == null) || ((this.d != null) && (force || (!force && (text.compareTo(this.d) != 0))))) {
				this.d = text;
				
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
		return d;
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
		if (!((this.e[STATE_NORMAL] == color)
				&& (this.e[STATE_PUSH] == color) && (this.e[STATE_DISABLE] == color))) {
			
			this.e[STATE_DISABLE] = this.e[STATE_PUSH] = this.e[STATE_NORMAL] = color;
			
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
		a(colors, false);
	}
	
	/**
	 * setTextColors internal
	 * 
	 * @param colors
	 *        normal, push, disable state color array
	 * @param force
	 */
	private void a(final int[] colors, final boolean force) {
		
		// Null or a length other than STATE_MAX throws before any state changes.
		if ((colors == null) || (colors.length != STATE_MAX)) {
			throw new IllegalArgumentException("Array size of color must be " + STATE_MAX);
		}
		
		if (force || (this.e[STATE_NORMAL] != colors[STATE_NORMAL]
				|| this.e[STATE_PUSH] != colors[STATE_PUSH] || this.e[STATE_DISABLE] != colors[STATE_DISABLE])) {
			
			this.e[STATE_NORMAL] = colors[STATE_NORMAL];
			this.e[STATE_PUSH] = colors[STATE_PUSH];
			this.e[STATE_DISABLE] = colors[STATE_DISABLE];
			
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
		return this.e.clone();
	}
	
	/**
	 * Set Text Size of Button
	 * 
	 * @param dpSize
	 *        text size (greater than 0, up to 64)
	 */
	public void setTextSize(final float dpSize) {
		a(dpSize, false);
	}
	
	private void a(final float dpSize, final boolean force) {
		// Any value in (0, 64] is accepted: 0 and 64.5 throw, 64 passes.
		if ((dpSize <= 0) || (dpSize > 64f)) {
			throw new IllegalArgumentException("size should be 1 ~ 64 value.");
		}
		
		if (force || (this.k != dpSize)) {
			this.k = dpSize;
			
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
		return this.k;
	}
	
	/**
	 * Set single text line mode enabled if enabled is set true. Default value
	 * is false.
	 * 
	 * @param enabled
	 */
	public void setSingleLineModeEnabled(final boolean enabled) {
		a(enabled, false);
	}
	
	/**
	 * setSingleLineModeEnabled internal
	 * 
	 * @param enabled
	 * @param force
	 */
	private void a(final boolean enabled, final boolean force) {
		if (force || (this.s != enabled)) {
			this.s = enabled;
			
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
		return this.s;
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
		// base class, and replay resends f through the array form.
		for (int i = 0; i < STATE_MAX; i++) {
			this.f[i] = color;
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
		b(colors, false);
	}
	
	/**
	 * setBackgroundColors internal
	 * 
	 * @param colors
	 * @param force
	 */
	private void b(final int colors[], final boolean force) {
		boolean change = false;
		
		if ((colors == null) || ((colors != null) && (colors.length != STATE_MAX))) {
			throw new IllegalArgumentException("Array size of color must be " + STATE_MAX);
		}
		
		if (force || (!((this.f[STATE_NORMAL] == colors[STATE_NORMAL])
				&& (this.f[STATE_PUSH] == colors[STATE_PUSH]) && (this.f[STATE_DISABLE] == colors[STATE_DISABLE])))) {
			change = true;
		}
		
		if (change) {
			// The values are copied, so later edits to the caller's array leave f unchanged.
			System.arraycopy(colors, 0, this.f, 0, colors.length);
			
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
		a(images, false);
	}
	
	/**
	 * Set Background Image of Button
	 * 
	 * @param images
	 *        normal, push, disable state images array
	 */
	public void setBackgroundImage(final Bitmap[] images) {
		a(images, false);
	}
	
	/**
	 * setBackgroundImages internal
	 * 
	 * @param images
	 * @param force
	 */
	private void a(final Bitmap[] images, final boolean force) {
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
			if (this.g[i] != newHashes[i]) {
				unchanged = false;
			}
		}
		
		// All three states are stored and sent together, even if only one changed.
		if (force || !unchanged) {
			for (int i = 0; i < images.length; i++) {
				this.g[i] = newHashes[i];
				this.h[i] = images[i];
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
		this.b = listener;
		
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
		a(icon, false);
	}
	
	private void a(final Bitmap icon, final boolean force) {
		// The icon keeps the full long value, while background images keep it truncated to int.
		long newHash = a(icon);
		
		if (force || (this.i != newHash)) {
			this.i = newHash;
			this.j = icon;
			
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
		a(align, false);
	}
	
	private void a(final int align, final boolean force) {
		// Valid values are multiples of 16 from 16 to 240. For example, 48 passes, while 40 (40 %
		// 16 = 8), 0 and 256 throw. The default 240 is the largest.
		if ((align < 16)
				|| (align > 240)
				|| ((align % 16) != 0)) {
			throw new IllegalArgumentException("The align is invalid");
		}
		
		if ((this.c != align) || force) {
			this.c = align;
			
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
		return this.c;
	}
	
	/**
	 * Set Icon Position of Button
	 * 
	 * @param position
	 */
	public void setIconPosition(final int position) {
		b(position, false);
	}
	
	private void b(final int position, final boolean force) {
		// Only the four ICON_POSITION values, 1 to 4, are accepted.
		if ((position < ScupButton.ICON_POSITION_LEFT) || (position > ScupButton.ICON_POSITION_BELOW)) {
			throw new IllegalArgumentException("The position is invalid");
		}
		
		if ((this.p != position) || force) {
			this.p = position;
			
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
		return this.p;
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
		a(left, top, right, bottom, false);
	}
	
	private void a(final float left, final float top, final float right,
			final float bottom, final boolean force) {
		// Zero is allowed. Any negative side throws before anything is stored.
		if ((left < 0.0f) || (top < 0.0f) || (right < 0.0f) || (bottom < 0.0f)) {
			throw new IllegalArgumentException("padding value can not be negative");
		}
		
		if (force || !((this.l == left) && (this.m == top)
				&& (this.n == right) && (this.o == bottom))) {
			this.l = left;
			this.m = top;
			this.n = right;
			this.o = bottom;
			
			a cmd = e();
			if (cmd != null) {
				cmd.a(d(), getId(), 4, 25);
				cmd.a(this.l, true);
				cmd.a(this.m, true);
				cmd.a(this.n, true);
				cmd.a(this.o, false);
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
		return this.l;
	}
	
	/**
	 * Get Padding Top
	 * 
	 * @return padding top
	 */
	public float getPaddingTop() {
		return this.m;
	}
	
	/**
	 * Get Padding Right
	 * 
	 * @return padding right
	 */
	public float getPaddingRight() {
		return this.n;
	}
	
	/**
	 * Get Padding Bottom
	 * 
	 * @return padding bottom
	 */
	public float getPaddingBottom() {
		return this.o;
	}
	
	/**
	 * Set Enable
	 * 
	 * @param enable
	 */
	public void setEnabled(final boolean enable) {
		b(enable, false);
	}
	
	private void b(final boolean enable, final boolean force) {
		if (force || (this.q != enable)) {
			this.q = enable;
			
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
		return this.q;
	}
	
	/**
	 * Set Continuous click enable of Button
	 * 
	 * @param enable
	 */
	public void setContinuousClickEnabled(final boolean enable) {
		c(enable, false);
	}
	
	private void c(final boolean enable, final boolean force) {
		if (force || (this.r != enable)) {
			this.r = enable;
			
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
		return this.r;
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
			Log.e(a_5, "Dispatch failed. classId = "
					+ 4 + ", dispatch classId = " + widgetType);
			return next;
		}
		
		if (id != getId()) {
			Log.e(a_5, "Dispatch failed. instanceId = " + (int) getId()
					+ ", dispatch classId = " + id);
			return next;
		}
		
		switch (command) {
			case 2: {
				int listenerId;
				int checkBits;
				
				// Without a listener the payload is left unread and the offset is returned as is.
				if (this.b == null) {
					Log.e(a_5, "Invalid command. Buttonlistener is not set.");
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
					Log.e(a_5, "Command interpreter error. " + widgetType + ", "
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
					
					Log.e(a_5, "Command interpreter error. " + widgetType + ", "
							+ command);
					next++;
					return next;
				}
				
				// A click fires only if the id equals the current listener's hashCode and the
				// check byte is 0. A listener replaced after its id was sent fails this match and
				// is only logged.
				if ((listenerId == this.b.hashCode()) && (checkBits == 0)) {
					this.b.onClick(this);
					
				} else {
					
					Log.i(a_5, "Button Click Listener : Id isn't equal. "
							+ this.b.hashCode() + "/" + listenerId);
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
		a(this.c, true);
		b(this.p, true);
		setClickListener(this.b);
		a(this.d, true);
		a(this.e, true);
		a(this.k, true);
		a(this.s, true);
		b(this.f, true);
		a(this.h, true);
		a(this.j, true);
		a(this.l, this.m, this.n,
				this.o, true);
		b(this.q, true);
		c(this.r, true);
	}
}
