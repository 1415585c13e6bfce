package com.jallavik.playband;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import standin.Band;

/** The phone the SDK runs on, as the tests set it up, and waiting for what reaches Unity and the band. */
final class Phone {

	private static ActivityController<UnityCallJavaActivity> game;

	/**
	 * A phone with BLE, Bluetooth on and all three sensors, as in a fresh process, where the globals
	 * that earlier tests changed have their first values.
	 */
	static void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		for (int type : new int[] {Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
		UnityPlayer.messages.clear();
		Global.m_OperationList.clear();
		Global.IsRetryConnect = false;
		Global.GameOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		Global.magneticNorth = 0;
	}

	/** Android starts the game's activity on that phone. */
	static ActivityController<UnityCallJavaActivity> start() {
		setUp();
		game = Robolectric.buildActivity(UnityCallJavaActivity.class).setup();
		return game;
	}

	/** Android ends the game's activity, which lets its bands, scans and listeners go. */
	static void stop() {
		if (game != null) {
			game.pause().stop().destroy();
			game = null;
		}
		awaitReaderEnd();
	}

	/**
	 * Waits until the reader of a closed first-generation connection has ended, as it has on a phone
	 * by the time the game comes back: one still running when the next connection starts would read
	 * on (Global.BT_THREAD is shared) and hold up the new reader.
	 */
	static void awaitReaderEnd() {
		await("the band reader to end", () -> threadsIn("BluetoothDataReader.doInBackground").isEmpty());
	}

	/** The threads whose stack holds the frame. */
	static Set<Thread> threadsIn(String frame) {
		return Thread.getAllStackTraces().entrySet().stream()
				.filter(thread -> Arrays.toString(thread.getValue()).contains(frame))
				.map(Map.Entry::getKey).collect(Collectors.toSet());
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what + "; Unity got " + UnityPlayer.messages, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the phone runs an LE scan. */
	static void awaitScan() {
		await("a scan", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	static void awaitUnity(String message) {
		await(message, () -> UnityPlayer.messages.contains(message));
	}

	static void awaitBand(Band band, String command) {
		await(command + " at " + band.address + ", which got " + band.received, () -> band.received.contains(command));
	}

	static int id(String type, String name) {
		return Global.getResourceID(type, name);
	}
}
