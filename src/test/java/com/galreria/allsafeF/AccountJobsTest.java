/*
 * Drives the account screens under Robolectric against the test server by typing into fields and
 * tapping confirm. After each step it waits for the dialog, toast or started activity that step
 * should produce. Validation is tested by giving one bad entry at a time, in the order the screen
 * checks them, so each message also shows that the earlier checks passed. The server keeps every
 * signed-up account for the whole run, so each test uses an email address of its own.
 */
package com.galreria.allsafeF;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galreria.allsafeF.activity.LoginActivity;
import com.galreria.allsafeF.activity.MapViewActivity;
import com.galreria.allsafeF.activity.account.AccountConditionActivity;
import com.galreria.allsafeF.activity.account.AccountCreateActivity;
import com.galreria.allsafeF.activity.account.PasswordFindActivity;
import com.galreria.allsafeF.activity.account.ServiceConditionActivity;
import com.galreria.allsafeF.activity.setting.AccountActivity;
import com.galreria.allsafeF.activity.setting.DetailViewActivity;
import com.galreria.allsafeF.activity.setting.account.ChangePasswordActivity;
import com.galreria.allsafeF.activity.setting.account.DeleteIDActivity;
import com.galreria.allsafeF.network.push.bean.SOSBean;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in, sign up, lost password, change password and delete account through their screens. */
public class AccountJobsTest extends AppTestCase {

	/**
	 * The Robolectric application; it resolves the expected message strings and serves as the
	 * context for storage.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * The instance is fetched on every call because resetSingletons clears it before each test.
	 */
	private static AllSafeStorage storage() {
		return AllSafeStorage.getInstance();
	}

	/** Taps the screen's confirm button and waits for the dialog with the given message. */
	private void confirm(Activity screen, int message) throws Exception {
		// The message comes back from another thread, so the helper polls the latest dialog
		// instead of checking right after the click. A leftover dialog with a different message
		// does not satisfy the wait.
		screen.findViewById(R.id.Button_Confirm).performClick();
		waitUntil(() -> app.getString(message).equals(dialogMessage()));
	}

	/** Taps the screen's confirm button and checks the toast it shows. */
	private void confirmToasts(Activity screen, int message) {
		// These toasts appear during the click itself, so the check follows the click directly
		// without waiting.
		screen.findViewById(R.id.Button_Confirm).performClick();
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
	}

	private void logIn(LoginActivity login, String email, String password, int message) throws Exception {
		type(login, R.id.EditText_Email, email);
		type(login, R.id.EditText_Password, password);
		confirm(login, message);
	}

	/**
	 * Opens account settings, taps the given row and builds the screen from the intent that tap
	 * started, so the screen gets the same extras that real navigation would give it.
	 */
	private <T extends Activity> T openFromAccountSettings(int row, Class<T> cls) throws Exception {
		open(AccountActivity.class, null).findViewById(row).performClick();
		return open(cls, waitForStart(cls));
	}

	@Test
	public void logInChecksEntriesThenStoresProfileAndOpensStepScreen() throws Exception {
		signUp("account-login@example.com", "로그인", "pw-1");
		// Clearing storage after sign-up keeps the account on the server but removes the stored
		// profile, so the assertions at the end show that login restored it.
		storage().clear(app); // a fresh install
		LoginActivity login = open(LoginActivity.class, null);
		// Entries are rejected in this order: an email without a domain, then a blank password,
		// then a wrong password. Each dialog is dismissed before the next attempt.
		logIn(login, "account-login", "pw-1", R.string.Login_Dialog_Email_Message);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		logIn(login, "account-login@example.com", " ", R.string.Login_Dialog_Password_Message);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		logIn(login, "account-login@example.com", "wrong", R.string.Login_Dialog_EmailPassword_Message);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		// A correct login asks about location first. Agreeing leads to AccountConditionActivity
		// with NO_CERTIFICATION, and the stored step is CREATE_ACCOUNT.
		logIn(login, "account-login@example.com", "pw-1", R.string.Login_Dialog_Location_Message);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent next = waitForStart(AccountConditionActivity.class);
		assertEquals(AccountConditionActivity.NO_CERTIFICATION, next.getIntExtra(AccountConditionActivity.EXTRA_CONDITION, 0));
		assertEquals("로그인", storage().getMyName(app));
		assertEquals(AllSafeStorage.Step.CREATE_ACCOUNT, storage().getStep(app));
		assertEquals(true, storage().isAutoLogin(app));
	}

	@Test
	public void loginOpensScreenOfStoredStepAndAsksLocationOnce() throws Exception {
		signUp("account-step@example.com", "단계", "pw-2");
		// With the stored step set to SERVICE_IDLE, the same login leads to
		// ServiceConditionActivity instead.
		storage().setStep(app, AllSafeStorage.Step.SERVICE_IDLE);
		logIn(open(LoginActivity.class, null), "account-step@example.com", "pw-2", R.string.Login_Dialog_Location_Message);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForStart(ServiceConditionActivity.class);

		// This second login taps confirm without answering any dialog and still reaches the map,
		// which shows the location question is asked only once.
		storage().setStep(app, AllSafeStorage.Step.SERVICE_COMPLETE);
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.EditText_Email, "account-step@example.com");
		type(login, R.id.EditText_Password, "pw-2");
		login.findViewById(R.id.Button_Confirm).performClick();
		waitForStart(MapViewActivity.class);
	}

	@Test
	public void autoLoginFromSosPushOpensSosReceiveMap() throws Exception {
		signUp("account-auto@example.com", "자동", "pw-3");
		// The location flag is set beforehand, so no dialog has to be answered before the map
		// opens.
		storage().setMyLocation(app, true);
		// Builds the SOS payload in the form the push carries it; its msgType is the same value
		// passed as EXTRA_PUSH_TYPE below.
		SOSBean sos = new Gson().fromJson("{msgType:100,data:{user:{name:'짝',phone:'01040009999'},"
				+ "location:{addr:'서울',lat:'37.5',lon:'127.0'}}}", SOSBean.class);
		Intent push = new Intent(app, LoginActivity.class).putExtra(LoginActivity.EXTRA_PUSH_TYPE, 100)
				.putExtra(LoginActivity.EXTRA_PUSH_DATA, sos);
		// Window focus is given explicitly because the screen logs in with the stored account only
		// after its window has focus.
		Robolectric.buildActivity(LoginActivity.class, push).setup().windowFocusChanged(true); // shown: logs in by itself
		Intent map = waitForStart(MapViewActivity.class);
		// The map receives the SOS-receive type and the same bean, passed as a Serializable extra.
		assertEquals(MapViewActivity.TYPE_SOS_RECEIVE, map.getIntExtra(MapViewActivity.EXTRA_TYPE, -1));
		assertEquals("짝", ((SOSBean) map.getSerializableExtra(MapViewActivity.EXTRA_SOS_BEAN)).data.user.name);
	}

	@Test
	public void signUpChecksEntriesInOrderShowsRefusalThenRegistersAndLogsIn() throws Exception {
		// Registers this address first so the later attempt that uses it is refused by the server.
		signUp("account-taken@example.com", "먼저", "pw-4");
		AccountCreateActivity create = open(AccountCreateActivity.class, null);
		// Each confirm shows the first check that fails. The terms message stays until both boxes
		// are ticked; after that come email, name, password and finally the matching confirmation.
		confirm(create, R.string.AccountCreate_Dialog_AccessTermNPolicy_Message);
		((CheckBox) create.findViewById(R.id.CheckBox_AccessTerm)).setChecked(true);
		confirm(create, R.string.AccountCreate_Dialog_AccessTermNPolicy_Message);
		((CheckBox) create.findViewById(R.id.CheckBox_Policy)).setChecked(true);
		confirm(create, R.string.AccountCreate_Dialog_Email_Message);
		type(create, R.id.EditText_Email, "account-taken@example.com");
		confirm(create, R.string.AccountCreate_Dialog_Name_Message);
		type(create, R.id.EditText_Name, "새내기");
		confirm(create, R.string.AccountCreate_Dialog_Password_Message);
		type(create, R.id.EditText_Password, "pw-5");
		type(create, R.id.EditText_PasswordConfirm, "pw-x");
		confirm(create, R.string.AccountCreate_Dialog_PasswordConfirm_Message);
		type(create, R.id.EditText_PasswordConfirm, "pw-5");
		// With every entry valid, the screen asks for confirmation before it sends anything.
		confirm(create, R.string.AccountCreate_Dialog_InputConfirm_Message);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The refusal text comes from the server's reply rather than from a string resource, so it
		// is compared as a literal.
		waitUntil(() -> "This email is already registered".equals(dialogMessage()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		// Only the email changes and the other entries are reused. This attempt registers the
		// account, stores the email and the step, and leads to the CREATE_COMPLETE condition.
		type(create, R.id.EditText_Email, "account-new@example.com");
		confirm(create, R.string.AccountCreate_Dialog_InputConfirm_Message);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent next = waitForStart(AccountConditionActivity.class);
		assertEquals(AccountConditionActivity.CREATE_COMPLETE, next.getIntExtra(AccountConditionActivity.EXTRA_CONDITION, 0));
		assertEquals("account-new@example.com", storage().getEmail(app));
		assertEquals(AllSafeStorage.Step.CREATE_ACCOUNT, storage().getStep(app));
	}

	@Test
	public void signUpLinksShowServerTermsPages() throws Exception {
		AccountCreateActivity create = open(AccountCreateActivity.class, null);
		// Each link opens DetailViewActivity. The page is built from that intent, and its WebView
		// must receive exactly the HTML in the test resource at the matching path.
		for (int link : new int[] { R.id.TextView_AccessTerm, R.id.TextView_Policy }) {
			create.findViewById(link).performClick();
			Intent page = waitForStart(DetailViewActivity.class);
			WebView web = Robolectric.buildActivity(DetailViewActivity.class, page).setup().windowFocusChanged(true).get()
					.findViewById(R.id.WebView);
			// The page data arrives after a network reply, so the test waits until
			// loadDataWithBaseURL has been called.
			waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
			String file = link == R.id.TextView_AccessTerm ? "/server/use.html" : "/server/personal.html";
			assertEquals(new String(getClass().getResourceAsStream(file).readAllBytes(), "UTF-8"), shadowOf(web).getLastLoadDataWithBaseURL().data);
		}
	}

	@Test
	public void lostPasswordSendsForKnownEmailOnly() throws Exception {
		signUp("account-lost@example.com", "분실", "pw-6");
		PasswordFindActivity find = open(PasswordFindActivity.class, null);
		type(find, R.id.EditText_Email, "account-nobody@example.com");
		// An unknown address only gets the no-email dialog.
		confirm(find, R.string.PasswordFind_Dialog_NoEmail_Message);

		type(find, R.id.EditText_Email, "account-lost@example.com");
		find.findViewById(R.id.Button_Confirm).performClick();
		// For a known address the completion layout replaces the input layout, and its text names
		// that address.
		waitUntil(() -> find.findViewById(R.id.Layout_Complete).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, find.findViewById(R.id.Layout_Input).getVisibility());
		assertEquals(app.getString(R.string.PasswordFind_TextView_Information1_Complete, "account-lost@example.com"),
				((TextView) find.findViewById(R.id.TextView_Information1_Complete)).getText().toString());
	}

	@Test
	public void changePasswordChecksEntriesAndTheNextLoginNeedsTheNewOne() throws Exception {
		signUp("account-change@example.com", "변경", "old-pw");
		ChangePasswordActivity change = openFromAccountSettings(R.id.LinearLayout_ChangePassword, ChangePasswordActivity.class);
		// A blank password is refused by a toast first, then a confirmation that does not match,
		// and the screen stays open for both.
		confirmToasts(change, R.string.ChangePassword_Toast_Password);
		type(change, R.id.EditText_Password, "new-pw");
		type(change, R.id.EditText_PasswordConfirm, "other-pw");
		confirmToasts(change, R.string.ChangePassword_Toast_PasswordConfirm);
		type(change, R.id.EditText_PasswordConfirm, "new-pw");
		change.findViewById(R.id.Button_Confirm).performClick();
		// The screen finishes once the change succeeds, and the stored password is then the new
		// one.
		waitUntil(change::isFinishing);
		assertEquals(app.getString(R.string.ChangePassword_Toast_Complete), ShadowToast.getTextOfLatestToast());
		assertEquals("new-pw", storage().getPassword(app));

		// After the change the server refuses the old password and accepts the new one.
		logIn(open(LoginActivity.class, null), "account-change@example.com", "old-pw", R.string.Login_Dialog_EmailPassword_Message);
		logIn(open(LoginActivity.class, null), "account-change@example.com", "new-pw", R.string.Login_Dialog_Location_Message);
	}

	@Test
	public void deleteAccountChecksEntriesClearsStorageAndReturnsToLogin() throws Exception {
		signUp("account-delete@example.com", "탈퇴", "pw-7");
		DeleteIDActivity delete = openFromAccountSettings(R.id.LinearLayout_DeleteID, DeleteIDActivity.class);
		// An email without a domain, and then a missing password, are each refused by a toast.
		type(delete, R.id.EditText_Email, "account-delete");
		confirmToasts(delete, R.string.DeleteID_Toast_Email);
		type(delete, R.id.EditText_Email, "account-delete@example.com");
		confirmToasts(delete, R.string.DeleteID_Toast_Password);
		type(delete, R.id.EditText_PasswordConfirm, "pw-7");
		delete.findViewById(R.id.Button_Confirm).performClick();
		// Layout2 appears when deletion succeeds, and by then the stored email has been emptied.
		waitUntil(() -> delete.findViewById(R.id.Layout2).getVisibility() == View.VISIBLE);
		assertEquals("", storage().getEmail(app));

		// Confirming from that layout starts LoginActivity, and the deleted account can no longer
		// log in there.
		delete.findViewById(R.id.Button_Confirm).performClick();
		logIn(open(LoginActivity.class, waitForStart(LoginActivity.class)), "account-delete@example.com", "pw-7",
				R.string.Login_Dialog_EmailPassword_Message);
	}
}
