/*
 * Opens the login screen in two ways. The first starts whatever activity the launcher intent
 * names, submits a blank form, and reads the email dialog; it also checks the manifest keeps
 * backup off. The second holds the push registrar's single worker busy so registration stays
 * pending. It then reports a registration error from another thread, as the push service does, and
 * waits for the network dialog on the main thread.
 */
package com.galreria.allsafeF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.galreria.allsafeF.activity.LoginActivity;
import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTestCase {

	@Test
	public void launcherOpensLoginAndEmptyEmailShowsEmailDialog() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the launch intent, so the test follows the manifest's launcher
		// entry rather than naming an activity.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		activity.findViewById(R.id.Button_Confirm).performClick();
		assertEquals(context.getString(R.string.Login_Dialog_Email_Message), dialogMessage());
		assertEquals(0, context.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP); // the stored password stays out of backups
	}

	@Test
	public void pushRegistrationErrorFromItsOwnThreadShowsTheNetworkDialog() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CountDownLatch hold = new CountDownLatch(1); // keeps the GCM stand-in's registration pending
		// The private static executor is read by reflection so a blocking task can be queued ahead
		// of the login's registration.
		Field worker = GCMRegistrar.class.getDeclaredField("WORKER");
		worker.setAccessible(true);
		((ExecutorService) worker.get(null)).execute(() -> {
			try {
				// The task only ends on countDown; an interrupt also ends it and is ignored.
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.EditText_Email, "login-gcm@example.com");
		type(login, R.id.EditText_Password, "pw");
		login.findViewById(R.id.Button_Confirm).performClick();
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// An exception in another thread would not fail the test by itself, so it is kept in
		// failure and asserted after join.
		Thread gcm = new Thread(() -> {
			try {
				service.onError(context, "SERVICE_NOT_AVAILABLE");
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		gcm.start();
		gcm.join();
		// Released only after onError has returned, so the error arrives while registration is
		// still pending.
		hold.countDown();
		assertNull(failure.get());
		// The dialog appears later on the main thread, so it is polled for.
		waitUntil(() -> context.getString(R.string.Common_Dialog_NetworkError_Message).equals(dialogMessage()));
	}
}
