/*
 * Measures a string's drawn width in pixels at the given text size, truncating any fraction.
 */
package com.galreria.allsafeF.util;

import android.graphics.Paint;

public class BitmapHelper
{
	public static int getTextWidth(String text, int textSize)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		return (int)(paint.measureText(text));
	}
}
