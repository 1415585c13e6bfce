package com.jallavik.playband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startReportsThePhonesSensorsToUnity() {
		Phone.start();
		assertEquals("OnJniSensorStatus: 0@@1,1,1", UnityPlayer.messages.get(0));
	}
}
