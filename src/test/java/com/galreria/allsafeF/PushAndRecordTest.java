/*
 * Covers SOS and pairing pushes and the location and SOS record screens. deliver calls the GCM
 * service's onMessage on its own thread group, so a test can wait for all work the push starts.
 * Notifications, broadcasts, and the tap intent are read back through Robolectric shadows. The map
 * tests start from pairedMap and have the Partner send positions; the record tests then open
 * LocationSOSRecordActivity pages and follow a row back to the map. receiveSosBroadcasts counts
 * from the start of the test, so its totals add up across steps.
 */
package com.galreria.allsafeF;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.galreria.allsafeF.activity.*;
import com.galreria.allsafeF.activity.bean.HistoryBean;
import com.galreria.allsafeF.activity.setting.LocationSOSRecordActivity;
import com.galreria.allsafeF.network.push.bean.SOSBean;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.StringHelper;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushAndRecordTest extends PairedTestCase {

	/**
	 * msgType 100 matches the notification id checked below, and the location's addr "Push addr"
	 * is what the tap intent must carry.
	 */
	static final String SOS = "{'msgType':100,'message':'SOS','data':{'user':{'name':'비'},'location':{'addr':'Push addr','lat':'37.55','lon':'127.06'}}}";

	/** Hands a push to the app's GCM service as GCM does; returns the thread group its work runs in. */
	static ThreadGroup deliver(GCMIntentService service, String json) {
		// Threads started from the new thread join its group by default, so activeCount() reaching
		// 0 means the push's work is over.
		ThreadGroup group = new ThreadGroup("push");
		new Thread(group, () -> service.onMessage(app(), new Intent().putExtra(GCMIntentService.EXTRA_MESSAGE, json))).start();
		return group;
	}

	static long receiveSosBroadcasts() {
		// Counts every ACTION_RECEIVE_SOS broadcast the application has sent so far in the test.
		return shadowOf((Application) app()).getBroadcastIntents().stream().filter(i -> DEFINE.ACTION_RECEIVE_SOS.equals(i.getAction())).count();
	}

	@Test
	public void partnersSosPushTurnsTheOpenMapToTheSosViewAndIsRecorded() throws Exception {
		// pairedMap("40") names the partner "비40", which the info text below contains.
		MapViewActivity activity = open(MapViewActivity.class, pairedMap("40"));
		// only senders that hold the app's own signature permission reach the map's SOS receiver
		for (ShadowApplication.Wrapper receiver : shadowOf((Application) app()).getRegisteredReceivers()) {
			if (receiver.intentFilter.hasAction(DEFINE.ACTION_RECEIVE_SOS)) {
				assertEquals(Manifest.permission.SOS_BROADCAST, receiver.broadcastPermission);
			}
		}
		// Flag "T" marks this position as SOS, unlike the "F" fix in the records test, which lands
		// in the requested list.
		partner.position(37.53, 127.04, "SOS from B", "T");
		waitUntil(() -> info(activity).equals(string(R.string.MapView_ReceiveSOS_Format, "비40", "SOS from B")));
		// The partner's marker is the first one, and the camera is moved onto it.
		Marker to = map(activity).getMarkers().get(0);
		assertEquals("SOS from B", to.getTitle());
		assertNear(37.53, 127.04, to.getPosition());
		assertEquals(to.getPosition(), map(activity).getCameraTarget());
		assertTrue(activity.findViewById(R.id.Layout_Map_Information).isSelected());

		LocationSOSRecordActivity records = open(LocationSOSRecordActivity.class, null);
		// Page 1 holds SOS records and page 0 requested locations; the wait needs one SOS row and
		// the empty image shown on page 0.
		ListView sos = records(records, 1);
		waitUntil(() -> sos.getAdapter().getCount() == 1 && emptyImage(records(records, 0)) == View.VISIBLE);
		MapViewActivity view = openFirst(sos, MapViewActivity.TYPE_VIEW_SOS);
		assertEquals("SOS from B", map(view).getMarkers().get(0).getTitle());
		assertTrue(view.findViewById(R.id.Layout_Map_Information).isSelected());
	}

	@Test
	public void tappedSosNotificationOpensTheSosViewAfterTheLocationConsent() throws Exception {
		pairedMap("41"); // signed up and paired through the screens: the location consent was never asked
		partner.position(37.53, 127.04, "Tapped SOS", "T");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		// The SOS notification uses id 100, the push's msgType.
		waitUntil(() -> notifications.getNotification(100) != null);
		Intent tap = shadowOf(notifications.getNotification(100).contentIntent).getSavedIntent();
		// The tap intent opens the login screen; window focus is given so it goes on to the
		// consent dialog.
		Robolectric.buildActivity(LoginActivity.class, tap).setup().windowFocusChanged(true);
		waitUntil(() -> app().getString(R.string.Login_Dialog_Location_Message).equals(dialogMessage()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		MapViewActivity map = open(MapViewActivity.class, waitForStart(MapViewActivity.class));
		assertEquals(string(R.string.MapView_ReceiveSOS_Format, "비41", "Tapped SOS"), info(map));
	}

	@Test
	public void pushNotificationsFollowTheStepAndTheSosNotificationMode() throws Exception {
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);
		// With no step stored the push is dropped: no notification and no broadcast after its
		// threads end.
		assertEquals(AllSafeStorage.Step.NONE, AllSafeStorage.getInstance().getStep(app())); // none stored (and the storage loaded)
		ThreadGroup ignored = deliver(service, SOS);
		waitUntil(() -> ignored.activeCount() == 0);
		assertEquals(0, notifications.size());
		assertEquals(0, receiveSosBroadcasts());

		AllSafeStorage.getInstance().setStep(app(), AllSafeStorage.Step.SERVICE_COMPLETE);
		Uri siren = Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.siren);
		// Each mode is two characters, vibrate then sound: "01" gives the siren and no vibration,
		// "10" vibration and no sound.
		for (String mode : new String[] { "11", "01", "10", "00" }) {
			AllSafeStorage.getInstance().setSOSNoti(app(), mode);
			// Clearing first lets the wait below see this delivery's notification, not the
			// previous mode's.
			manager.cancelAll();
			deliver(service, SOS);
			waitUntil(() -> notifications.getNotification(100) != null);
			Notification notification = notifications.getNotification(100);
			assertEquals(mode, mode.charAt(1) == '1' ? siren : null, notification.sound);
			assertEquals(mode, mode.charAt(0) == '1', (notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
		}
		// Only the four deliveries made at SERVICE_COMPLETE broadcast; the one at NONE did not.
		assertEquals(4, receiveSosBroadcasts());
		Intent tap = shadowOf(notifications.getNotification(100).contentIntent).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(100, tap.getIntExtra(LoginActivity.EXTRA_PUSH_TYPE, -1));
		assertEquals("Push addr", ((SOSBean) tap.getSerializableExtra(LoginActivity.EXTRA_PUSH_DATA)).data.location.addr);

		// A pairing push (msgType 101) posts notification 101 and sends no SOS broadcast, so the
		// count stays 4.
		deliver(service, "{'msgType':101,'message':'Pair','data':{'user':{'name':'비'}}}");
		waitUntil(() -> notifications.getNotification(101) != null);
		assertEquals(101, shadowOf(notifications.getNotification(101).contentIntent).getSavedIntent().getIntExtra(LoginActivity.EXTRA_PUSH_TYPE, -1));
		assertEquals(4, receiveSosBroadcasts());
	}

	static ListView records(LocationSOSRecordActivity activity, int page) {
		// Pages are found under the tag FragmentPagerAdapter gives them, "android:switcher:" +
		// pager id + ":" + position.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(R.id.ListView);
	}

	static int emptyImage(ListView list) {
		// The empty image sits beside the list in the list's parent.
		return ((View) list.getParent()).findViewById(R.id.ImageView_Empty).getVisibility();
	}

	/** Taps the first record and opens the map it starts. */
	static MapViewActivity openFirst(ListView list, int type) throws Exception {
		shadowOf(list).performItemClick(0);
		Intent intent = waitForStart(MapViewActivity.class);
		assertEquals(type, intent.getIntExtra(MapViewActivity.EXTRA_TYPE, -1));
		return open(MapViewActivity.class, intent);
	}

	@Test
	public void recordsListTheRequestedLocationAndOpenItOnTheMap() throws Exception {
		Robolectric.buildActivity(LocationSOSRecordActivity.class).setup().pause().stop().destroy(); // left before its replies, which are dropped
		Intent intent = pairedMap("50");
		partner.position(37.54, 127.05, "Record addr", "F");
		MapViewActivity map = open(MapViewActivity.class, intent);
		map.findViewById(R.id.Button_GetToLocation).performClick();
		// Asking for the partner's location shows the partner's name, a newline, and the address
		// the partner gave.
		waitUntil(() -> info(map).equals("비50\nRecord addr"));

		// turned before the first replies: the system makes the pages anew, and the old pages' replies are dropped
		LocationSOSRecordActivity activity = Robolectric.buildActivity(LocationSOSRecordActivity.class).setup().recreate().get();
		ListView requested = records(activity, 0), sos = records(activity, 1);
		waitUntil(() -> requested.getAdapter().getCount() == 1 && emptyImage(sos) == View.VISIBLE);
		HistoryBean record = (HistoryBean) requested.getAdapter().getItem(0);
		String date = StringHelper.getStringToDate(record.datetime);
		View row = requested.getAdapter().getView(0, null, requested);
		// Compared as digits only: id "50" makes the partner "010-550-0002", so "0105500002".
		assertEquals("0105500002", ((TextView) row.findViewById(R.id.TextView_PhoneNumber)).getText().toString().replaceAll("\\D", ""));
		assertEquals(date, ((TextView) row.findViewById(R.id.TextView_Date)).getText().toString());
		assertEquals("Record addr", ((TextView) row.findViewById(R.id.TextView_Address)).getText().toString());

		TabHost tabs = activity.findViewById(R.id.tabHost);
		ViewPager pager = activity.findViewById(R.id.pager);
		// Tabs and pager follow each other both ways: a tab change moves the pager, and a page
		// change moves the tab.
		tabs.setCurrentTab(1);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, tabs.getCurrentTab());

		MapViewActivity view = openFirst(requested, MapViewActivity.TYPE_VIEW_NORMAL);
		assertEquals(date, ((TextView) view.findViewById(R.id.top_title)).getText().toString());
		assertEquals("Record addr", info(view));
		assertNear(37.54, 127.05, map(view).getMarkers().get(0).getPosition());
		// A record opened as TYPE_VIEW_NORMAL shows its date as the title and hides the bottom
		// bar.
		assertEquals(View.GONE, view.findViewById(R.id.Layout_Bottom).getVisibility());
	}
}
