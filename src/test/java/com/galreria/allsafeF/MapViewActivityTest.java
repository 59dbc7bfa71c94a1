/*
 * Runs the map screen for a paired couple, with the partner acting through the server. Each test
 * opens MapViewActivity from a paired intent and feeds positions through located or a simulated
 * fix. It then reads the info label, markers, dialogs, toasts and the partner's queued pushes. The
 * SOS tests walk the confirm, cancel and countdown paths and check what reached the partner. The
 * picture test goes from the chooser through the proxy activity's pick and crop to upload. Stored
 * map type, stored picture and last known fix are set before opening, since the activity reads
 * them at start.
 */
package com.galreria.allsafeF;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.galreria.allsafeF.activity.ImageProxyActivity;
import com.galreria.allsafeF.activity.MapViewActivity;
import com.galreria.allsafeF.activity.setting.MapSettingActivity;
import com.galreria.allsafeF.network.push.bean.SOSBean;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.*;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.*;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

public class MapViewActivityTest extends PairedTestCase {

	static Bitmap profile(Activity activity) {
		// Assumes the profile view holds a BitmapDrawable; any other drawable fails the cast.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ImageView_Profile)).getDrawable()).getBitmap();
	}

	static boolean sosShown(Activity activity) {
		// The SOS state shows in two places; the button's animation and the info layout's
		// selection must agree, or the test fails.
		boolean running = ((AnimationDrawable) activity.findViewById(R.id.Button_SOS).getBackground()).isRunning();
		assertEquals(running, activity.findViewById(R.id.Layout_Map_Information).isSelected());
		return running;
	}

	/** The pushes the server queued for the partner's phone. */
	JsonArray partnerPushes() throws Exception {
		// Polling with the partner's push key returns what the server holds for that phone without
		// a device receiving it.
		return partner.call("gcm/pull", "regid", partner.pushKey).getAsJsonArray("data");
	}

	@Test
	public void mapShowsBothPositionsTheDistanceAndExits() throws Exception {
		Intent intent = pairedMap("10");
		Bitmap partnerPicture = picture(Color.RED);
		partner.send("mobile/on/setpicture.php", partnerPicture);
		partner.position(37.51, 127.02, "B addr", "F");
		MapViewActivity activity = open(MapViewActivity.class, intent);
		GoogleMap map = map(activity);
		// With nothing stored, the map opens in type 1.
		assertEquals(1, map.getMapType());
		located(activity, 37.50, 127.00, "A addr");
		assertEquals("에이10\nA addr", info(activity));
		// The first marker is the user's own, and the camera is centred on it.
		Marker my = map.getMarkers().get(0);
		assertEquals("map-10a@example.com", my.getTitle());
		assertEquals(my.getPosition(), map.getCameraTarget());

		activity.findViewById(R.id.Button_GetToLocation).performClick();
		// The partner's position and picture arrive from the server, so both are polled for
		// together.
		waitUntil(() -> info(activity).equals("비10\nB addr") && profile(activity).sameAs(partnerPicture));
		Marker to = map.getMarkers().get(1);
		assertEquals("비10", to.getTitle());
		assertNear(37.51, 127.02, to.getPosition());
		// Going to the partner hides the user's own marker.
		assertFalse(my.isVisible());

		activity.getRightIcon().performClick();
		// The distance button adds a third marker between the two positions.
		Marker middle = map.getMarkers().get(2);
		// Midpoint of (37.50, 127.00) and (37.51, 127.02) is (37.505, 127.01).
		assertNear(37.505, 127.01, middle.getPosition());
		float[] meters = new float[1];
		Location.distanceBetween(37.50, 127.00, to.getPosition().latitude, to.getPosition().longitude, meters);
		String distance = DistanceUtil.getDistanceText(meters[0]);
		assertEquals("2.1Km", distance);
		int size = DisplayHelper.getDip(activity.getResources(), 20), padding = DisplayHelper.getDip(activity.getResources(), 5);
		// The label bitmap is the text width at 20 dip plus 5 dip on each side.
		assertEquals(BitmapHelper.getTextWidth(distance, size) + 2 * padding, middle.getIcon().getBitmap().getWidth());
		assertTrue(my.isVisible() && to.isVisible());
		// The line joins the two positions, own first.
		assertEquals(List.of(my.getPosition(), to.getPosition()), map.getPolylines().get(0).getPoints());

		activity.onBackPressed();
		// Back asks before leaving; confirming finishes the activity.
		assertEquals(activity.getString(R.string.MapView_Dialog_Exit), dialogMessage());
		clickDialogButton(BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mapOpensAgainWithTheStoredPictureAndAKnownFix() throws Exception {
		Intent intent = pairedMap("31");
		File file = new File(app().getFilesDir(), "profile.jpg");
		// Written as PNG under a .jpg name; the test only needs the stored path to decode back to
		// green.
		try (OutputStream out = new FileOutputStream(file)) {
			picture(Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AllSafeStorage.getInstance().setMyImage(app(), file.getPath());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(127.0);
		// A last known fix lets the activity start with a position before any update.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		MapViewActivity activity = open(MapViewActivity.class, intent);
		// The stored picture loads asynchronously, so its first pixel is polled for.
		waitUntil(() -> profile(activity).getPixel(0, 0) == Color.GREEN);
	}

	@Test
	public void storedMapTypeAndPositionsNotYetKnown() throws Exception {
		Intent intent = pairedMap("11");
		// Choosing satellite in settings is stored, and the map then opens in type 2.
		open(MapSettingActivity.class, null).findViewById(R.id.LinearLayout_Satellite).performClick();
		MapViewActivity activity = open(MapViewActivity.class, intent);
		assertEquals(2, map(activity).getMapType());

		ShadowToast.reset(); // no fix yet: distance and SOS only toast, and so does distance with one fix
		activity.getRightIcon().performClick();
		activity.findViewById(R.id.Button_SOS).performClick();
		located(activity, 37.50, 127.00, "A addr");
		activity.getRightIcon().performClick();
		// Distance and SOS with no fix, then distance with only one fix, each toast once; the last
		// asks for the current position.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.MapView_Toast_PositionNow), ShadowToast.getTextOfLatestToast());
		// None of the refused actions adds a marker.
		assertEquals(1, map(activity).getMarkers().size());
	}

	@Test
	public void sosFromTheMapReachesThePartner() throws Exception {
		MapViewActivity activity = open(MapViewActivity.class, pairedMap("20"));
		located(activity, 37.52, 127.03, "SOS addr");
		activity.findViewById(R.id.Button_SOS).performClick();
		// Pressing SOS opens a countdown dialog formatted with 10; positive sends at once.
		waitUntil(() -> string(R.string.EmergencyDialog_Message2_Format, 10).equals(dialogMessage()));
		clickDialogButton(BUTTON_POSITIVE);
		waitUntil(() -> activity.getString(R.string.MapView_Dialog_SOS_On_Success_Message).equals(dialogMessage()));
		clickDialogButton(BUTTON_POSITIVE);
		assertEquals(string(R.string.MapView_SendSOS_Format, "비20"), info(activity));
		assertTrue(sosShown(activity));
		// The partner's push starts with msgType 100 and carries the SOS address; the partner's
		// stored position has sos T.
		String push = partnerPushes().get(0).getAsString();
		assertTrue(push, push.startsWith("{\"msgType\":100,") && push.contains("\"addr\":\"SOS addr\""));
		assertTrue(partner.located().contains("\"sos\":\"T\""));

		activity.findViewById(R.id.Button_SOS).performClick();
		// A second press asks to turn SOS off, and confirming stops the animation and unselects
		// the layout.
		assertEquals(activity.getString(R.string.MapView_Dialog_SOS_Off_Message), dialogMessage());
		clickDialogButton(BUTTON_POSITIVE);
		assertFalse(sosShown(activity));
	}

	@Test
	public void sosCountdownCancelledSendsNothingAndRunOutSends() throws Exception {
		List<Thread> countdowns = new CopyOnWriteArrayList<>();
		// Each background task runs on its own recorded thread, so the test can reach the
		// countdown thread and interrupt it.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread thread = new Thread(task);
			countdowns.add(thread);
			thread.start();
		});
		MapViewActivity activity = open(MapViewActivity.class, pairedMap("21"));
		located(activity, 37.52, 127.03, "SOS addr");
		activity.findViewById(R.id.Button_SOS).performClick();
		// Negative cancels the countdown; nothing is pushed and SOS stays off.
		clickDialogButton(BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.MapView_Dialog_SOS_On_Cancel_Message), dialogMessage());
		clickDialogButton(BUTTON_POSITIVE);
		assertEquals(0, partnerPushes().size());
		assertFalse(sosShown(activity));

		activity.findViewById(R.id.Button_SOS).performClick();
		// The test takes the second recorded thread as the countdown of the second press.
		Thread countdown = countdowns.get(1);
		while (countdown.isAlive()) { // each interrupt ends one second of the countdown
			countdown.interrupt();
			// A short join keeps the loop interrupting until the thread has run through every
			// second.
			countdown.join(10);
		}
		waitUntil(() -> activity.getString(R.string.MapView_Dialog_SOS_On_Success_Message).equals(dialogMessage()));
		// Running the countdown out sends exactly one push and sets sos T.
		assertEquals(1, partnerPushes().size());
		assertTrue(partner.located().contains("\"sos\":\"T\""));
	}

	@Test
	public void runningMapShowsANewSosIntentAndReleasesTheLocationAtDestroy() throws Exception {
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		ActivityController<MapViewActivity> controller = Robolectric.buildActivity(MapViewActivity.class).setup();
		MapViewActivity activity = controller.get();
		// The activity registers itself for location updates once set up.
		assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(activity));
		SOSBean sos = new Gson().fromJson(PushAndRecordTest.SOS, SOSBean.class);
		// The SOS bean is parsed from the JSON used by the push tests, so the screen shows what a
		// pushed SOS carries.
		controller.pause().newIntent(new Intent(app(), MapViewActivity.class).putExtra(MapViewActivity.EXTRA_TYPE, MapViewActivity.TYPE_SOS_RECEIVE)
				.putExtra(MapViewActivity.EXTRA_SOS_BEAN, sos)).resume(); // paused around the new intent, as the system does
		shadowOf(Looper.getMainLooper()).idle();
		// The bean gives an empty name and the address "Push addr", and SOS is shown.
		assertEquals(string(R.string.MapView_ReceiveSOS_Format, "", "Push addr"), info(activity));
		assertTrue(sosShown(activity));
		// Destroy must remove the activity as a location listener.
		controller.pause().stop().destroy();
		assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(activity));
	}

	@Test
	public void positionIsSentWhenTheGeocoderAnswersNull() throws Exception {
		MapViewActivity activity = open(MapViewActivity.class, pairedMap("32"));
		// The geocoder now answers null for the address.
		DeviceGeocoder.address = null;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(37.5);
		location.setLongitude(127.5);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// The info shows the name with an empty address line, and the position still reaches the
		// server with sos F and longitude 127.5.
		waitUntil(() -> info(activity).equals("에이32\n") && partner.located().contains("\"sos\":\"F\",\"lon\":\"127.5"));
	}

	@Test
	public void profilePictureFromTheGalleryIsUploadedAndShown() throws Exception {
		MapViewActivity activity = open(MapViewActivity.class, pairedMap("30"));
		located(activity, 37.5, 127.0, "A addr");
		ShadowActivity.IntentForResult proxyStart = null;
		// The dialog item is the type minus one; the loop ends with the gallery start kept in
		// proxyStart.
		for (int type : new int[] { ImageProxyActivity.TYPE_CAMERA, ImageProxyActivity.TYPE_GALLERY }) { // items 1, 0
			activity.findViewById(R.id.ImageView_Profile).performClick();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(type - 1);
			proxyStart = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(type, proxyStart.intent.getIntExtra(ImageProxyActivity.EXTRA_PICK_TYPE, -1));
		}
		ImageProxyActivity cancelled = open(ImageProxyActivity.class, proxyStart.intent);
		// Cancelling the pick finishes the proxy with RESULT_CANCELED and no file.
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

		ImageProxyActivity proxy = open(ImageProxyActivity.class, proxyStart.intent);
		Intent pick = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri chosen = Uri.parse("content://media/external/images/media/7");
		shadowOf(proxy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		// A picked image is passed on to a crop request for the same Uri.
		Intent crop = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(chosen, crop.getData());
		Bitmap cropped = picture(Color.BLUE);
		// The crop returns its bitmap in the "data" extra; the proxy saves it and returns the file
		// path.
		shadowOf(proxy).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(proxy.isFinishing());
		Intent result = shadowOf(proxy).getResultIntent();
		String path = result.getStringExtra(ImageProxyActivity.EXTRA_RETURN_FILE_NAME);
		assertTrue(BitmapFactory.decodeFile(path).sameAs(cropped));

		// The upload depends on a MIME type found from the file extension, which this environment
		// lacks by default.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg"); // as on a device
		// The map activity receives the proxy's result, uploads the file, stores its path and
		// shows it.
		shadowOf(activity).receiveResult(proxyStart.intent, Activity.RESULT_OK, result);
		waitUntil(() -> activity.getString(R.string.MapView_Toast_SetPicture).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(path, AllSafeStorage.getInstance().getMyImage(app()));
		assertEquals(Color.BLUE, profile(activity).getPixel(0, 0));
		// The partner fetches the couple picture and gets back the bytes of the saved file.
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), partner.send("mobile/on/couplepicture.php", null));
	}
}
