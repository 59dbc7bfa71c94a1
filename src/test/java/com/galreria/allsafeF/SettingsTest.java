/*
 * Drives the settings screens. It toggles the switches in the main menu and opens each setting
 * screen from it. It sends the SOS notification mode to the server and keeps the stored mode when
 * the server refuses. It applies the satellite map type on the map's resume and checks notice
 * badges, help pages, and the version check. waitForReply waits only on the network Indicator, so
 * other dialogs don't block it. Tests that change server state restore it, so later tests see the
 * defaults.
 */
package com.galreria.allsafeF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreria.allsafeF.activity.MapViewActivity;
import com.galreria.allsafeF.activity.setting.AccountActivity;
import com.galreria.allsafeF.activity.setting.DetailViewActivity;
import com.galreria.allsafeF.activity.setting.HelpActivity;
import com.galreria.allsafeF.activity.setting.LocationSOSRecordActivity;
import com.galreria.allsafeF.activity.setting.MapSettingActivity;
import com.galreria.allsafeF.activity.setting.NoticeActivity;
import com.galreria.allsafeF.activity.setting.SOSNotiActivity;
import com.galreria.allsafeF.activity.setting.SettingMainActivity;
import com.galreria.allsafeF.activity.setting.VersionActivity;
import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.galreria.allsafeF.util.Indicator;
import com.galreria.allsafeF.util.PackageHelper;
import com.google.android.gms.maps.SupportMapFragment;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestCase {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static AllSafeStorage storage() {
		return AllSafeStorage.getInstance();
	}

	private static boolean checked(Activity activity, int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	/** Clicks a view and returns the activity it started. */
	private static Intent clickStarts(Activity activity, int id, Class<? extends Activity> cls) throws Exception {
		activity.findViewById(id).performClick();
		return waitForStart(cls);
	}

	/** Waits until the screen's network indicator is gone, that is the reply is handled. */
	private static void waitForReply() throws Exception {
		// Also passes before any dialog exists, since null is never an Indicator.
		waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof Indicator) || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void settingsMenuStoresSwitchesShowsVersionAndOpensEachScreen() throws Exception {
		SettingMainActivity settings = open(SettingMainActivity.class, null);
		// Shows "v" followed by the installed version name.
		assertEquals("v1.0.0", ((TextView) settings.findViewById(R.id.TextView_Version)).getText().toString());

		// One click each turns auto login and my location on, in both box and storage; a second
		// auto-login click turns it off in both.
		settings.findViewById(R.id.LinearLayout_AutoLogin).performClick();
		settings.findViewById(R.id.LinearLayout_MyLocation).performClick();
		assertTrue(checked(settings, R.id.CheckBox_AutoLogin) && storage().isAutoLogin(app()) && storage().isMyLocation(app()));
		settings.findViewById(R.id.LinearLayout_AutoLogin).performClick();
		assertFalse(checked(settings, R.id.CheckBox_AutoLogin) || storage().isAutoLogin(app()));

		clickStarts(settings, R.id.LinearLayout_LocationSOSRecord, LocationSOSRecordActivity.class);
		clickStarts(settings, R.id.LinearLayout_Account, AccountActivity.class);
		clickStarts(settings, R.id.LinearLayout_SOSNoti, SOSNotiActivity.class);
		clickStarts(settings, R.id.LinearLayout_MapSetting, MapSettingActivity.class);
		clickStarts(settings, R.id.LinearLayout_Notice, NoticeActivity.class);
		clickStarts(settings, R.id.LinearLayout_Help, HelpActivity.class);
		clickStarts(settings, R.id.LinearLayout_Version, VersionActivity.class);
	}

	@Test
	public void chosenSosModeReachesServerAndIsStored() throws Exception {
		signUp("settings-noti@example.com", "알림", "pw-noti");
		SOSNotiActivity noti = open(SOSNotiActivity.class, null);
		// The default mode is "11", sound and vibration.
		assertTrue(checked(noti, R.id.CheckBox_SoundVibrate)); // the default mode, 11

		noti.findViewById(R.id.LinearLayout_Vibrate).performClick();
		// Vibrate only is stored as "10", vibrate first and sound second, after the server accepts
		// it.
		waitUntil(() -> "10".equals(storage().getSOSNoti(app())));
		assertTrue(checked(noti, R.id.CheckBox_Vibrate) && !checked(noti, R.id.CheckBox_SoundVibrate));
		// The server gets vibration on and sound off, with enable "F".
		assertEquals(Map.of("enable", "F", "sound", "F", "vibration", "T"), server.getNotifyMode("settings-noti@example.com"));
	}

	@Test
	public void storedSosModeIsCheckedAndKeptWhenServerRefuses() throws Exception {
		storage().setSOSNoti(app(), "01");
		SOSNotiActivity noti = open(SOSNotiActivity.class, null); // no session: the server answers "Not logon"
		assertTrue(checked(noti, R.id.CheckBox_Sound) && !checked(noti, R.id.CheckBox_SoundVibrate));

		noti.findViewById(R.id.LinearLayout_Mute).performClick();
		waitUntil(() -> Network.NOT_LOGON.equals(dialogMessage()));
		// The refused change leaves the stored "01" unchanged.
		assertEquals("01", storage().getSOSNoti(app()));
	}

	@Test
	public void satelliteChosenInSettingsIsAppliedByTheMap() throws Exception {
		ActivityController<MapViewActivity> map = Robolectric.buildActivity(MapViewActivity.class).setup();
		SettingMainActivity settings = open(SettingMainActivity.class, clickStarts(map.get(), R.id.Button_Setting, SettingMainActivity.class));
		MapSettingActivity mapSetting = open(MapSettingActivity.class, clickStarts(settings, R.id.LinearLayout_MapSetting, MapSettingActivity.class));
		assertTrue(checked(mapSetting, R.id.CheckBox_Normal));

		mapSetting.findViewById(R.id.LinearLayout_Satellite).performClick();
		assertTrue(checked(mapSetting, R.id.CheckBox_Satellite) && !checked(mapSetting, R.id.CheckBox_Normal));
		// Satellite is stored as 2, and the map applies it when resumed.
		assertEquals(2, storage().getMapSetting(app()));

		map.pause().resume();
		SupportMapFragment fragment = (SupportMapFragment) map.get().getSupportFragmentManager().findFragmentById(R.id.GoogleMap);
		assertEquals(2, fragment.getMap().getMapType());
	}

	/** The notice list once BOARD_LIST has filled and laid it out. */
	private static ExpandableListView noticeList(Activity notices) throws Exception {
		ExpandableListView list = (ExpandableListView) notices.findViewById(R.id.ExpandableListView);
		// Three rows means the server's three notices are laid out as group rows.
		waitUntil(() -> list.getChildCount() == 3);
		return list;
	}

	@Test
	public void noticesShowDateBadgeAndBodyAndAreSeenAfterLeaving() throws Exception {
		signUp("settings-notice@example.com", "공지", "pw-notice");
		ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class).setup();
		ExpandableListView list = noticeList(controller.get());
		View newest = list.getChildAt(0);
		assertEquals("정기 점검 안내", ((TextView) newest.findViewById(R.id.TextView_Title)).getText().toString());
		// The row shows that timestamp with this pattern in the device's default zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(1393632000000L),
				((TextView) newest.findViewById(R.id.TextView_Date)).getText().toString());
		assertEquals(View.VISIBLE, newest.findViewById(R.id.ImageView_New).getVisibility());

		// Expanding group 0 inserts its body as the child row at index 1.
		list.expandGroup(0);
		waitUntil(() -> ((TextView) list.getChildAt(1).findViewById(R.id.TextView_Detail)).getText().toString()
				.startsWith("3월 1일 02:00부터"));
		// Leaving the screen stores "3" as the last notice, so on reopening every New badge is
		// INVISIBLE.
		controller.pause().stop().destroy();
		assertEquals("3", storage().getLastNotice(app()));

		ExpandableListView again = noticeList(open(NoticeActivity.class, null));
		for (int i = 0; i < 3; i++) {
			assertEquals(View.INVISIBLE, again.getChildAt(i).findViewById(R.id.ImageView_New).getVisibility());
		}
	}

	@Test
	public void helpShowsBundledTextsAndServerPages() throws Exception {
		HelpActivity help = open(HelpActivity.class, null);
		ListView list = (ListView) help.findViewById(R.id.ExpandableListView);
		// The first two items are bundled texts shown in a TextView; the last two are server HTML
		// loaded into a WebView.
		String[] expected = { "올세이프는 연결된 두 사람이", "1. 회원가입 후 내 번호와", "<h3>이용약관</h3>", "<h3>개인정보 처리방침" };
		for (int i = 0; i < 4; i++) {
			list.performItemClick(null, i, i);
			// the page loads when the window first gains focus, as it does when the screen is shown
			DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class, waitForStart(DetailViewActivity.class))
					.setup().windowFocusChanged(true).get();
			if (i < 2) {
				TextView text = (TextView) detail.findViewById(R.id.TextView_Detail);
				String start = expected[i];
				waitUntil(() -> text.getText().toString().startsWith(start));
			} else {
				WebView web = (WebView) detail.findViewById(R.id.WebView);
				waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
				assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(expected[i]));
				assertEquals(View.VISIBLE, web.getVisibility());
			}
		}
	}

	@Test
	public void versionShowsUpdateOnlyWhenServerIsNewerAndOpensMarketAndPages() throws Exception {
		ActivityController<VersionActivity> controller = Robolectric.buildActivity(VersionActivity.class).setup();
		VersionActivity version = controller.get();
		View update = version.findViewById(R.id.Button_Update);
		assertEquals("현재 버전 1.0.0", ((TextView) version.findViewById(R.id.TextView_NowVersion)).getText().toString());
		// Waits out the version check the screen makes on setup; a server version equal to the
		// installed one keeps the update button INVISIBLE.
		waitForReply();
		assertEquals(View.INVISIBLE, update.getVisibility());

		// The finally block restores "1.0.0", so later tests meet the server's usual version even
		// if the wait fails.
		server.setAndroidVersion("1.0.1");
		try {
			// Resuming makes the screen check the server version again.
			controller.pause().resume();
			waitUntil(() -> update.getVisibility() == View.VISIBLE);
		} finally {
			server.setAndroidVersion("1.0.0");
		}
		update.performClick();
		// The market intent is recorded on the application shadow.
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(DEFINE.MARKET_URI, market.getData());

		Intent term = clickStarts(version, R.id.LinearLayout_AccessTerm, DetailViewActivity.class);
		assertEquals(Network.IF.USE, term.getStringExtra(DetailViewActivity.EXTRA_RESID));
		Intent policy = clickStarts(version, R.id.LinearLayout_Policy, DetailViewActivity.class);
		assertEquals(Network.IF.PERSONAL, policy.getStringExtra(DetailViewActivity.EXTRA_RESID));
		// Only the policy page is marked for download.
		assertTrue(policy.getBooleanExtra(DetailViewActivity.EXTRA_DOWNLOAD, false));
	}

	@Test
	public void updateIsNeededOnlyForANewerServerVersion() {
		// Versions compare part by part as numbers: "1.0.10" is newer since 10 exceeds 0, and
		// "1.1" is newer at its second part though it has fewer parts.
		PackageHelper helper = new PackageHelper(app()); // installed 1.0.0
		assertFalse(helper.isUpdateNeed("1.0.0"));
		assertFalse(helper.isUpdateNeed("0.9.9"));
		assertTrue(helper.isUpdateNeed("1.0.10"));
		assertTrue(helper.isUpdateNeed("1.1"));
	}
}
