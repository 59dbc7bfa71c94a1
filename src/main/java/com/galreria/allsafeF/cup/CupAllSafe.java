/*
 * Drives one SOS session on the watch. Construction reads the device's last location, then opens
 * either a countdown dialog or a login alert, depending on the stored sign-up step. SendSos is
 * called from the dialogs; it checks login and location, posts a position report on a worker
 * thread and shows a progress alert. Network results come back through mBaseHandler to the
 * HandlerCallback methods, and each one replaces alertDialog with a result alert. destroyDialog
 * closes the countdown dialog and the current alert, and stops location updates.
 */
package com.galreria.allsafeF.cup;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.controller.NetworkController;
import com.galreria.allsafeF.network.request.BaseRequest;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.network.response.PositionSetResponse;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.StringHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpStatus;

public class CupAllSafe implements LocationListener, BaseHandler.HandlerCallback {

	private static final String LOGIN_ALERT = "All Safe  App의 로그인 상태를\n확인해 주시기 바랍니다.\n  -미가입 시: 가입 필요\n  -전화번호 미인증시: 인증확인\n  -기타";

	private CupAllSafeSOSDialog SosDialog;
	/**
	 * Whichever alert is current; each new alert is stored here so destroyDialog can close it.
	 */
	private CupAllSafeAlertDialog alertDialog;

	// Service
	private CupAllSafeControlService mService;
	// Context
	private final Context mContext;
	private BaseHandler mBaseHandler = new BaseHandler(this);

	private LocationManager xLocationManager;
	/**
	 * Most recent fix; it is null until a provider delivers one, and SendSos will not send while
	 * it is null.
	 */
	private Location xLocation_My; // 가장 최근의 위치값

	int INOUT_ASCEDING = 0;
	int INOUT_DESCEDING = 1;

	public CupAllSafe(Context context, CupAllSafeControlService _service) {
		// Store Service object reference
		mContext = context;
		this.mService = _service;
		// Location is requested before any dialog is created, which gives a fix time to arrive
		// before the countdown ends.
		onCreate();
	}

	public void onCreate() {
		getMyLocation();
		if (!this.isLogin()) {
			alertDialog =new CupAllSafeAlertDialog(mContext, this, LOGIN_ALERT);
		} else {
			SosDialog = new CupAllSafeSOSDialog(mContext, this);
		}
	}

	public void setAlertDailog(CupAllSafeAlertDialog alert) {
		alertDialog=alert;
	}

	public void destroyDialog() {
		// The SOS flow is closed, so no later fix is needed.
		getLocationManager().removeUpdates(this);
		if (SosDialog != null)
			SosDialog.finish();
		if (alertDialog != null)
			alertDialog.finish();
	}

	public void setservice(CupAllSafeControlService _service) {
		this.mService = _service;
	}

	private LocationManager getLocationManager() {
		if (xLocationManager == null) {
			xLocationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
		}
		return xLocationManager;
	}

	public boolean isLogin() {
		// 가입 단계 3 = 로그인 완료
		return AllSafeStorage.getInstance().getStep(
				mContext.getApplicationContext()) == AllSafeStorage.Step.SERVICE_COMPLETE;
	}

	/**
	 * Outcome codes: 2 when not logged in, 1 when no fix is known, otherwise the report is sent.
	 * Every path returns 0; the user learns the outcome only through the alert built below.
	 */
	public int SendSos() {
		int res = 0;

		String title="알림";
		String message="";
		int autofinish=0;
		int buttonCount=1;

		if (!isLogin())
			res = 2;
		else if (xLocation_My == null) {
			res = 1;
		} else
			requestPositionSet(true);

		if (res==2){
			message="All Safe 서비스가 정상적으로 동작할 수 없습니다.\n가입 및 인증을 확인하시기 바랍니다.\n";
		} else if (res==1){
			message="현재 위치가 정확하지 않아서 사용할수 없습니다.";
			// Two buttons turn on the alert's action button, which calls SendSos again as a retry.
			buttonCount=2;
		}else{
			title="위치전송";
			message="위치를 확인하는데 다소시간이 소요될 수 있습니다";
			// Zero buttons also blocks the back key, so this alert stays until a network callback
			// replaces it.
			buttonCount=0;
		}

		alertDialog =new CupAllSafeAlertDialog(mContext, this,title, message,autofinish,buttonCount);

		return 0;
	}

	private void getMyLocation() {
		String provider = "network";
		LocationManager locationManager = this.getLocationManager();
		if (locationManager != null) {
			this.getLocationManager().removeUpdates(this);
			Criteria criteria = new Criteria();
			// With an empty Criteria any enabled provider qualifies; when none is enabled, the
			// network provider is used.
			provider = locationManager.getBestProvider(criteria, true);
			if (provider != null) {
				locationManager.getLastKnownLocation(provider);
			} else {
				provider = LocationManager.NETWORK_PROVIDER;
				locationManager.getLastKnownLocation(provider);
			}

			if (provider != null
					&& !provider.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER)) {
				xLocation_My = locationManager.getLastKnownLocation(provider);
				// Seeding goes through onLocationChanged, which removes updates, so it must run
				// before the registration below or it would cancel it.
				this.onLocationChanged(xLocation_My);
			}

			// Fixes arrive at most every 500 ms and 1 m apart; the first one removes updates in
			// onLocationChanged, so only one live fix is taken.
			xLocationManager.requestLocationUpdates(provider, 500, 1, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		this.getLocationManager().removeUpdates(this);
		if (location != null) {
			xLocation_My = location;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private void requestPositionSet(final boolean isSos) {
		// Geocoding and the request block, so they run on a new thread; results come back through
		// mBaseHandler.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				BaseRequest request = new BaseRequest();
				request.put("lat", String.valueOf(xLocation_My.getLatitude()));
				request.put("lon", String.valueOf(xLocation_My.getLongitude()));
				request.put("addr", getGeoCoder(xLocation_My));
				request.put("desc", getGeoCoder(xLocation_My));
				request.put("sos", StringHelper.getTextBoolean(isSos));

				NetworkController controller = new NetworkController(
						mContext.getApplicationContext(),
						PositionSetResponse.class);
				controller.request(Network.IF.POSITION_SET, request, mBaseHandler);
			}
		});
		th.start();
	}

	/*
	 * geocoder를 통한 현재 위치에 대한 지명 데이터를 가져옴
	 */
	private String getGeoCoder(Location glocation) {
		Geocoder g = new Geocoder(mContext.getApplicationContext(),
				Locale.getDefault());
		String currentLocationAddress = "";
		try {
			List<Address> list_Address = g.getFromLocation(
					glocation.getLatitude(), glocation.getLongitude(), 1);
			if (list_Address != null && !list_Address.isEmpty()) {
				currentLocationAddress = list_Address.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
		}
		// Empty when the lookup throws IOException or finds nothing; otherwise the first line of
		// the first match.
		return currentLocationAddress;
	}


	@Override
	public void onNetworkResponse(BaseResponse response) {
		if (response instanceof PositionSetResponse) {
			if (alertDialog != null)
				alertDialog.finish();

			// This alert closes itself after 3 seconds and has one button.
			alertDialog = new CupAllSafeAlertDialog(mContext, this, "알림", "발송이 완료되었습니다",3,1);
		}
	}


	/**
	 * The session is gone: the "sending" alert gives way to the login alert.
	 */
	@Override
	public void onNotLogon(int statusCode, int resultCode,
			BaseResponse networkError) {
		if (alertDialog != null)
			alertDialog.finish();
		alertDialog =new CupAllSafeAlertDialog(mContext, this, LOGIN_ALERT);
	}
	
	@Override
	public void onNetworkError(int statusCode, int resultCode,
			BaseResponse networkError) {
		// Both branches show the same failure alert with a retry button. It is kept in alertDialog,
		// so destroyDialog closes it.
		switch (statusCode) {
		case HttpStatus.SC_OK:
			if (alertDialog != null)
				alertDialog.finish();
			alertDialog = new CupAllSafeAlertDialog(mContext, this, "알림", "발송이 실패했습니다.\n실외에서 다시한번 실행해\n주시기 바랍니다",0,2);
			break;

		default:
			if (alertDialog != null)
				alertDialog.finish();
			alertDialog = new CupAllSafeAlertDialog(mContext, this, "알림", "발송이 실패했습니다.\n실외에서 다시한번 실행해\n주시기 바랍니다",0,2);
			break;
		}

	}

}
