package com.brilalor.ginie;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 13: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@After
	public void tearDown() {
		stopServer();
	}

	/** A registered member, signed in on this device. */
	private static void member() throws Exception {
		startServer("1.0");
		join("mina@example.com", "abc123");
		prefs().edit().putInt("uno", 1).putString("id", "mina@example.com").putBoolean("isauto", true).commit();
	}

	private static SettingActivity loaded() {
		SettingActivity setting = open(SettingActivity.class);
		waitUntil("member info", () -> text(setting, R.id.txtEmail).length() > 0);
		return setting;
	}

	private static boolean checked(SettingActivity setting, int id) {
		return ((CheckBox) setting.findViewById(id)).isChecked();
	}

	@Test
	public void memberInfoFromTheServerFillsTheScreen() throws Exception {
		member();
		SettingActivity setting = loaded();
		assertEquals("mina@example.com", text(setting, R.id.txtEmail));
		assertTrue(checked(setting, R.id.chkFemale));
		assertFalse(checked(setting, R.id.chkMale));
		assertEquals("1990", text(setting, R.id.editYear));
		assertEquals("3", text(setting, R.id.editMonth));
		assertEquals("7", text(setting, R.id.editDay));
		assertTrue(checked(setting, R.id.chkPushUpgrade));
		assertTrue(checked(setting, R.id.chkPushNew));
		assertTrue(checked(setting, R.id.chkPushEvent));
	}

	@Test
	public void pushBoxChangesReachTheServerAndARefusedOneReverts() throws Exception {
		member();
		SettingActivity setting = loaded();
		click(setting, R.id.chkPushNew);
		waitUntil("reply", () -> setting.mLoadingProgress == null);
		assertFalse(checked(loaded(), R.id.chkPushNew));

		// The member left on another device: the server refuses the change.
		try (InputStream in = new URL("http://127.0.0.1:" + System.getProperty("ginie.port") + "/msg/?mT=memberquit&uno=1").openStream()) {
			in.readAllBytes();
		}
		click(setting, R.id.chkPushEvent);
		waitUntil("refusal", () -> "No such member.".equals(toast()));
		assertTrue(checked(setting, R.id.chkPushEvent));

		serverDown();
		click(setting, R.id.chkPushUpgrade);
		waitUntil("error", () -> string(R.string.strServerConnectError).equals(toast()));
		assertTrue(checked(setting, R.id.chkPushUpgrade));
	}

	@Test
	public void birthdayAndSexChangeIsSent() throws Exception {
		member();
		SettingActivity setting = loaded();
		((EditText) setting.findViewById(R.id.editYear)).setText("1985");
		((TextView) setting.findViewById(R.id.editMonth)).setText("12");
		((TextView) setting.findViewById(R.id.editDay)).setText("1");
		click(setting, R.id.txtMale);
		click(setting, R.id.imgChange);
		waitUntil("reply", () -> setting.mLoadingProgress == null);

		SettingActivity again = loaded();
		assertEquals("1985", text(again, R.id.editYear));
		assertEquals("12", text(again, R.id.editMonth));
		assertEquals("1", text(again, R.id.editDay));
		assertTrue(checked(again, R.id.chkMale));

		((EditText) again.findViewById(R.id.editYear)).setText("");
		click(again, R.id.imgChange);
		assertEquals(string(R.string.strBirthdayAlert), toast());
	}

	@Test
	public void memberQuitSignsOut() throws Exception {
		member();
		SettingActivity setting = loaded();
		click(setting, R.id.imgMemberQuit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("quit", setting::isFinishing);
		assertEquals(0, prefs().getInt("uno", -1));
		assertFalse(prefs().getBoolean("isauto", true));
		started(MainActivity.class);

		prefs().edit().putInt("uno", 1).commit();
		open(SettingActivity.class);
		waitUntil("member gone", () -> "No such member.".equals(toast()));
	}
}
