/*
 * Deletes the user's account in two stages tracked by eStatus. In BEFORE, confirm checks that the
 * e-mail matches Android's address pattern and that the password is non-empty, then sends a
 * withdraw request with a confirmed flag. A DeleteIDResponse moves the state to AFTER, hides the
 * first layout, shows the second, changes the button art and clears local storage. In AFTER, both
 * the confirm button and the top-left button call callFirstActivity instead of only finishing, so
 * the user leaves through that route once the account is gone. A server-reported error shows its
 * message in a dialog, and other failures show a generic network dialog.
 */
package com.galreria.allsafeF.activity.setting.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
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
import com.galreria.allsafeF.network.response.DeleteIDResponse;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.DialogHelper;
import com.galreria.allsafeF.util.StringHelper;
import com.galreria.allsafeF.util.ToastHelper;

import org.apache.http.HttpStatus;

public class DeleteIDActivity extends BaseActivity implements View.OnClickListener, BaseHandler.HandlerCallback
{
	private static final int ID_DIALOG_ERROR = 1;
	
	/**
	 * BEFORE until a successful withdraw reply, then AFTER. Nothing in this class sets it back.
	 */
	private enum Status { BEFORE, AFTER }
	private Status eStatus = Status.BEFORE;
	
	/**
	 * onNetworkResponse hides this layout and shows xLinearLayout_Layout2 when the deletion
	 * succeeds.
	 */
	private View xLinearLayout_Layout1;
	private View xLinearLayout_Layout2;
	
	private EditText xEditText_Email;
	private EditText xEditText_PasswordConfirm;
	private Button xButton_Confirm;

	/**
	 * The handler is created with this activity as its callback, so withdraw replies arrive in the
	 * three callback methods.
	 */
	private BaseHandler mBaseHandler = new BaseHandler(this);
	
	@Override
	public void onNetworkResponse(BaseResponse response)
	{
		// Only a DeleteIDResponse changes state. The indicator below is hidden for any response
		// type.
		if (response instanceof DeleteIDResponse)
		{
			eStatus = Status.AFTER;
			xLinearLayout_Layout1.setVisibility(View.GONE);
			xLinearLayout_Layout2.setVisibility(View.VISIBLE);
			xButton_Confirm.setBackgroundResource(R.drawable.common_confirm);
			// Local data is cleared only after the server has confirmed the deletion, and after
			// the screen has switched to its second layout.
			AllSafeStorage.getInstance().clear(getApplicationContext());
		}
		hideIndicator();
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
		// Any non-200 status gets the generic dialog without the server's message.
		default:
			showNetworkErrorDialog();
			break;
		}
		hideIndicator();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_id);
		setTitle(R.string.DeleteID_Title);
		setLeftIcon(R.drawable.common_back);
		
		xLinearLayout_Layout1 = findViewById(R.id.Layout1);
		xLinearLayout_Layout2 = findViewById(R.id.Layout2);
		
		xEditText_Email = (EditText)findViewById(R.id.EditText_Email);
		xEditText_PasswordConfirm = (EditText)findViewById(R.id.EditText_PasswordConfirm);
		xButton_Confirm = (Button)findViewById(R.id.Button_Confirm);
		
		xButton_Confirm.setOnClickListener(this);
		xEditText_Email.setOnEditorActionListener(mOnEditorActionListener);
		xEditText_PasswordConfirm.setOnEditorActionListener(mOnEditorActionListener);
	}
	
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
		// The same button does two jobs: after deletion it leaves the screen, and before deletion
		// it validates and submits.
		if (eStatus == Status.AFTER)
		{
			callFirstActivity();
		}
		else
		{
			String email = xEditText_Email.getText().toString().trim();
			if (Patterns.EMAIL_ADDRESS.matcher(email).matches() == false)
			{
				ToastHelper.getInstance(getApplicationContext()).show(R.string.DeleteID_Toast_Email);
				return;
			}
			String password = xEditText_PasswordConfirm.getText().toString().trim();
			// The password is trimmed, so a field holding only spaces is rejected.
			if (TextUtils.isEmpty(password))
			{
				ToastHelper.getInstance(getApplicationContext()).show(R.string.DeleteID_Toast_Password);
				return;
			}
			requestWithDraw(email, password);
		}
	}
	
	/**
	 * The id argument is the validated e-mail, sent under the "userid" key.
	 */
	private void requestWithDraw(String id, String password)
	{
		showIndicator();
		BaseRequest request = new BaseRequest();
		request.put("userid", id);
		request.put("password", password);
		// The confirmed value is the text form that StringHelper.getTextBoolean gives for true.
		request.put("confirmed", StringHelper.getTextBoolean(true));
		NetworkController controller = new NetworkController(getApplicationContext(), DeleteIDResponse.class);
		controller.request(Network.IF.WITHDRAW, request, mBaseHandler);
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
		case R.id.top_left:
			// In AFTER, back behaves like confirm and calls callFirstActivity, so it does not
			// return to the previous screen.
			if (eStatus == Status.AFTER)
			{
				callFirstActivity();
			}
			else
			{
				finish();
			}
			break;
		}
	}
}
