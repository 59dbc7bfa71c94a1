/*
 * Account sign-up form. onConfirm checks the input, stores the trimmed email, name and password in
 * the fields' view tags and asks for a final confirmation. A positive answer gets a push key
 * through GCM registration, then sends REGIST. A RegistResponse gets a push key again and logs in
 * with the same credentials. A LoginResponse saves the account to AllSafeStorage and opens
 * AccountConditionActivity. The view tags are the only state shared between the check and these
 * async callbacks, so onConfirm must set them before any request runs.
 */
package com.galreria.allsafeF.activity.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.galreria.allsafeF.GCMIntentService;
import com.galreria.allsafeF.R;
import com.galreria.allsafeF.activity.setting.DetailViewActivity;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.controller.NetworkController;
import com.galreria.allsafeF.network.request.BaseRequest;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.network.response.LoginResponse;
import com.galreria.allsafeF.network.response.RegistResponse;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.DialogHelper;

import org.apache.http.HttpStatus;

public class AccountCreateActivity extends BaseActivity implements View.OnClickListener, BaseHandler.HandlerCallback, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Dialog ids, one for each check in onConfirm, plus the confirmation dialog and the
	 * server-error dialog.
	 */
	private static final int ID_DIALOG_ACCESSTERM_POLICY = 1;
	private static final int ID_DIALOG_ID = 2;
	private static final int ID_DIALOG_PASSWORD = 3;
	private static final int ID_DIALOG_PASSWORD_CONFIRM = 4;
	private static final int ID_DIALOG_NAME = 5;
	private static final int ID_DIALOG_INPUT_CONFIRM = 6;
	private static final int ID_DIALOG_ERROR = 7;

	private BaseHandler mBaseHandler = new BaseHandler(this);

	private EditText xEditText_Email;
	private EditText xEditText_Name;
	private EditText xEditText_Password;
	private EditText xEditText_PasswordConfirm;

	private TextView xTextView_AccessTerm;
	private TextView xTextView_Policy;
	private CheckBox xCheckBox_AccessTerm;
	private CheckBox xCheckBox_Policy;
	private Button xButton_Confirm;
	private Button xButton_Cancel;

	@Override
	public void onNetworkResponse(BaseResponse response)
	{
		// A successful sign-up leads straight into login. The indicator stays up, because
		// hideIndicator is not called in this branch.
		if(response instanceof RegistResponse)
		{
			showIndicator();

			// Read from the tags set in onConfirm, not the live fields, so edits made after
			// confirming do not change the login.
			final String email = (String)xEditText_Email.getTag();
			final String password = (String)xEditText_Password.getTag();

			GCMIntentService.doRegistration(getApplicationContext(), new GCMIntentService.OnRegistrationListener()
			{
				@Override
				public void onResult(String key)
				{
					BaseRequest request = new BaseRequest();
					request.put("userid", email);
					request.put("password", password);
					request.put("device", Network.DEVICE);
					request.put("pushkey", key);
					NetworkController controller = new NetworkController(getApplicationContext(), LoginResponse.class);
					controller.request(Network.IF.LOGIN, request, mBaseHandler);
				}

				@Override
				public void onError(String msg)
				{
					BaseResponse response = new BaseResponse();
					response.code = Network.Code.FALSE;
					response.mesg = getString(R.string.Common_Dialog_NetworkError_Message);
					onNetworkError(-2, -2, response);
				}
			});
		}
		else
		{
			if(response instanceof LoginResponse)
			{
				String email = (String)xEditText_Email.getTag();
				String password = (String)xEditText_Password.getTag();

				// A stored email that differs from the new one clears storage first, so data from
				// the earlier account is not kept with the new credentials.
				if(AllSafeStorage.getInstance().getEmail(getApplicationContext()).equals(email) == false)
				{
					AllSafeStorage.getInstance().clear(getApplicationContext());
				}
				// Saves the step, credentials and auto-login flag after the storage may have been
				// cleared.
				AllSafeStorage.getInstance().setStep(getApplicationContext(), AllSafeStorage.Step.CREATE_ACCOUNT);
				AllSafeStorage.getInstance().setEmail(getApplicationContext(), email);
				AllSafeStorage.getInstance().setPassword(getApplicationContext(), password);
				AllSafeStorage.getInstance().setAutoLogin(getApplicationContext(), true);

				Intent intent = new Intent(getApplicationContext(), AccountConditionActivity.class);
				intent.putExtra(AccountConditionActivity.EXTRA_CONDITION, AccountConditionActivity.CREATE_COMPLETE);
				startActivity(intent);

				finish();
			}

			// Runs for a LoginResponse and for any other response type that is not a
			// RegistResponse.
			hideIndicator();
		}
	}

	@Override
	public void onNotLogon(int status, int result, BaseResponse response)
	{
		showNotLogonDialog(response.mesg);
		hideIndicator();
	}

	@Override
	public void onNetworkError(int status, int result, BaseResponse response)
	{
		// Only status 200 shows the server's own message. Every other code gets the generic
		// dialog.
		switch(status)
		{
		default:
			showNetworkErrorDialog();
			break;
			
		// Status 200 means the server answered but refused the request. response.mesg carries its
		// reason into a confirm dialog.
		case HttpStatus.SC_OK:
			Bundle bundle = new Bundle();
			bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
			bundle.putString(DialogHelper.BUNDLE_MESSAGE, response.mesg);
			showDialog(ID_DIALOG_ERROR, bundle);
			break;
		}
		
		hideIndicator();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_account_create);

		setTitle(R.string.AccountCreate_Title);

		setRightIcon(R.drawable.common_close);

		xEditText_Email = (EditText)findViewById(R.id.EditText_Email);
		xEditText_Name = (EditText)findViewById(R.id.EditText_Name);
		xEditText_Password = (EditText)findViewById(R.id.EditText_Password);
		xEditText_PasswordConfirm = (EditText)findViewById(R.id.EditText_PasswordConfirm);

		xTextView_AccessTerm = (TextView)findViewById(R.id.TextView_AccessTerm);
		xCheckBox_AccessTerm= (CheckBox)findViewById(R.id.CheckBox_AccessTerm);
		xTextView_Policy = (TextView)findViewById(R.id.TextView_Policy);
		xCheckBox_Policy = (CheckBox)findViewById(R.id.CheckBox_Policy);
		xButton_Confirm= (Button)findViewById(R.id.Button_Confirm);
		xButton_Cancel = (Button)findViewById(R.id.Button_Cancel);

		xTextView_AccessTerm.setOnClickListener(this);
		xTextView_Policy.setOnClickListener(this);
		xButton_Confirm.setOnClickListener(this);
		xButton_Cancel.setOnClickListener(this);
		xCheckBox_AccessTerm.setOnCheckedChangeListener(this);
		xCheckBox_Policy.setOnCheckedChangeListener(this);
		
		xEditText_Email.setOnEditorActionListener(mOnEditorActionListener);
		xEditText_Name.setOnEditorActionListener(mOnEditorActionListener);
		xEditText_Password.setOnEditorActionListener(mOnEditorActionListener);
		xEditText_PasswordConfirm.setOnEditorActionListener(mOnEditorActionListener);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.Button_Confirm:
			onConfirm();
			break;
		
		case R.id.TextView_AccessTerm:
			Intent aintent = new Intent(getApplicationContext(), DetailViewActivity.class);
			aintent.putExtra(DetailViewActivity.EXTRA_TITLE, xTextView_AccessTerm.getText().toString());
			// The agreement texts open in DetailViewActivity. The resource id names a server
			// interface, and the download flag asks to fetch it.
			aintent.putExtra(DetailViewActivity.EXTRA_RESID, Network.IF.USE);
			aintent.putExtra(DetailViewActivity.EXTRA_DOWNLOAD, true);
			startActivity(aintent);
			break;
			
		case R.id.TextView_Policy:
			Intent pintent = new Intent(getApplicationContext(), DetailViewActivity.class);
			pintent.putExtra(DetailViewActivity.EXTRA_TITLE, xTextView_Policy.getText().toString());
			pintent.putExtra(DetailViewActivity.EXTRA_RESID, Network.IF.PERSONAL);
			pintent.putExtra(DetailViewActivity.EXTRA_DOWNLOAD, true);
			startActivity(pintent);
			break;
			
		case R.id.Button_Cancel:
			finish();
			break;
		}
	}

	@Override
	public void onClickTopBarButton(int id)
	{
		switch(id)
		{
		case R.id.top_right:
			finish();
			break;
		}
	}

	/**
	 * Checkbox states are read straight from the views in onConfirm, so no action is needed here.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		
	}

	/**
	 * Done in any field runs the full validation; Next is not handled, so focus moves on. Returning
	 * true consumes the action.
	 */
	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// Stays false for Next and any other action, so the framework handles them as usual.
			boolean result = false;
			
			switch(actionId)
			{
			case EditorInfo.IME_ACTION_NEXT:
				break;
			case EditorInfo.IME_ACTION_DONE:
				onConfirm();
				result = true;
				break;
			}
			
			return(result);
		}
	};

	/**
	 * Checks run in order: both agreements, email pattern, non-empty name, non-empty password,
	 * then the confirmation match. The first failure shows its own dialog and stops. The password
	 * and the confirmation are both trimmed before they are compared.
	 */
	private void onConfirm()
	{
		if(xCheckBox_AccessTerm.isChecked() && xCheckBox_Policy.isChecked())
		{
			// 입력 값 검사
			String id = xEditText_Email.getText().toString().trim();
			// The email is trimmed before the pattern check, so spaces around it do not fail the
			// check.
			if(Patterns.EMAIL_ADDRESS.matcher(id).matches() == true)
			{
				String name = xEditText_Name.getText().toString().trim();
				if(TextUtils.isEmpty(name) == false)
				{
					String password = xEditText_Password.getText().toString().trim();
					if(TextUtils.isEmpty(password) == false)
					{
						String check = xEditText_PasswordConfirm.getText().toString().trim();
						if(password.equals(check) == true)
						{
							// Stores the checked values for the async callbacks. The confirmation
							// field is only compared and never stored.
							xEditText_Email.setTag(id);
							xEditText_Name.setTag(name);
							xEditText_Password.setTag(password);
							
							Bundle bundle = new Bundle();
							bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CHOICE);
							// The answer comes back in onDialogResult under
							// ID_DIALOG_INPUT_CONFIRM.
							bundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.AccountCreate_Dialog_InputConfirm_Message);
							showDialog(ID_DIALOG_INPUT_CONFIRM, bundle);
						}
						else
						{
							Bundle bundle = new Bundle();
							bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
							bundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.AccountCreate_Dialog_PasswordConfirm_Message);
							showDialog(ID_DIALOG_PASSWORD_CONFIRM, bundle);
						}
					}
					else
					{
						Bundle bundle = new Bundle();
						bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
						bundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.AccountCreate_Dialog_Password_Message);
						showDialog(ID_DIALOG_PASSWORD, bundle);
					}
				}
				else
				{
					Bundle bundle = new Bundle();
					bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
					bundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.AccountCreate_Dialog_Name_Message);
					showDialog(ID_DIALOG_NAME, bundle);
				}
			}
			else
			{
				Bundle bundle = new Bundle();
				bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
				bundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.AccountCreate_Dialog_Email_Message);
				showDialog(ID_DIALOG_ID, bundle);
			}
		}
		else
		{
			Bundle bundle = new Bundle();
			bundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
			bundle.putInt(DialogHelper.BUNDLE_MESSAGE, R.string.AccountCreate_Dialog_AccessTermNPolicy_Message);
			showDialog(ID_DIALOG_ACCESSTERM_POLICY, bundle);
		}
	}
	
	@Override
	public void onDialogResult(int id, int button)
	{
		super.onDialogResult(id, button);
		
		switch(id)
		{
		case ID_DIALOG_INPUT_CONFIRM:
			// Only the positive button sends the sign-up. Any other answer leaves the form as it
			// is for more edits.
			if(button == DialogInterface.BUTTON_POSITIVE)
			{
				showIndicator();
				
				GCMIntentService.doRegistration(getApplicationContext(), new GCMIntentService.OnRegistrationListener()
				{
					@Override
					public void onResult(String key)
					{
						// Read when the push key arrives. The values are the ones fixed by the
						// last successful onConfirm.
						String id = (String)xEditText_Email.getTag();
						String password = (String)xEditText_Password.getTag();
						String name = (String)xEditText_Name.getTag();
						
						BaseRequest request = new BaseRequest();
						request.put("userid", id);
						request.put("password", password);
						request.put("username", name);
						request.put("device", Network.DEVICE);
						request.put("pushkey", key);
						NetworkController controller = new NetworkController(getApplicationContext(), RegistResponse.class);
						controller.request(Network.IF.REGIST, request, mBaseHandler);
					}
					
					@Override
					public void onError(String msg)
					{
						BaseResponse response = new BaseResponse();
						response.code = Network.Code.FALSE;
						response.mesg = getString(R.string.Common_Dialog_NetworkError_Message);
						onNetworkError(-2, -2, response);
					}
				});
			}
			break;
		}
	}
}
