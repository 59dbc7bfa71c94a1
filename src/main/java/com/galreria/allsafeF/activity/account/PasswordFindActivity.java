/*
 * Runs a lost-password request for an email address and then shows a confirmation panel. The
 * confirm button checks the trimmed email against the platform email pattern and either shows an
 * error dialog or sends the address to the server. The reply comes back through the handler
 * callbacks. A successful reply fills the completion text with the saved email, swaps the input
 * panel for the completion panel and moves eStatus to COMPLETE. After that, the same button closes
 * the screen.
 */
package com.galreria.allsafeF.activity.account;

import org.apache.http.HttpStatus;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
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
import com.galreria.allsafeF.network.response.LostPasswordResponse;
import com.galreria.allsafeF.util.DialogHelper;

public class PasswordFindActivity extends BaseActivity implements
		View.OnClickListener, BaseHandler.HandlerCallback {

	/**
	 * One dialog id serves both the bad-format dialog and the server's no-email dialog, since both
	 * are plain confirm dialogs with a message.
	 */
	private static final int ID_DIALOG_NO_ID = 1;

	/**
	 * Only one of these two panels is meant to be visible at a time; onNetworkResponse hides the
	 * input panel and shows the completion panel.
	 */
	private View xLinearLayout_Input, xLinearLayout_Complete;

	private EditText xEditText_Email;

	private TextView xTextView_Information1_Complete;

	private Button xButton_Confirm;

	/**
	 * Decides what the confirm button does: INPUT submits the email and COMPLETE closes the
	 * screen. The only move in this class is from INPUT to COMPLETE.
	 */
	private enum Status {
		INPUT, COMPLETE;
	}

	private Status eStatus = Status.INPUT;

	/**
	 * Built with this activity as its callback and passed to every request, so replies arrive in
	 * onNetworkResponse, onNotLogon or onNetworkError.
	 */
	private BaseHandler mBaseHandler = new BaseHandler(this);

	@Override
	protected void onCreate(Bundle i_BundleData) {
		super.onCreate(i_BundleData);

		setContentView(R.layout.activity_password_find);

		setTitle(R.string.PasswordFind_Title);
		setLeftIcon(R.drawable.common_back);

		xLinearLayout_Input = findViewById(R.id.Layout_Input);
		xLinearLayout_Complete = findViewById(R.id.Layout_Complete);

		xEditText_Email = (EditText) findViewById(R.id.EditText_Email);
		xTextView_Information1_Complete = (TextView) findViewById(R.id.TextView_Information1_Complete);
		xButton_Confirm = (Button) findViewById(R.id.Button_Confirm);
		xButton_Confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View i_View) {
		switch (i_View.getId()) {
		case R.id.Button_Confirm: {
			switch (eStatus) {
			case INPUT:
				final String sEmail = xEditText_Email.getText().toString()
						.trim();
				if (Patterns.EMAIL_ADDRESS.matcher(sEmail)
						.matches() == false) {
					Bundle oBundle = new Bundle();
					oBundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
					oBundle.putInt(DialogHelper.BUNDLE_MESSAGE,
							R.string.PasswordFind_Dialog_Email_Message);
					showDialog(ID_DIALOG_NO_ID, oBundle);
					return;
				}
				// The email is kept in the completion panel's tag so onNetworkResponse can put it
				// into the completion text. It must be set before doCommit sends the request.
				xLinearLayout_Complete.setTag(sEmail);
				doCommit(sEmail);
				break;
			case COMPLETE:
				finish();
				break;
			}
		}
			break;
		}
	}

	private void doCommit(final String i_sEmail) {
		// The indicator shown here is hidden again in each of the three reply callbacks, whichever
		// one runs.
		showIndicator();

		BaseRequest oBaseRequest = new BaseRequest();
		// The email is sent under the key "userid".
		oBaseRequest.put("userid", i_sEmail);
		NetworkController oNetworkController = new NetworkController(
				getApplicationContext(), LostPasswordResponse.class);
		oNetworkController.request(Network.IF.LOSTPASSWORD, oBaseRequest, mBaseHandler);
	}

	@Override
	public void onNetworkResponse(BaseResponse i_oBaseResponse) {
		// Only a LostPasswordResponse switches panels; any other response just hides the indicator
		// and leaves the input panel in place.
		if (i_oBaseResponse instanceof LostPasswordResponse) {
			String sFormat = getString(R.string.PasswordFind_TextView_Information1_Complete);
			String sResult = String.format(sFormat,
					xLinearLayout_Complete.getTag());
			xTextView_Information1_Complete.setText(sResult);

			xLinearLayout_Input.setVisibility(View.GONE);
			xLinearLayout_Complete.setVisibility(View.VISIBLE);
			eStatus = Status.COMPLETE;
		}
		hideIndicator();
	}

	@Override
	public void onNotLogon(int i_nStatus, int i_nResultCode,
			BaseResponse i_oBaseResponse) {
		showNotLogonDialog(i_oBaseResponse.mesg);
		hideIndicator();
	}

	@Override
	public void onNetworkError(int i_nStatus, int i_nResultCode,
			BaseResponse i_oBaseResponse) {
		// An HTTP 200 that arrives here is shown as the no-email dialog, and only when it is a
		// LostPasswordResponse. Any other status gets the generic network-error dialog.
		switch (i_nStatus) {
		case HttpStatus.SC_OK:
			if (i_oBaseResponse instanceof LostPasswordResponse) {
				Bundle oBundle = new Bundle();
				oBundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
				oBundle.putInt(DialogHelper.BUNDLE_MESSAGE,
						R.string.PasswordFind_Dialog_NoEmail_Message);
				showDialog(ID_DIALOG_NO_ID, oBundle);
			}
			break;
		default:
			showNetworkErrorDialog();
			break;
		}
		hideIndicator();
	}

	@Override
	public void onClickTopBarButton(int i_nId) {
		// Only the back icon is handled, because onCreate sets no right icon.
		switch (i_nId) {
		case R.id.top_left:
			finish();
			break;
		}
	}

}
