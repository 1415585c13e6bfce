package com.jallavik.playband;

import static com.jallavik.playband.Phone.awaitUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.os.Looper;

import com.jallavik.wear2.entity.BandInfoEntity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Band;

/** Job 3: scan and auto-connect, the game's call with an empty address and mode 4. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * Two addresses of each generation, so one scan can hold two bands of the same or of mixed
	 * generations.
	 */
	private static final String FIRST = "00:11:22:33:44:55";
	private static final String OTHER_FIRST = "00:11:22:33:44:66";
	private static final String SECOND = "C0:FF:EE:00:00:01";
	private static final String OTHER_SECOND = "C0:FF:EE:00:00:02";

	@After
	public void stop() {
		Phone.stop();
	}

	/** The game starts a scan, the bands advertise, and five seconds pass. */
	private static void scanFiveSeconds(Band... bands) {
		assertEquals(0, Phone.start().get().OnUnityConnect("", 4, 20));
		// A band advertises only to scan callbacks registered at that moment, so the test must
		// wait for the scan before advertising.
		Phone.awaitScan();
		for (Band band : bands) {
			band.advertise();
		}
		// idleFor moves the main looper's clock on by five seconds and runs whatever falls due
		// within them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	@Test
	public void theOnlySecondGenerationBandConnectsAfterFiveSeconds() {
		scanFiveSeconds(new Band(SECOND, Band.SECOND_GENERATION));
		// Each message reads "0@address@code,status": code 7 for the auto connect, then code 0
		// once the connection succeeds.
		awaitUnity("OnJniConnectResult: 0@" + SECOND + "@7,STATUS_AUTO_CONNECT");
		awaitUnity("OnJniConnectResult: 0@" + SECOND + "@0,STATUS_CONNECT_SUCCESS");
		// Once connected, no LE scan callback may remain registered.
		Phone.await("the scan to stop", () -> shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void theOnlyFirstGenerationBandConnectsAfterFiveSeconds() {
		scanFiveSeconds(new Band(FIRST, Band.FIRST_GENERATION));
		awaitUnity("OnJniConnectResult: 0@" + FIRST + "@7,STATUS_AUTO_CONNECT");
		awaitUnity("OnJniConnectResult: 0@" + FIRST + "@0,STATUS_CONNECT_SUCCESS");
	}

	@Test
	public void severalBandsLeaveTheChoiceToTheGame() {
		scanFiveSeconds(new Band(FIRST, Band.FIRST_GENERATION), new Band(OTHER_FIRST, Band.FIRST_GENERATION));
		// Two first-generation bands give no address and code 8, STATUS_FIRST_CONNECT.
		awaitUnity("OnJniConnectResult: 0@@8,STATUS_FIRST_CONNECT");
		// Ends the first round and waits for the reader, so the second start scans afresh.
		Phone.stop();

		scanFiveSeconds(new Band(FIRST, Band.FIRST_GENERATION), new Band(SECOND, Band.SECOND_GENERATION));
		// A first- and a second-generation band together give code 9, STATUS_SECOND_CONNECT.
		awaitUnity("OnJniConnectResult: 0@@9,STATUS_SECOND_CONNECT");
	}

	@Test
	public void theBandBoundInTheCompanionAppIsTriedFirst() throws IOException {
		// External storage must read as mounted for the bound band file under it to be written
		// here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), "Wear/band_info.ser");
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// The file holds a serialized BandInfoEntity carrying OTHER_SECOND's address.
			out.writeObject(new BandInfoEntity(OTHER_SECOND));
		}

		scanFiveSeconds(new Band(SECOND, Band.SECOND_GENERATION), new Band(OTHER_SECOND, Band.SECOND_GENERATION));
		awaitUnity("OnJniConnectResult: 0@" + OTHER_SECOND + "@7,STATUS_AUTO_CONNECT");
		awaitUnity("OnJniConnectResult: 0@" + OTHER_SECOND + "@0,STATUS_CONNECT_SUCCESS");
		// The choice was made from the file, so the message asking the game to choose must not
		// have been sent.
		assertFalse(UnityPlayer.messages.contains("OnJniConnectResult: 0@@9,STATUS_SECOND_CONNECT"));
	}
}
