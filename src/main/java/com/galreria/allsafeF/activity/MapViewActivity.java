/*
 * Shows the user's own position, the partner's position or a stored history point on a Google map,
 * and runs the SOS flow. The launching intent's type picks a mode in initialization, and onResume
 * then builds the screen once through onMakeLayout; SOS broadcasts can later switch the mode and
 * rebuild it. A fix from LocationManager places the own marker and uploads the position, while the
 * partner's position comes back from NetworkController through mBaseHandler into
 * onNetworkResponse. The SOS button opens a timed dialog, and either a confirmation or the timeout
 * uploads the position with the SOS flag. The server's reply then opens a success dialog, and
 * closing it turns the SOS look on.
 */
package com.galreria.allsafeF.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galreria.allsafeF.DEFINE;
import com.galreria.allsafeF.Manifest;
import com.galreria.allsafeF.R;
import com.galreria.allsafeF.activity.bean.HistoryBean;
import com.galreria.allsafeF.activity.setting.SettingMainActivity;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.base.OnTimeOverListener;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.controller.NetworkController;
import com.galreria.allsafeF.network.push.bean.SOSBean;
import com.galreria.allsafeF.network.request.BaseRequest;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.network.response.PositionCoupleResponse;
import com.galreria.allsafeF.network.response.PositionSetResponse;
import com.galreria.allsafeF.network.response.SetPictureResponse;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.BitmapHelper;
import com.galreria.allsafeF.util.BitmapResize;
import com.galreria.allsafeF.util.DialogHelper;
import com.galreria.allsafeF.util.DisplayHelper;
import com.galreria.allsafeF.util.DistanceUtil;
import com.galreria.allsafeF.util.ImageDownHelper;
import com.galreria.allsafeF.util.NotificationHelper;
import com.galreria.allsafeF.util.StringHelper;
import com.galreria.allsafeF.util.ToastHelper;
import com.galreria.allsafeF.view.EmergencyView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpStatus;

/**
 * Acts as its own click, handler, location and timer listener, so every callback below reads and
 * writes the same mode, marker and location fields.
 */
public class MapViewActivity extends BaseActivity implements View.OnClickListener, BaseHandler.HandlerCallback, LocationListener, OnTimeOverListener
{
	/**
	 * Modes kept in callType. NORMAL, SOS_RECEIVE and SOS_SEND use the live map with the bottom
	 * buttons. The two VIEW modes show one stored history point and hide the bottom bar. RECEIVE,
	 * SEND and VIEW_SOS turn the SOS look on in onMakeLayout.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_SOS_RECEIVE = 1;
	public static final int TYPE_SOS_SEND = 2;
	public static final int TYPE_VIEW_NORMAL = 3;
	public static final int TYPE_VIEW_SOS = 4;

	private static final int REQUEST_IMAGE_PROXY = 1;

	// Intent Extras
	public static final String EXTRA_TYPE = "com.galreria.allsafeF.MapViewActivity.extra.TYPE";
	public static final String EXTRA_LOCATION_BEAN = "com.galreria.allsafeF.MapViewActivity.extra.LOCATION_BEAN";
	public static final String EXTRA_SOS_BEAN = "com.galreria.allsafeF.MapViewActivity.extra.SOS_BEAN";

	// Dialog ID
	private static final int ID_DIALOG_GOOGLE_PLAY = 0x01;
	private static final int ID_DIALOG_SOS_ON = 0x02;
	private static final int ID_DIALOG_SOS_OFF = 0x03;
	private static final int ID_DIALOG_ERROR = 0x04;
	private static final int ID_DIALOG_PICTURE = 0x05;
	private static final int ID_DIALOG_SOS_ON_SUCCESS = 0x06;
	private static final int ID_DIALOG_SOS_ON_CANCEL = 0x07;
	private static final int ID_DIALOG_EXIT = 0x08;

	private static final int MAP_ZOOM_PEOPLE = 15;
	private static final int MAP_ZOOM_DISTANCE = 12;
	private static final int MAP_DISTANCE_TEXT_SIZE = 20;
	private static final int MAP_DISTANCE_TEXT_PADDING = 5;
	private static final int MAP_DISTANCE_TEXT_BACK_ALPHA = 178;
	private static final int MAP_DISTANCE_POLYLINE_COLOR = 0xff3399ff;

	// Variable
	private int callType = 0;
	/**
	 * normalFormat caches the format string and is filled lazily by getNormalFormat.
	 */
	private String myName = "", myPhone = "", coupleName = "", normalFormat = "";
	/**
	 * isSOS mirrors what setSOS last applied and decides whether the SOS button offers to turn SOS
	 * on or off. isSendSOS records whether the last position upload carried the SOS flag, so its
	 * response knows whether to open the success dialog. isCreateAndResume lets onResume build the
	 * layout only once per create or new intent.
	 */
	private boolean isSOS = false, isSendSOS = false, isCreateAndResume = false;
	/**
	 * Path returned by the picture picker. It is kept so the upload response can store it as the
	 * user's picture.
	 */
	private String fileName = "";

	// View
	private GoogleMap xGoogleMap;
	private LinearLayout xLinearLayout_Map_Information;
	private ImageView xImageView_Profile;
	private TextView xTextView_Information1;
	private View xLayout_Bottom;
	private Button xButton_SOS, xButton_GetToLocation, xButton_Setting;

	// Map View
	private Marker xMarker_My, xMarker_To, xMarker_Medium;
	private Polyline xPolyline_Medium;
	/**
	 * Last own fix and last partner position. The distance view on the right top button needs both
	 * to be set.
	 */
	private Location xLocation_My, xLocation_To;
	/**
	 * Bitmaps reused across calls. getTextIcon recycles xBitmap_Distance before drawing each new
	 * label, and showUserPicture recycles xBitmap_User before decoding a new picture.
	 */
	private Bitmap xBitmap_Distance;
	private Bitmap xBitmap_User;

	// Google Play
	private Dialog xDialog_GooglePlay;

	private HistoryBean xHistoryBean;

	private SOSBean xSOSBean;

	private LocationManager xLocationManager;

	/**
	 * Which view is on screen: MY after an own fix, TO after the partner response, DISTANCE after
	 * the midpoint view. Tapping the profile picture offers a new picture only in MY.
	 */
	private int iViewType;

	private static final class ViewType
	{
		public static final int MY = 1;
		public static final int TO = 2;
		public static final int DISTANCE = 3;
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A sent-SOS broadcast switches to SEND mode and rebuilds the layout, except while a
			// history point is shown, which is left unchanged.
			if (intent.getAction().equals(DEFINE.ACTION_SEND_SOS))
			{
				if (callType != TYPE_VIEW_NORMAL && callType != TYPE_VIEW_SOS)
				{
					callType = TYPE_SOS_SEND;
					onMakeLayout();
				}
			}
			else if (intent.getAction().equals(DEFINE.ACTION_RECEIVE_SOS))
			{
				// A received SOS takes the bean from the broadcast when it has one and otherwise
				// keeps the bean already held; with no bean at all nothing changes.
				if (intent.hasExtra(EXTRA_SOS_BEAN))
				{
					xSOSBean = (SOSBean) intent.getExtras().get(EXTRA_SOS_BEAN);
				}

				if (xSOSBean != null)
				{
					// Clears the notification, then switches to RECEIVE mode and rebuilds the
					// layout around the sender's position.
					NotificationHelper.removeNotification(getApplicationContext());
					callType = TYPE_SOS_RECEIVE;
					onMakeLayout();
				}
			}
		}
	};

	/**
	 * Any exception from registering is swallowed, which leaves the screen without SOS broadcasts.
	 * removeReceiver likewise ignores the exception from unregistering a receiver that was never
	 * registered, which is what happens in the VIEW modes.
	 */
	private void addReceiver()
	{
		try
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(DEFINE.ACTION_SEND_SOS);
			intentFilter.addAction(DEFINE.ACTION_RECEIVE_SOS);
			// Because of the permission argument, the system delivers only broadcasts from senders
			// that hold that permission.
			registerReceiver(mBroadcastReceiver, intentFilter, Manifest.permission.SOS_BROADCAST, null);
		}
		catch (Exception e)
		{
		}
	}

	private void removeReceiver()
	{
		try
		{
			unregisterReceiver(mBroadcastReceiver);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_view);
		// initialization sets the mode, title and icons before initView finds the views. The
		// layout itself is built later, in onResume.
		initialization(getIntent());
		initView();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Rereads the mode and extras from the new intent and clears isCreateAndResume, so the
		// next onResume rebuilds the layout for the new mode.
		initialization(intent);
		initView();
		isCreateAndResume = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// initView runs on every resume, so a map type changed in the settings screen is applied
		// on return.
		initView();

		// Without Play services an error dialog is shown and the layout is not built. The flag
		// stays false, so the next resume tries again.
		if (isGooglePlayServicesAvailable() == true)
		{
			if (isCreateAndResume == false)
			{
				isCreateAndResume = true;
				onMakeLayout();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		removeReceiver();
		// Stops location updates so that no fix is delivered after the screen is gone.
		getLocationManager().removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Back never leaves directly. It opens a yes/no dialog, and only a positive answer in
		// onDialogResult calls exit.
		Bundle bundle = new Bundle();
		bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CHOICE);
		bundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.MapView_Dialog_Exit);
		showDialog(ID_DIALOG_EXIT, bundle);
	}

	private void initialization(Intent intent)
	{
		// A missing type falls back to NORMAL.
		callType = intent.getIntExtra(EXTRA_TYPE, TYPE_NORMAL);

		switch (callType)
		{
			case TYPE_NORMAL:
			case TYPE_SOS_RECEIVE:
				// Only the live modes register for SOS broadcasts.
				addReceiver();
				setTitleResource(R.drawable.main_title);
				setLeftIcon(R.drawable.main_my_location);
				setRightIcon(R.drawable.main_tracking);

				if (intent.hasExtra(EXTRA_SOS_BEAN))
				{
					xSOSBean = (SOSBean) intent.getExtras().get(EXTRA_SOS_BEAN);
				}

				break;

			case TYPE_VIEW_NORMAL:
			case TYPE_VIEW_SOS:
				// The VIEW modes expect a HistoryBean extra, and its datetime string becomes the
				// title.
				xHistoryBean = (HistoryBean) intent.getExtras().get(EXTRA_LOCATION_BEAN);
				setTitle(StringHelper.getStringToDate(xHistoryBean.datetime));
				setLeftIcon(R.drawable.common_back);
				break;

			default:
				break;
		}
	}

	private boolean isGooglePlayServicesAvailable()
	{
		boolean result = true;
		// Any result other than SUCCESS shows Play services' own error dialog. An earlier one
		// still on screen is dismissed first, so only one is visible.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

		switch (resultCode)
		{
			case ConnectionResult.SUCCESS:
				result = true;
				break;

			default:
				if (xDialog_GooglePlay != null && xDialog_GooglePlay.isShowing())
					xDialog_GooglePlay.dismiss();

				xDialog_GooglePlay = GooglePlayServicesUtil.getErrorDialog(resultCode, this, ID_DIALOG_GOOGLE_PLAY);
				xDialog_GooglePlay.show();
				result = false;
				break;
		}

		return result;
	}

	private String getNormalFormat()
	{
		if (TextUtils.isEmpty(normalFormat) == true)
		{
			normalFormat = getString(R.string.MapView_Normal_Format);
		}

		return normalFormat;
	}

	private void initView()
	{
		// Each lookup is guarded, so the repeated calls from onCreate, onNewIntent and onResume
		// find each view only once. If the fragment or map is not available, xGoogleMap stays null
		// and is looked up again on the next call. The map type and click listeners are applied on
		// every call.
		if (xGoogleMap == null)
		{
			SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.GoogleMap);

			if (supportMapFragment != null)
			{
				xGoogleMap = supportMapFragment.getMap();
			}
		}

		if (xLinearLayout_Map_Information == null)
		{
			xLinearLayout_Map_Information = (LinearLayout) findViewById(R.id.Layout_Map_Information);
		}

		if (xImageView_Profile == null)
		{
			xImageView_Profile = (ImageView) findViewById(R.id.ImageView_Profile);
		}

		if (xTextView_Information1 == null)
		{
			xTextView_Information1 = (TextView) findViewById(R.id.TextView_Information1);
		}

		if (xLayout_Bottom == null)
		{
			xLayout_Bottom = findViewById(R.id.Layout_Bottom);
		}

		if (xButton_GetToLocation == null)
		{
			xButton_GetToLocation = (Button) findViewById(R.id.Button_GetToLocation);
		}

		if (xButton_SOS == null)
		{
			xButton_SOS = (Button) findViewById(R.id.Button_SOS);
		}

		if (xButton_Setting == null)
		{
			xButton_Setting = (Button) findViewById(R.id.Button_Setting);
		}

		if (xGoogleMap != null)
		{
			xGoogleMap.setMapType(AllSafeStorage.getInstance().getMapSetting(getApplicationContext()));
			xGoogleMap.getUiSettings().setZoomControlsEnabled(false);
			xGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
		}

		xImageView_Profile.setOnClickListener(this);
		xButton_GetToLocation.setOnClickListener(this);
		xButton_SOS.setOnClickListener(this);
		xButton_Setting.setOnClickListener(this);
	}

	private void onMakeLayout()
	{
		// Name, number and partner name are reread from storage on every build, so edits made in
		// settings appear the next time the layout is made.
		myName = AllSafeStorage.getInstance().getMyName(getApplicationContext());

		myPhone = AllSafeStorage.getInstance().getMyNumber(getApplicationContext());

		coupleName = AllSafeStorage.getInstance().getCoupleName(getApplicationContext());

		// The SOS look is on for RECEIVE, SEND and VIEW_SOS and off for NORMAL and VIEW_NORMAL.
		if ((callType == TYPE_SOS_RECEIVE) || (callType == TYPE_SOS_SEND) || (callType == TYPE_VIEW_SOS))
		{
			setSOS(true);
		}
		else
		{
			setSOS(false);
		}

		if (callType == TYPE_VIEW_NORMAL || callType == TYPE_VIEW_SOS)
		{
			xLayout_Bottom.setVisibility(View.GONE);

			if (xHistoryBean != null)
			{
				// History coordinates are stored as strings and parsed here. Without a bean the
				// screen is closed instead.
				double lat = Double.parseDouble(xHistoryBean.lat);
				double lon = Double.parseDouble(xHistoryBean.lon);

				showLocation(lat, lon, xHistoryBean.addr);
				xTextView_Information1.setText(xHistoryBean.addr);
			}
			else
			{
				finish();
			}
		}
		else
		{
			xLayout_Bottom.setVisibility(View.VISIBLE);

			switch (callType)
			{
				case TYPE_NORMAL:
					// NORMAL first shows the name and phone number, then asks for a fix.
					// onLocationChanged later rewrites the text with the geocoded address.
					xTextView_Information1.setText(String.format(getNormalFormat(), myName, myPhone));
					getMyLocation();
					break;

				case TYPE_SOS_RECEIVE:
					// A missing bean, missing nested data or a coordinate that does not parse
					// lands in the catch, which turns the SOS look off and shows a toast instead
					// of the position.
					try
					{
						double lat = Double.parseDouble(xSOSBean.data.location.lat);
						double lon = Double.parseDouble(xSOSBean.data.location.lon);
						showLocation(lat, lon, xSOSBean.data.location.addr);

						String format = getString(R.string.MapView_ReceiveSOS_Format);
						String location = xSOSBean.data.location.addr;
						xTextView_Information1.setText(String.format(format, coupleName, location));
					}
					catch (Exception e)
					{
						setSOS(false);
						ToastHelper.getInstance(getApplicationContext()).show(R.string.MapView_Toast_PositionCoupleError);
					}
					break;

				case TYPE_SOS_SEND:
					String format = getString(R.string.MapView_SendSOS_Format);
					xTextView_Information1.setText(String.format(format, coupleName));
					break;
			}
		}
	}

	private void showUserPicture(String strPath)
	{
		// An empty path, a file BitmapFactory cannot decode, or a null result from the resize all
		// fall back to the default profile drawable.
		if (TextUtils.isEmpty(strPath) == true)
		{
			xImageView_Profile.setImageResource(R.drawable.main_profile);
		}
		else
		{
			if (xBitmap_User != null)
			{
				// The previous bitmap is recycled before the new file is decoded. The view is
				// pointed at the new bitmap or the default drawable further down.
				xBitmap_User.recycle();
			}

			Bitmap bitmap = BitmapFactory.decodeFile(strPath);

			if (bitmap != null)
			{
				xBitmap_User = BitmapResize.resize(bitmap, xImageView_Profile);
			}
			else
			{
				xBitmap_User = null;
			}

			if (xBitmap_User != null)
			{
				xImageView_Profile.setImageBitmap(xBitmap_User);
			}
			else
			{
				xImageView_Profile.setImageResource(R.drawable.main_profile);
			}
		}
	}

	private void showLocation(double lat, double lon, String address)
	{
		try
		{
			LatLng position = new LatLng(lat, lon);
			// Reuses the partner marker, so repeated calls move a single marker. Any exception,
			// such as a null map, closes the screen.
			xMarker_To = drawMarker(position, xMarker_To, address, false);
			xMarker_To.setVisible(true);
			xGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, MAP_ZOOM_PEOPLE));
		}
		catch (Exception exception)
		{
			finish();
		}
	}

	private void getMyLocation()
	{
		LocationManager locationManager = getLocationManager();

		if (locationManager != null)
		{
			// Earlier updates are dropped first so that only one request is active at a time.
			getLocationManager().removeUpdates(this);

			// The left icon fades in and out while a fix is awaited. onLocationChanged clears the
			// animation once a fix arrives.
			getLeftIcon().post(new Runnable()
			{
				public void run()
				{
					getLeftIcon().startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_out));
				}
			});

			String provider = null;
			Criteria criteria = new Criteria();
			// Takes the best enabled provider with empty criteria. When none is enabled, the
			// network provider is used anyway.
			provider = locationManager.getBestProvider(criteria, true);

			if (provider != null)
			{
				locationManager.getLastKnownLocation(provider);
			}
			else
			{
				provider = LocationManager.NETWORK_PROVIDER;
				locationManager.getLastKnownLocation(provider);
			}

			// The passive provider's last fix is not read. For any other provider the last-known
			// fix is shown at once through onLocationChanged, which shows a toast if that fix is
			// null.
			if (provider != null && provider.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER) == false)
			{
				xLocation_My = locationManager.getLastKnownLocation(provider);
				onLocationChanged(xLocation_My);
			}

			// Requests fresh fixes at most every 500 ms and 1 m. onLocationChanged removes updates
			// as soon as it is entered, so each call here delivers at most one further fix.
			// xLocationManager is already set because getLocationManager ran at the top of this
			// method.
			xLocationManager.requestLocationUpdates(provider, 500, 1, this);
		}
		else
		{
			ToastHelper.getInstance(getApplicationContext()).show(R.string.MapView_Toast_PositionNow);
		}
	}

	private void getToLocation()
	{
		// The indicator is hidden again in onNetworkResponse, onNotLogon or onNetworkError.
		showIndicator();
		NetworkController controller = new NetworkController(getApplicationContext(), PositionCoupleResponse.class);
		controller.request(Network.IF.POSITION_COUPLE, mBaseHandler);
	}

	private void getMediumLocation()
	{
		iViewType = ViewType.DISTANCE;

		Location location = new Location(LocationManager.GPS_PROVIDER);
		// The midpoint is the plain average of the two coordinates. For example, latitudes 37.50
		// and 37.60 give 37.55. It only places the label and centres the camera.
		location.setLatitude((xLocation_My.getLatitude() + xLocation_To.getLatitude()) / 2.f);
		location.setLongitude((xLocation_My.getLongitude() + xLocation_To.getLongitude()) / 2.f);

		if (xMarker_My != null)
		{
			xMarker_My.setVisible(true);
		}

		if (xMarker_To != null)
		{
			xMarker_To.setVisible(true);
		}

		LatLng fromPosition = new LatLng(xLocation_My.getLatitude(), xLocation_My.getLongitude());
		LatLng toPosition = new LatLng(xLocation_To.getLatitude(), xLocation_To.getLongitude());
		xPolyline_Medium = drawPolyLine(fromPosition, toPosition, xPolyline_Medium);
		xPolyline_Medium.setVisible(true);

		// Location.distanceTo returns metres, and DistanceUtil turns that into the label text
		// drawn as the middle marker's icon.
		String title = DistanceUtil.getDistanceText(xLocation_My.distanceTo(xLocation_To));

		LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
		xMarker_Medium = drawMarker(position, xMarker_Medium, title, true);
		xMarker_Medium.setVisible(true);
		// Zoom 12 instead of the 15 used for a single person, so that both markers are more likely
		// to fit on screen.
		xGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, MAP_ZOOM_DISTANCE));
	}

	private LocationManager getLocationManager()
	{
		if (xLocationManager == null)
		{
			xLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}

		return xLocationManager;
	}

	private void setSOS(final boolean isSOS)
	{
		this.isSOS = isSOS;

		xLinearLayout_Map_Information.setSelected(isSOS);

		// The SOS button's background must be an AnimationDrawable, otherwise this cast throws.
		final AnimationDrawable animationDrawable = (AnimationDrawable) xButton_SOS.getBackground();

		// The start or stop is posted to the button's queue. Stopping also selects frame 0, so the
		// button goes back to its first frame rather than halting mid-animation.
		xButton_SOS.post(new Runnable()
		{
			public void run()
			{
				if (isSOS == true)
				{
					animationDrawable.start();
				}
				else
				{
					animationDrawable.stop();
					animationDrawable.selectDrawable(0);
				}
			}
		});
	}

	private void requestCouplePicture()
	{
		ImageDownHelper imageDownHelper = new ImageDownHelper(getApplicationContext());
		// Downloads the partner picture into the profile view at the same time as the position
		// request.
		imageDownHelper.download(Network.IF.COUPLEPICTURE, xImageView_Profile);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.ImageView_Profile:

				// Only the own view offers a new picture, since the upload changes the user's own
				// picture.
				if (iViewType == ViewType.MY)
				{
					Bundle bundle = new Bundle();
					bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.SELECT);
					bundle.putInt(DialogHelper.BUNDLE_STRING_ARRAY, R.array.MapView_Dialog_Picture);
					bundle.putInt(DialogHelper.BUNDLE_POSITIVE, R.string.Common_Dialog_Negative);
					showDialog(ID_DIALOG_PICTURE, bundle);
				}

				break;

			case R.id.Button_GetToLocation:
				getToLocation();
				requestCouplePicture();
				break;

			case R.id.Button_SOS:
				// Turning SOS on needs an own fix, because the upload sends its coordinates.
				// Turning SOS off works without one.
				if (xLocation_My == null && isSOS == false)
				{
					ToastHelper.getInstance(getApplicationContext()).show(R.string.MapView_Toast_PositionNow);
				}
				else
				{
					if (isSOS == false)
					{
						Bundle bundle = new Bundle();
						bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.EMERGENCY);
						bundle.putInt(DialogHelper.BUNDLE_TIME, EmergencyView.SEND);
						showDialog(ID_DIALOG_SOS_ON, bundle);

						// When the timer expires, onTimeOver closes this dialog and sends the SOS
						// as if it had been confirmed.
						startEmergencyTimer();
					}
					else
					{
						Bundle bundle = new Bundle();
						bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CHOICE);
						bundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.MapView_Dialog_SOS_Off_Message);
						showDialog(ID_DIALOG_SOS_OFF, bundle);
					}
				}
				break;

			case R.id.Button_Setting:
				Intent intent = new Intent(getApplicationContext(), SettingMainActivity.class);
				startActivity(intent);
				break;

			default:
				break;
		}
	}

	private void requestPositionSet(final boolean sos)
	{
		// Only the SOS upload shows the indicator. The routine upload after each fix runs without
		// it.
		if (sos == true)
		{
			showIndicator();
		}

		runThread(new Runnable()
		{
			public void run()
			{
				// Recorded before the request is made, so the PositionSetResponse branch can tell
				// an SOS upload from a routine one.
				isSendSOS = sos;

				BaseRequest baseRequest = new BaseRequest();
				baseRequest.put("lat", String.valueOf(xLocation_My.getLatitude()));
				baseRequest.put("lon", String.valueOf(xLocation_My.getLongitude()));
				// Geocoder lookups block, so the whole request is built on a worker thread. addr
				// and desc get the same address from two separate lookups, and an empty string
				// when none is found.
				baseRequest.put("addr", getGeoCoder(xLocation_My));
				baseRequest.put("desc", getGeoCoder(xLocation_My));
				baseRequest.put("sos", StringHelper.getTextBoolean(sos));

				NetworkController controller = new NetworkController(getApplicationContext(), PositionSetResponse.class);
				controller.request(Network.IF.POSITION_SET, baseRequest, mBaseHandler);
			}
		});
	}

	private void requestSetPicture(String filePath)
	{
		NetworkController controller = new NetworkController(getApplicationContext(), SetPictureResponse.class);
		controller.requestFile(Network.IF.SETPICTURE, filePath, mBaseHandler);
	}

	private String getGeoCoder(Location location)
	{
		Geocoder geoCoder = new Geocoder(getApplicationContext(), Locale.getDefault());

		List<Address> list = null;

		String result = "";

		try
		{
			// Asks for a single result. An IOException or an empty list leaves the result empty.
			list = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

			if (list != null && list.isEmpty() == false)
			{
				result = list.get(0).getAddressLine(0);
			}
		}
		catch (IOException e)
		{
		}

		return result;
	}

	@Override
	public void onClickTopBarButton(int id)
	{
		switch (id)
		{
			case R.id.top_left:

				// In the VIEW modes the left button acts as back; in the live modes it refreshes
				// the own position.
				if (callType == TYPE_VIEW_NORMAL || callType == TYPE_VIEW_SOS)
				{
					finish();
				}
				else
				{
					getMyLocation();
				}

				break;

			case R.id.top_right:

				// The distance view needs both positions; otherwise a toast asks the user to wait
				// for a position.
				if (xLocation_My == null || xLocation_To == null)
				{
					ToastHelper.getInstance(getApplicationContext()).show(R.string.MapView_Toast_PositionNow);
				}
				else
				{
					getMediumLocation();
				}

				break;

			default:
				break;
		}
	}

	@Override
	public void onDialogResult(int dialogId, int which)
	{
		super.onDialogResult(dialogId, which);

		switch (dialogId)
		{
			case ID_DIALOG_SOS_ON:
				// A positive answer sends the SOS. Any other answer opens a confirm dialog saying
				// the SOS was cancelled.
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					requestPositionSet(true); // 1 - SOS
				}
				else
				{
					Bundle bundle = new Bundle();
					bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
					bundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.MapView_Dialog_SOS_On_Cancel_Message);
					showDialog(ID_DIALOG_SOS_ON_CANCEL, bundle);
				}
				break;

			case ID_DIALOG_SOS_OFF:
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					// Turning SOS off only changes the look. No request is sent.
					setSOS(false);
				}
				break;

			case ID_DIALOG_SOS_ON_CANCEL:
				break;

			case ID_DIALOG_ERROR:
				break;

			case ID_DIALOG_PICTURE:
				Intent intent = null;

				// Items 0 and 1 of the picture list open ImageProxyActivity for gallery or camera.
				// The chosen file comes back through onActivityResult.
				switch (which)
				{
					case 0:
						intent = new Intent(getApplicationContext(), ImageProxyActivity.class);
						intent.putExtra(ImageProxyActivity.EXTRA_PICK_TYPE, ImageProxyActivity.TYPE_GALLERY);
						startActivityForResult(intent, REQUEST_IMAGE_PROXY);
						break;

					case 1:
						intent = new Intent(getApplicationContext(), ImageProxyActivity.class);
						intent.putExtra(ImageProxyActivity.EXTRA_PICK_TYPE, ImageProxyActivity.TYPE_CAMERA);
						startActivityForResult(intent, REQUEST_IMAGE_PROXY);
						break;

					default:
						break;
				}
				break;

			case ID_DIALOG_SOS_ON_SUCCESS:
				// Reached after the server accepted an SOS upload. It now applies the SOS look and
				// the sent-SOS text.
				setSOS(true);
				String format = getString(R.string.MapView_SendSOS_Format);
				xTextView_Information1.setText(String.format(format, coupleName));
				break;

			case ID_DIALOG_EXIT:
				if (which == DialogInterface.BUTTON_POSITIVE)
					exit();
				break;

			default:
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// One fix per request: updates stop as soon as any fix, or a null, arrives.
		getLocationManager().removeUpdates(this);

		if (location == null)
		{
			ToastHelper.getInstance(getApplicationContext()).show(R.string.MapView_Toast_PositionNow);
		}
		else
		{
			iViewType = ViewType.MY;
			getLeftIcon().post(new Runnable()
			{
				public void run()
				{
					getLeftIcon().clearAnimation();
				}
			});

			// Hides the partner marker, distance label and line so that only the own marker
			// remains.
			if (xMarker_To != null)
			{
				xMarker_To.setVisible(false);
			}

			if (xMarker_Medium != null)
			{
				xMarker_Medium.setVisible(false);
			}

			if (xPolyline_Medium != null)
			{
				xPolyline_Medium.setVisible(false);
			}

			xLocation_My = location;
			LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
			// The own marker's title is the stored e-mail.
			xMarker_My = drawMarker(position, xMarker_My, AllSafeStorage.getInstance().getEmail(getApplicationContext()), false);
			xMarker_My.setVisible(true);
			xGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, MAP_ZOOM_PEOPLE));

			// Geocodes on a worker thread, then sets the name and address text back on the UI
			// thread.
			runThread(new Runnable()
			{
				public void run()
				{
					final String geo = getGeoCoder(xLocation_My);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							xTextView_Information1.setText(String.format(getNormalFormat(), myName, geo));
						}
					});
				}
			});

			xImageView_Profile.post(new Runnable()
			{
				public void run()
				{
					showUserPicture(AllSafeStorage.getInstance().getMyImage(getApplicationContext()));
				}
			});

			// Every own fix is uploaded without the SOS flag.
			requestPositionSet(false); // POSITION_SET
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

	/**
	 * Adds a marker on the first call and moves the existing one afterwards. With isTitleOnly the
	 * text is drawn as the icon bitmap; otherwise it becomes the marker title.
	 */
	private Marker drawMarker(LatLng position, Marker marker, String title, boolean isTitleOnly)
	{
		if (marker == null)
		{
			MarkerOptions options = new MarkerOptions();
			options.position(position);

			if (isTitleOnly == true)
			{
				options.icon(BitmapDescriptorFactory.fromBitmap(getTextIcon(title)));
			}
			else
			{
				options.title(title);
			}

			marker = xGoogleMap.addMarker(options);
		}
		else
		{
			marker.setPosition(position);

			if (isTitleOnly == true)
			{
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(getTextIcon(title)));
			}
			else
			{
				marker.setTitle(title);
			}
		}

		return marker;
	}

	private Polyline drawPolyLine(LatLng fromPosition, LatLng toPosition, Polyline polyline)
	{
		// Adds a geodesic line once and later only replaces its two end points.
		if (polyline == null)
		{
			// google map option
			PolylineOptions polylineoptions = new PolylineOptions();

			polylineoptions.add(fromPosition);
			polylineoptions.add(toPosition);

			// set color
			polylineoptions.color(MAP_DISTANCE_POLYLINE_COLOR);
			polylineoptions.geodesic(true);

			// add polyline
			polyline = xGoogleMap.addPolyline(polylineoptions);
		}
		else
		{
			ArrayList<LatLng> points = new ArrayList<LatLng>();
			points.add(fromPosition);
			points.add(toPosition);
			polyline.setPoints(points);
		}

		return polyline;
	}

	/**
	 * Text to Bitmap
	 */
	private Bitmap getTextIcon(String text)
	{
		// Only one label bitmap is kept. Recycling the previous one means only the latest icon
		// bitmap stays valid.
		if (xBitmap_Distance != null)
		{
			xBitmap_Distance.recycle();
		}

		// 폰트 크기
		final int size = DisplayHelper.getDip(getResources(), MAP_DISTANCE_TEXT_SIZE);

		// 폰트 너비
		final int textWidth = BitmapHelper.getTextWidth(text, size);

		// 패딩값
		final int padding = DisplayHelper.getDip(getResources(), MAP_DISTANCE_TEXT_PADDING);

		// 전체 너비와 높이
		final int width = textWidth + (padding * 2);
		// For example, if the helpers return 40 for the size, 10 for the padding and 100 for the
		// text width, the bitmap is 120 by 60.
		final int height = size + (padding * 2);

		xBitmap_Distance = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(xBitmap_Distance);
		Paint paint = new Paint();

		// 배경 그리기
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setAlpha(MAP_DISTANCE_TEXT_BACK_ALPHA);
		// drawPaint fills the whole bitmap in black. The alpha is set below the 255 maximum, so
		// the backdrop is partly transparent.
		canvas.drawPaint(paint);

		// 글자 그리기
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(size);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);

		final Rect textBounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), textBounds);
		// After the offset, textBounds.bottom equals the text's full height. The baseline is
		// placed at the bitmap height minus half of it: a height of 60 and a text height of 28
		// give 46. CENTER alignment makes the x at half the width the middle of the text.
		textBounds.offset(0, -textBounds.top);
		canvas.drawText(text, xBitmap_Distance.getWidth() / 2, xBitmap_Distance.getHeight() - textBounds.bottom / 2, paint);

		return xBitmap_Distance;
	}

	protected String getFilePathfromURI(Uri contentUri)
	{
		String path = null;

		String[] proj =
				{ MediaStore.Images.Media.DATA };

		CursorLoader cursorLoader = new CursorLoader(getApplicationContext());
		cursorLoader.setUri(contentUri);
		cursorLoader.setProjection(proj);

		// loadInBackground runs the query on the calling thread. A null cursor or no rows gives a
		// null path, and any cursor returned is closed.
		Cursor cursor = cursorLoader.loadInBackground();

		if (cursor != null && cursor.moveToFirst())
		{
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			path = cursor.getString(column_index);
		}

		if (cursor != null)
		{
			cursor.close();
		}

		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only successful picker results are used. fileName stays in the field until
		// SetPictureResponse stores it.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case REQUEST_IMAGE_PROXY:

					fileName = data.getStringExtra(ImageProxyActivity.EXTRA_RETURN_FILE_NAME);

					if (fileName != null)
						requestSetPicture(fileName);

					break;

				default:
					break;
			}
		}
	}

	@Override
	public void onNetworkResponse(BaseResponse baseResponse)
	{
		if (baseResponse instanceof PositionCoupleResponse)
		{
			PositionCoupleResponse response = (PositionCoupleResponse) baseResponse;

			try
			{
				// Partner coordinates are parsed as floats. A parse failure or missing data goes
				// to the catch, which shows a toast.
				iViewType = ViewType.TO;

				Location location = new Location(LocationManager.GPS_PROVIDER);
				location.setLatitude(Float.parseFloat(response.data.lat));
				location.setLongitude(Float.parseFloat(response.data.lon));
				xLocation_To = location;

				// Marker Visible
				if (xMarker_My != null)
				{
					xMarker_My.setVisible(false);
				}

				if (xMarker_Medium != null)
				{
					xMarker_Medium.setVisible(false);
				}

				if (xPolyline_Medium != null)
				{
					xPolyline_Medium.setVisible(false);
				}

				LatLng position = new LatLng(xLocation_To.getLatitude(), xLocation_To.getLongitude());
				xMarker_To = drawMarker(position, xMarker_To, coupleName, false);
				xMarker_To.setVisible(true);
				xGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, MAP_ZOOM_PEOPLE));

				// Reuses the normal format with the partner's name and the address the server
				// returned.
				xTextView_Information1.setText(String.format(getNormalFormat(), coupleName, response.data.addr));
			}
			catch (Exception e)
			{
				ToastHelper.getInstance(getApplicationContext()).show(R.string.MapView_Toast_PositionCoupleError);
			}
		}
		else if (baseResponse instanceof PositionSetResponse)
		{
			// Routine uploads give no feedback. Only an SOS upload opens the success dialog.
			if (isSendSOS == true)
			{
				Bundle bundle = new Bundle();
				bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
				bundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.MapView_Dialog_SOS_On_Success_Message);
				showDialog(ID_DIALOG_SOS_ON_SUCCESS, bundle);
			}
		}
		else if (baseResponse instanceof SetPictureResponse)
		{
			ToastHelper.getInstance(getApplicationContext()).show(R.string.MapView_Toast_SetPicture);

			// The stored picture is updated only after the server has accepted the upload.
			AllSafeStorage.getInstance().setMyImage(getApplicationContext(), fileName);

			showUserPicture(AllSafeStorage.getInstance().getMyImage(getApplicationContext()));
		}

		// The indicator is hidden for every response type, including ones that never showed it.
		hideIndicator();
	}

	@Override
	public void onNotLogon(int statusCode, int resultCode, BaseResponse baseResponse)
	{
		showNotLogonDialog(baseResponse.mesg);
		hideIndicator();
	}

	@Override
	public void onNetworkError(int statusCode, int resultCode, BaseResponse baseResponse)
	{
		switch (statusCode)
		{
			// With status 200 the HTTP exchange itself succeeded and the failure was reported in
			// the response, so its mesg is shown.
			case HttpStatus.SC_OK:
				Bundle bundle = new Bundle();
				bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
				bundle.putString(DialogHelper.BUNDLE_MESSAGE, baseResponse.mesg);
				showDialog(ID_DIALOG_ERROR, bundle);
				break;

			default:
				// For other statuses, a failed partner lookup only shows a toast; any other
				// request opens the generic network error dialog.
				if (baseResponse instanceof PositionCoupleResponse)
				{
					ToastHelper.getInstance(getApplicationContext()).show(R.string.MapView_Toast_PositionCoupleError);
				}
				else
				{
					showNetworkErrorDialog();
				}
				break;
		}

		hideIndicator();
	}

	@Override
	public void onTimeOver()
	{
		try
		{
			// The dialog may already be gone, so exceptions from removing it are ignored. The SOS
			// is sent either way.
			removeDialog(ID_DIALOG_SOS_ON);
		}
		catch (Exception e)
		{
		}
		requestPositionSet(true);
	}

	/**
	 * Created with this activity as its callback and passed to every NetworkController request in
	 * this class.
	 */
	private BaseHandler mBaseHandler = new BaseHandler(this);

}
