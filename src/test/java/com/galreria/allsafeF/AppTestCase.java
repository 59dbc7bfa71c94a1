package com.galreria.allsafeF;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.CookieHelper;
import com.galreria.allsafeF.util.TelephonyHelper;
import com.galreria.allsafeF.util.ToastHelper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.AllSafeServer;

/**
 * Runs each test against one replacement server for the whole run (Network.IF is fixed when it
 * first loads) and resets the app's singletons, which keep the first context they see.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static AllSafeServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = AllSafeServer.start(0);
		}
		System.setProperty("allsafe.url", server.getUrl());
	}

	@Before
	public void resetSingletons() throws Exception {
		for (Class<?> singleton : new Class<?>[] { AllSafeStorage.class, ToastHelper.class, CookieHelper.class, TelephonyHelper.class }) {
			Field field = singleton.getDeclaredField("INSTANCE");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Idles the main looper until the condition holds, for replies that come back on other threads. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	protected static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? null : ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}
}
