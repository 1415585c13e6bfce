/*
 * Tests the calls the game makes on its activity for other apps, payment and the device: launching
 * an app or its store page, listing installed packages, paying an order, and reporting the device
 * model. Each test starts the activity through Phone, which first resets the phone's features,
 * sensors and SDK globals, and the @After ends it. What the activity hands Android is read back
 * from Robolectric's shadows and from its log.
 */
package com.jallavik.playband;

import static com.jallavik.playband.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** Jobs 18 and 19: the Alipay plug-in and the launcher, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	/**
	 * One package name serves both as the app to launch and as an installed package to list.
	 */
	private static final String GAME = "com.example.putting";

	@After
	public void stop() {
		// Phone.stop ends the activity and waits for any band reader thread, so the next test
		// begins without one.
		Phone.stop();
	}

	@Test
	public void launchAppOpensAnInstalledAppOrElseItsStorePage() {
		UnityCallJavaActivity game = Phone.start().get();
		ShadowPackageManager packages = shadowOf(game.getPackageManager());
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = GAME;
		launcher.activityInfo.name = GAME + ".Main";
		// Registers a launcher activity for GAME, so that a launcher intent for that package
		// resolves to GAME + ".Main".
		packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GAME), launcher);

		game.launchAPP(GAME);
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(GAME + ".Main", started.getComponent().getClassName());
		// Checked as a bit mask, so other flags may also be set on the started intent.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// No resolve info is registered for this package, so the expected result is a view intent
		// for its store page.
		game.launchAPP("com.example.absent");
		started = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.example.absent", started.getDataString());
	}

	@Test
	public void installedAppListNamesEachPackage() {
		UnityCallJavaActivity game = Phone.start().get();
		PackageInfo info = new PackageInfo();
		info.packageName = GAME;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = GAME;
		shadowOf(game.getPackageManager()).installPackage(info);

		// containsAll lets the list hold other packages; com.jallavik.golf is expected there
		// without this test installing it.
		assertTrue(Arrays.asList(game.getInstalledAPPList()).containsAll(Arrays.asList(GAME, "com.jallavik.golf")));
	}

	@Test
	public void payOrderPaysOnItsOwnThreadAndLogsTheUnpaidAnswer() {
		UnityCallJavaActivity game = Phone.start().get();
		// The sign holds '+', '/' and '=' so that the test can see each of them percent-encoded.
		game.payOrder("partner=\"2088\"&out_trade_no=\"7\"", "a+b/c=");

		await("the pay result", () -> ShadowLog.getLogsForTag("SamLee").stream().anyMatch(l -> l.msg.equals("Pay result: unpaid")));
		String pay = ShadowLog.getLogsForTag("PayTask").get(0).msg;
		assertTrue(pay, pay.endsWith(": partner=\"2088\"&out_trade_no=\"7\"&sign=\"a%2Bb%2Fc%3D\"&sign_type=\"RSA\""));
		assertNotEquals("pay on " + Looper.getMainLooper().getThread().getName(), pay.substring(0, pay.indexOf(':')));
	}

	@Test
	public void deviceModelJoinsModelIdDeviceAndProduct() {
		// Build fields are set before the activity starts; the expected value joins them with
		// commas in the order model, id, device, product.
		ShadowBuild.setModel("Pixel 8");
		ShadowBuild.setId("AP2A");
		ShadowBuild.setDevice("shiba");
		ShadowBuild.setProduct("shiba_eu");
		assertEquals("Pixel 8,AP2A,shiba,shiba_eu", Phone.start().get().getDeviceModel());
	}
}
