package com.galreria.allsafeF;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.galreria.allsafeF.activity.ImageProxyActivity;
import com.galreria.allsafeF.activity.MapViewActivity;
import com.galreria.allsafeF.activity.setting.MapSettingActivity;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.BitmapHelper;
import com.galreria.allsafeF.util.DisplayHelper;
import com.galreria.allsafeF.util.DistanceUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MapViewActivityTest extends PairedTestCase {

	/** The device's media store, as far as starting a capture goes: it scans the file the capture is to fill. */
	public static class MediaStoreProvider extends ContentProvider {
		static final Uri ENTRY = Uri.parse("content://media/external/images/media/8");
		static volatile String scanned;

		@Override public boolean onCreate() { return true; }
		@Override public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, ENTRY);
			return out;
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static Bitmap picture(int color) {
		Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	static Bitmap profile(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ImageView_Profile)).getDrawable()).getBitmap();
	}

	static AnimationDrawable sosAnimation(Activity activity) {
		return (AnimationDrawable) activity.findViewById(R.id.Button_SOS).getBackground();
	}

	/** The SOS pushes the server queued for the partner's phone. */
	JsonArray partnerPushes() throws Exception {
		return partner.call("gcm/pull", "regid", partner.pushKey).getAsJsonArray("data");
	}

	@Test
	public void mapShowsBothPositionsTheDistanceAndExits() throws Exception {
		Intent intent = pairedMap("10");
		Bitmap partnerPicture = picture(Color.RED);
		partner.send("mobile/on/setpicture.php", png(partnerPicture));
		partner.position(37.51, 127.02, "B addr", "F");
		MapViewActivity activity = open(MapViewActivity.class, intent);
		GoogleMap map = map(activity);
		assertEquals(1, map.getMapType());

		located(activity, 37.50, 127.00, "A addr");
		assertEquals("에이10\nA addr", info(activity));
		Marker my = map.getMarkers().get(0);
		assertEquals("i5-10a@example.com", my.getTitle());
		assertEquals(my.getPosition(), map.getCameraTarget());

		activity.findViewById(R.id.Button_GetToLocation).performClick();
		waitUntil(() -> info(activity).equals("비10\nB addr") && profile(activity).sameAs(partnerPicture));
		Marker to = map.getMarkers().get(1);
		assertEquals("비10", to.getTitle());
		assertNear(37.51, 127.02, to.getPosition());
		assertFalse(my.isVisible());

		activity.getRightIcon().performClick();
		Marker middle = map.getMarkers().get(2);
		assertNear(37.505, 127.01, middle.getPosition());
		assertEquals(middle.getPosition(), map.getCameraTarget());
		float[] meters = new float[1];
		Location.distanceBetween(37.50, 127.00, to.getPosition().latitude, to.getPosition().longitude, meters);
		String distance = DistanceUtil.getDistanceText(meters[0]);
		assertEquals("2.1Km", distance);
		int size = DisplayHelper.getDip(activity.getResources(), 20), padding = DisplayHelper.getDip(activity.getResources(), 5);
		assertEquals(BitmapHelper.getTextWidth(distance, size) + 2 * padding, middle.getIcon().getBitmap().getWidth());
		assertTrue(my.isVisible() && to.isVisible());
		Polyline line = map.getPolylines().get(0);
		assertEquals(List.of(my.getPosition(), to.getPosition()), line.getPoints());

		activity.onBackPressed();
		assertEquals(activity.getString(R.string.MapView_Dialog_Exit), dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mapTypeAndPositionsNotYetKnown() throws Exception {
		Intent intent = pairedMap("11");
		MapSettingActivity setting = open(MapSettingActivity.class, null);
		setting.findViewById(R.id.LinearLayout_Satellite).performClick();
		MapViewActivity activity = open(MapViewActivity.class, intent);
		assertEquals(2, map(activity).getMapType());

		// no fix yet: the distance button and the SOS button only toast
		ShadowToast.reset();
		activity.getRightIcon().performClick();
		activity.findViewById(R.id.Button_SOS).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.MapView_Toast_PositionNow), ShadowToast.getTextOfLatestToast());

		// the partner has no position yet: the server's message, and still no distance
		located(activity, 37.50, 127.00, "A addr");
		activity.findViewById(R.id.Button_GetToLocation).performClick();
		waitUntil(() -> "No position yet".equals(dialogMessage()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		activity.getRightIcon().performClick();
		assertEquals(1, map(activity).getMarkers().size());
	}

	@Test
	public void sosFromTheMapReachesThePartner() throws Exception {
		MapViewActivity activity = open(MapViewActivity.class, pairedMap("20"));
		located(activity, 37.52, 127.03, "SOS addr");

		activity.findViewById(R.id.Button_SOS).performClick();
		waitUntil(() -> string(R.string.EmergencyDialog_Message2_Format, 10).equals(dialogMessage()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> activity.getString(R.string.MapView_Dialog_SOS_On_Success_Message).equals(dialogMessage()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(string(R.string.MapView_SendSOS_Format, "비20"), info(activity));
		assertTrue(activity.findViewById(R.id.Layout_Map_Information).isSelected());
		assertTrue(sosAnimation(activity).isRunning());

		JsonObject push = JsonParser.parseString(partnerPushes().get(0).getAsString()).getAsJsonObject();
		assertEquals(100, push.get("msgType").getAsInt());
		assertEquals("SOS addr", push.getAsJsonObject("data").getAsJsonObject("location").get("addr").getAsString());
		assertEquals("T", partner.located().get("sos").getAsString());

		activity.findViewById(R.id.Button_SOS).performClick();
		assertEquals(activity.getString(R.string.MapView_Dialog_SOS_Off_Message), dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(sosAnimation(activity).isRunning());
		assertFalse(activity.findViewById(R.id.Layout_Map_Information).isSelected());
	}

	@Test
	public void sosCountdownCancelledSendsNothingAndRunningOutSends() throws Exception {
		List<Thread> countdowns = new CopyOnWriteArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread thread = new Thread(task);
			countdowns.add(thread);
			thread.start();
		});
		MapViewActivity activity = open(MapViewActivity.class, pairedMap("21"));
		located(activity, 37.52, 127.03, "SOS addr");

		activity.findViewById(R.id.Button_SOS).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.MapView_Dialog_SOS_On_Cancel_Message), dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, partnerPushes().size());
		assertEquals("F", partner.located().get("sos").getAsString());

		activity.findViewById(R.id.Button_SOS).performClick();
		Thread countdown = countdowns.get(1);
		while (countdown.isAlive()) { // each interrupt ends one second of the countdown
			countdown.interrupt();
			countdown.join(10);
		}
		waitUntil(() -> activity.getString(R.string.MapView_Dialog_SOS_On_Success_Message).equals(dialogMessage()));
		assertEquals(1, partnerPushes().size());
		assertEquals("T", partner.located().get("sos").getAsString());
	}

	@Test
	public void profilePictureFromTheGalleryIsUploadedAndShown() throws Exception {
		MapViewActivity activity = open(MapViewActivity.class, pairedMap("30"));
		located(activity, 37.5, 127.0, "A addr");
		activity.findViewById(R.id.ImageView_Profile).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult proxyStart = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ImageProxyActivity.class.getName(), proxyStart.intent.getComponent().getClassName());

		ImageProxyActivity proxy = open(ImageProxyActivity.class, proxyStart.intent);
		Intent pick = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri chosen = Uri.parse("content://media/external/images/media/7");
		shadowOf(proxy).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		Intent crop = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(chosen, crop.getData());
		Bitmap cropped = picture(Color.BLUE);
		shadowOf(proxy).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(proxy.isFinishing());
		Intent result = shadowOf(proxy).getResultIntent();
		String path = result.getStringExtra(ImageProxyActivity.EXTRA_RETURN_FILE_NAME);
		assertTrue(BitmapFactory.decodeFile(path).sameAs(cropped));

		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg"); // as on a device
		shadowOf(activity).receiveResult(proxyStart.intent, Activity.RESULT_OK, result);
		waitUntil(() -> activity.getString(R.string.MapView_Toast_SetPicture).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(path, AllSafeStorage.getInstance().getMyImage(app()));
		assertEquals(Color.BLUE, profile(activity).getPixel(0, 0));
		byte[] seen = partner.send("mobile/on/couplepicture.php", null);
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), seen);
	}

	@Test
	public void cameraCaptureIsCroppedAndACancelledPickReturnsNothing() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		MapViewActivity activity = open(MapViewActivity.class, pairedMap("31"));
		located(activity, 37.5, 127.0, "A addr");
		activity.findViewById(R.id.ImageView_Profile).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ImageProxyActivity.TYPE_CAMERA, start.getIntExtra(ImageProxyActivity.EXTRA_PICK_TYPE, -1));

		ImageProxyActivity proxy = open(ImageProxyActivity.class, start);
		Intent capture = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
		assertEquals(MediaStoreProvider.ENTRY, capture.getParcelableExtra("output"));
		File shot = new File(MediaStoreProvider.scanned);
		Files.write(shot.toPath(), png(picture(Color.GREEN)));
		shadowOf(proxy).receiveResult(capture, Activity.RESULT_OK, null);
		Intent crop = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(shot), crop.getData());
		shadowOf(proxy).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture(Color.GREEN)));
		assertFalse(shot.exists());
		assertEquals(Activity.RESULT_OK, shadowOf(proxy).getResultCode());

		ImageProxyActivity cancelled = open(ImageProxyActivity.class, start.putExtra(ImageProxyActivity.EXTRA_PICK_TYPE, 1));
		Intent pick = shadowOf(cancelled).getNextStartedActivityForResult().intent;
		shadowOf(cancelled).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}
}
