/*
 * Base class for the app's Robolectric tests. One test server is started per JVM, and its URL is
 * published as the allsafe.url property. Before every test the app's cached singletons are set to
 * null by reflection, so each test rebuilds them with its own application. The helpers drive
 * screens the way a user does, by typing and clicking, and they idle the main looper while waiting
 * for work that finishes on other threads. Partner acts as a second phone that talks to the same
 * server through the JDK HTTP client.
 */
package com.galreria.allsafeF;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galreria.allsafeF.activity.account.AccountConditionActivity;
import com.galreria.allsafeF.activity.account.AccountCreateActivity;
import com.galreria.allsafeF.activity.account.ServiceCertificationActivity;
import com.galreria.allsafeF.activity.account.ServiceConditionActivity;

import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.CookieHelper;
import com.galreria.allsafeF.util.TelephonyHelper;
import com.galreria.allsafeF.util.ToastHelper;
import com.midatro.bluetooth.storage.BluetoothStorage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import server.AllSafeServer;

/**
 * Runs each test against one replacement server for the whole run (Network.IF is fixed when it
 * first loads) and resets the app's singletons, which keep the first context they see.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * The field is static so every test class shares one server; startServer starts it only while
	 * the field is still null.
	 */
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
		// Each listed class must declare a static field named INSTANCE; if one is missing,
		// getDeclaredField throws and every test fails.
		for (Class<?> singleton : new Class<?>[] { AllSafeStorage.class, ToastHelper.class, CookieHelper.class, TelephonyHelper.class, BluetoothStorage.class }) {
			Field field = singleton.getDeclaredField("INSTANCE");
			field.setAccessible(true);
			// The target is null because the fields are static; setting them to null drops any
			// instance built with an earlier test's context.
			field.set(null, null);
		}
	}

	/** Idles the main looper until the condition holds, for replies that come back on other threads. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Waits up to ten seconds of wall time. Each round idles the main looper so posted
		// callbacks run, checks the condition, and sleeps 20 ms so background threads can
		// progress.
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

	/** Waits for the screen to start an activity of the given class and returns its intent. */
	protected static Intent waitForStart(final Class<? extends Activity> cls) throws Exception {
		final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Intents for other classes at the head of the queue are removed one per round
				// until the wanted one reaches the head. That intent is only peeked at here and is
				// taken after the wait ends.
				Intent next = application.peekNextStartedActivity();
				if (next != null && !cls.getName().equals(next.getComponent().getClassName())) {
					application.getNextStartedActivity();
				}
				return next != null && cls.getName().equals(next.getComponent().getClassName());
			}
		});
		return application.getNextStartedActivity();
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start, post-create, resume and visible, so its
		// views are ready when it is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idling lets the click's handlers and the dialog's dismissal run before the caller
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Signs up through the sign-up screen and returns the intent it ends with. */
	protected static Intent signUp(String email, String name, String password) throws Exception {
		// Both terms boxes are ticked and both password fields match, so the first confirm goes
		// straight to the confirmation dialog, which the positive button accepts.
		AccountCreateActivity activity = open(AccountCreateActivity.class, null);
		((CheckBox) activity.findViewById(R.id.CheckBox_AccessTerm)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.CheckBox_Policy)).setChecked(true);
		type(activity, R.id.EditText_Email, email);
		type(activity, R.id.EditText_Name, name);
		type(activity, R.id.EditText_Password, password);
		type(activity, R.id.EditText_PasswordConfirm, password);
		activity.findViewById(R.id.Button_Confirm).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		return waitForStart(AccountConditionActivity.class);
	}

	/** Asks for pairing through the certification screen, as the signed-in member. */
	protected static Intent pair(String myNumber, String partnerNumber) throws Exception {
		ServiceCertificationActivity activity = open(ServiceCertificationActivity.class, null);
		type(activity, R.id.EditText_MyNumber, myNumber);
		type(activity, R.id.EditText_ToNumber, partnerNumber);
		activity.findViewById(R.id.Button_Confirm).performClick();
		return waitForStart(ServiceConditionActivity.class);
	}

	protected static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The view is looked up by the app's own R.id.message. No dialog, or a dialog without that
		// view, gives null.
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** The partner's own phone: a second client of the server, with its own session and push key. */
	protected static final class Partner {
		/**
		 * A cookie manager of its own keeps this session apart from the app's, so both members can
		 * be logged in at the same time.
		 */
		final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		final String pushKey;

		Partner(String email, String name, String phone, String partnerPhone) throws Exception {
			// Registers, logs in and requests pairing in that order, and each later call reuses
			// the cookies set earlier. The app member pairs with the two numbers swapped so the
			// two requests match.
			pushKey = "device-" + email;
			call("mobile/regist.php", "userid", email, "password", "pw", "username", name, "pushkey", pushKey);
			call("mobile/login.php", "userid", email, "password", "pw", "pushkey", pushKey);
			call("mobile/on/pairing.php", "usernumber", phone, "couplenumber", partnerPhone);
		}

		JsonObject call(String path, String... params) throws Exception {
			// Parameters come in name, value pairs, and only the values are URL-encoded. For
			// example, ("userid", "a b") gives "?userid=a+b&", keeping the trailing ampersand. An
			// odd number of arguments throws ArrayIndexOutOfBoundsException.
			StringBuilder query = new StringBuilder("?");
			for (int i = 0; i < params.length; i += 2) {
				query.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
			}
			return JsonParser.parseString(new String(send(path + query, null), "UTF-8")).getAsJsonObject();
		}

		/** GET, or POST of a multipart "picture" when one is given. */
		byte[] send(String path, Bitmap picture) throws Exception {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.getUrl() + path));
			if (picture != null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// The multipart body is written by hand around the fixed boundary, with the PNG
				// bytes placed between the part header and the closing delimiter.
				body.write("--boundary\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"b.png\"\r\n\r\n".getBytes());
				picture.compress(Bitmap.CompressFormat.PNG, 100, body);
				body.write("\r\n--boundary--\r\n".getBytes());
				request.header("Content-Type", "multipart/form-data; boundary=boundary").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
			}
			// The status code is not checked; only the body is returned.
			return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		}

		void position(double lat, double lon, String addr, String sos) throws Exception {
			// Coordinates are sent as decimal strings, so 37.5 becomes "37.5". The address is sent
			// both as addr and as desc.
			call("mobile/on/position_set.php", "lat", "" + lat, "lon", "" + lon, "addr", addr, "desc", addr, "sos", sos);
		}

		/** The reply to the partner's "get partner location". */
		String located() throws Exception {
			return call("mobile/on/position_couple.php").toString();
		}
	}
}
