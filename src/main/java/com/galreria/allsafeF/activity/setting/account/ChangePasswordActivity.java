/*
 * Lets a signed-in user set a new password. The two fields are read, checked to be non-empty and
 * equal, and sent as a change-password request. Replies come back into this activity's callback
 * methods through a handler built with the activity as its callback. The accepted password is kept
 * on the first field's tag, so that when a ChangePasswordResponse arrives the same value is
 * written to local storage before the screen closes. Server-reported errors show their message in
 * a dialog, other failures show a generic network-error dialog, and both hide the progress
 * indicator.
 */
package com.galreria.allsafeF.activity.setting.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.controller.NetworkController;
import com.galreria.allsafeF.network.request.BaseRequest;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.network.response.ChangePasswordResponse;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.DialogHelper;
import com.galreria.allsafeF.util.ToastHelper;

import org.apache.http.HttpStatus;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener, BaseHandler.HandlerCallback
{
	/**
	 * Dialog id for the server-message dialog. The dialog's type and text travel in the Bundle
	 * given to showDialog with it.
	 */
	private static final int ID_DIALOG_ERROR = 1;
	
	/**
	 * One handler is reused for every request. It is created with this activity as its callback,
	 * which is how replies reach onNetworkResponse, onNotLogon and onNetworkError.
	 */
	private BaseHandler mBaseHandler = new BaseHandler(this);
	
	private EditText xEditText_Password;
	private EditText xEditText_PasswordConfirm;
	private Button xButton_Confirm;

	@Override
	public void onNetworkResponse(BaseResponse response)
	{
		// Only a ChangePasswordResponse is acted on, and any other response type is ignored here.
		if (response instanceof ChangePasswordResponse)
		{
			// Reads the tag set in onConfirm rather than the field's current text, so edits typed
			// while the request was in flight do not change what is stored.
			AllSafeStorage.getInstance().setPassword(getApplicationContext(), (String)xEditText_Password.getTag());
			ToastHelper.getInstance(getApplicationContext()).show(R.string.ChangePassword_Toast_Complete);
			finish();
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
		switch (status)
		{
		case HttpStatus.SC_OK:
			// The request reached the server, which reported an error message
			Bundle args = new Bundle();
			args.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
			args.putString(DialogHelper.BUNDLE_MESSAGE, response.mesg);
			showDialog(ID_DIALOG_ERROR, args);
			break;
		// Any status other than 200, for example 500, gets the generic dialog, and the server's
		// message is not shown.
		default:
			showNetworkErrorDialog();
			break;
		}
		// Runs after either branch has requested its dialog.
		hideIndicator();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		setTitle(R.string.ChangePassword_Title);
		setLeftIcon(R.drawable.common_back);
		
		xEditText_Password = (EditText)findViewById(R.id.EditText_Password);
		xEditText_PasswordConfirm = (EditText)findViewById(R.id.EditText_PasswordConfirm);
		xButton_Confirm = (Button)findViewById(R.id.Button_Confirm);
		
		// The button and the Done key on either field both lead to onConfirm.
		xButton_Confirm.setOnClickListener(this);
		xEditText_Password.setOnEditorActionListener(mOnEditorActionListener);
		xEditText_PasswordConfirm.setOnEditorActionListener(mOnEditorActionListener);
	}
	
	/**
	 * Done submits; Next is not handled, so focus moves on to the next field. Returning true
	 * consumes the action.
	 */
	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			boolean handled = false;
			switch (actionId)
			{
			case EditorInfo.IME_ACTION_DONE:
				onConfirm();
				// Reported as handled even when onConfirm rejects the input with a toast.
				handled = true;
				break;
			case EditorInfo.IME_ACTION_NEXT:
				// Not handled, so focus moves on to the next field.
				break;
			}
			return handled;
		}
	};
	
	private void onConfirm()
	{
		// Both values are trimmed, so surrounding spaces are neither sent nor compared: "  abc "
		// and "abc" count as equal, and a field holding only spaces counts as empty.
		String password = xEditText_Password.getText().toString().trim();
		if (TextUtils.isEmpty(password))
		{
			ToastHelper.getInstance(getApplicationContext()).show(R.string.ChangePassword_Toast_Password);
			return;
		}
		String passwordConfirm = xEditText_PasswordConfirm.getText().toString().trim();
		// Checked only after the first field passed, so an empty first field always shows the
		// password toast first. The comparison is case-sensitive: "Abc" and "abc" do not match.
		if (password.equals(passwordConfirm) == false)
		{
			ToastHelper.getInstance(getApplicationContext()).show(R.string.ChangePassword_Toast_PasswordConfirm);
			return;
		}
		// The tag holds the submitted value until the reply arrives and is overwritten on each
		// submit.
		xEditText_Password.setTag(password);
		requestChangePassword(password);
	}
	
	private void requestChangePassword(String password)
	{
		showIndicator();
		BaseRequest request = new BaseRequest();
		// The new password is the only value put into the request.
		request.put("password", password);
		// A new controller is built for each request, with ChangePasswordResponse.class as the
		// expected reply type.
		NetworkController controller = new NetworkController(getApplicationContext(), ChangePasswordResponse.class);
		controller.request(Network.IF.CHANGEPASSWORD, request, mBaseHandler);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.Button_Confirm:
			onConfirm();
			break;
		}
	}
	
	@Override
	public void onClickTopBarButton(int id)
	{
		switch (id)
		{
		// The top-left button, given the back icon in onCreate, closes the screen without sending
		// anything.
		case R.id.top_left:
			finish();
			break;
		}
	}
}
