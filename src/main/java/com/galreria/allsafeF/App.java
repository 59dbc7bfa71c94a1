/*
 * Application subclass that sets the logging and network debug flags at startup, keeps one
 * process-wide Handler for posting work, and asks open activities to close by broadcast.
 */
package com.galreria.allsafeF;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;

import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.util.Logger;

public class App extends Application {

	/**
	 * The no-argument Handler binds to the Looper of the thread that loads this class, so
	 * runnables given to post run on that thread.
	 */
	private static Handler mApplicationHandler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
		// Logging follows the installed package's debuggable flag, while Network follows the
		// compile-time BuildConfig.DEBUG constant, so the two flags can differ.
		Logger.setDebug((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		Network.setDebug(BuildConfig.DEBUG);
		startPush(getApplicationContext());
	}
    
    public static void startPush(Context context) {
	}

	public static Handler getApplicationHandler(){
		return mApplicationHandler;
	}
	
	public static void post(Runnable runnable){
		getApplicationHandler().post(runnable);
	}
	
	/**
	 * isPartExit picks which of the two BaseActivity exit actions is broadcast.
	 */
	public static void exit(Context context, boolean isPartExit) {
		if ( isPartExit ) {
			context.getApplicationContext().sendBroadcast(new Intent(BaseActivity.ACTION_PART_EXIT));
		} else {
			context.getApplicationContext().sendBroadcast(new Intent(BaseActivity.ACTION_APPLICATION_EXIT));
		}
	}
}
