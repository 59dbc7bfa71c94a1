/*
 * Drives the watch SOS service through its life in a test environment: start and restart commands,
 * a paused main-looper clock, and a simulated GPS fix. Each test builds the service with start(),
 * reads the single open dialog through shown(), and presses its back or action button as the watch
 * would. Results that arrive off the main thread are awaited with waitUntil. Shared state is the
 * static list of open dialogs and the stored login step, so each test sets login and fix first and
 * closes leftover dialogs after. The last test checks the location listener is removed on destroy.
 */
package com.galreria.allsafeF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galreria.allsafeF.cup.CupAllSafe;
import com.galreria.allsafeF.cup.CupAllSafeControlService;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

/** The watch's SOS service, driven as the watch's manager and the watch would. */
public class CupAllSafeTest extends AppTestCase {

	/**
	 * Label text of the alert shown after a send fails; two tests poll for it after the server
	 * refuses an SOS.
	 */
	private static final String FAILED = "발송이 실패했습니다.\n실외에서 다시한번 실행해\n주시기 바랍니다";

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * The open-dialog list is static, so dialogs left by one test would make shown() count more
	 * than one in the next.
	 */
	@After
	public void closeDialogs() {
		for (ScupDialog dialog : ScupDialog.getOpenDialogs()) {
			dialog.finish();
		}
	}

	/**
	 * Advances the paused main looper's clock by ms and runs every post that falls due; idle(0)
	 * only runs work already due.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static ServiceController<CupAllSafeControlService> start() {
		// Start id 1 is the first command; the tests later send start id 2 to model a restart of
		// the running service.
		ServiceController<CupAllSafeControlService> service = Robolectric.buildService(CupAllSafeControlService.class, new Intent()).create().startCommand(0, 1);
		// The service posts its first dialog, so the looper is run once before tests look for it.
		idle(0);
		return service;
	}

	/** The only open dialog, once created. */
	private static ScupDialog shown() {
		// Idling first counts a dialog posted by the last call; exactly one must be open, so a
		// replaced dialog has to be finished, not stacked.
		idle(0);
		List<ScupDialog> open = ScupDialog.getOpenDialogs();
		assertEquals(1, open.size());
		return open.get(0);
	}

	private static String text(ScupDialog dialog, int widget) {
		// Throws ClassCastException if the widget at that index is not a label, so the index is
		// part of each dialog's layout.
		return ((ScupLabel) dialog.getWidgets().get(widget)).getText();
	}

	private void loggedIn() {
		// SERVICE_COMPLETE is the stored step the service treats as logged in; tests that skip
		// this get the login alert instead of a countdown.
		AllSafeStorage.getInstance().setStep(app, AllSafeStorage.Step.SERVICE_COMPLETE);
	}

	private void fix() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(37.5);
		location.setLongitude(127.0);
		// A fresh time stamp keeps the fix current rather than stale when the service reads it.
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	private void waitForSent() throws Exception {
		assertEquals("위치전송", shown().getTitle());
		// The send finishes off the main thread, so the label is polled until it reports
		// completion.
		waitUntil(() -> "발송이 완료되었습니다".equals(text(shown(), 0)));
	}

	@Test
	public void countdownSendsSosToPartner() throws Exception {
		signUp("watch-b@example.com", "비", "pw-b");
		pair("010-8000-0002", "010-8000-0001");
		signUp("watch-a@example.com", "에이", "pw-a");
		pair("010-8000-0001", "010-8000-0002");
		loggedIn();
		fix();

		ServiceController<CupAllSafeControlService> service = start();
		ScupDialog countdown = shown();
		// Checks timer_00 to timer_10 against labels 10 down to 0; at second 3 the icon is
		// timer_03 and the label "7".
		for (int second = 0; second <= 10; second++) {
			int icon = app.getResources().getIdentifier(String.format("timer_%02d", second), "drawable", app.getPackageName());
			assertEquals(icon, ((ScupLabel) countdown.getWidgets().get(0)).getIconResId());
			assertEquals(String.valueOf(10 - second), text(countdown, 1));
			// One second per step, then 100 ms past the last so the countdown's end fires; 10.1 s
			// in all.
			idle(second < 10 ? 1000 : 100);
		}
		ScupDialog sending = shown();
		sending.performBack();
		// Back is ignored while sending, so the dialog stays open until the result arrives.
		assertFalse(sending.isFinished());
		waitForSent();
		// Three seconds later the "sent" alert closes by itself.
		idle(3000);
		assertTrue(ScupDialog.getOpenDialogs().isEmpty());
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> DEFINE.ACTION_RECEIVE_SOS.equals(intent.getAction())));

		// Restarted, the action button sends at once; onDestroy closes the "sent" alert.
		service.startCommand(0, 2);
		// Restart shows a new countdown, whose action button sends without waiting.
		idle(0);
		shown().performActionButton();
		waitForSent();
		service.destroy();
		assertTrue(ScupDialog.getOpenDialogs().isEmpty());
	}

	@Test
	public void notLoggedInShowsLoginAlertAndRestartsReplaceIt() {
		ServiceController<CupAllSafeControlService> service = start();
		ScupDialog alert = shown();
		assertTrue(text(alert, 0).startsWith("All Safe  App의 로그인 상태를"));
		alert.performBack();
		assertTrue(ScupDialog.getOpenDialogs().isEmpty());

		service.startCommand(0, 2);
		idle(0);
		alert = shown();
		// A refresh must finish the current login alert and show a fresh one, so the next shown()
		// finds a different object.
		service.get().refreshService();
		idle(0);
		assertNotSame(alert, shown());
		service.destroy();
		assertTrue(ScupDialog.getOpenDialogs().isEmpty());
	}

	@Test
	public void backCancelsAndClosedCountdownsSendNothing() {
		loggedIn();
		ServiceController<CupAllSafeControlService> service = start();
		ScupDialog first = shown();
		service.startCommand(0, 2);
		idle(0);
		ScupDialog second = shown();
		// A second start command finishes the running countdown before opening its own, keeping
		// one dialog open.
		assertTrue(first.isFinished());

		second.performBack();
		assertEquals("발송이 취소되었습니다.", text(shown(), 0));
		// Idling past the whole ten-second countdown proves the cancelled one never reaches a
		// send.
		idle(11000);
		assertEquals("발송이 취소되었습니다.", text(shown(), 0));
		service.destroy();
		assertTrue(ScupDialog.getOpenDialogs().isEmpty());
	}

	@Test
	public void noFixAndFailedSendOfferRetry() throws Exception {
		signUp("watch-c@example.com", "씨", "pw-c"); // not paired: the server refuses the SOS
		loggedIn();
		ServiceController<CupAllSafeControlService> service = start();
		// No fix has been simulated yet, so pressing send reports the position as not accurate.
		shown().performActionButton();
		assertEquals("현재 위치가 정확하지 않아서 사용할수 없습니다.", text(shown(), 0));

		fix();
		shown().performActionButton();
		assertEquals("위치전송", shown().getTitle());
		waitUntil(() -> FAILED.equals(text(shown(), 0)));
		ScupDialog failed = shown();
		// Retry finishes the failed alert and opens a fresh sending dialog, which fails again for
		// the same reason.
		failed.performActionButton();
		assertTrue(failed.isFinished());
		assertEquals("위치전송", shown().getTitle());
		waitUntil(() -> FAILED.equals(text(shown(), 0)));
		service.destroy();
		assertTrue(ScupDialog.getOpenDialogs().isEmpty());
	}

	@Test
	public void sessionGoneReplacesSendingAlertWithLoginAlert() throws Exception {
		loggedIn(); // but the server holds no session
		fix();
		ServiceController<CupAllSafeControlService> service = start();
		shown().performActionButton();
		assertEquals("위치전송", shown().getTitle());
		// A refused session swaps the sending dialog for the login alert, not the failure alert.
		waitUntil(() -> text(shown(), 0).startsWith("All Safe  App의 로그인 상태를"));
		service.destroy();
	}

	@Test
	public void destroyWithoutFixStopsLocationUpdates() {
		ServiceController<CupAllSafeControlService> service = start();
		CupAllSafe cup = service.get().mCupAllSafe;
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// The service registers CupAllSafe itself for updates even without a fix; destroy must
		// unregister it.
		assertTrue(locations.getLocationUpdateListeners().contains(cup));
		service.destroy();
		assertFalse(locations.getLocationUpdateListeners().contains(cup));
	}
}
