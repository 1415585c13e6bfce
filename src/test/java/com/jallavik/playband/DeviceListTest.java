/*
 * Tests DeviceListActivity, the device picker, both on its own with a PlayerNo extra and as the
 * SDK launches it, and checks the result it finishes with. openPickerFromTheSdk lets a scan find
 * two first-generation bands and waits for status 8. It then calls connect with mode 0, so the SDK
 * starts the picker for a result. returnToTheGame plays Android's part by passing the picker's
 * result code and intent to onActivityResult and then resuming the game. stop destroys any picker
 * before Phone.stop.
 */
package com.jallavik.playband;

import static com.jallavik.playband.Phone.awaitUnity;
import static com.jallavik.playband.Phone.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.Band;

/** Job 5: the device picker, and the SDK connecting to what it returns. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

	private static final String FIRST = "00:11:22:33:44:55";
	private static final String OTHER_FIRST = "00:11:22:33:44:66";
	private static final String SECOND = "C0:FF:EE:00:00:01";

	private ActivityController<UnityCallJavaActivity> android;
	private ActivityController<DeviceListActivity> picker;

	@After
	public void stop() {
		if (picker != null) {
			picker.pause().stop().destroy();
		}
		Phone.stop();
	}

	/** Two first-generation bands found, the game asks again and the SDK opens the picker. */
	private DeviceListActivity openPickerFromTheSdk() {
		android = Phone.start();
		Band first = new Band(FIRST, Band.FIRST_GENERATION);
		Band other = new Band(OTHER_FIRST, Band.FIRST_GENERATION);
		assertEquals(0, android.get().OnUnityConnect("", 4, 20));
		Phone.awaitScan();
		first.advertise();
		other.advertise();
		// idleFor runs the looper tasks due within five seconds of fake time. With two bands
		// found, the SDK then answers status 8 rather than connecting to either.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		awaitUnity("OnJniConnectResult: 0@@8,STATUS_FIRST_CONNECT");

		assertEquals(0, android.get().OnUnityConnect("", 0, 20));
		Intent intent = shadowOf(android.get()).getNextStartedActivityForResult().intent;
		// The game is paused before the picker is built, as Android pauses an activity when
		// another one covers it.
		android.pause();
		picker = Robolectric.buildActivity(DeviceListActivity.class, intent).setup();
		return picker.get();
	}

	/** Android hands the picker's result back to the game and resumes it. */
	private void returnToTheGame(DeviceListActivity list) {
		ShadowActivity shadow = shadowOf(list);
		assertTrue(list.isFinishing());
		// Uses request code 1, as AlertsTest does for a picker result.
		android.get().onActivityResult(1, shadow.getResultCode(), shadow.getResultIntent());
		android.resume();
	}

	private DeviceListActivity openPicker() {
		Phone.start();
		picker = Robolectric.buildActivity(DeviceListActivity.class, new Intent().putExtra("PlayerNo", 0)).setup();
		return picker.get();
	}

	private static void tap(Activity list, int position) {
		ListView view = list.findViewById(id("id", "paired_devices"));
		// No row view is passed, and the position also serves as the row id.
		view.performItemClick(null, position, position);
	}

	@Test
	public void pickedFirstGenerationBandIsConnectedOnResume() {
		DeviceListActivity list = openPickerFromTheSdk();
		ListView view = list.findViewById(id("id", "paired_devices"));
		assertEquals(2, view.getAdapter().getCount());

		tap(list, 1);
		// Row 1 is the second band advertised, so its address comes back.
		assertEquals(OTHER_FIRST, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		returnToTheGame(list);
		awaitUnity("OnJniConnectResult: 0@" + OTHER_FIRST + "@0,STATUS_CONNECT_SUCCESS");
	}

	@Test
	public void pickedSecondGenerationBandIsConnectedOverBle() {
		DeviceListActivity list = openPickerFromTheSdk();
		Band band = new Band(SECOND, Band.SECOND_GENERATION);
		Phone.awaitScan();
		band.advertise();

		// The two first-generation bands hold rows 0 and 1, so the second-generation band found by
		// this later scan is row 2.
		tap(list, 2);
		Intent result = shadowOf(list).getResultIntent();
		// The pick is marked as a BLE discovery, and after returnToTheGame that band is expected
		// to connect.
		assertEquals(DeviceListActivity.DEVICE_TYPE_BLE_DISCOVERY, result.getIntExtra(DeviceListActivity.EXTRA_DEVICE_LIST_TYPE, 0));
		returnToTheGame(list);
		awaitUnity("OnJniConnectResult: 0@" + SECOND + "@0,STATUS_CONNECT_SUCCESS");
	}

	@Test
	public void theOnlyBandIsTakenAfterFiveSeconds() {
		DeviceListActivity list = openPicker();
		Band band = new Band(SECOND, Band.SECOND_GENERATION);
		Phone.awaitScan();
		band.advertise();
		// With one band listed and five seconds of fake time passed, the picker finishes with
		// RESULT_OK and that band, with no tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(SECOND, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void aBandWhoseButtonIsHeldIsTakenAtOnce() {
		DeviceListActivity list = openPicker();
		Band band = new Band(SECOND, Band.SECOND_GENERATION);
		Phone.awaitScan();
		band.buttonHeld = true;
		band.advertise();

		assertTrue(list.isFinishing());
		assertEquals(SECOND, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		// The PlayerNo from the launch intent is returned; the default of -1 would show the extra
		// was not set.
		assertEquals(0, shadowOf(list).getResultIntent().getIntExtra("PlayerNo", -1));
	}

	@Test
	public void backCancels() {
		DeviceListActivity list = openPicker();
		list.onBackPressed();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}

	@Test
	public void withoutBleThePairedBandsAreListed() {
		android = Phone.start();
		// a scan has found a first-generation band, which only the BLE list shows
		assertEquals(0, android.get().OnUnityConnect("", 4, 20));
		Phone.awaitScan();
		new Band(OTHER_FIRST, Band.FIRST_GENERATION).advertise();
		// BLE is switched off after the scan and before the picker opens, so the picker shows
		// bonded devices instead.
		shadowOf(android.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		Band band = new Band(FIRST, Band.FIRST_GENERATION);
		BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:BB:CC:DD:EE");
		shadowOf(headset).setName("Headset");
		Set<BluetoothDevice> paired = new HashSet<>();
		paired.add(headset);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);

		picker = Robolectric.buildActivity(DeviceListActivity.class, new Intent().putExtra("PlayerNo", 0)).setup();
		DeviceListActivity list = picker.get();
		ListView view = list.findViewById(id("id", "paired_devices"));
		// Neither the bonded headset nor the band the scan found is listed, yet the paired-devices
		// title is shown.
		assertEquals(0, view.getCount());
		assertEquals(View.VISIBLE, list.findViewById(id("id", "title_paired_devices")).getVisibility());

		// the band is paired while the list is open
		paired.add(band.device);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
		// Polls because the newly bonded band has to appear while the picker is already open.
		Phone.await("the paired band in the list", () -> view.getCount() == 1);

		tap(list, 0);
		// A row from this list is reported as DEVICE_TYPE_PAIRED, together with the band's
		// address.
		assertEquals(DeviceListActivity.DEVICE_TYPE_PAIRED, shadowOf(list).getResultIntent().getIntExtra(DeviceListActivity.EXTRA_DEVICE_LIST_TYPE, 0));
		assertEquals(FIRST, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}
}
