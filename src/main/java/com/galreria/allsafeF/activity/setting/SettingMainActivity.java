/*
 * Main settings screen. Most rows open another settings screen, three rows flip a box whose state
 * is written to AllSafeStorage, and the Bluetooth row connects or forgets a device through a
 * BluetoothController built on first use. Stored toggle values are applied in onCreate before the
 * listeners are attached. onResume shows the app version and, when the saved address has a paired
 * device that storage marks as not connected, starts a connection. Controller events arrive in
 * mOnBluetoothListener, which drives the indicator and the Bluetooth box. A disabled adapter leads
 * to an enable request whose answer returns in onActivityResult.
 */
package com.galreria.allsafeF.activity.setting;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.midatro.bluetooth.BluetoothController;
import com.midatro.bluetooth.storage.BluetoothStorage;
import com.galreria.allsafeF.R;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.Logger;
import com.galreria.allsafeF.util.PackageHelper;

public class SettingMainActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener 
	{
	
	/** 블루투스 활성화 요청 코드 */
	private static final int REQUEST_BLUETOOTH_ENABLE = 1;
	
	/**
	 * Rows are the tap targets. The three that have a CheckBox toggle it instead of opening a
	 * screen.
	 */
	private View xLinearLayout_LocationSOSRecord, xLinearLayout_Account, xLinearLayout_AutoLogin, xLinearLayout_MyLocation, xLinearLayout_SOSNoti, xLinearLayout_MapSetting,
			xLinearLayout_Bluetooth, xLinearLayout_Notice, xLinearLayout_Help, xLinearLayout_Version;
	private CheckBox xCheckBox_AutoLogin, xCheckBox_MyLocation, xCheckBox_Bluetooth;
	private TextView xTextView_Version;
	
	/** 블루투스 연결을 위한 Controller */
	private BluetoothController xBluetoothController;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_main);
		
		setTitle(R.string.SettingMain_Title);
		setLeftIcon(R.drawable.common_back);
		
		xLinearLayout_LocationSOSRecord = findViewById(R.id.LinearLayout_LocationSOSRecord);
		xLinearLayout_Account = findViewById(R.id.LinearLayout_Account);
		xLinearLayout_AutoLogin = findViewById(R.id.LinearLayout_AutoLogin);
		xCheckBox_AutoLogin = (CheckBox) findViewById(R.id.CheckBox_AutoLogin);
		xLinearLayout_MyLocation = findViewById(R.id.LinearLayout_MyLocation);
		xCheckBox_MyLocation = (CheckBox) findViewById(R.id.CheckBox_MyLocation);
		xLinearLayout_SOSNoti = findViewById(R.id.LinearLayout_SOSNoti);
		xLinearLayout_MapSetting = findViewById(R.id.LinearLayout_MapSetting);
		xLinearLayout_Bluetooth = findViewById(R.id.LinearLayout_Bluetooth);
		xCheckBox_Bluetooth = (CheckBox) findViewById(R.id.CheckBox_Bluetooth);
		xLinearLayout_Notice = findViewById(R.id.LinearLayout_Notice);
		xLinearLayout_Help = findViewById(R.id.LinearLayout_Help);
		xLinearLayout_Version = findViewById(R.id.LinearLayout_Version);
		xTextView_Version = (TextView) findViewById(R.id.TextView_Version);
		
		xLinearLayout_LocationSOSRecord.setOnClickListener(this);
		xLinearLayout_Account.setOnClickListener(this);
		xLinearLayout_AutoLogin.setOnClickListener(this);
		xLinearLayout_MyLocation.setOnClickListener(this);
		xLinearLayout_SOSNoti.setOnClickListener(this);
		xLinearLayout_MapSetting.setOnClickListener(this);
		xLinearLayout_Bluetooth.setOnClickListener(this);
		xLinearLayout_Notice.setOnClickListener(this);
		xLinearLayout_Help.setOnClickListener(this);
		xLinearLayout_Version.setOnClickListener(this);
		
		// These are set before the listeners below are attached, so these calls do not reach
		// onCheckedChanged and write the same values back.
		xCheckBox_AutoLogin.setChecked(AllSafeStorage.getInstance().isAutoLogin(getApplicationContext()));
		xCheckBox_MyLocation.setChecked(AllSafeStorage.getInstance().isMyLocation(getApplicationContext()));
		xCheckBox_Bluetooth.setChecked(AllSafeStorage.getInstance().isBluetooth(getApplicationContext()));
		
		xCheckBox_AutoLogin.setOnCheckedChangeListener(this);
		xCheckBox_MyLocation.setOnCheckedChangeListener(this);
		xCheckBox_Bluetooth.setOnCheckedChangeListener(this);
		}
	
	@Override
	protected void onDestroy() 
		{
		// Stops discovery and drops the receiver that holds the controller and this screen.
		if ( xBluetoothController != null )
			{
			xBluetoothController.release();
			}
		super.onDestroy();
		}
	
	@Override
	protected void onResume() 
		{
		super.onResume();
		
		String version = (new PackageHelper(getApplicationContext())).getAppVersion();
		String format = getString(R.string.SettingMain_TextView_Version_Format);
		String text = String.format(format, version);
		xTextView_Version.setText(text);
		
		String address = BluetoothStorage.get().getAddress(getApplicationContext());
		// getBluetoothController creates the controller here on the first resume if no tap has
		// created it yet. A null device means the saved address has no matching paired device.
		BluetoothDevice device = getBluetoothController().getPairedDevice(address);
		// Because the listener is attached, unchecking a checked box here also runs
		// onCheckedChanged, which records Bluetooth off and clears the saved address. A box that
		// is already unchecked triggers nothing.
		if (device == null)
			{
			/** 등록된 디바이스가 없음 */
			xCheckBox_Bluetooth.setChecked(false);
			}
		else 
			{
			/** 활성상태에 있음 */
			boolean isConnect = AllSafeStorage.getInstance().isBluetoothConnect(getApplicationContext());
			// Reconnects only when storage says no link is up, so returning to this screen while
			// connected does not restart the controller.
			if (isConnect == false) 
				{
				getBluetoothController().start(address);
				}
			}
		}
	
	@Override
	public void onClick(View v) 
		{
		switch ( v.getId() )
			{
			case R.id.LinearLayout_LocationSOSRecord:
				// intent is declared in this case and reused by later cases, which Java allows
				// because all cases share the switch block's scope.
				Intent intent = new Intent(getApplicationContext(), LocationSOSRecordActivity.class);
				startActivity(intent);
				break;
				
			case R.id.LinearLayout_Account:
				intent = new Intent(getApplicationContext(), AccountActivity.class);
				startActivity(intent);
				break;
				
			// Toggling the box makes onCheckedChanged persist the new value; the MyLocation row
			// below works the same way.
			case R.id.LinearLayout_AutoLogin:
				xCheckBox_AutoLogin.toggle();
				break;
				
			case R.id.LinearLayout_MyLocation:
				xCheckBox_MyLocation.toggle();
				break;
				
			case R.id.LinearLayout_SOSNoti:
				intent = new Intent(getApplicationContext(), SOSNotiActivity.class);
				startActivity(intent);
				break;
				
			case R.id.LinearLayout_MapSetting:
				intent = new Intent(getApplicationContext(), MapSettingActivity.class);
				startActivity(intent);
				break;
				
			case R.id.LinearLayout_Bluetooth:
				// The box, not a live link state, decides the action. If unchecked, a connection
				// to the saved address starts, with the indicator shown until a listener callback
				// hides it. If checked, the address is forgotten and the box unchecked, and that
				// uncheck also runs onCheckedChanged, which stores Bluetooth off.
				if (xCheckBox_Bluetooth.isChecked() == false) 
					{
					showIndicator();
					getBluetoothController().start(BluetoothStorage.get().getAddress(getApplicationContext()));
					}
				else 
					{
					BluetoothStorage.get().clearAddress(getApplicationContext());
					xCheckBox_Bluetooth.setChecked(false);
					}
				break;
				
			case R.id.LinearLayout_Notice:
				intent = new Intent(getApplicationContext(), NoticeActivity.class);
				startActivity(intent);
				break;
				
			case R.id.LinearLayout_Help:
				intent = new Intent(getApplicationContext(), HelpActivity.class);
				startActivity(intent);
				break;
				
			case R.id.LinearLayout_Version:
				intent = new Intent(getApplicationContext(), VersionActivity.class);
				startActivity(intent);
				break;
	
			default:
				break;
			}
		}

	@Override
	public void onClickTopBarButton(int id) 
		{
		switch ( id )
			{
			case R.id.top_left:
				finish();
				break;
	
			default:
				break;
			}
		}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
		// Each box writes its own flag on every change, including changes made by code in
		// onResume, onConnect and onError, not just by taps.
		switch ( buttonView.getId() )
			{
			case R.id.CheckBox_AutoLogin:
				AllSafeStorage.getInstance().setAutoLogin(getApplicationContext(),isChecked);
				break;
			
			case R.id.CheckBox_MyLocation:
				AllSafeStorage.getInstance().setMyLocation(getApplicationContext(), isChecked);
				break;

			case R.id.CheckBox_Bluetooth:
				AllSafeStorage.getInstance().setBluetooth(getApplicationContext(), isChecked);
				// Turning Bluetooth off also forgets the saved address; onConnect is where an
				// address is saved again.
				if (isChecked == false)
				{
					BluetoothStorage.get().clearAddress(getApplicationContext());
				}
				break;

			default:
				break;
			}
		}
	
	/** 블루투스 활성화 요청 결과 처리 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) 
			{
			case REQUEST_BLUETOOTH_ENABLE:
				// The enable request launched from onDisable came back with RESULT_OK, so the
				// connection is retried with the saved address. Any other result releases the
				// controller.
				if (resultCode == RESULT_OK) 
					{
					getBluetoothController().start(BluetoothStorage.get().getAddress(getApplicationContext()));
					}
				else 
					{
					getBluetoothController().release();
					}
				break;

			default:
				break;
			}
		}
	
	/** 블루투스 Controller 객체 */
	private BluetoothController getBluetoothController() 
		{
		// Created lazily and kept for the activity's life, so every caller shares one controller
		// and mOnBluetoothListener. onDestroy checks for null so it never builds one just to
		// release it.
		if ( xBluetoothController == null )
			{
			xBluetoothController = new BluetoothController(SettingMainActivity.this, mOnBluetoothListener);
			}
		
		return xBluetoothController;
		}
	
	/**
	 * Controller callbacks: showIndicator in onConnecting is paired with hideIndicator in each
	 * ending callback.
	 */
	private BluetoothController.OnBluetoothListener mOnBluetoothListener = new BluetoothController.OnBluetoothListener() 
		{
		@Override
		public void onNoService() 
			{
			hideIndicator();
			}

		@Override
		public void onDisable() 
			{
			hideIndicator();
			// The indicator is hidden before the enable prompt; the answer arrives in
			// onActivityResult under REQUEST_BLUETOOTH_ENABLE.
			getBluetoothController().enableBluetooth(SettingMainActivity.this, REQUEST_BLUETOOTH_ENABLE);
			}

		@Override
		public void onConnecting() 
			{
			showIndicator();
			}

		@Override
		public void onConnect(String address) 
			{
			// The address is saved before the box is checked, and checking the box runs
			// onCheckedChanged, which stores Bluetooth on.
			BluetoothStorage.get().setAddress(getApplicationContext(), address);
			xCheckBox_Bluetooth.setChecked(true);
			hideIndicator();
			}

		@Override
		public void onError(Exception e) 
			{
			Logger.d("Exception", e);
			// Unchecking a checked box runs onCheckedChanged, which stores Bluetooth off and
			// clears the saved address.
			xCheckBox_Bluetooth.setChecked(false);
			hideIndicator();
			}
		
		@Override
		public void onCancel() 
			{
			hideIndicator();
			}
		};
	}
