/*
 * Drives the pairing and pairing-status screens against the test server. The first test checks the
 * order of number validation, picks the partner's number from contacts, sends the SMS invite, and
 * submits. The second holds the status screen on waiting until a Partner pairs back, then moves on
 * to the map. The third cancels a waiting pairing twice, then clears the session and expects the
 * login screen. Contacts answers the screen's contact query, and waitForReply polls the latest
 * dialog until it closes.
 */
package com.galreria.allsafeF;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.galreria.allsafeF.activity.LoginActivity;
import com.galreria.allsafeF.activity.MapViewActivity;
import com.galreria.allsafeF.activity.account.AccountConditionActivity;
import com.galreria.allsafeF.activity.account.ServiceCertificationActivity;
import com.galreria.allsafeF.activity.account.ServiceConditionActivity;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.CookieHelper;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pairing and its status through their screens. */
public class PairingJobsTest extends AppTestCase {

	/**
	 * The application context, used for string resources and storage lookups.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** The contacts provider's answer for a picked phone row: its number under Phone.NUMBER. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER });
			// The row's id echoes the URI's last segment, so a pick of "7" comes back with _ID
			// "7"; the number is fixed whatever the query asks.
			cursor.addRow(new Object[] { uri.getLastPathSegment(), "010-4000-0002" });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static void waitForReply() throws Exception {
		// Needs a dialog to have been shown since the test began, since getLatestDialog returns
		// null before any dialog exists.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pairingChecksNumbersPicksContactInvitesAndOpensStatus() throws Exception {
		Intent created = signUp("pairing-pair@example.com", "짝", "pw-1");
		open(AccountConditionActivity.class, created).findViewById(R.id.Button_Confirm).performClick();
		ServiceCertificationActivity cert = open(ServiceCertificationActivity.class, waitForStart(ServiceCertificationActivity.class));

		// Validation runs own number first: empty gives the MyNumber toast, and a filled own
		// number with no partner number gives the ToNumber toast.
		type(cert, R.id.EditText_MyNumber, "");
		cert.findViewById(R.id.Button_Confirm).performClick();
		assertEquals(app.getString(R.string.ServiceCertification_Toast_MyNumber), ShadowToast.getTextOfLatestToast());
		type(cert, R.id.EditText_MyNumber, "010-4000-0001");
		cert.findViewById(R.id.Button_Confirm).performClick();
		assertEquals(app.getString(R.string.ServiceCertification_Toast_ToNumber), ShadowToast.getTextOfLatestToast());

		// Registered under ContactsContract.AUTHORITY before the pick, so the screen's query after
		// the result reaches Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		cert.findViewById(R.id.Button_CallContact).performClick();
		Intent pick = shadowOf(cert).getNextStartedActivity();
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
		// The picked row comes back as Data.CONTENT_URI with "7" appended, which Contacts answers
		// with the fixed number.
		shadowOf(cert).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
		assertEquals("010-4000-0002", ((TextView) cert.findViewById(R.id.EditText_ToNumber)).getText().toString());

		cert.findViewById(R.id.LinearLayout_SendSMS).performClick();
		Intent sms = shadowOf(cert).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:010-4000-0002", sms.getDataString());
		// The invite body is the format resource filled with the app's store link, sent to the
		// picked number.
		assertEquals(app.getString(R.string.ServiceCertification_SMS_Message_Format,
				"https://play.google.com/store/apps/details?id=com.galreria.allsafeF"), sms.getStringExtra("sms_body"));

		// Both numbers are now set, so confirm passes validation and submits the pairing.
		cert.findViewById(R.id.Button_Confirm).performClick();
		waitForStart(ServiceConditionActivity.class);
		assertEquals(AllSafeStorage.Step.SERVICE_IDLE, AllSafeStorage.getInstance().getStep(app));
		// Stored as digits only: "010-4000-0002" becomes "01040000002".
		assertEquals("01040000002", AllSafeStorage.getInstance().getCoupleNumber(app));
	}

	@Test
	public void pairingStatusWaitsForPartnerThenOpensMap() throws Exception {
		signUp("pairing-wait@example.com", "대기", "pw-2");
		ActivityController<ServiceConditionActivity> screen = Robolectric.buildActivity(ServiceConditionActivity.class,
				pair("010-4000-0011", "010-4000-0012")).setup();
		// Waits out the status request the screen makes on setup.
		waitForReply();
		// the number as the device's locale writes it
		TextView info = screen.get().findViewById(R.id.TextView_Information1);
		// Dashes are stripped before comparing, so "01040000012" matches however the locale groups
		// the digits.
		assertEquals(app.getString(R.string.ServiceCertificationIdle_TextView_Information1, "01040000012"), info.getText().toString().replace("-", ""));

		// Naming the app user's number back completes the pairing on the server.
		new Partner("pairing-wait-partner@example.com", "상대", "010-4000-0012", "010-4000-0011");
		// Pause then resume makes the screen ask for its status again, which the next waitForReply
		// waits out.
		screen.pause().resume();
		waitForReply();
		assertEquals(app.getString(R.string.ServiceCertificationComplete_TextView_Information1, "01040000012"), info.getText().toString().replace("-", ""));
		assertEquals("상대", AllSafeStorage.getInstance().getCoupleName(app));
		// The own number is stored digits only, from "010-4000-0011".
		assertEquals("01040000011", AllSafeStorage.getInstance().getMyNumber(app));
		screen.get().findViewById(R.id.Button_Action).performClick();
		waitForStart(MapViewActivity.class);
		assertEquals(AllSafeStorage.Step.SERVICE_COMPLETE, AllSafeStorage.getInstance().getStep(app));
	}

	/** Presses the waiting screen's button, confirms, and ends on the pairing screen. */
	private void cancelPairing(ServiceConditionActivity status) throws Exception {
		// The first positive button confirms the cancel; the second dismisses the cancel-complete
		// message, after which the pairing screen starts.
		waitForReply();
		status.findViewById(R.id.Button_Action).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> app.getString(R.string.ServiceCertificationIdle_Dialog_CancelComplete_Message).equals(dialogMessage()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForStart(ServiceCertificationActivity.class);
	}

	@Test
	public void waitingPairingCancelsAndNotLogonLeadsToLogin() throws Exception {
		signUp("pairing-cancel@example.com", "취소", "pw-3");
		cancelPairing(open(ServiceConditionActivity.class, pair("010-4000-0021", "010-4000-0022")));
		cancelPairing(open(ServiceConditionActivity.class, null)); // left without pairing again: nobody named

		// Dropping the cookies ends the session, so the server answers "Not logon" and the
		// dialog's button leads to the login screen.
		CookieHelper.getInstance(app).clear();
		open(ServiceConditionActivity.class, null);
		waitUntil(() -> "Not logon".equals(dialogMessage()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForStart(LoginActivity.class);
	}
}
