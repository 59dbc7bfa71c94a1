package com.galreria.allsafeF;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTestCase {

	@Test
	public void launcherOpensLoginAndEmptyEmailShowsEmailDialog() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		activity.findViewById(R.id.Button_Confirm).performClick();
		assertEquals(context.getString(R.string.Login_Dialog_Email_Message), dialogMessage());
	}
}
