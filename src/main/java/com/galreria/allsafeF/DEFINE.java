/*
 * Shared string constants: the empty marker NIL for unset values, the SOS broadcast action names,
 * and the store link built from the package name.
 */
package com.galreria.allsafeF;

import android.net.Uri;

public interface DEFINE {

	// constant
	String NIL = "";

	String ACTION_SEND_SOS = "com.galreria.allsafeF.action.SEND_SOS";
	String ACTION_RECEIVE_SOS = "com.galreria.allsafeF.action.RECEIVE_SOS";

	String PACKAGE_NAME = "com.galreria.allsafeF" ;
	String MARKET_URL = "https://play.google.com/store/apps/details?id=" +  PACKAGE_NAME;
	Uri MARKET_URI = Uri.parse(MARKET_URL);
}
