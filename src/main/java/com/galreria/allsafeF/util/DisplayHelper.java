/*
 * Converts dip to pixels for the display's density, truncating the result: 16 dip is 32 px at
 * density 2.0 and 24 px at 1.5.
 */
package com.galreria.allsafeF.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class DisplayHelper
{
	public static int getDip(Resources resource, int dip)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resource.getDisplayMetrics());
	}
}
