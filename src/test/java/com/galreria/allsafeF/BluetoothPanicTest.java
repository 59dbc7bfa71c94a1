/*
 * Tests the Bluetooth panic button using Robolectric's shadows of the adapter, devices, sockets,
 * location manager and AsyncTask. Devices are built from an address and a class read from a
 * Parcel. Each broadcast is followed by idling the main looper so the app's receivers act before
 * the checks. Overriding the AsyncTask executor holds connect tasks in a list, so a test can
 * change the adapter or socket before it runs one. The SOS test pairs the app member with a
 * Partner and checks that the server delivers the message to it.
 */
package com.galreria.allsafeF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galreria.allsafeF.activity.MapViewActivity;
import com.galreria.allsafeF.activity.TransparentActivity;
import com.galreria.allsafeF.activity.setting.SettingMainActivity;
import com.galreria.allsafeF.storage.AllSafeStorage;
import com.midatro.bluetooth.storage.BluetoothStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth panic button, from settings through the receiver to the SOS. */
public class BluetoothPanicTest extends AppTestCase {

	private static final String HEADSET = "00:11:22:33:44:55";
	/**
	 * Raw class values: discovery lists the first and filters out the second, as the first test
	 * shows.
	 */
	private static final int AUDIO_VIDEO_HEADSET = 0x0404, PHONE_SMART = 0x020C;

	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
	/**
	 * Robolectric shadows the default adapter, so its enabled state, discovery and bonded devices
	 * are set through shadowAdapter.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);

	@Before
	public void enableBluetooth() {
		// Every test starts with the adapter on; a test that needs it off switches it off itself.
		shadowAdapter.setEnabled(true);
	}

	private BluetoothDevice device(String address, int deviceClass) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// BluetoothClass has no public constructor, so its parcel form, a single int, is written
		// and then read back through CREATOR.
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(deviceClass);
		parcel.setDataPosition(0);
		shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
		parcel.recycle();
		return device;
	}

	private void broadcast(String action, BluetoothDevice device) {
		app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Idling runs the app's registered receivers before the test checks what they did.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static CheckBox bluetoothBox(Activity settings) {
		return (CheckBox) settings.findViewById(R.id.CheckBox_Bluetooth);
	}

	private static ListView foundList() {
		// The list sits in the latest dialog, which is the discovery dialog opened by tapping the
		// Bluetooth row.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView);
	}

	@Test
	public void settingsConnectsPickedAudioDeviceAndUncheckingForgetsIt() throws Exception {
		SettingMainActivity settings = open(SettingMainActivity.class, null);
		settings.findViewById(R.id.LinearLayout_Bluetooth).performClick();
		assertTrue(adapter.isDiscovering());
		ListView list = foundList();

		BluetoothDevice headset = device(HEADSET, AUDIO_VIDEO_HEADSET);
		broadcast(BluetoothDevice.ACTION_FOUND, headset);
		broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:66", PHONE_SMART));
		// Only the audio device gets a row; the phone is left out because of its class.
		assertEquals(1, list.getAdapter().getCount());
		adapter.cancelDiscovery(); // the round ends without a pick
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		// When a round ends without a pick, the app starts discovery again and empties the list
		// for the new round.
		assertTrue(adapter.isDiscovering());
		assertEquals(0, list.getAdapter().getCount());

		broadcast(BluetoothDevice.ACTION_FOUND, headset);
		// Picking the row connects the device. Once connected the box is checked, discovery has
		// stopped and the address is stored.
		list.performItemClick(null, 0, 0);
		waitUntil(() -> bluetoothBox(settings).isChecked());
		assertFalse(adapter.isDiscovering());
		assertEquals(HEADSET, BluetoothStorage.get().getAddress(app));

		// Tapping the row while it is checked disconnects: the box unchecks, the address is
		// emptied and the Bluetooth setting is turned off.
		settings.findViewById(R.id.LinearLayout_Bluetooth).performClick();
		assertFalse(bluetoothBox(settings).isChecked());
		assertEquals("", BluetoothStorage.get().getAddress(app));
		assertFalse(AllSafeStorage.getInstance().isBluetooth(app));
	}

	@Test
	public void bluetoothOffAsksToEnableThenRetriesAndCancelEndsDiscovery() throws Exception {
		// With the adapter off, tapping the row asks for ACTION_REQUEST_ENABLE instead of starting
		// discovery.
		shadowAdapter.setEnabled(false);
		SettingMainActivity settings = open(SettingMainActivity.class, null);
		settings.findViewById(R.id.LinearLayout_Bluetooth).performClick();
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

		shadowAdapter.setEnabled(true);
		// A RESULT_OK reply repeats the tap, so discovery starts and the dialog shows.
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(adapter.isDiscovering());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The positive button cancels: discovery stops, and later found broadcasts add nothing to
		// the list.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(adapter.isDiscovering());
		broadcast(BluetoothDevice.ACTION_FOUND, device(HEADSET, AUDIO_VIDEO_HEADSET));
		assertEquals(0, foundList().getAdapter().getCount());
	}

	@Test
	public void storedBondedAddressConnectsAtOnceAndFailedConnectForgetsIt() throws Exception {
		BluetoothDevice headset = device(HEADSET, AUDIO_VIDEO_HEADSET);
		// A stored address that belongs to a bonded device connects as soon as settings opens,
		// with no discovery.
		shadowAdapter.setBondedDevices(Set.of(headset));
		BluetoothStorage.get().setAddress(app, HEADSET);
		SettingMainActivity settings = open(SettingMainActivity.class, null);
		waitUntil(() -> bluetoothBox(settings).isChecked());
		assertFalse(adapter.isDiscovering());

		// Next time the adapter goes off while the connect waits to run, and the socket is refused.
		List<Runnable> pending = new ArrayList<>();
		// From here on, AsyncTask work is collected in pending instead of being run, so the second
		// screen's connect waits.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		SettingMainActivity again = open(SettingMainActivity.class, null);
		// The box is already checked from the stored address before any connect has run.
		assertTrue(bluetoothBox(again).isChecked());
		shadowAdapter.setEnabled(false);
		// Sets up the device's socket to refuse the connect before the queued task runs on this
		// thread.
		BluetoothSocket socket = headset.createRfcommSocketToServiceRecord(UUID.randomUUID());
		shadowOf(socket).setConnectException(new IOException("refused"));
		socket.close();
		pending.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// The failed connect unchecks the box and forgets the stored address.
		assertFalse(bluetoothBox(again).isChecked());
		assertEquals("", BluetoothStorage.get().getAddress(app));
	}

	@Test
	public void restartedDiscoveryKeepsOneReceiver() {
		// After one restart of discovery exactly one ACTION_FOUND receiver is registered, so a
		// restart does not add receivers on top of the old one.
		open(SettingMainActivity.class, null).findViewById(R.id.LinearLayout_Bluetooth).performClick();
		adapter.cancelDiscovery();
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertTrue(adapter.isDiscovering());
		assertEquals(1, application.getRegisteredReceivers().stream()
				.filter(receiver -> receiver.getIntentFilter().hasAction(BluetoothDevice.ACTION_FOUND)).count());
	}

	/**
	 * Connect tasks queued by connectWaiting. JUnit makes a new test instance for each test, so
	 * every test gets an empty list.
	 */
	private final List<Runnable> pending = new ArrayList<>();

	/** Settings with the stored, bonded headset; its connect waits in pending. */
	private ActivityController<SettingMainActivity> connectWaiting(BluetoothDevice headset) {
		shadowAdapter.setBondedDevices(Set.of(headset));
		BluetoothStorage.get().setAddress(app, HEADSET);
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		// Built through a controller so tests can pause and resume the screen later.
		ActivityController<SettingMainActivity> settings = Robolectric.buildActivity(SettingMainActivity.class).setup();
		shadowAdapter.setEnabled(false); // the reflective socket fails; the service-record one is used
		return settings;
	}

	@Test
	public void failedConnectClosesItsSocket() throws Exception {
		BluetoothDevice headset = device(HEADSET, AUDIO_VIDEO_HEADSET);
		connectWaiting(headset);
		BluetoothSocket socket = headset.createRfcommSocketToServiceRecord(UUID.randomUUID());
		shadowOf(socket).blockConnect();
		// blockConnect makes connect wait, so the task runs on a thread of its own; interrupting
		// that thread makes the connect fail.
		Thread connecting = new Thread(pending.get(0));
		connecting.start();
		// WAITING shows the thread is parked inside the blocked connect.
		waitUntil(() -> connecting.getState() == Thread.State.WAITING);
		connecting.interrupt(); // the connect fails
		// Waits at most five seconds for the task to finish handling the failure.
		connecting.join(5000);
		assertFalse(socket.isConnected());
	}

	@Test
	public void newerConnectClosesTheOlderSocket() throws Exception {
		BluetoothDevice headset = device(HEADSET, AUDIO_VIDEO_HEADSET);
		ActivityController<SettingMainActivity> settings = connectWaiting(headset);
		// Running the queued task connects the service-record socket, and the box then shows it as
		// connected.
		pending.get(0).run();
		BluetoothSocket socket = headset.createRfcommSocketToServiceRecord(UUID.randomUUID());
		waitUntil(() -> bluetoothBox(settings.get()).isChecked());
		assertTrue(socket.isConnected());

		shadowAdapter.setEnabled(true);
		// Resuming queues a second connect without running it, and by then the older socket is
		// already closed.
		settings.pause().resume(); // connects again
		assertEquals(2, pending.size());
		assertFalse(socket.isConnected());
	}

	@Test
	public void receiverActsOnStoredAddressOnly() throws Exception {
		// Only events for the stored address count. A connect sets the connected flag and starts
		// an intent that TransparentActivity finishes on at once.
		BluetoothStorage.get().setAddress(app, HEADSET);
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device(HEADSET, AUDIO_VIDEO_HEADSET));
		assertTrue(AllSafeStorage.getInstance().isBluetoothConnect(app));
		Intent sosOff = application.getNextStartedActivity();
		assertTrue(open(TransparentActivity.class, sosOff).isFinishing());

		// A disconnect from any other address leaves the flag set and starts nothing.
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device("00:11:22:33:44:66", AUDIO_VIDEO_HEADSET));
		assertTrue(AllSafeStorage.getInstance().isBluetoothConnect(app));
		assertNull(application.getNextStartedActivity());
	}

	@Test
	public void disconnectOfPanicButtonSendsSos() throws Exception {
		// The partner registers and pairs first, then the app member signs up and pairs with the
		// numbers swapped, so the couple matches on the server.
		Partner partner = new Partner("bluetooth-partner@example.com", "P", "010-7000-0002", "010-7000-0001");
		signUp("bluetooth-sos@example.com", "S", "pw-s");
		pair("010-7000-0001", "010-7000-0002");
		MapViewActivity map = open(MapViewActivity.class, null);

		BluetoothStorage.get().setAddress(app, HEADSET);
		// The panic button has to count as connected for its disconnect to trigger the SOS.
		AllSafeStorage.getInstance().setBluetoothConnect(app, true);
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device(HEADSET, AUDIO_VIDEO_HEADSET));
		assertFalse(AllSafeStorage.getInstance().isBluetoothConnect(app));
		Intent started = application.getNextStartedActivity();
		assertEquals(TransparentActivity.TYPE_SOS_ON, started.getIntExtra(TransparentActivity.EXTRA_TYPE, 0));

		TransparentActivity sos = open(TransparentActivity.class, started);
		// The dialog shows the countdown message formatted with 30, and the positive button starts
		// locating without waiting for it to end.
		waitUntil(() -> sos.getString(R.string.EmergencyDialog_Message2_Format, 30).equals(dialogMessage()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// One GPS location completes the send: the success toast appears, the screen finishes and
		// the map text names the partner.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix());
		waitUntil(() -> sos.getString(R.string.MapView_Dialog_SOS_On_Success_Message).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(sos.isFinishing());
		String sendText = map.getString(R.string.MapView_SendSOS_Format, AllSafeStorage.getInstance().getCoupleName(app));
		assertEquals(sendText, ((TextView) map.findViewById(R.id.TextView_Information1)).getText().toString());
		// The partner pulls its pushes from the server by its push key and finds the SOS text
		// among them.
		assertTrue(partner.call("gcm/pull", "regid", partner.pushKey).toString().contains("sent an SOS"));
	}

	private static Location fix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(127.0);
		return fix;
	}

	@Test
	public void countdownRunsOutToOneFixOrIsCancelled() throws Exception {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// An EXTRA_TIME of 1 lets the countdown run out inside waitUntil, and the screen then
		// registers for location updates.
		TransparentActivity sos = open(TransparentActivity.class, new Intent(app, TransparentActivity.class).putExtra(TransparentActivity.EXTRA_TIME, 1));
		waitUntil(() -> shadowOf(manager).getLocationUpdateListeners().contains(sos));
		shadowOf(manager).simulateLocation(fix());
		// Not logged in here: the server's answer keeps the activity up with its dialog.
		waitUntil(() -> "Not logon".equals(dialogMessage()));
		// Once a location arrives the screen stops listening, whatever the server replied.
		assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(sos));

		// Without EXTRA_TIME the countdown dialog waits; the negative button cancels it with a
		// toast and finishes the screen.
		TransparentActivity cancelled = open(TransparentActivity.class, new Intent(app, TransparentActivity.class));
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(cancelled.getString(R.string.MapView_Dialog_SOS_On_Cancel_Message), ShadowToast.getTextOfLatestToast());
		assertTrue(cancelled.isFinishing());
	}

	@Test
	@Config(shadows = PairedTestCase.DeviceGeocoder.class)
	public void sosWithNoAddressNoProviderOrLeftBeforeAFix() throws Exception {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		PairedTestCase.DeviceGeocoder.address = null; // the geocoder answers null: the position goes out without an address
		TransparentActivity sent = open(TransparentActivity.class, new Intent(app, TransparentActivity.class));
		// Even without an address the SOS request is sent, and its reply shows up as the
		// not-logged-in dialog.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		shadowOf(manager).simulateLocation(fix());
		waitUntil(() -> "Not logon".equals(dialogMessage()));

		// Leaving before any location arrives: destroying the screen removes its location
		// listener.
		ActivityController<TransparentActivity> left = Robolectric.buildActivity(TransparentActivity.class, new Intent(app, TransparentActivity.class)).setup();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(left.get()));
		left.pause().stop().destroy();
		assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(left.get()));

		// With every provider switched off the screen cannot locate, so right after the positive
		// button it shows a toast and finishes.
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setProviderEnabled(provider, false);
		}
		TransparentActivity none = open(TransparentActivity.class, new Intent(app, TransparentActivity.class));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(none.getString(R.string.MapView_Toast_PositionNow), ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}
}
