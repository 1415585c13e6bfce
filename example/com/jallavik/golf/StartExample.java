package com.jallavik.golf;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.jallavik.playband.UnityCallJavaActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import standin.Band;

/**
 * The start. Android (Robolectric) starts the game's activity on a phone with BLE, Bluetooth on and
 * its three sensors; then the example calls it as the Unity game does and plays one session with
 * the band stand-in: connect, sensor data, battery, disconnect. The Unity stand-in prints what
 * reaches the game. Not part of the test run: the README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		for (int type : new int[] {Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
		Band band = new Band("00:11:22:33:44:55", Band.FIRST_GENERATION);
		band.orientation = new float[] {0.924f, 0, 0, 0.383f};

		ActivityController<UnityCallJavaActivity> android = Robolectric.buildActivity(UnityCallJavaActivity.class).setup();
		UnityCallJavaActivity game = android.get();

		System.out.println("Game: OnUnityConnect(" + band.address + ", 0, 20) = " + game.OnUnityConnect(band.address, 0, 20));
		waitForUnity("0,STATUS_CONNECT_SUCCESS");
		Thread.sleep(200);
		System.out.println("Game: OnUnityGetSensor() = " + Arrays.toString(game.OnUnityGetSensor()));
		System.out.println("Game: OnUnityInquireBatteryStatus() = " + game.OnUnityInquireBatteryStatus(band.address));
		waitForUnity("OnJniBatteryStatus");
		System.out.println("Game: OnUnityDisconnect()");
		game.OnUnityDisconnect();
		android.pause().stop().destroy();
		System.out.println("The band received: " + band.received);
	}

	private static void waitForUnity(String part) throws InterruptedException {
		for (int i = 0; i < 1000 && UnityPlayer.messages.stream().noneMatch(m -> m.contains(part)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
