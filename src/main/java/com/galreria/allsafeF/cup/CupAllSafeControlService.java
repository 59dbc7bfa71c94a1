/*
 * A bound and started service that hosts the CupAllSafe session. Each start command first
 * initializes the Scup SDK and stops the service when the device cannot run it. Otherwise it
 * replaces any existing session with a new one, closing the old session's dialogs first so no
 * countdown or alert survives. Bound clients reach the same instance through AllSafeBinder and can
 * rebuild or close the session directly.
 */
package com.galreria.allsafeF.cup;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.cup.Scup;

public class CupAllSafeControlService extends Service {

	/**
	 * Null until the first successful start command or refreshService; onDestroy sets it back to
	 * null.
	 */
	public CupAllSafe mCupAllSafe;

	private final IBinder mBinder = new AllSafeBinder();

	public class AllSafeBinder extends Binder {
		public CupAllSafeControlService getService() {
			// Return this instance of the service so clients can call public
			// methods
			return CupAllSafeControlService.this;
		}
	}

	// App State
	private boolean mAppStarted;

	public void initService() {
		mCupAllSafe = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.initService();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {

		Scup scup = new Scup();
		try {
			scup.initialize(this);
		} catch (SsdkUnsupportedException e) {
			// Error handling
			if (e.getType() == 0) {
				Toast.makeText(this, "Your device is not Samsung device.",
						Toast.LENGTH_LONG).show();
				// target device is not a Samsung device
			} else if (e.getType() == 2) {
				Toast.makeText(this,
						"You should install Gear Fit Service application first.",
						Toast.LENGTH_LONG).show();
				// Gear Fit Service is not installed on target device
			} else if (e.getType() == 3) {
				Toast.makeText(this, "Gear Fit Manager need to be updated.",
						Toast.LENGTH_LONG).show();
				// You need to update Gear Fit Manager
			}
			// No session is created when initialization fails; START_NOT_STICKY keeps the system
			// from restarting the service by itself.
			stopSelf();
			return START_NOT_STICKY;
		}

		if (mCupAllSafe == null) {
			mCupAllSafe = new CupAllSafe(getApplicationContext(), this);
		} else {
			mCupAllSafe.destroyDialog();
			mCupAllSafe = new CupAllSafe(getApplicationContext(), this);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mCupAllSafe != null) {
			mCupAllSafe.destroyDialog();
			mCupAllSafe = null;
		}
		super.onDestroy();
	}

	/**
	 * Precondition: mCupAllSafe must be non-null here.
	 */
	public void destroyCUIP() {
		mCupAllSafe.destroyDialog();
	}

	/**
	 * Only stored here; within this class it is read only by getAppStart.
	 */
	public void setAppStart(boolean appStart) {
		this.mAppStarted = appStart;
	}

	public boolean getAppStart() {
		return this.mAppStarted;
	}

	/**
	 * Does the same replacement as a start command, but without SDK initialization.
	 */
	public void refreshService() {
		if(mCupAllSafe!=null){
		   destroyCUIP();
		   mCupAllSafe = null;
		}
		mCupAllSafe = new CupAllSafe(getApplicationContext(), this);
	}
}
