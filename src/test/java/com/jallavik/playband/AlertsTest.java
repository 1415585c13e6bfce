/*
 * Checks the SDK's two alert dialogs. One follows a first-generation band refusing its socket, and
 * its Retry button closes it and starts a new scan. The other follows the picker reporting no BLE
 * device, and its OK button tells Unity and opens Android's Bluetooth settings. Each test starts
 * the game through Phone.start, and the @After method calls Phone.stop.
 */
package com.jallavik.playband;

import static com.jallavik.playband.Phone.await;
import static com.jallavik.playband.Phone.awaitUnity;
import static com.jallavik.playband.Phone.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Band;

/** Job 15 and the failed first-generation connection of job 2. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	@After
	public void stop() {
		Phone.stop();
	}

	private static Dialog shownDialog() {
		// Polls until a dialog exists and is showing; getLatestDialog is null before any dialog
		// has been created.
		await("an alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void refusedSocketEndsInTheConnectFailedAlertWhoseRetryTriesAgain() {
		UnityCallJavaActivity game = Phone.start().get();
		Band band = new Band(ADDRESS, Band.FIRST_GENERATION);
		band.refusesSocket = true;

		assertEquals(0, game.OnUnityConnect(ADDRESS, 0, 20));
		// Status 2 is followed by the numeric id of the failure string, looked up through Phone.id
		// rather than written out.
		awaitUnity("OnJniConnectResult: 0@" + ADDRESS + "@2," + id("string", "cavy_result_failed"));
		Dialog alert = shownDialog();
		Button cancel = alert.findViewById(id("id", "btn_cancel"));
		Button retry = alert.findViewById(id("id", "btn_retry"));
		assertEquals("Cancel", cancel.getText().toString());
		assertEquals("Retry", retry.getText().toString());

		retry.performClick();
		// The alert closes as soon as Retry is clicked; awaitScan then waits for the scan that
		// follows.
		assertFalse(alert.isShowing());
		Phone.awaitScan();
	}

	@Test
	public void noDeviceAlertOpensBluetoothSettings() {
		UnityCallJavaActivity game = Phone.start().get();
		assertEquals(0, game.OnUnityConnect("", 0, 20));
		// Hands in, with request code 1, the result the picker gives when it found no BLE device,
		// without running the picker itself.
		Intent result = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_LIST_TYPE, DeviceListActivity.DEVICE_TYPE_NO_BLE_DISCOVERY);
		game.onActivityResult(1, Activity.RESULT_OK, result);

		Button ok = shownDialog().findViewById(id("id", "btn_ok"));
		assertEquals("OK", ok.getText().toString());
		ok.performClick();
		// Index 1 means exactly one message comes before the no-paired result, which has an empty
		// address and status 5.
		assertEquals("OnJniConnectResult: 0@@5," + id("string", "cavy_result_no_paired"), UnityPlayer.messages.get(1));
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
	}
}
