/*
 * Runs an SOS flow in a see-through screen: an Intent with type TYPE_SOS_ON shows an emergency
 * dialog and starts a countdown, and any other type closes the screen at once. Confirming the
 * dialog, or the time-over callback firing first, leads to getMyLocation, which listens for one
 * fix from the best enabled provider. onLocationChanged stores that fix in xLocation_My and calls
 * requestPositionSet, which sends latitude, longitude, a geocoded address and sos=true to
 * POSITION_SET on a worker thread. The network callbacks show a toast, broadcast ACTION_SEND_SOS
 * only on success, and close the screen.
 */
package com.galreria.allsafeF.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.galreria.allsafeF.DEFINE;
import com.galreria.allsafeF.Manifest;
import com.galreria.allsafeF.R;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.base.OnTimeOverListener;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.controller.NetworkController;
import com.galreria.allsafeF.network.request.BaseRequest;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.network.response.PositionSetResponse;
import com.galreria.allsafeF.util.DialogHelper;
import com.galreria.allsafeF.util.StringHelper;
import com.galreria.allsafeF.util.ToastHelper;
import com.galreria.allsafeF.view.EmergencyView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class TransparentActivity extends BaseActivity implements OnTimeOverListener, LocationListener, BaseHandler.HandlerCallback
{
	/**
	 * Dialog id; onDialogResult and onTimeOver use it to match and remove the SOS dialog.
	 */
	private static final int ID_DIALOG_SOS_ON = 1;
	
	public static final int TYPE_SOS_ON = 1;
	public static final int TYPE_SOS_OFF = 2;
	
	public static final String EXTRA_TYPE = ".TransparentActivity.extra.type";
	public static final String EXTRA_TIME = ".TransparentActivity.extra.time";
	
	/**
	 * Countdown used when the launching Intent carries no EXTRA_TIME.
	 */
	public static final int DEFAULT_SOS_DELAY = EmergencyView.EMERGENCY;
	
	/**
	 * Receives the POSITION_SET result and passes it to the onNetwork* callbacks below.
	 */
	private BaseHandler mBaseHandler = new BaseHandler(this);
	private LocationManager xLocationManager;
	/**
	 * Holds the latest fix and is cleared on each new launch; requestPositionSet copies it before
	 * it starts its thread.
	 */
	private Location xLocation_My;
	
	private int type;
	private int time;
	
	@Override
	public void onNetworkResponse(BaseResponse response)
	{
		// Only a PositionSetResponse counts as success. Any response still hides the indicator and
		// closes the screen.
		if(response instanceof PositionSetResponse)
		{
			ToastHelper.getInstance(getApplicationContext()).show(R.string.MapView_Dialog_SOS_On_Success_Message);
			// The broadcast needs the SOS_BROADCAST permission, so only receivers that hold it get
			// the alert.
			getApplicationContext().sendBroadcast(new Intent(DEFINE.ACTION_SEND_SOS), Manifest.permission.SOS_BROADCAST);
		}
		
		hideIndicator();
		finish();
	}

	@Override
	public void onNotLogon(int statusCode, int resultCode, BaseResponse response)
	{
		// Unlike the other two callbacks, this one leaves the screen open behind the not-logged-on
		// dialog.
		showNotLogonDialog(response.mesg);
		hideIndicator();
	}

	@Override
	public void onNetworkError(int statusCode, int resultCode, BaseResponse response)
	{
		if(response instanceof PositionSetResponse)
		{
			ToastHelper.getInstance(getApplicationContext()).show(R.string.MapView_Dialog_SOS_On_Fail_Message);
		}

		hideIndicator();
		finish();
	}
	
	/**
	 * Launches the screen through a PendingIntent. If the PendingIntent is cancelled, the
	 * exception is ignored and nothing starts.
	 */
	public static final void startPending(Context context, Bundle param)
	{
		Intent intent = new Intent(context.getApplicationContext(), TransparentActivity.class);
		// CLEAR_TOP with SINGLE_TOP sends the Intent to onNewIntent of an instance already on top
		// instead of stacking a second one. NEW_TASK is needed because the application context is
		// used to start it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(param);
		// With request code 0 and FLAG_UPDATE_CURRENT, a matching PendingIntent that already
		// exists gets these extras in place of its old ones.
		PendingIntent pending = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		try
		{
			pending.send();
		}
		catch(PendingIntent.CanceledException e)
		{
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		onInitialization(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// A repeat launch starts the whole flow again with the new extras.
		onInitialization(intent);
	}
	
	private void onInitialization(Intent intent)
	{
		xLocation_My = null;
		setContentView(R.layout.activity_transparent);
		
		// A missing type counts as SOS on. A type of TYPE_SOS_OFF (2), or any other value, reaches
		// the default branch and finishes.
		type = intent.getIntExtra(EXTRA_TYPE, TYPE_SOS_ON);
		time = intent.getIntExtra(EXTRA_TIME, DEFAULT_SOS_DELAY);
		switch(type)
		{
		case TYPE_SOS_ON:
			Bundle bundle = new Bundle();
			bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.EMERGENCY);
			bundle.putInt(DialogHelper.BUNDLE_TIME, time);
			showDialog(ID_DIALOG_SOS_ON, bundle);
			// Runs alongside the dialog. Whichever comes first, confirm or time-over, starts the
			// location lookup.
			startEmergencyTimer();
			break;
			
		default:
			finish();
			break;
		}
	}
	
	@Override
	public void onDialogResult(int id, int button)
	{
		switch(id)
		{
		case ID_DIALOG_SOS_ON:
			if(button == DialogInterface.BUTTON_POSITIVE)
			{
				getMyLocation();
			}
			else
			{
				// Any button other than positive cancels the SOS with a toast and closes the
				// screen.
				ToastHelper.getInstance(getApplicationContext()).show(R.string.MapView_Dialog_SOS_On_Cancel_Message);
				finish();
			}
			break;
		}
	}
	
	@Override
	public void onTimeOver()
	{
		// Any exception from removing the dialog is ignored, so the location step still runs.
		try
		{
			removeDialog(ID_DIALOG_SOS_ON);
		}
		catch(Exception e)
		{
			
		}
		
		getMyLocation();
	}
	
	private void requestPositionSet(final boolean isSos)
	{
		showIndicator();
		// Copied into a final local so the worker thread sends the fix that was current when the
		// request started.
		final Location location = xLocation_My;
		runThread(new Runnable()
		{
			@Override
			public void run()
			{
				BaseRequest request = new BaseRequest();
				request.put("lat", String.valueOf(location.getLatitude()));
				request.put("lon", String.valueOf(location.getLongitude()));
				// addr and desc both get the geocoded line. An empty string is sent when geocoding
				// finds nothing.
				request.put("addr", getGeoCoder(location));
				request.put("desc", getGeoCoder(location));
				request.put("sos", StringHelper.getTextBoolean(isSos));
				NetworkController controller = new NetworkController(getApplicationContext(), PositionSetResponse.class);
				controller.request(Network.IF.POSITION_SET, request, mBaseHandler);
			}
		});
	}
	
	/**
	 * Returns the first address line of the first match, or an empty string when nothing matches,
	 * the geocoder answers null or the lookup throws IOException.
	 */
	private String getGeoCoder(Location l)
	{
		Geocoder g = new Geocoder(getApplicationContext(), Locale.getDefault());
		String address = "";
		
		try
		{
			List<Address> list = g.getFromLocation(l.getLatitude(), l.getLongitude(), 1);
			if (list != null && !list.isEmpty())
			{
				address = list.get(0).getAddressLine(0);
			}
		}
		catch (IOException e)
		{
			
		}
		
		return(address);
	}
	
	@SuppressWarnings("deprecation")
	private void getMyLocation()
	{
		// Skipped once the screen is closing, so a late time-over or dialog result cannot start a
		// lookup.
		if (isFinishing() == false)
		{
			showIndicator();
			
			LocationManager manager = getLocationManager();
			if (manager != null)
			{
				// Drops any earlier registration first, so confirming and then timing out does not
				// register this listener twice.
				getLocationManager().removeUpdates(this);
				
				Criteria criteria = new Criteria();
				// An empty Criteria sets no requirements, and true limits the choice to enabled
				// providers.
				String provider = manager.getBestProvider(criteria, true);
				if (provider == null)
				{
					// No provider is enabled: reported like a missing fix.
					onLocationChanged((Location) null);
					return;
				}

				// Minimum time 1 ms and distance 1 m make the first fix arrive as soon as
				// possible. onLocationChanged unregisters after that fix.
				manager.requestLocationUpdates(provider, 1, 1, this);
			}
			else
			{
				ToastHelper.getInstance(getApplicationContext()).show(R.string.MapView_Toast_PositionNow);
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		getLocationManager().removeUpdates(this);
		super.onDestroy();
	}
	
	private LocationManager getLocationManager()
	{
		if (xLocationManager == null)
		{
			xLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}
		
		return(xLocationManager);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Unregisters at once, so only the first fix is used.
		getLocationManager().removeUpdates(this);

		if (location == null)
		{
			// A null fix, also sent when no provider is enabled, ends the SOS with a toast.
			ToastHelper.getInstance(getApplicationContext()).show(R.string.MapView_Toast_PositionNow);
			finish();
		}
		else
		{
			xLocation_My = location;
			
			requestPositionSet(true);
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		
	}
}
