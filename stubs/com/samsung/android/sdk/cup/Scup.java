// Stand-in for Samsung's CUP SDK (the watch and its manager app can't be had here), written from
// the app's callers.
package com.samsung.android.sdk.cup;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/** SDK entry point. Here the watch service is taken as present, so initialize never throws. */
public class Scup {

	public void initialize(Context context) throws SsdkUnsupportedException {
	}
}
