/*
 * Shows whether pairing is done. Each onResume sends a member-info request. A paired reply stores
 * both names and numbers and moves eCondition to SUCCESS, and setLayout then redraws the texts,
 * image and button. In IDLE the action button offers to cancel the pairing: a yes sends an
 * unpairing request, and the completion dialog that follows sends the user back to
 * ServiceCertificationActivity. In SUCCESS the button sets the step to SERVICE_COMPLETE and opens
 * the map screen.
 */
package com.galreria.allsafeF.activity.account;

import org.apache.http.HttpStatus;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.activity.MapViewActivity;
import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.base.BaseHandler;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.controller.NetworkController;
import com.galreria.allsafeF.network.response.BaseResponse;
import com.galreria.allsafeF.network.response.MemberInfoResponse;
import com.galreria.allsafeF.network.response.UnPairingResponse;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.DialogHelper;

public class ServiceConditionActivity extends BaseActivity implements
		View.OnClickListener, BaseHandler.HandlerCallback {

	/**
	 * onDialogResult acts on ids 2 and 3; id 1 only shows the server's error message.
	 */
	private static final int ID_DIALOG_ERROR = 1;
	private static final int ID_DIALOG_CANCEL = 2;
	private static final int ID_DIALOG_CANCEL_COMPLETE = 3;

	private enum Condition {
		IDLE, SUCCESS
	}

	/**
	 * Starts at IDLE and is only ever set to SUCCESS here, so a paired screen stays in SUCCESS
	 * until it is recreated.
	 */
	private Condition eCondition = Condition.IDLE;

	private TextView xTextView_Information1, xTextView_Information2,
			xTextView_Information3;

	private ImageView xImageView_Condition;

	private Button xButton_Action;

	private BaseHandler mBaseHandler = new BaseHandler(this);

	@Override
	protected void onCreate(Bundle i_BundleData) {
		super.onCreate(i_BundleData);

		setContentView(R.layout.activity_service_condition);
		setTitle(R.string.ServiceCertificationIdle_Title);
		setRightIcon(R.drawable.common_close);

		// Find view
		xTextView_Information1 = (TextView) findViewById(R.id.TextView_Information1);
		xTextView_Information2 = (TextView) findViewById(R.id.TextView_Information2);
		xTextView_Information3 = (TextView) findViewById(R.id.TextView_Information3);

		xImageView_Condition = (ImageView) findViewById(R.id.ImageView_Condition);
		xButton_Action = (Button) findViewById(R.id.Button_Action);
		xButton_Action.setOnClickListener(this);

		// The first draw happens before any reply, so it shows IDLE with the partner number saved
		// earlier.
		setLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Asking on every resume means the pairing state is checked again whenever the user comes
		// back to this screen.
		requestMemberInfo();
	}

	private void requestMemberInfo() {
		showIndicator();

		NetworkController oNetworkController = new NetworkController(
				getApplicationContext(), MemberInfoResponse.class);
		oNetworkController.request(Network.IF.MEMBER_INFO, mBaseHandler);
	}

	@Override
	public void onNetworkResponse(BaseResponse i_oBaseResponse) {
		if (i_oBaseResponse instanceof MemberInfoResponse) {
			MemberInfoResponse oMemberInfoResponse = (MemberInfoResponse) i_oBaseResponse;

			// When the reply says not paired, nothing is stored and the layout is redrawn in its
			// current state.
			if (oMemberInfoResponse.data.paired) {
				eCondition = Condition.SUCCESS;
				AllSafeStorage.getInstance().setMyName(getApplicationContext(),
						oMemberInfoResponse.data.username);
				AllSafeStorage.getInstance().setMyNumber(
						getApplicationContext(),
						oMemberInfoResponse.data.userphone);
				AllSafeStorage.getInstance().setCoupleName(
						getApplicationContext(),
						oMemberInfoResponse.data.couplename);
				AllSafeStorage.getInstance().setCoupleNumber(
						getApplicationContext(),
						oMemberInfoResponse.data.couplephone);
			}

			setLayout();
		} else if (i_oBaseResponse instanceof UnPairingResponse) {
			Bundle oBundle = new Bundle();
			oBundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CONFIRM);
			oBundle.putInt(DialogHelper.BUNDLE_MESSAGE,
					R.string.ServiceCertificationIdle_Dialog_CancelComplete_Message);
			showDialog(ID_DIALOG_CANCEL_COMPLETE, oBundle);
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
		switch (i_nStatus) {
		// For status 200 the server's message is shown as is; any other status gets the generic
		// network-error dialog.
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

	private void setLayout() {

		final String sForamt;
		String sCoupleNumber;

		switch (eCondition) {
		case IDLE:
			setTitle(R.string.ServiceCertificationIdle_Title);
			sForamt = getString(R.string.ServiceCertificationIdle_TextView_Information1);
			sCoupleNumber = AllSafeStorage.getInstance().getCoupleNumber(
					getApplicationContext());
			// Formatting changes only the displayed text; the stored partner number is not
			// rewritten.
			sCoupleNumber = PhoneNumberUtils.formatNumber(sCoupleNumber);

			xTextView_Information1.setText(String.format(sForamt,
					sCoupleNumber));
			xTextView_Information2
					.setText(R.string.ServiceCertificationIdle_TextView_Information2);
			xTextView_Information3
					.setText(R.string.ServiceCertificationIdle_TextView_Information3);
			// Visibility is set again here because setLayout runs more than once, and a SUCCESS
			// draw may already have hidden this view.
			xTextView_Information3.setVisibility(View.VISIBLE);

			xImageView_Condition.setBackgroundResource(R.drawable.service_idle);
			xButton_Action
					.setBackgroundResource(R.drawable.service_recertification);
			break;
		case SUCCESS:
			setTitle(R.string.ServiceCertificationComplete_Title);
			sForamt = getString(R.string.ServiceCertificationComplete_TextView_Information1);
			sCoupleNumber = AllSafeStorage.getInstance().getCoupleNumber(
					getApplicationContext());
			sCoupleNumber = PhoneNumberUtils.formatNumber(sCoupleNumber);

			xTextView_Information1.setText(String.format(sForamt,
					sCoupleNumber));
			xTextView_Information2
					.setText(R.string.ServiceCertificationComplete_TextView_Information2);
			// INVISIBLE rather than GONE keeps the view's space, so the rest of the layout does
			// not shift between the two states.
			xTextView_Information3.setVisibility(View.INVISIBLE);

			xImageView_Condition.setBackgroundResource(R.drawable.service_complete);
			xButton_Action.setBackgroundResource(R.drawable.service_confirm);
			break;
		}
	}

	@Override
	public void onClick(View i_View) {
		switch (i_View.getId()) {
		case R.id.Button_Action: {
			switch (eCondition) {
			case IDLE:
				Bundle oBundle = new Bundle();
				// A choice dialog, so onDialogResult can tell the positive button from the others.
				oBundle.putInt(DialogHelper.BUNDLE_DIALOG_TYPE, DialogHelper.TYPE.CHOICE);
				oBundle.putInt(DialogHelper.BUNDLE_MESSAGE,
						R.string.ServiceCertificationIdle_Dialog_Cancel_Message);
				showDialog(ID_DIALOG_CANCEL, oBundle);
				break;
			case SUCCESS:
				// The step is saved as complete before the map screen opens.
				AllSafeStorage.getInstance().setStep(getApplicationContext(), AllSafeStorage.Step.SERVICE_COMPLETE);
				Intent oIntent = new Intent(getApplicationContext(), MapViewActivity.class);
				startActivity(oIntent);
				finish();
				break;
			}
		}
			break;
		}
	}

	@Override
	public void onDialogResult(final int i_nDialogId, final int i_nResult) {
		super.onDialogResult(i_nDialogId, i_nResult);

		switch (i_nDialogId) {
		case ID_DIALOG_CANCEL:
			// Only the positive button sends the unpairing request, which carries no request body.
			if (i_nResult == DialogInterface.BUTTON_POSITIVE) {
				showIndicator();

				NetworkController oNetworkController = new NetworkController(
						getApplicationContext(), UnPairingResponse.class);
				oNetworkController.request(Network.IF.UNPAIRING, mBaseHandler);
			}
			break;
		// Any result from the completion dialog leads back to the certification screen, and this
		// screen finishes.
		case ID_DIALOG_CANCEL_COMPLETE: {
			Intent oIntent = new Intent(getApplicationContext(),
					ServiceCertificationActivity.class);
			startActivity(oIntent);
			finish();
		}
			break;
		}
	}

	@Override
	public void onClickTopBarButton(int i_nId) {
		switch (i_nId) {
		// Only the close icon is handled, because onCreate sets no left icon here.
		case R.id.top_right:
			finish();
			break;
		}
	}
	
}
