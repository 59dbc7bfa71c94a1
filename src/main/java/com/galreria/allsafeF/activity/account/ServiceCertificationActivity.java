/*
 * Pairs this phone's number with a partner's number. The user's number is pre-filled from the
 * telephony helper. The partner's number can be typed in or picked from contacts through
 * onActivityResult, and an SMS invite can be sent to it. Confirm strips dashes from both numbers,
 * saves the partner number in a view tag and sends a pairing request. On a PairingResponse the
 * step is set to SERVICE_IDLE and the partner number is stored, so ServiceConditionActivity can
 * show it. Then that screen is opened and this one finishes.
 */
package com.galreria.allsafeF.activity.account;

import org.apache.http.HttpStatus;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galreria.allsafeF.App;
import com.galreria.allsafeF.R;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.controller.NetworkController;
import com.galreria.allsafeF.network.request.BaseRequest;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.network.response.PairingResponse;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.DialogHelper;
import com.galreria.allsafeF.util.TelephonyHelper;
import com.galreria.allsafeF.util.ToastHelper;

public class ServiceCertificationActivity extends BaseActivity implements
		View.OnClickListener, BaseHandler.HandlerCallback {

	/**
	 * Id of the dialog that shows the server's error message when the status is 200.
	 */
	private static final int ID_DIALOG_ERROR = 1;

	/**
	 * Request code for the contact picker; onActivityResult reads a number only for this code.
	 */
	private static final int REQUEST_CALL_CONTACTS = 1;

	private View xLinearLayout_SendSMS;

	private Button xButton_CallContact, xButton_Confirm, xButton_Cancel;

	private EditText xEditText_MyNumber, xEditText_CoupleNumber;

	/**
	 * Built with this activity as its callback, so the pairing reply comes back to
	 * onNetworkResponse, onNotLogon or onNetworkError.
	 */
	private BaseHandler mBaseHandler = new BaseHandler(this);

	@Override
	protected void onCreate(Bundle i_BundleData) {
		super.onCreate(i_BundleData);

		setContentView(R.layout.activity_service_certification);
		setTitle(R.string.ServiceCertification_Title);
		setLeftIcon(R.drawable.common_back);
		setRightIcon(R.drawable.common_close);

		// Find view
		xEditText_MyNumber = (EditText) findViewById(R.id.EditText_MyNumber);
		xEditText_CoupleNumber = (EditText) findViewById(R.id.EditText_ToNumber);
		xButton_CallContact = (Button) findViewById(R.id.Button_CallContact);
		xLinearLayout_SendSMS = findViewById(R.id.LinearLayout_SendSMS);

		xButton_Confirm = (Button) findViewById(R.id.Button_Confirm);
		xButton_Cancel = (Button) findViewById(R.id.Button_Cancel);

		// Listener
		xButton_CallContact.setOnClickListener(this);
		xLinearLayout_SendSMS.setOnClickListener(this);

		xButton_Confirm.setOnClickListener(this);
		xButton_Cancel.setOnClickListener(this);

		// Formatting
		xEditText_MyNumber
				.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		xEditText_CoupleNumber
				.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		// Initialize
		final String sNumber = TelephonyHelper.getInstance().getPhoneNumber(
				getApplicationContext());
		xEditText_MyNumber.setText(sNumber);

		setPartExit(true);
	}

	@Override
	public void onClick(View i_View) {
		switch (i_View.getId()) {
		case R.id.Button_CallContact: {
			// Picking from the phone-number content URI returns the URI of a single phone row,
			// which onActivityResult queries for its NUMBER column.
			final Intent oIntent = new Intent(Intent.ACTION_PICK,
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			startActivityForResult(oIntent, REQUEST_CALL_CONTACTS);
		}
			break;
		case R.id.LinearLayout_SendSMS: {
			// The invite keeps the number as typed, dashes included, because it only goes into the
			// smsto: URI.
			final String sToNumber = xEditText_CoupleNumber.getText()
					.toString().trim();
			if (TextUtils.isEmpty(sToNumber)) {
				ToastHelper
						.getInstance(getApplicationContext())
						.show(R.string.ServiceCertification_Toast_ToNumber);
				return;
			}
			Intent oIntent = new Intent(Intent.ACTION_SENDTO);
			String sFormat = getString(R.string.ServiceCertification_SMS_Message_Format);
			// The message format gets the app's store page address as its one argument.
			String sMessage = String.format(sFormat,
					"https://play.google.com/store/apps/details?id=com.galreria.allsafeF");

			oIntent.setData(Uri.parse("smsto:" + sToNumber));
			oIntent.putExtra("sms_body", sMessage);
			startActivity(oIntent);
		}
			break;
		case R.id.Button_Confirm: {
			// Only dashes are removed, so "555-0100" becomes "5550100" while spaces inside the
			// number remain. The order of checks means that if both fields are empty, only the
			// own-number toast shows.
			final String sMyNumber = xEditText_MyNumber.getText().toString()
					.trim().replaceAll("-", "");
			if (TextUtils.isEmpty(sMyNumber)) {
				ToastHelper
						.getInstance(getApplicationContext())
						.show(R.string.ServiceCertification_Toast_MyNumber);
				return;
			}
			final String sToNumber = xEditText_CoupleNumber.getText()
					.toString().trim().replaceAll("-", "");
			if (TextUtils.isEmpty(sToNumber)) {
				ToastHelper
						.getInstance(getApplicationContext())
						.show(R.string.ServiceCertification_Toast_ToNumber);
				return;
			}
			// The stripped partner number is stashed in the field's tag so onNetworkResponse
			// stores exactly what was sent, not the formatted text on screen.
			xEditText_CoupleNumber.setTag(sToNumber);
			doCommit(sMyNumber, sToNumber);
		}
			break;
		case R.id.Button_Cancel:
			finish();
			break;
		}
	}

	private void doCommit(final String i_sMyNumber, final String i_sToNumber) {
		showIndicator();

		BaseRequest oBaseRequest = new BaseRequest();
		oBaseRequest.put("usernumber", i_sMyNumber);
		oBaseRequest.put("couplenumber", i_sToNumber);
		NetworkController oNetworkController = new NetworkController(
				getApplicationContext(), PairingResponse.class);
		oNetworkController.request(Network.IF.PAIRING, oBaseRequest, mBaseHandler);
	}

	@Override
	public void onNetworkResponse(BaseResponse i_oBaseResponse) {
		if (i_oBaseResponse instanceof PairingResponse) {
			// The step and partner number must be saved before ServiceConditionActivity starts,
			// because its first layout reads the stored partner number.
			AllSafeStorage.getInstance().setStep(getApplicationContext(), AllSafeStorage.Step.SERVICE_IDLE);
			AllSafeStorage.getInstance().setCoupleNumber(
					getApplicationContext(),
					(String) xEditText_CoupleNumber.getTag());
			Intent oIntent = new Intent(getApplicationContext(),
					ServiceConditionActivity.class);
			startActivity(oIntent);
			finish();
			App.exit(getApplicationContext(), true);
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
		// For status 200 the server's own message text goes into the dialog; any other status gets
		// the generic network-error dialog.
		switch (i_nStatus) {
		case HttpStatus.SC_OK: {
			Bundle oBundle = new Bundle();
			oBundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
			oBundle.putString(DialogHelper.BUNDLE_MESSAGE,
					i_oBaseResponse.mesg);
			showDialog(ID_DIALOG_ERROR, oBundle);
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
		switch (i_nId) {
		// The back and close icons both just finish the screen.
		case R.id.top_left:
		case R.id.top_right:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int i_nRequestCode, int i_nResultCode,
			Intent i_Intent) {
		// Only RESULT_OK goes on, so cancelling the picker leaves the partner field unchanged.
		switch (i_nResultCode) {
		case Activity.RESULT_OK:
			switch (i_nRequestCode) {
			case REQUEST_CALL_CONTACTS:
				if (i_Intent != null) {
					final CursorLoader oCursorLoader = new CursorLoader(
							getApplicationContext());
					oCursorLoader.setUri(i_Intent.getData());
					// loadInBackground is called directly here, so the contact query runs on the
					// calling thread rather than through a loader.
					final Cursor oCursor = oCursorLoader.loadInBackground();
					if (oCursor != null && oCursor.moveToFirst()) {
						final String sNumber = oCursor
								.getString(oCursor
										.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
						xEditText_CoupleNumber.getEditableText().clear();
						xEditText_CoupleNumber.setText(sNumber);
					}
					// The cursor is closed even when moveToFirst fails and no number is read.
					if (oCursor != null) {
						oCursor.close();
					}
				}
				break;

			default:
				break;
			}
			break;
		}
	}
	
}
