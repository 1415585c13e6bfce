/*
 * Checks that OnUnityGetCountry gives the default locale's country. OnDebugGetDeviceList gives the
 * scanned bands for each generation index as comma-ended name[flag] entries. A first-generation
 * band is named with its address's last two bytes and a second-generation one by its address,
 * while index 2 gives an empty string.
 */
package com.jallavik.playband;

import static com.jallavik.playband.Phone.awaitUnity;
import static org.junit.Assert.assertEquals;


import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Band;

/** Job 16: the country and the debug list of the bands a scan found. */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {

	@After
	public void stop() {
		Phone.stop();
	}

	@Test
	public void countryIsThePhonesLocale() {
		// The default locale is process-wide, and this test does not set it back.
		Locale.setDefault(Locale.KOREA);
		assertEquals("KR", Phone.start().get().OnUnityGetCountry());
	}

	@Test
	public void debugListsTheScannedBandsOfEachGenerationAndMarksTheConnectedOne() {
		UnityCallJavaActivity game = Phone.start().get();
		Band first = new Band("00:11:22:33:44:55", Band.FIRST_GENERATION);
		Band second = new Band("C0:FF:EE:00:00:02", Band.SECOND_GENERATION);
		assertEquals(0, game.OnUnityConnect("", 4, 20));
		Phone.awaitScan();
		first.advertise();
		second.advertise();

		assertEquals("CavyBand 44:55[0],", game.OnDebugGetDeviceList(0));
		assertEquals("C0:FF:EE:00:00:02[0],", game.OnDebugGetDeviceList(1));
		assertEquals("", game.OnDebugGetDeviceList(2));

		second.buttonHeld = true;
		second.advertise();
		awaitUnity("OnJniConnectResult: 0@C0:FF:EE:00:00:02@0,STATUS_CONNECT_SUCCESS");
		// The flag turns from 0 to 1 only for the band now connected; the first-generation entry
		// keeps 0.
		assertEquals("C0:FF:EE:00:00:02[1],", game.OnDebugGetDeviceList(1));
		assertEquals("CavyBand 44:55[0],", game.OnDebugGetDeviceList(0));
	}
}
