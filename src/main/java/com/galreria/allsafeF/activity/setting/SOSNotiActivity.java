/*
 * Lets the user pick one of four SOS alert modes, sends the pick to the server and keeps it
 * locally only after the server accepts it. onCreate checks the box that matches the stored code
 * and only then attaches listeners, so restoring sends nothing. Tapping a row sets saveCode and
 * checks only that row's box. The newly checked box fires onCheckedChanged, which maps saveCode to
 * sound and vibration flags and calls requestNotify. The reply comes back through mBaseHandler to
 * the HandlerCallback methods, and onNetworkResponse stores saveCode once a NotifyResponse
 * arrives.
 */
package com.galreria.allsafeF.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.controller.NetworkController;
import com.galreria.allsafeF.network.request.BaseRequest;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.network.response.NotifyResponse;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.DialogHelper;
import com.galreria.allsafeF.util.StringHelper;

import org.apache.http.HttpStatus;

/**
 * One object handles row taps, box changes and the NOTIFY reply, so the four rows, four boxes and
 * the network callbacks all share saveCode.
 */
public class SOSNotiActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, BaseHandler.HandlerCallback 
	{	
	/** 서버와 통신간 에러가 발생할경우 기본적으로 보여지는 Dialog */
	private static final int ID_DIALOG_ERROR = 1;

	/** Handler */
	private BaseHandler mBaseHandler = new BaseHandler( this );
	
	/** 저장할 코드 Sound=01, SoundVibrate=11, Vibrate=10, Mute=00 */
	private String saveCode;
	
	/**
	 * Rows that take the taps; onClick maps each row to a code and to its box.
	 */
	private View xLinearLayout_Sound, xLinearLayout_SoundVibrate, xLinearLayout_Vibrate, xLinearLayout_Mute;
	/**
	 * These act as a single choice only because each onClick sets the other three to false
	 * whenever it checks one.
	 */
	private CheckBox xCheckBox_Sound, xCheckBox_SoundVibrate, xCheckBox_Vibrate, xCheckBox_Mute;
	
	@Override
	public void onNetworkResponse(BaseResponse response)
		{
		// The local copy changes only after the server accepts. On an error, onNetworkError runs
		// instead and the stored code keeps its old value.
		if ( response instanceof NotifyResponse )
			{
			AllSafeStorage.getInstance().setSOSNoti(getApplicationContext(),saveCode);
			}
		
		// Closes the indicator that requestNotify opened, whatever response type arrived.
		hideIndicator();
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sos_noti);
		
		setTitle(R.string.SOSNoti_Title);
		setLeftIcon(R.drawable.common_back);
		
		xLinearLayout_Sound = findViewById(R.id.LinearLayout_Sound);
		xCheckBox_Sound = (CheckBox) findViewById(R.id.CheckBox_Sound);
		
		xLinearLayout_SoundVibrate = findViewById(R.id.LinearLayout_SoundVibrate);
		xCheckBox_SoundVibrate = (CheckBox) findViewById(R.id.CheckBox_SoundVibrate);
		
		xLinearLayout_Vibrate = findViewById(R.id.LinearLayout_Vibrate);
		xCheckBox_Vibrate = (CheckBox) findViewById(R.id.CheckBox_Vibrate);
		
		xLinearLayout_Mute = findViewById(R.id.LinearLayout_Mute);
		xCheckBox_Mute = (CheckBox) findViewById(R.id.CheckBox_Mute);
		
		// Runs before the listeners below are attached, so checking the saved box neither sends a
		// request nor reads saveCode, which is still null at this point.
		onCheckSaveData();
		
		xLinearLayout_Sound.setOnClickListener(this);
		xLinearLayout_SoundVibrate.setOnClickListener(this);
		xLinearLayout_Vibrate.setOnClickListener(this);
		xLinearLayout_Mute.setOnClickListener(this);
		
		xCheckBox_Sound.setOnCheckedChangeListener(this);
		xCheckBox_SoundVibrate.setOnCheckedChangeListener(this);
		xCheckBox_Vibrate.setOnCheckedChangeListener(this);
		xCheckBox_Mute.setOnCheckedChangeListener(this);
		}
	
	/**
	 * 선택된 항목에 대한 값을 서버 API로 전송한다.
	 */
	private void requestNotify(boolean sound, boolean vibration) 
		{
		showIndicator();

		BaseRequest request = new BaseRequest();
		// enable is true only when both flags are set. SOUND_VIBRATE gives (true, true) and enable
		// true, while SOUND gives (true, false) and enable false. Each flag is sent as text from
		// StringHelper.getTextBoolean.
		request.put("enable", StringHelper.getTextBoolean(sound && vibration));
		request.put("sound", StringHelper.getTextBoolean(sound));
		request.put("vibration", StringHelper.getTextBoolean(vibration));

		// The reply is parsed as NotifyResponse and posted to mBaseHandler, which calls back
		// onNetworkResponse, onNetworkError or onNotLogon.
		NetworkController network = new NetworkController(getApplicationContext(), NotifyResponse.class);
		network.request(Network.IF.NOTIFY, request, mBaseHandler);
		}

	@Override
	public void onNetworkError(int code, int resultCode,BaseResponse objResponse) 
		{
		switch ( code )
			{
			// An error that arrives with HTTP SC_OK carries the server's own text in
			// objResponse.mesg, which is shown in a confirm dialog under ID_DIALOG_ERROR. Any
			// other status gets the shared network error dialog.
			case HttpStatus.SC_OK:
				Bundle bundle = new Bundle();
				bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
				bundle.putString(DialogHelper.BUNDLE_MESSAGE, objResponse.mesg);
				showDialog(ID_DIALOG_ERROR, bundle);
				break;
			
			default:
				showNetworkErrorDialog();
				break;
			}

		hideIndicator();
		}

	@Override
	public void onNotLogon(int code, int resultCode, BaseResponse objResponse) 
		{
		// Shows the server's message through the base not-logged-on dialog and closes the
		// indicator, as the other callbacks do.
		showNotLogonDialog(objResponse.mesg);			
		hideIndicator();
		}
	
	/**
	 * 저장된 데이터를 처음 불러와서 체크박스를 체크함.
	 */
	private void onCheckSaveData()
		{
		String sosNoti = AllSafeStorage.getInstance().getSOSNoti(getApplicationContext());
		
		// If the stored value matches none of the four codes, every box stays unchecked. saveCode
		// is not set here, so it stays null until a row is tapped.
		if(sosNoti.equals(AllSafeStorage.SOSNoti.SOUND))
			{
			xCheckBox_Sound.setChecked(true);
			}
		else if(sosNoti.equals(AllSafeStorage.SOSNoti.SOUND_VIBRATE))
			{
			xCheckBox_SoundVibrate.setChecked(true);
			}
		else if(sosNoti.equals(AllSafeStorage.SOSNoti.VIBRATE))
			{
			xCheckBox_Vibrate.setChecked(true);
			}
		else if(sosNoti.equals(AllSafeStorage.SOSNoti.MUTE))
			{
			xCheckBox_Mute.setChecked(true);
			}
			
		}
	
	@Override
	public void onClick(View v) 
		{
		// saveCode must be assigned before setChecked, because checking a box calls
		// onCheckedChanged at once and that method reads saveCode. If the tapped row's box is
		// already checked, setChecked(true) changes nothing, so no listener runs and no request is
		// sent.
		switch ( v.getId() )
			{
			case R.id.LinearLayout_Sound:
				saveCode=AllSafeStorage.SOSNoti.SOUND;
				xCheckBox_Sound.setChecked(true);
				xCheckBox_SoundVibrate.setChecked(false);
				xCheckBox_Vibrate.setChecked(false);
				xCheckBox_Mute.setChecked(false);				
				break;
				
			case R.id.LinearLayout_SoundVibrate:
				saveCode=AllSafeStorage.SOSNoti.SOUND_VIBRATE;
				xCheckBox_Sound.setChecked(false);
				xCheckBox_SoundVibrate.setChecked(true);
				xCheckBox_Vibrate.setChecked(false);
				xCheckBox_Mute.setChecked(false);			
				break;
				
			case R.id.LinearLayout_Vibrate:
				saveCode=AllSafeStorage.SOSNoti.VIBRATE;
				xCheckBox_Sound.setChecked(false);
				xCheckBox_SoundVibrate.setChecked(false);
				xCheckBox_Vibrate.setChecked(true);
				xCheckBox_Mute.setChecked(false);			
				break;
				
			case R.id.LinearLayout_Mute:
				saveCode=AllSafeStorage.SOSNoti.MUTE;
				xCheckBox_Sound.setChecked(false);
				xCheckBox_SoundVibrate.setChecked(false);
				xCheckBox_Vibrate.setChecked(false);
				xCheckBox_Mute.setChecked(true);			
				break;
					
			default:
				break;
			}
		}

	@Override
	public void onClickTopBarButton(int id) 
		{
		// Only the left top-bar icon, set to the back arrow in onCreate, is handled; it closes the
		// screen.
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
		// Unchecks caused by onClick clearing the other boxes are ignored, so each tap sends one
		// request, for the box that became checked. Example: tapping the Vibrate row sets saveCode
		// to VIBRATE, checks its box and calls requestNotify(false, true).
		if(isChecked)
			{
			if(saveCode.equals(AllSafeStorage.SOSNoti.SOUND))
				{
				requestNotify(true, false);
				}
			else if(saveCode.equals(AllSafeStorage.SOSNoti.SOUND_VIBRATE))
				{
				requestNotify(true, true);
				}
			else if(saveCode.equals(AllSafeStorage.SOSNoti.VIBRATE))
				{
				requestNotify(false, true);
				}
			else if(saveCode.equals(AllSafeStorage.SOSNoti.MUTE))
				{
				requestNotify(false, false);
				}
			}		
		}
	}
