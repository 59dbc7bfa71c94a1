package com.galreria.allsafeF;

import static org.junit.Assert.assertEquals;

import com.galreria.allsafeF.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTestCase {

	@Test
	public void confirmWithEmptyEmailShowsEmailDialog() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.Button_Confirm).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Login_Dialog_Email_Message), dialogMessage());
	}
}
