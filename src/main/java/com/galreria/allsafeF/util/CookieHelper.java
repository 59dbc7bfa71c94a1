/*
 * Copies cookies from HTTP responses into the WebView CookieManager under the single Network.URL,
 * and reads or wipes them there. getInstance must run before the other methods, because it creates
 * the CookieSyncManager they sync through.
 */
package com.galreria.allsafeF.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.galreria.allsafeF.network.Network;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class CookieHelper
{
	private static final String NIL = "";
	private static final String DIVIDER = ";";
	private static final String SET_COOKIE = "Set-Cookie";
	private static CookieHelper INSTANCE;

	private CookieHelper()
	{

	}

	public static final CookieHelper getInstance(Context context)
	{
		if (INSTANCE == null)
		{
			synchronized (CookieHelper.class)
			{
				if (INSTANCE == null)
					INSTANCE = new CookieHelper();
			}
			// Runs only on a call that found no instance, so the sync manager is created once.
			CookieSyncManager.createInstance(context.getApplicationContext());
			CookieManager.getInstance().setAcceptCookie(false);
		}
		return INSTANCE;
	}

	public CookieSyncManager getCookieSyncManager()
	{
		return CookieSyncManager.getInstance();
	}

	public void setCookie(HttpResponse httpResponse)
	{
		Header[] headers = httpResponse.getAllHeaders();
		String url = Network.URL;
		for (Header header : headers)
		{
			// The header name is compared case-sensitively, so only names spelled exactly
			// "Set-Cookie" are copied.
			if (header.getName().equals(SET_COOKIE))
			{
				String cookie = header.getValue();
				if (TextUtils.isEmpty(cookie) == false)
				{
					// Each ';'-separated piece, attributes included, goes to its own setCookie
					// call against Network.URL, whatever URL the response came from.
					String[] cookies = cookie.split(DIVIDER);
					for (String str : cookies)
						CookieManager.getInstance().setCookie(url, str.trim());
				}
			}
		}
		// Sync runs once after all headers are copied.
		getCookieSyncManager().sync();
	}

	public String getCookie()
	{
		return CookieManager.getInstance().getCookie(Network.URL);
	}

	public void clear()
	{
		CookieManager.getInstance().removeAllCookie();
		getCookieSyncManager().sync();
	}
}
