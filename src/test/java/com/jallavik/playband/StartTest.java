/*
 * Tests the activity's start and lifecycle. On start it reports the phone's sensors to Unity, also
 * on a phone without BLE. It registers a broadcast receiver and sensor listeners, removes them on
 * pause, registers the receiver again on resume, and leaves none after destroy.
 */
package com.jallavik.playband;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: Android starts the game's activity, which creates the SDK. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startReportsThePhonesSensorsToUnity() {
		Phone.start();
		// The first message to Unity carries three flags, all 1 for the three sensors Phone.setUp
		// adds.
		assertEquals("OnJniSensorStatus: 0@@1,1,1", UnityPlayer.messages.get(0));
		Phone.stop();
	}

	@Test
	public void aPhoneWithoutBleStartsAndReportsItsSensorsToo() {
		// Only setUp, not start, so that BLE can be switched off before the activity is built.
		Phone.setUp();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// This activity is built and ended here, not through Phone, so Phone.stop has no activity
		// of its own to end for this test.
		Robolectric.buildActivity(UnityCallJavaActivity.class).setup().pause().stop().destroy();
		assertEquals("OnJniSensorStatus: 0@@1,1,1", UnityPlayer.messages.get(0));
	}

	@Test
	public void receiversAndSensorListenersFollowTheLifecycle() {
		Application application = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
		Intent found = new Intent("ACTION_BLE_GATT_CHARACTERISTIC_FOUND");
		ActivityController<UnityCallJavaActivity> android = Phone.start();
		assertEquals(1, shadowOf(application).getReceiversForIntent(found).size());
		assertEquals(2, shadowOf(sensors).getListeners().size());

		android.pause();
		// Pause leaves no receiver for the intent and no sensor listener.
		assertEquals(0, shadowOf(application).getReceiversForIntent(found).size());
		assertEquals(0, shadowOf(sensors).getListeners().size());

		android.resume();
		assertEquals(1, shadowOf(application).getReceiversForIntent(found).size());
		Phone.stop();
		// After destroy, again no receiver and no listener remain.
		assertEquals(0, shadowOf(application).getReceiversForIntent(found).size());
		assertEquals(0, shadowOf(sensors).getListeners().size());
	}
}
