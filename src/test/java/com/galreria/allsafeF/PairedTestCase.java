package com.galreria.allsafeF;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.galreria.allsafeF.activity.MapViewActivity;
import com.galreria.allsafeF.activity.account.ServiceConditionActivity;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.thread.ThreadPool;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The app's member paired with a partner whose phone is a second client of the server (own session
 * and push key, so the partner's pushes don't come back to this app). Bitmaps are real (PNG).
 */
@Config(shadows = PairedTestCase.DeviceGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PairedTestCase extends AppTestCase {

	/**
	 * Android's geocoder as a device with a geocoding service serves it: every point gets the
	 * address last set (Robolectric's own keeps a list per instance; the app makes one per lookup).
	 */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		static volatile String address = "";

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address result = new Address(Locale.KOREA);
			result.setAddressLine(0, address);
			return Collections.singletonList(result);
		}
	}

	/** The partner's phone. */
	protected static final class Partner {
		final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		final String name, pushKey;

		Partner(String id, String phone, String partnerPhone) throws Exception {
			name = "비" + id;
			pushKey = "i5-device-" + id;
			String email = "i5-" + id + "b@example.com";
			call("mobile/regist.php", "userid", email, "password", "pw", "username", name, "device", "A", "pushkey", pushKey);
			call("mobile/login.php", "userid", email, "password", "pw", "device", "A", "pushkey", pushKey);
			call("mobile/on/pairing.php", "usernumber", phone, "couplenumber", partnerPhone);
		}

		JsonObject call(String path, String... params) throws Exception {
			StringBuilder query = new StringBuilder("?");
			for (int i = 0; i < params.length; i += 2) {
				query.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
			}
			return JsonParser.parseString(new String(send(path + query, null), "UTF-8")).getAsJsonObject();
		}

		/** GET, or POST of a multipart "picture" when png is given. */
		byte[] send(String path, byte[] png) throws Exception {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.getUrl() + path));
			if (png != null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				body.write(("--i5\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"b.png\"\r\n"
						+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
				body.write(png);
				body.write("\r\n--i5--\r\n".getBytes("UTF-8"));
				request.header("Content-Type", "multipart/form-data; boundary=i5").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
			}
			return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		}

		/** The partner reports a position; sos "T" sends an SOS to the app's member. */
		void position(double lat, double lon, String addr, String sos) throws Exception {
			call("mobile/on/position_set.php", "lat", String.valueOf(lat), "lon", String.valueOf(lon), "addr", addr, "desc", addr, "sos", sos);
		}

		/** What the partner's "get partner location" answers. */
		JsonObject located() throws Exception {
			JsonObject reply = call("mobile/on/position_couple.php");
			return reply.has("data") ? reply.getAsJsonObject("data") : new JsonObject();
		}
	}

	protected Partner partner;

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signs the member up and pairs through the app's screens; returns the intent that opens the map. */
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

	/** Android's location service reports a fix, which the geocoder names addr. */
	protected static void fix(double lat, double lon, String addr) {
		DeviceGeocoder.address = addr;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** A fix on the open map, waited for until the partner sees it and the app has its reply. */
	protected void located(MapViewActivity activity, double lat, double lon, String addr) throws Exception {
		fix(lat, lon, addr);
		waitUntil(() -> info(activity).endsWith(addr) && partner.located().toString().contains(addr));
		assertEquals("F", partner.located().get("sos").getAsString());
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
		assertEquals(lat, actual.latitude, 1e-5);
		assertEquals(lon, actual.longitude, 1e-5);
	}

	protected static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	protected static String string(int id, Object... args) {
		return String.format(app().getString(id), args);
	}
}
