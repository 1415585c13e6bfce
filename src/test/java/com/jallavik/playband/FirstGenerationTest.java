/*
 * Drives one first-generation band on classic Bluetooth through the SDK's game-facing calls. The
 * connect cases are by address, with Bluetooth off, with no adapter, with a second call and after
 * a dropped link. Other tests cover mode changes, battery, LED and vibration, buttons and
 * warnings, heading correction for no-move mode, screen rotation and compass readings, magnetic
 * calibration, and reconnecting on resume. connect is the usual start and ends when Unity has the
 * success message; sensorData gives what Unity would read after fresh packets.
 */
package com.jallavik.playband;

import static com.jallavik.playband.Phone.await;
import static com.jallavik.playband.Phone.awaitBand;
import static com.jallavik.playband.Phone.awaitUnity;
import static com.jallavik.playband.Phone.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDisplay;

import standin.Band;

/** Jobs 2 and 6 to 14 with a first-generation band on classic Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class FirstGenerationTest {

	private static final String ADDRESS = "00:11:22:33:44:55";
	private static final String TO_GAME = "0@" + ADDRESS + "@";

	private ActivityController<UnityCallJavaActivity> android;
	private UnityCallJavaActivity game;
	private Band band;

	private void connect() {
		android = Phone.start();
		game = android.get();
		band = new Band(ADDRESS, Band.FIRST_GENERATION);
		assertEquals(0, game.OnUnityConnect(ADDRESS, 0, 20));
		awaitUnity("OnJniConnectResult: " + TO_GAME + "0,STATUS_CONNECT_SUCCESS");
	}

	/** Waits until the SDK has decoded two more sensor packets, then gives what Unity reads. */
	private float[] sensorData() {
		for (int i = 0; i < 2; i++) {
			// Setting q[0] to NaN and waiting for a real number detects the next decoded packet.
			// Doing this twice means the returned values come from a packet started after any
			// change the test just made.
			Global.q[0] = Float.NaN;
			await("a sensor packet", () -> !Float.isNaN(Global.q[0]));
		}
		return game.OnUnityGetSensor();
	}

	@After
	public void stop() {
		Phone.stop();
	}

	@Test
	public void connectsByAddressThenTheFirstSensorPacketCompletesIt() {
		android = Phone.start();
		game = android.get();
		band = new Band(ADDRESS, Band.FIRST_GENERATION);
		band.orientation = new float[] {0.5f, 0.5f, 0.5f, 0.5f};

		assertEquals(0, game.OnUnityConnect(ADDRESS, 0, 20));
		// The connecting status, 1 with the string's id, is already at index 1 when OnUnityConnect
		// returns.
		assertEquals("OnJniConnectResult: " + TO_GAME + "1," + id("string", "cavy_result_connecting"), UnityPlayer.messages.get(1));
		awaitUnity("OnJniConnectResult: " + TO_GAME + "0,STATUS_CONNECT_SUCCESS");
		awaitBand(band, "%LED=1,2,50,100,100");
		// Mode 0 at 20 a second reaches the band first, as %OPR=2,0,20.
		assertEquals("%OPR=2,0,20", band.received.get(0));
		float[] data = sensorData();
		assertEquals(14, data.length);
		assertEquals(0.5f, data[0], 0.01f);
		assertEquals(0.5f, data[3], 0.01f);
	}

	@Test
	public void aPacketThatLostItsHeaderIsDropped() {
		connect();
		// w -0.73 puts 0xD1, the type of a button packet, in the packet's third byte
		band.orientation = new float[] {-0.73f, 0, 0, 0.683f};
		sensorData();
		// One byte is lost from the next packet. Over two more packets no button message may reach
		// Unity, so the shifted bytes were not read as a button packet.
		band.dropNextByte = true;
		sensorData();
		sensorData();
		assertTrue(UnityPlayer.messages.stream().noneMatch(m -> m.startsWith("OnJniButtonClicked")));
	}

	@Test
	public void aDroppedLinkIsReconnectedInTheModeTheGameChose() {
		android = Phone.start();
		game = android.get();
		band = new Band(ADDRESS, Band.FIRST_GENERATION);
		// once calibrated the SDK stops asking the band's status, so only its reader meets the drop
		band.magnetometerStatus = 3;
		assertEquals(0, game.OnUnityConnect(ADDRESS, 1, 20));
		awaitBand(band, "%LED=1,1,50");
		// Mode 1 goes out as %OPR=4,2,20, and its LED as %LED=1,1,50.
		assertEquals("%OPR=4,2,20", band.received.get(0));

		band.received.clear();
		UnityPlayer.messages.clear();
		band.dropLink();
		awaitUnity("OnJniConnectResult: " + TO_GAME + "0,STATUS_CONNECT_SUCCESS");
		// After the drop the first command is again %OPR=4,2,20, so the reconnect keeps mode 1
		// rather than sending mode 0's %OPR=2,0,20.
		assertEquals("%OPR=4,2,20", band.received.get(0));
	}

	@Test
	public void aSecondCallWhileConnectingDoesNothing() {
		android = Phone.start();
		game = android.get();
		band = new Band(ADDRESS, Band.FIRST_GENERATION);
		// at 0 packets a second the band never streams, so the connection stays in progress
		assertEquals(0, game.OnUnityConnect(ADDRESS, 0, 0));
		awaitBand(band, "%OPR=2,0,0");

		// While the first connection is in progress, a second call returns -3 and sends neither a
		// message nor a command.
		assertEquals(-3, game.OnUnityConnect(ADDRESS, 0, 20));
		assertEquals(1, UnityPlayer.messages.stream().filter(m -> m.startsWith("OnJniConnectResult")).count());
		assertEquals(1, band.received.size());
	}

	@Test
	public void withoutAnAdapterConnectGivesMinusFive() {
		game = Phone.start().get();
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(-5, game.OnUnityConnect(ADDRESS, 0, 20));
	}

	@Test
	public void bluetoothOffAsksAndroidToEnableItThenConnects() {
		android = Phone.start();
		game = android.get();
		band = new Band(ADDRESS, Band.FIRST_GENERATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

		assertEquals(0, game.OnUnityConnect(ADDRESS, 0, 20));
		Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertFalse(band.received.contains("%OPR=2,0,20"));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Request code 2 carries the enable request's result back, and the connection then
		// completes.
		game.onActivityResult(2, Activity.RESULT_OK, null);
		awaitUnity("OnJniConnectResult: " + TO_GAME + "0,STATUS_CONNECT_SUCCESS");
	}

	@Test
	public void disconnectTellsUnity() {
		connect();
		game.OnUnityDisconnect();
		assertEquals("OnJniConnectResult: " + TO_GAME + "6," + id("string", "cavy_result_disconnect"),
				UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
	}

	@Test
	public void changeModeSendsTheOperationToTheBand() {
		connect();
		assertEquals(0, game.OnUnityChangeMode(0, 1, 30));
		awaitBand(band, "%OPR=4,2,30");
	}

	@Test
	public void batteryPacketReachesUnity() {
		connect();
		band.battery = 55;
		band.charging = 1;
		assertEquals(0, game.OnUnityInquireBatteryStatus(ADDRESS));
		awaitUnity("OnJniBatteryStatus: " + TO_GAME + "55,1");
	}

	@Test
	public void ledAndVibrationCheckTheirValuesAndTheConnection() {
		game = Phone.start().get();
		// Before any connection both calls return -4.
		assertEquals(-4, game.OnUnityControlLED(2, 2, 30, 10, 5, ADDRESS));
		assertEquals(-4, game.OnUnityDoVibrate(1, 40, 10, 0, ADDRESS));
		Phone.stop();

		connect();
		assertEquals(0, game.OnUnityControlLED(2, 2, 30, 10, 5, ADDRESS));
		assertEquals(0, game.OnUnityDoVibrate(1, 40, 10, 0, ADDRESS));
		// Out-of-range values give -1 while connected: a third LED argument of 0, or a vibration
		// second argument of 101 where 40 was accepted.
		assertEquals(-1, game.OnUnityControlLED(2, 2, 0, 10, 5, ADDRESS));
		assertEquals(-1, game.OnUnityDoVibrate(1, 101, 10, 0, ADDRESS));
		awaitBand(band, "%LED=2,2,30,10,5");
		awaitBand(band, "%VIBRATE=1,40,10");
	}

	@Test
	public void noMoveModeTakesTheBandsPresentHeadingAsZero() {
		connect();
		// turned 90 degrees about z: the band reports a heading of 90
		band.orientation = new float[] {0.7071f, 0, 0, -0.7071f};
		assertEquals(90f, sensorData()[5], 0.5f);

		assertEquals(0, game.OnUnityMagneticMode(2, ADDRESS));
		float[] data = sensorData();
		// After no-move mode the same turn reads as heading 0, and w as 1, as for no rotation.
		assertEquals(0f, data[5], 0.5f);
		assertEquals(1f, data[0], 0.01f);
	}

	@Test
	public void calibratedBandIsReportedAndCalibrationIsSaved() throws InterruptedException {
		connect();
		band.magnetometerStatus = 3;
		awaitUnity("OnJniMagnetCalibrated: " + TO_GAME + "1");
		awaitBand(band, "%LED=1,1,50");

		game.OnUnitySaveMagneticCalibrationData();
		// Saving starts with mode 0 at 500 a second. The test then expects, in turn, calibrating,
		// ?magcal, %store=1, success and finally a disconnect with status 6.
		awaitBand(band, "%OPR=2,0,500");
		awaitUnity("OnJniMagnetCalibrated: " + TO_GAME + "0, calibrating");
		awaitBand(band, "?magcal");
		awaitBand(band, "%store=1");
		awaitUnity("OnJniMagnetCalibrated: " + TO_GAME + "1, success");
		awaitUnity("OnJniConnectResult: " + TO_GAME + "6," + id("string", "cavy_result_disconnect"));
	}

	@Test
	public void sensorDataFollowsTheScreenOrientation() {
		connect();
		assertEquals(0f, sensorData()[5], 0.5f);

		// Turning the display 90 degrees and sending gravity along x switches the game to
		// landscape. The same band heading then reads 270 instead of 0.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		sendSensorEvent(sensors, Sensor.TYPE_ACCELEROMETER, 9.8f, 0, 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Global.GameOrientation);
		assertEquals(270f, sensorData()[5], 2f);
	}

	@Test
	public void sensorDataFacesSouthWhenTheCompassReadingsWrapAround() {
		connect();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		sendSensorEvent(sensors, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		// lying flat and facing south: azimuths just under +180 and just over -180 degrees
		sendSensorEvent(sensors, Sensor.TYPE_MAGNETIC_FIELD, -1, -20, -40);
		// The two readings differ only in the sign of x, so their azimuths lie on either side of
		// the ±180 wrap. A plain mean of values just under +180 and just over -180 would be near
		// 0, so the expected 180 shows they are combined across the wrap.
		sendSensorEvent(sensors, Sensor.TYPE_MAGNETIC_FIELD, 1, -20, -40);
		assertEquals(180f, sensorData()[5], 2f);
	}

	private static void sendSensorEvent(SensorManager sensors, int type, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).setTimestamp(1).build());
	}

	@Test
	public void buttonAndWarningReachUnity() {
		connect();
		// A press reaches Unity as 1, and warn's four values come through in the same order.
		band.pressButton();
		awaitUnity("OnJniButtonClicked: " + TO_GAME + "1");
		band.warn(1, 0, 0, 1);
		awaitUnity("OnJniWarningStatus: " + TO_GAME + "1,0,0,1");
	}

	@Test
	public void resumeReconnectsToTheLastBand() {
		connect();
		android.pause();
		// Waits for the band reader to end before clearing the messages, so only messages from the
		// resume are matched.
		Phone.awaitReaderEnd();
		UnityPlayer.messages.clear();
		android.resume();
		awaitUnity("OnJniConnectResult: " + TO_GAME + "1," + id("string", "cavy_result_connecting"));
		awaitUnity("OnJniConnectResult: " + TO_GAME + "0,STATUS_CONNECT_SUCCESS");
	}
}
