/*
 * Login screen that checks email and password, obtains a push registration id, logs in with it,
 * then fetches member info and routes to the screen matching the stored setup step. The chain runs
 * requestLogin, GCMIntentService.doRegistration, a LOGIN request, then a MEMBER_INFO request, with
 * answers coming back through BaseHandler into onNetworkResponse, onNotLogon or onNetworkError.
 * Member info is saved in AllSafeStorage and an optional location-consent dialog is shown.
 * onPushCheck then opens the map straight away for an SOS push, or falls back to step-based
 * routing. Push data comes in the launching intent from a notification and is refreshed by
 * onNewIntent.
 */
package com.galreria.allsafeF.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galreria.allsafeF.DEFINE;
import com.galreria.allsafeF.GCMIntentService;
import com.galreria.allsafeF.R;
import com.galreria.allsafeF.activity.account.AccountConditionActivity;
import com.galreria.allsafeF.activity.account.AccountCreateActivity;
import com.galreria.allsafeF.activity.account.PasswordFindActivity;
import com.galreria.allsafeF.activity.account.ServiceConditionActivity;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.controller.NetworkController;
import com.galreria.allsafeF.network.push.Push;
import com.galreria.allsafeF.network.push.bean.SOSBean;
import com.galreria.allsafeF.network.request.BaseRequest;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.network.response.LoginResponse;
import com.galreria.allsafeF.network.response.MemberInfoResponse;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.DialogHelper;

import org.apache.http.HttpStatus;

public class LoginActivity extends BaseActivity implements View.OnClickListener, BaseHandler.HandlerCallback {

	public static final String EXTRA_PUSH_TYPE = "com.galreria.allsafeF.LoginActivity.extra.PUSH_TYPE";
	public static final String EXTRA_PUSH_DATA = "com.galreria.allsafeF.LoginActivity.extra.PUSH_DATA";
	
	private static final int ID_DIALOG_IDPASSWORD = 1;
	private static final int ID_DIALOG_LOCATION = 2;
	private static final int ID_DIALOG_EMAIL = 3;
	private static final int ID_DIALOG_PASSWORD = 4;
	
	/**
	 * -1 when the activity was not opened from a push; compared with the Push types in
	 * onPushCheck.
	 */
	private int pushType;
	/**
	 * May keep a value from an earlier intent, because setPushData only overwrites it when the new
	 * intent has EXTRA_PUSH_DATA.
	 */
	private Object pushData;
	
	/**
	 * Hold the trimmed values of the last confirmed attempt; onDataCheck stores them once member
	 * info arrives.
	 */
	private String email = DEFINE.NIL;
	private String password = DEFINE.NIL;

	private EditText xEditText_Email;
	private EditText xEditText_Password;
	private Button xButton_Confirm;
	private Button xButton_PasswordFind;
	private Button xButton_CreateAccount;

	/**
	 * Ensures auto-login runs only on the first window focus, not each time focus returns.
	 */
	private boolean isFirst = true;
	
	private BaseHandler mBaseHandler = new BaseHandler(this);

	@Override
	public void onNetworkResponse(final BaseResponse result) {
		// A login success only triggers the member info request; the indicator stays up until that
		// answer arrives.
		if ( result instanceof LoginResponse ) {
			requestMemberInfo();
		} else if ( result instanceof MemberInfoResponse ) {
			MemberInfoResponse xMemberInfoResponse = (MemberInfoResponse) result;
			onDataCheck(xMemberInfoResponse);
			hideIndicator();
		} else {
			hideIndicator();
		}
	}

	@Override
	public void onNotLogon(int statusCode, int resultCode, final BaseResponse result) {
		showNotLogonDialog(result.mesg);
		hideIndicator();
	}

	@Override
	public void onNetworkError(int statusCode, int resultCode, final BaseResponse result) {
		// A 200 status reaching this method means the server answered but refused the credentials,
		// so the email/password dialog is shown. Any other status, including the -2 passed when
		// push registration fails, shows the generic network error.
		switch (statusCode) {
			case HttpStatus.SC_OK: {
				Bundle xBundle = new Bundle();
				xBundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
				xBundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.Login_Dialog_EmailPassword_Message);
				showDialog(ID_DIALOG_IDPASSWORD, xBundle);
			} break ;
			default: {
				showNetworkErrorDialog();
			} break;
		}
		hideIndicator();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setPushData(getIntent());
		
		setContentView(R.layout.activity_login);

		xEditText_Email = (EditText) findViewById(R.id.EditText_Email);
		xEditText_Password = (EditText) findViewById(R.id.EditText_Password);

		xButton_Confirm = (Button) findViewById(R.id.Button_Confirm);
		xButton_PasswordFind = (Button) findViewById(R.id.Button_PasswordFind);
		xButton_CreateAccount = (Button) findViewById(R.id.Button_CreateAccount);

		xButton_Confirm.setOnClickListener(this);
		xButton_PasswordFind.setOnClickListener(this);
		xButton_CreateAccount.setOnClickListener(this);

		xEditText_Email.setOnEditorActionListener(mOnEditorActionListener);
		xEditText_Password.setOnEditorActionListener(mOnEditorActionListener);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setPushData(intent);
	}
	
	private void setPushData(Intent intent) {
		pushType = intent.getIntExtra(EXTRA_PUSH_TYPE, -1);
		if ( intent.hasExtra(EXTRA_PUSH_DATA) ) {
			pushData = intent.getExtras().get(EXTRA_PUSH_DATA);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if ( hasFocus && isFirst ) {
			isFirst = false;
			// Stored credentials are put in the fields and go through the same checks as a tap on
			// Confirm.
			if ( AllSafeStorage.getInstance().isAutoLogin(getApplicationContext()) ) {
				xEditText_Email.setText(AllSafeStorage.getInstance().getEmail(getApplicationContext()));
				xEditText_Password.setText(AllSafeStorage.getInstance().getPassword(getApplicationContext()));
				onConfirm();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.Button_Confirm: {
				onConfirm();
			} break;
			case R.id.Button_PasswordFind: {
				Intent xIntent = new Intent(getApplicationContext(), PasswordFindActivity.class);
				startActivity(xIntent);
			} break ;
			case R.id.Button_CreateAccount: {
				Intent xIntent = new Intent(getApplicationContext(), AccountCreateActivity.class);
				startActivity(xIntent);
			} break;
			default: {
			} break;
		}
	}

	private void onConfirm() {
		email =  xEditText_Email.getText().toString().trim(); 
		// The email is trimmed before matching, so surrounding spaces do not fail the check.
		if ( !Patterns.EMAIL_ADDRESS.matcher(email) .matches() ) {
			Bundle xBundle = new Bundle();
			xBundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
			xBundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.Login_Dialog_Email_Message);
			showDialog(ID_DIALOG_EMAIL, xBundle);
			return;
		}

		// The password is trimmed too, so an all-space password counts as empty, and the trimmed
		// value is what is sent and stored.
		password = xEditText_Password.getText().toString().trim();
		if ( TextUtils.isEmpty(password) ) {
			Bundle xBundle = new Bundle();
			xBundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
			xBundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.Login_Dialog_Password_Message);
			showDialog(ID_DIALOG_PASSWORD, xBundle);
			return ;
		}

		requestLogin(email, password);
	}
	
	private void requestLogin(final String sEmail, final String sPassword) {
		showIndicator();
		// The push key is part of the login request, so login waits for registration; with a
		// stored id onResult runs at once on this thread.
		GCMIntentService.doRegistration(getApplicationContext(), new GCMIntentService.OnRegistrationListener() {
			@Override
			public void onResult(String result) {
				BaseRequest xBaseRequest = new BaseRequest();
				xBaseRequest.put("userid", sEmail);
				xBaseRequest.put("password", sPassword);
				xBaseRequest.put("device", Network.DEVICE);
				xBaseRequest.put("pushkey", result);
				
				NetworkController xNetworkController = new NetworkController(getApplicationContext(), LoginResponse.class);
				xNetworkController.request(Network.IF.LOGIN, xBaseRequest, mBaseHandler);
			}
			@Override
			public void onError(String error) {
				// The push service reports on its own thread; the dialog is shown on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BaseResponse xBaseResponse = new BaseResponse();
						xBaseResponse.code = Network.Code.FALSE;
						xBaseResponse.mesg = getString(R.string.Common_Dialog_NetworkError_Message);
						onNetworkError(-2, -2, xBaseResponse);
					}
				});
			}
		});
	}

	private void requestMemberInfo() {
		showIndicator();
		
		NetworkController xNetworkController = new NetworkController(getApplicationContext(), MemberInfoResponse.class);
		xNetworkController.request(Network.IF.MEMBER_INFO, mBaseHandler);
	}

	@Override
	public void onDialogResult(int dialogId, int result) {
		super.onDialogResult(dialogId, result);
		switch (dialogId) {
			// Only a positive answer records consent and continues routing; any other answer
			// leaves the user on this screen.
			case ID_DIALOG_LOCATION:
				if (result == DialogInterface.BUTTON_POSITIVE) {
					AllSafeStorage.getInstance().setMyLocation(getApplicationContext(), true);
					onPushCheck();
				}
				break;
			default:
				break;
		}
	}

	private void onDataCheck(MemberInfoResponse xMemberInfoResponse) {
		// Logging in with a different email wipes stored data first, so the previous account's
		// step and couple details are not kept.
		if ( !AllSafeStorage.getInstance().getEmail(getApplicationContext()).equals(email) ) {
			AllSafeStorage.getInstance().clear(getApplicationContext());
		}
		AllSafeStorage.getInstance().setEmail(getApplicationContext(), email);
		AllSafeStorage.getInstance().setPassword(getApplicationContext(), password);
		
		AllSafeStorage.getInstance().setMyName(getApplicationContext(), xMemberInfoResponse.data.username);
		AllSafeStorage.getInstance().setMyNumber(getApplicationContext(), xMemberInfoResponse.data.userphone);
		AllSafeStorage.getInstance().setCoupleName(getApplicationContext(), xMemberInfoResponse.data.couplename);
		AllSafeStorage.getInstance().setCoupleNumber(getApplicationContext(), xMemberInfoResponse.data.couplephone);
		
		// A step is chosen only when none is stored. Example: paired gives SERVICE_COMPLETE,
		// unpaired with an empty userphone gives CREATE_ACCOUNT, and unpaired with a phone gives
		// SERVICE_IDLE.
		if ( AllSafeStorage.getInstance().getStep(getApplicationContext()) == AllSafeStorage.Step.NONE ) {
			// Auto-login is switched on by the login that sets the first step.
			AllSafeStorage.getInstance().setAutoLogin(getApplicationContext(), true);
			if ( xMemberInfoResponse.data.paired ) {
				AllSafeStorage.getInstance().setStep(getApplicationContext(), AllSafeStorage.Step.SERVICE_COMPLETE);
			} else {
				if ( TextUtils.isEmpty(xMemberInfoResponse.data.userphone) ) {
					AllSafeStorage.getInstance().setStep(getApplicationContext(), AllSafeStorage.Step.CREATE_ACCOUNT);
				} else {
					AllSafeStorage.getInstance().setStep(getApplicationContext(), AllSafeStorage.Step.SERVICE_IDLE);
				}
			}
		}

		// Consent is asked until a positive answer is stored; after that, later logins skip the
		// dialog.
		if ( !AllSafeStorage.getInstance().isMyLocation(getApplicationContext()) ) {
			Bundle xBundle = new Bundle();
			xBundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CHOICE);
			xBundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.Login_Dialog_Location_Message);
			showDialog(ID_DIALOG_LOCATION, xBundle);
		} else {
			onPushCheck();
		}
	}

	private void onPushCheck() {
		// An SOS push skips step routing and opens the map in SOS-receive mode with the stored
		// SOSBean; PAIRING and all other types fall through to step routing.
		switch (pushType) {
			case Push.SOS: {
				Intent intent = new Intent(getApplicationContext(), MapViewActivity.class);
				intent.putExtra(MapViewActivity.EXTRA_TYPE, MapViewActivity.TYPE_SOS_RECEIVE);
				intent.putExtra(MapViewActivity.EXTRA_SOS_BEAN, (SOSBean)pushData);
				startActivity(intent);
				finish();
			} break;
			default: {
				onStartActivity();
			}
		}
	}
	
	private void onStartActivity() {
		// Each matched case finishes this activity, so Back from the next screen does not return
		// to login.
		switch (AllSafeStorage.getInstance().getStep(getApplicationContext())) {
			case AllSafeStorage.Step.CREATE_ACCOUNT: {
				Intent intent = new Intent(getApplicationContext(), AccountConditionActivity.class);
				intent.putExtra(AccountConditionActivity.EXTRA_CONDITION, AccountConditionActivity.NO_CERTIFICATION);
				startActivity(intent);
				finish();
			} break;
			case AllSafeStorage.Step.SERVICE_IDLE: {
				Intent intent = new Intent(getApplicationContext(), ServiceConditionActivity.class);
				startActivity(intent);
				finish();
			} break;
			case AllSafeStorage.Step.SERVICE_COMPLETE: {
				Intent intent = new Intent(getApplicationContext(), MapViewActivity.class);
				startActivity(intent);
				finish();
			} break;
		}
	}
	
	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (actionId) {
				case EditorInfo.IME_ACTION_NEXT: {
					// Not handled, so focus moves on to the next field.
					return false;
				}
				// Done on either field runs the same confirm path as the button.
				case EditorInfo.IME_ACTION_DONE: {
					LoginActivity.this.onConfirm();
					return true;
				}
			}
			return false;
		}
	};	
}
