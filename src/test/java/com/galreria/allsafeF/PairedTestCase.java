/*
 * Builds a paired account for the map tests. pairedMap creates a Partner, signs the app's user up,
 * and pairs the two through the screens. It lets the partner's phone pull the pairing push, then
 * presses through the condition screen to the map. located feeds a GPS fix through the shadow
 * LocationManager and waits until both the screen and the partner see it. DeviceGeocoder reads one
 * static address, which located sets before each fix, so every geocoder instance answers alike.
 * located reads partner, so pairedMap must run first.
 */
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

import java.lang.reflect.Field;
import java.net.*;
import java.util.*;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;

/** The app's member, paired with a partner whose phone is a second client of the server (own session and push key). */
@Config(shadows = PairedTestCase.DeviceGeocoder.class)
public abstract class PairedTestCase extends AppTestCase {

	/** A device's geocoder: names every point, or answers null while the address is null (Robolectric's answers per instance; the app makes one per lookup). */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Volatile so that a write from the test thread is seen by whichever thread calls the
		 * geocoder; it starts as a non-null line, so by default every lookup returns one Address.
		 */
		static volatile String address = "";

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// The Address is built even when null is returned; only the list it goes into depends
			// on the address.
			Address result = new Address(Locale.KOREA);
			result.setAddressLine(0, address);
			// A null address yields a null list, as a geocoder that finds nothing; otherwise
			// one-element list, and max is never consulted.
			return address == null ? null : List.of(result);
		}
	}

	/**
	 * Assigned by pairedMap and null until then.
	 */
	protected Partner partner;

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signs up and pairs through the app's screens; returns the map's intent. */
	protected Intent pairedMap(String id) throws Exception {
		// With id "40" the app's user gets "010-540-0001" and the partner "010-540-0002", so each
		// id gives its own pair of numbers on the shared server.
		String my = "010-5" + id + "-0001", to = "010-5" + id + "-0002";
		// The two numbers are given in the reverse order of pair(my, to) below, so each side names
		// the other.
		partner = new Partner("map-" + id + "b@example.com", "비" + id, to, my);
		signUp("map-" + id + "a@example.com", "에이" + id, "pw");
		pair(my, to);
		partner.call("gcm/pull", "regid", partner.pushKey); // the partner's phone takes the pairing push
		ServiceConditionActivity condition = open(ServiceConditionActivity.class, null);
		// The click waits until the screen's reply has stored the partner's name, so it acts on a
		// completed pairing.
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
		// Both conditions must hold: the info line ends with the geocoded address, and the
		// partner's located() text has sos F and the longitude as Java prints it; for lon 127.06
		// it must contain "\"sos\":\"F\",\"lon\":\"127.06".
		waitUntil(() -> info(activity).endsWith(addr) && partner.located().contains("\"sos\":\"F\",\"lon\":\"" + lon));
		// workThreadCount is private, so it is read by reflection; waiting for zero keeps the next
		// step from racing requests still in flight.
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
		// A tolerance of 1e-5 degrees absorbs rounding between the double sent and the LatLng the
		// map keeps.
		Assert.assertEquals(lat, actual.latitude, 1e-5);
		Assert.assertEquals(lon, actual.longitude, 1e-5);
	}

	protected static Bitmap picture(int color) {
		Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	protected static String string(int id, Object... args) {
		// The string resource serves as a java.util.Formatter pattern in the default locale.
		return String.format(app().getString(id), args);
	}
}
