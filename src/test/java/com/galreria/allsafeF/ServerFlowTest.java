/*
 * Signs up two accounts and pairs each with the other's number, so both sides of the pairing
 * exist. Then it logs in as the first through the login screen and accepts the location consent.
 * It ends on the map with the step stored as SERVICE_COMPLETE.
 */
package com.galreria.allsafeF;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import com.galreria.allsafeF.activity.LoginActivity;
import com.galreria.allsafeF.activity.MapViewActivity;
import com.galreria.allsafeF.storage.AllSafeStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServerFlowTest extends AppTestCase {

	@Test
	public void signedUpAccountReachesMapThroughPairing() throws Exception {
		signUp("flow-a@example.com", "에이", "pw-a");
		pair("010-1000-0001", "010-1000-0002");
		signUp("flow-b@example.com", "비", "pw-b");
		// The numbers are swapped from the first pair call, so each account names the other.
		pair("010-1000-0002", "010-1000-0001");

		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.EditText_Email, "flow-a@example.com");
		type(login, R.id.EditText_Password, "pw-a");
		login.findViewById(R.id.Button_Confirm).performClick();
		waitUntil(() -> login.getString(R.string.Login_Dialog_Location_Message).equals(dialogMessage()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForStart(MapViewActivity.class);
		assertEquals(AllSafeStorage.Step.SERVICE_COMPLETE, AllSafeStorage.getInstance().getStep(RuntimeEnvironment.getApplication()));
	}
}
