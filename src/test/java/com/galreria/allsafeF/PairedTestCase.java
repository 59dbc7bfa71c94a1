package com.galreria.allsafeF;

import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.Bitmap;
import android.location.*;
import android.widget.TextView;

import com.galreria.allsafeF.activity.MapViewActivity;
import com.galreria.allsafeF.activity.account.ServiceConditionActivity;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.thread.ThreadPool;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.*;
import java.net.http.*;
import java.util.*;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;

/** The app's member, paired with a partner whose phone is a second client of the server (own session and push key). */
@Config(shadows = PairedTestCase.DeviceGeocoder.class)
public abstract class PairedTestCase extends AppTestCase {

	/** A device's geocoder: names every point (Robolectric's answers per instance; the app makes one per lookup). */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		static volatile String address = "";

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address result = new Address(Locale.KOREA);
			result.setAddressLine(0, address);
			return List.of(result);
		}
	}

	/** The partner's phone. */
	protected static final class Partner {
		final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		final String pushKey;

		Partner(String id, String phone, String partnerPhone) throws Exception {
			pushKey = "i5-device-" + id;
			String email = "i5-" + id + "b@example.com";
			call("mobile/regist.php", "userid", email, "password", "pw", "username", "비" + id, "pushkey", pushKey);
			call("mobile/login.php", "userid", email, "password", "pw", "pushkey", pushKey);
			call("mobile/on/pairing.php", "usernumber", phone, "couplenumber", partnerPhone);
		}

		JsonObject call(String path, String... params) throws Exception {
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
				body.write("--i5\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"b.png\"\r\n\r\n".getBytes());
				picture.compress(Bitmap.CompressFormat.PNG, 100, body);
				body.write("\r\n--i5--\r\n".getBytes());
				request.header("Content-Type", "multipart/form-data; boundary=i5").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
			}
			return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		}

		void position(double lat, double lon, String addr, String sos) throws Exception {
			call("mobile/on/position_set.php", "lat", "" + lat, "lon", "" + lon, "addr", addr, "desc", addr, "sos", sos);
		}

		/** The reply to the partner's "get partner location". */
		String located() throws Exception {
			return call("mobile/on/position_couple.php").toString();
		}
	}

	protected Partner partner;

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signs up and pairs through the app's screens; returns the map's intent. */
	protected Intent pairedMap(String id) throws Exception {
		String my = "010-5" + id + "-0001", to = "010-5" + id + "-0002";
		partner = new Partner(id, to, my);
		signUp("i5-" + id + "a@example.com", "에이" + id, "pw");
		pair(my, to);
		partner.call("gcm/pull", "regid", partner.pushKey); // the partner's phone takes the pairing push
		ServiceConditionActivity condition = open(ServiceConditionActivity.class, null);
		waitUntil(() -> !AllSafeStorage.getInstance().getCoupleName(app()).isEmpty());
		condition.findViewById(R.id.Button_Action).performClick();
		return waitForStart(MapViewActivity.class);
	}

	/** A location fix on the open map, until the partner sees it (sos F) and the app's network threads are idle. */
	protected void located(MapViewActivity activity, double lat, double lon, String addr) throws Exception {
		DeviceGeocoder.address = addr;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		waitUntil(() -> info(activity).endsWith(addr) && partner.located().contains("\"sos\":\"F\",\"lon\":\"" + lon));
		Field busy = ThreadPool.class.getDeclaredField("workThreadCount");
		busy.setAccessible(true);
		waitUntil(() -> busy.getInt(ThreadPool.getInstance()) == 0);
	}

	protected static GoogleMap map(MapViewActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.GoogleMap)).getMap();
	}

	protected static String info(MapViewActivity activity) {
		return ((TextView) activity.findViewById(R.id.TextView_Information1)).getText().toString();
	}

	protected static void assertNear(double lat, double lon, LatLng actual) {
		Assert.assertEquals(lat, actual.latitude, 1e-5);
		Assert.assertEquals(lon, actual.longitude, 1e-5);
	}

	protected static Bitmap picture(int color) {
		Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	protected static String string(int id, Object... args) {
		return String.format(app().getString(id), args);
	}
}
