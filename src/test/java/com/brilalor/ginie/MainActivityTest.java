package com.brilalor.ginie;

import android.content.Intent;
import android.os.Looper;

import com.brilalor.ginie.util.UTILS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Scanner;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void bannerFollowsTheScanner() {
		MainActivity home = open(MainActivity.class);
		assertEquals(string(R.string.strDeviceDisconnectOtherStart1), text(home, R.id.txtStatusTitle));

		// Android starts the launcher screen on attach; with the app running it tells home.
		attachScanner();
		// Reports two running screens of the app with LogoActivity on top, so the new LogoActivity
		// sees the app already running.
		tasks(2);
		LogoActivity logo = open(LogoActivity.class);
		// With the app running, LogoActivity finishes at once instead of starting up, and home's
		// banner changes.
		assertTrue(logo.isFinishing());
		assertEquals(string(R.string.strDeviceConnectScanStart1), text(home, R.id.txtStatusTitle));
		assertEquals(string(R.string.strDeviceConnectScanStart2), text(home, R.id.txtStatus));

		Scanner.detach();
		// The detach is handled on the main looper, so the banner is checked only after it has
		// been idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(string(R.string.strDeviceDisconnectOtherStart1), text(home, R.id.txtStatusTitle));

		attachScanner();
		// A home opened while the scanner is attached shows the attached banner as soon as it is
		// set up.
		assertEquals(string(R.string.strDeviceConnectScanStart1), text(open(MainActivity.class), R.id.txtStatusTitle));
	}

	@Test
	public void withoutDefaultUserMeasuringScreensOpenTheUserManager() {
		attachScanner();
		for (int button : new int[] { R.id.btnScan, R.id.btnAnalyze, R.id.btnTrouble }) {
			MainActivity home = open(MainActivity.class);
			click(home, button);
			assertEquals(string(R.string.strMsg0), toast());
			started(ManageUserActivity.class);
		}
	}

	@Test
	public void buttonsOpenTheirScreens() {
		user("Mina", true);
		// A default user exists but no scanner is attached, so no screen starts and a disconnect
		// toast is shown instead.
		click(open(MainActivity.class), R.id.btnScan);
		assertFalse(startedAny());
		assertTrue(toast().startsWith(string(R.string.strDeviceDisconnectOtherStart1)));

		attachScanner();
		// Each row holds a button, the screen it must start and the expected url extra, where null
		// means no url extra, since getStringExtra returns null when the extra is missing.
		Object[][] buttons = {
				{ R.id.btnScan, PrepareActivity.class, null },
				{ R.id.btnAnalyze, AnalyzeActivity.class, null },
				{ R.id.btnTrouble, TroubleListActivity.class, null },
				{ R.id.btnSetting, SettingActivity.class, null },
				{ R.id.btnHotIsue, WebViewActivity.class, UTILS.WEB_URL_HOTISUE },
				{ R.id.btnRecomm, WebViewActivity.class, UTILS.WEB_URL_RECOMM },
				{ R.id.btnNotice, WebViewActivity.class, "smartskin0.html" },
				{ R.id.btnMenu, WebViewActivity.class, "main.html" } };
		for (Object[] b : buttons) {
			MainActivity home = open(MainActivity.class);
			click(home, (Integer) b[0]);
			Intent intent = started((Class) b[1]);
			assertEquals(b[2], intent.getStringExtra("url"));
			assertTrue(home.isFinishing());
		}
	}

	@Test
	public void backTwiceWithinTheIntervalExits() throws InterruptedException {
		MainActivity home = open(MainActivity.class);
		home.onBackPressed();
		assertEquals(string(R.string.strMainExit), toast());
		// Real sleeps set the interval: a 1.6 s gap counts as a new first press, while the 1 s gap
		// that follows is short enough to exit.
		Thread.sleep(1600);
		home.onBackPressed();
		assertFalse(home.isFinishing());
		Thread.sleep(1000);
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
