/*
 * Drives the SDK's BLE path with second-generation Band objects. The tests cover one or two
 * players connecting, a mode change for one player, disconnecting all, reconnecting after a
 * dropped link, ignoring a device without the band's service, and BLEService's command methods
 * called directly. connectPlayer is the shared step: it starts a connect with an empty address and
 * waits for the scan. It then advertises once with the button held and waits for status 7, auto
 * connect, then status 0, success.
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
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Band;

/** Jobs 4, 6, 7, 12 and 17 with second-generation bands on BLE. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

	private static final String FIRST = "C0:FF:EE:00:00:01";
	private static final String SECOND = "C0:FF:EE:00:00:02";
	/** A frame of the thread that sends the queued commands to a band. */
	private static final String COMMAND_THREAD = "BLEService$1.";

	private UnityCallJavaActivity game;
	private Band first;
	private Band second;

	@After
	public void stop() {
		Phone.stop();
	}

	/** Each player scans and takes the band whose button is held. */
	private void connectTwoPlayers() {
		game = Phone.start().get();
		first = new Band(FIRST, Band.SECOND_GENERATION);
		second = new Band(SECOND, Band.SECOND_GENERATION);
		connectPlayer(0, first);
		connectPlayer(1, second);
	}

	private void connectPlayer(int deviceNo, Band band) {
		assertEquals(0, game.OnUnityConnect(deviceNo, "", 4, 20));
		Phone.awaitScan();
		band.buttonHeld = true;
		band.advertise();
		// Only this one advertisement carries the held button; the flag is cleared before the next
		// player's scan.
		band.buttonHeld = false;
		awaitUnity("OnJniConnectResult: " + deviceNo + "@" + band.address + "@7,STATUS_AUTO_CONNECT");
		awaitUnity("OnJniConnectResult: " + deviceNo + "@" + band.address + "@0,STATUS_CONNECT_SUCCESS");
	}

	@Test
	public void twoBandsServeTwoPlayers() {
		game = Phone.start().get();
		first = new Band(FIRST, Band.SECOND_GENERATION);
		second = new Band(SECOND, Band.SECOND_GENERATION);
		first.orientation = new float[] {0.5f, 0.5f, 0.5f, 0.5f};
		second.orientation = new float[] {0, 1, 0, 0};
		connectPlayer(0, first);
		assertTrue(first.received.contains("?SYSTEM"));
		assertTrue(first.received.contains("%OPR=3,4,20"));
		assertTrue(first.received.stream().anyMatch(c -> c.startsWith("%DATE=")));
		assertTrue(first.received.stream().anyMatch(c -> c.startsWith("%TIME=")));
		connectPlayer(1, second);

		await("both bands' data", () -> {
			float[] data = game.OnUnityGetSensor();
			// Each band fills 14 floats, so the second band starts at index 14. Its orientation
			// (0, 1, 0, 0) puts 1 at index 15, while the first band's 0.5 sits at index 0, making
			// 28 values in all.
			return Math.abs(data[0] - 0.5f) < 0.01f && Math.abs(data[15] - 1f) < 0.01f;
		});
		assertEquals(28, game.OnUnityGetSensor().length);
	}

	@Test
	public void aBandThatDroppedTheLinkHasOneCommandThreadOnceReconnected() {
		game = Phone.start().get();
		first = new Band(FIRST, Band.SECOND_GENERATION);
		// Threads already running before the connect are set aside, so only the ones this test
		// starts are counted; exactly one must remain after the reconnect.
		Set<Thread> before = Phone.threadsIn(COMMAND_THREAD);
		connectPlayer(0, first);
		first.dropLink();
		// A battery inquiry returns -4 once the SDK treats the band as disconnected, which marks
		// when the drop has been seen.
		await("the dropped link", () -> game.OnUnityInquireBatteryStatus(0, FIRST) == -4);

		// Clearing the messages keeps the first connection's success from satisfying the next
		// wait.
		UnityPlayer.messages.clear();
		assertEquals(0, game.OnUnityConnect(0, FIRST, 3, 20));
		awaitUnity("OnJniConnectResult: 0@" + FIRST + "@0,STATUS_CONNECT_SUCCESS");
		Set<Thread> threads = Phone.threadsIn(COMMAND_THREAD);
		threads.removeAll(before);
		assertEquals(1, threads.size());
	}

	@Test
	public void aDeviceWithoutTheBandsServiceIsNotTakenForABand() {
		game = Phone.start().get();
		first = new Band(FIRST, Band.SECOND_GENERATION);
		first.offersBandService = false;
		assertEquals(0, game.OnUnityConnect(0, "", 4, 20));
		Phone.awaitScan();
		first.buttonHeld = true;
		first.advertise();
		awaitUnity("OnJniConnectResult: 0@" + FIRST + "@7,STATUS_AUTO_CONNECT");
		// Running the main looper's pending work first gives the missing success message its
		// meaning.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(UnityPlayer.messages.contains("OnJniConnectResult: 0@" + FIRST + "@0,STATUS_CONNECT_SUCCESS"));
	}

	@Test
	public void changeModeReachesOnlyThatPlayersBand() {
		connectTwoPlayers();
		assertEquals(0, game.OnUnityChangeMode(1, 1, 20));
		// Mode 1 at 20 a second reaches player 1's band as %OPR=4,2,20, the same command mode 1
		// gives on a first-generation band.
		awaitBand(second, "%OPR=4,2,20");
		assertFalse(first.received.contains("%OPR=4,2,20"));
	}

	@Test
	public void disconnectAllLetsBothBandsGo() {
		connectTwoPlayers();
		game.OnUnityDisconnectAll();
		int disconnect = id("string", "cavy_result_disconnect");
		awaitUnity("OnJniConnectResult: 0@" + FIRST + "@6," + disconnect);
		awaitUnity("OnJniConnectResult: 1@" + SECOND + "@6," + disconnect);
		awaitBand(first, "%OPR=3,0");
	}

	@Test
	public void bandCommandsReachTheBand() {
		Phone.setUp();
		Activity activity = Robolectric.setupActivity(Activity.class);
		CavySDKMainActivity sdk = new CavySDKMainActivity();
		sdk.onCreate(activity);
		// Builds a BLEService for player 0 on a plain activity, without the game activity, after
		// CavySDKMainActivity.onCreate.
		BLEService service = new BLEService(sdk, activity, 0);
		first = new Band(FIRST, Band.SECOND_GENERATION);
		// The signature call gives -4 before any connection; the same call after connecting gives
		// 1.
		assertEquals(-4, service.DeviceSignature());
		assertTrue(service.connect(FIRST));

		Calendar now = Calendar.getInstance();
		// Calendar months count from 0, so a MONTH of 2 goes out as 3.
		awaitBand(first, String.format("%%DATE=%d,%d,%d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE)));
		await("the time", () -> first.received.stream().anyMatch(c -> c.startsWith("%TIME=")));
		// A first argument of 0 is refused with -1. With 1 the call succeeds, and the band
		// receives 98 where 120 was passed, so the value is changed before sending.
		assertEquals(-1, service.ControlLED2(0, 2, 10, 10, 0));
		assertEquals(1, service.ControlLED2(1, 2, 120, 30, 0));
		assertEquals(1, service.AlarmSetup(1, 420, 31));
		assertEquals(1, service.ConfigSetup(2, 1));
		assertEquals(1, service.DataSync(1, 0));
		assertEquals(1, service.DeviceSignature());
		for (String command : new String[] {"%LED2=1,2,98,30", "%ALARM1=1,420,31", "%CFG=2,1", "%SYNC=1,0", "?SIGNATURE"}) {
			awaitBand(first, command);
		}
		service.close();
	}
}
