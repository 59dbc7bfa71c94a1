/*
 * Base for the app's activities. It binds the top bar after setContentView, fades every start,
 * back and finish, and builds the app's dialogs from a Bundle that gives the type, title, message
 * and buttons. A receiver is registered in onCreate and unregistered in onDestroy. The
 * application-exit broadcast finishes every such activity; the part-exit broadcast finishes only
 * those that called setPartExit(true). Confirming the not-logon dialog leads through
 * callFirstActivity to the login screen. The loading indicator is a managed dialog kept under id
 * Integer.MIN_VALUE, shown by showIndicator and removed by hideIndicator.
 */
package com.galreria.allsafeF.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;

import com.galreria.allsafeF.App;
import com.galreria.allsafeF.R;
import com.galreria.allsafeF.activity.LoginActivity;
import com.galreria.allsafeF.util.DialogHelper;
import com.galreria.allsafeF.util.Indicator;
import com.galreria.allsafeF.util.RecycleHelper;
import com.galreria.allsafeF.view.EmergencyView;
import com.galreria.allsafeF.view.TopBar;

public class BaseActivity extends FragmentActivity implements DialogHelper.OnDialogResult, TopBar.IconClickListener
{
	public static final String ACTION_APPLICATION_EXIT = "com.galreria.allsafeF.action.application_exit";
	public static final String ACTION_PART_EXIT = "com.galreria.allsafeF.action.part.exit";
	private static final int ANIMATION_ACTIVITY_ENTER = android.R.anim.fade_in;
	private static final int ANIMATION_ACTIVITY_EXIT = android.R.anim.fade_out;

	/**
	 * Negative ids for the shared dialogs; of the two, onDialogResult reacts only to
	 * ID_DIALOG_NOT_LOGON.
	 */
	private static final int ID_DIALOG_NETWORK = -1;
	private static final int ID_DIALOG_NOT_LOGON = -2;

	private TopBar xTopBar;
	/**
	 * Stays false unless setPartExit(true) is called, so by default only ACTION_APPLICATION_EXIT
	 * finishes the activity.
	 */
	private boolean isPartExit = false;

	private EmergencyView xEmergencyView;

	@Override
	public void setTitle(int nTitleId)
	{
		// Like the other top bar helpers below, this does nothing before setContentView(int) or
		// when the layout has no view with id top_bar.
		if (getTopBar() != null) getTopBar().setTitleText(nTitleId);
	}

	@Override
	public void setTitle(CharSequence xCharSequence)
	{
		if (getTopBar() != null) getTopBar().setTitleText(xCharSequence);
	}

	public void setTitleResource(int nTitleResourceId)
	{
		if (getTopBar() != null) getTopBar().setTitleResource(nTitleResourceId);
	}

	public Button getLeftIcon()
	{
		return getTopBar() == null ? null : getTopBar().getLeftIcon();
	}

	public void setLeftIcon(int nLeftId)
	{
		if (getTopBar() != null) getTopBar().setLeftIcon(nLeftId);
	}

	public void removeLeftIcon()
	{
		if (getTopBar() != null) getTopBar().removeLeftIcon();
	}

	public Button getRightIcon()
	{
		return getTopBar() == null ? null : getTopBar().getRightIcon();
	}

	public void setRightIcon(int nRightId)
	{
		if (getTopBar() != null) getTopBar().setRightIcon(nRightId);
	}

	public void removeRightIcon()
	{
		if (getTopBar() != null) getTopBar().removeRightIcon();
	}

	public TopBar getTopBar()
	{
		return xTopBar;
	}

	public void setTopBar()
	{
		// Gives null when the current layout lacks R.id.top_bar, which every helper above checks
		// for.
		xTopBar = (TopBar) findViewById(R.id.top_bar);
	}

	@Override
	public void setContentView(int viewId)
	{
		super.setContentView(viewId);
		// Must follow super.setContentView, since top_bar exists only once the layout is inflated;
		// only this int overload binds the bar and its click listener.
		setTopBar();
		if (getTopBar() != null)
		{
			xTopBar.setOnIconClickListener(this);
		}
	}

	/**
	 * Does nothing here; subclasses override it to handle top bar icon clicks.
	 */
	@Override
	public void onClickTopBarButton(int nId)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A failure to register is swallowed, and onDestroy likewise swallows a failed unregister.
		try
		{
			final IntentFilter xIntentFilter = new IntentFilter();

			xIntentFilter.addAction(ACTION_APPLICATION_EXIT);
			xIntentFilter.addAction(ACTION_PART_EXIT);

			registerReceiver(mBroadcastReceiver_Exit, xIntentFilter);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			unregisterReceiver(mBroadcastReceiver_Exit);
		}
		catch (Exception e)
		{
		}
		// Hands the whole decor view tree to RecycleHelper before the framework tears the activity
		// down.
		RecycleHelper.recursiveRecycle(getWindow().getDecorView());
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(ANIMATION_ACTIVITY_ENTER, ANIMATION_ACTIVITY_EXIT);
	}

	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(ANIMATION_ACTIVITY_ENTER, ANIMATION_ACTIVITY_EXIT);
	}

	@Override
	public void startActivity(Intent xIntent)
	{
		// Starts are dropped once the activity is finishing; callFirstActivity finishes first and
		// so calls startActivityUnconditional instead.
		if (!isFinishing())
		{
			startActivityUnconditional(xIntent);
		}
	}

	public void startActivityUnconditional(Intent xIntent)
	{
		super.startActivity(xIntent);
		overridePendingTransition(ANIMATION_ACTIVITY_ENTER, ANIMATION_ACTIVITY_EXIT);
	}

	@Override
	protected Dialog onCreateDialog(int nId, Bundle xBundle)
	{
		Dialog xDialog = null;

		// While finishing, no app dialog is built and the framework default is returned.
		if (!isFinishing())
		{
			// A Bundle without the type key gives 0 here, and an unmatched type goes to the
			// default branch.
			final int nDialogType = xBundle.getInt(DialogHelper.BUNDLE_DIALOG_TYPE);

			// The title may be a resource id or text, so it is passed on as Object; without
			// BUNDLE_TITLE the common title is used.
			Object xTitle = R.string.Common_Dialog_Title;
			if (xBundle.containsKey(DialogHelper.BUNDLE_TITLE))
			{
				xTitle = xBundle.get(DialogHelper.BUNDLE_TITLE);
			}

			switch (nDialogType)
			{
			case DialogHelper.TYPE.CONFIRM:
			{
				int nPositive;

				Object xMessage = xBundle.get(DialogHelper.BUNDLE_MESSAGE);
				nPositive = xBundle.getInt(DialogHelper.BUNDLE_POSITIVE, R.string.Common_Dialog_Positive);

				xDialog = DialogHelper.createConfirm(this, nId, xTitle, xMessage, nPositive).create();
				xDialog.setCanceledOnTouchOutside(false);
				break;
			}
			case DialogHelper.TYPE.CHOICE:
			{
				int nPositive;
				int nNegative;
				Object xMessage = xBundle.get(DialogHelper.BUNDLE_MESSAGE);
				nPositive = xBundle.getInt(DialogHelper.BUNDLE_POSITIVE, R.string.Common_Dialog_Positive);
				nNegative = xBundle.getInt(DialogHelper.BUNDLE_NEGATIVE, R.string.Common_Dialog_Negative);

				xDialog = DialogHelper.createChoice(this, nId, xTitle, xMessage, nPositive, nNegative).create();
				xDialog.setCanceledOnTouchOutside(false);
				break;
			}
			case DialogHelper.TYPE.SELECT:
			{
				int nPositive;
				int nList;
				CharSequence[] xList;
				// BUNDLE_STRING_ARRAY must hold an array resource id, which is resolved to its
				// strings here and again on every prepare.
				nList = xBundle.getInt(DialogHelper.BUNDLE_STRING_ARRAY);
				xList = getResources().getStringArray(nList);
				nPositive = xBundle.getInt(DialogHelper.BUNDLE_POSITIVE, R.string.Common_Dialog_Positive);

				xDialog = DialogHelper.createSelect(this, nId, xTitle, xList, nPositive).create();
				xDialog.setCanceledOnTouchOutside(false);
				break;
			}
			case DialogHelper.TYPE.EMERGENCY:
			{
				int nTime;
				int nPositive;
				int nNegative;
				// Without BUNDLE_TIME the countdown starts from EmergencyView.SEND.
				nTime = xBundle.getInt(DialogHelper.BUNDLE_TIME, EmergencyView.SEND);
				nPositive = xBundle.getInt(DialogHelper.BUNDLE_POSITIVE, R.string.Common_Dialog_Positive);
				nNegative = xBundle.getInt(DialogHelper.BUNDLE_NEGATIVE, R.string.Common_Dialog_Negative);

				// Only the newest EmergencyView is kept; an older one is cancelled first, so
				// startEmergencyTimer and stopEmergencyTimer always act on the latest dialog.
				if (xEmergencyView != null)
				{
					xEmergencyView.cancel();
				}
				xEmergencyView = new EmergencyView(this, nTime);

				xDialog = DialogHelper.createEmergency(this, xEmergencyView, nId, xTitle, nPositive, nNegative).create();
				xDialog.setCanceledOnTouchOutside(false);
				break;
			}
			// DialogHelper.TYPE.INDICATOR (Integer.MIN_VALUE) is used as both the type and the id of the
			// loading indicator.
			case DialogHelper.TYPE.INDICATOR:
			{
				// Indicator is built with no Bundle values; showIndicator passes only the type.
				xDialog = new Indicator(this);
				break;
			}
			default:
				xDialog = super.onCreateDialog(nId, xBundle);
				break;
			}
		}
		else
		{
			xDialog = super.onCreateDialog(nId, xBundle);
		}

		return xDialog;
	}

	/**
	 * Runs on every showDialog, including reuse of a dialog already created. It refreshes the
	 * title and message for CONFIRM and CHOICE and the list for SELECT. EMERGENCY and the
	 * indicator are left as built.
	 */
	@Override
	protected void onPrepareDialog(int nId, Dialog xDialog, Bundle xBundle)
	{
		if (!isFinishing())
		{
			final int nDialogType = xBundle.getInt(DialogHelper.BUNDLE_DIALOG_TYPE);

			Object xTitle = R.string.Common_Dialog_Title;
			if (xBundle.containsKey(DialogHelper.BUNDLE_TITLE))
			{
				xTitle = xBundle.get(DialogHelper.BUNDLE_TITLE);
			}

			switch (nDialogType)
			{
			case DialogHelper.TYPE.CHOICE:
			case DialogHelper.TYPE.CONFIRM:
			{
				Object xMessage = xBundle.get(DialogHelper.BUNDLE_MESSAGE);

				DialogHelper.prepare((AlertDialog) xDialog, xTitle, xMessage);
				break;
			}
			case DialogHelper.TYPE.SELECT:
			{
				CharSequence[] xList;
				int nList;
				int nPositive;
				nList = xBundle.getInt(DialogHelper.BUNDLE_STRING_ARRAY);
				xList = getResources().getStringArray(nList);
				nPositive = xBundle.getInt(DialogHelper.BUNDLE_POSITIVE, R.string.Common_Dialog_Positive);

				DialogHelper.prepare(xDialog, xTitle, xList, nPositive);
				break;
			}
			}
		}

		// The title and message refresh above runs only while the activity is not finishing, but
		// the framework step always runs.
		super.onPrepareDialog(nId, xDialog);
	}

	@Override
	public void onDialogResult(int nId, int nAction)
	{
		// Other ids, including ID_DIALOG_NETWORK, are ignored here; subclasses override this for
		// their own dialog ids.
		switch (nId)
		{
		case ID_DIALOG_NOT_LOGON:
			callFirstActivity();
			break;
		}
	}

	public void showNetworkErrorDialog()
	{
		Bundle xBundle = new Bundle();
		xBundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
		// The message goes in as a string resource id, not text; DialogHelper receives it as
		// Object.
		xBundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.Common_Dialog_NetworkError_Message);

		showDialog(ID_DIALOG_NETWORK, xBundle);
	}

	public void showNotLogonDialog(String xMessage)
	{
		Bundle xBundle = new Bundle();
		xBundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
		xBundle.putString(DialogHelper.BUNDLE_MESSAGE, xMessage);

		showDialog(ID_DIALOG_NOT_LOGON, xBundle);
	}

	protected void callFirstActivity()
	{
		// finish runs first, which is why the login start below must skip the isFinishing check in
		// startActivity.
		finish();

		final Intent xIntent = new Intent(getApplicationContext(), LoginActivity.class);// 로그인 액티비티 호출
		// CLEAR_TOP with SINGLE_TOP reuses an existing login activity and drops the activities
		// above it; NEW_TASK is set because the start goes through the application context.
		xIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityUnconditional(xIntent);
	}

	/**
	 * 부분 종료 설정
	 * @param bPartExit			true:부분 종료, false:전체 종료
	 */
	protected void setPartExit(boolean bPartExit)
	{
		isPartExit = bPartExit;
	}

	/**
	 * 인디게이션을 디스플레이 한다.
	 */
	public void showIndicator()
	{
		Bundle xBundle = new Bundle();
		xBundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.INDICATOR);

		// Uses the same id as hideIndicator; a second show while one is active reuses that managed
		// dialog rather than stacking another.
		showDialog(Integer.MIN_VALUE, xBundle);
	}

	/**
	 * 인디게이션을 숨긴다.
	 */
	public void hideIndicator()
	{
		try
		{
			// The IllegalArgumentException is caught so hide may be called when no indicator is
			// showing.
			removeDialog(Integer.MIN_VALUE);
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	protected void startEmergencyTimer()
	{
		if (xEmergencyView != null)
		{
			xEmergencyView.start();
		}
	}

	protected void stopEmergencyTimer()
	{
		if (xEmergencyView != null)
		{
			xEmergencyView.cancel();
		}
	}

	/**
	 * The thread is started at once and returned, so the caller can join or interrupt it.
	 */
	protected Thread runThread(Runnable xRunnable)
	{
		final Thread xThread = new Thread(xRunnable);
		xThread.start();

		return xThread;
	}

	protected void exit()
	{
		// The no-argument form always asks for a full application exit.
		exit(false);
	}

	protected void exit(boolean bPartExit)
	{
		// App.exit is given the part flag; the receiver below then finishes activities as their
		// isPartExit allows.
		App.exit(getApplicationContext(), bPartExit);
	}

	private BroadcastReceiver mBroadcastReceiver_Exit = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context xContext, Intent xIntent)
		{
			final String xAction = xIntent.getAction();

			if (xAction.equals(ACTION_APPLICATION_EXIT))
			{
				finish();
			}
			else if (isPartExit && xAction.equals(ACTION_PART_EXIT))
			{
				finish();
			}
		}
	};
}
