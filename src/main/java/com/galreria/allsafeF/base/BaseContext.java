/*
 * Wraps a given context by keeping only its application context, which getApplicationContext
 * returns.
 */
package com.galreria.allsafeF.base;

import android.content.Context;

public class BaseContext
{
	private Context xContext;
	
	public BaseContext(Context xContext)
	{
		this.xContext = xContext.getApplicationContext();
	}
	
	public Context getApplicationContext()
	{
		return xContext;
	}
}
