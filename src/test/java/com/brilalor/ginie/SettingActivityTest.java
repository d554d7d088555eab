/*
 * Tests the settings screen. Tests that need an account call member(), which starts a local test
 * server, registers the account and stores the signed-in number, id and auto-login flag in
 * preferences; tearDown stops the server after every test. loaded() waits until the member info
 * has filled the email field, so checks never read blank fields. Push, birthday and sex changes
 * are sent to the server and confirmed by opening the screen again. Language boxes, local
 * preferences, logout, quitting and the data wipe are covered too.
 */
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

import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.UTILS;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen. */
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
		// The number stored here, 1, is also the one named by the quit request in the push test.
		prefs().edit().putInt("uno", 1).putString("id", "mina@example.com").putBoolean("isauto", true).commit();
	}

	private static SettingActivity loaded() {
		SettingActivity setting = open(SettingActivity.class);
		// The email field being non-empty marks the member load as done; the tests wait on it
		// before reading any field.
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
		// Female, the birth parts and all three push boxes on are what the new account reports;
		// month and day show without leading zeros.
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
		// mLoadingProgress goes back to null once the reply has been handled.
		waitUntil("reply", () -> setting.mLoadingProgress == null);
		// A newly opened screen shows the box off, so the change reached the server and not only
		// the view.
		assertFalse(checked(loaded(), R.id.chkPushNew));

		// The member left on another device: the server refuses the change.
		try (InputStream in = new URL("http://127.0.0.1:" + System.getProperty("ginie.port") + "/msg/?mT=memberquit&uno=1").openStream()) {
			// The body is read in full so the quit request has completed before the click below.
			in.readAllBytes();
		}
		click(setting, R.id.chkPushEvent);
		waitUntil("refusal", () -> "No such member.".equals(toast()));
		// A refused change puts the box back to checked.
		assertTrue(checked(setting, R.id.chkPushEvent));

		// With the server down, the connection error toast shows and the box reverts again.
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
		// imgChange sends the typed birthday together with the sex chosen through txtMale.
		click(setting, R.id.imgChange);
		waitUntil("reply", () -> setting.mLoadingProgress == null);

		SettingActivity again = loaded();
		assertEquals("1985", text(again, R.id.editYear));
		assertEquals("12", text(again, R.id.editMonth));
		assertEquals("1", text(again, R.id.editDay));
		assertTrue(checked(again, R.id.chkMale));

		((EditText) again.findViewById(R.id.editYear)).setText("");
		// An empty year is refused on the device with the birthday alert.
		click(again, R.id.imgChange);
		assertEquals(string(R.string.strBirthdayAlert), toast());
	}

	@Test
	public void memberQuitSignsOut() throws Exception {
		member();
		SettingActivity setting = loaded();
		click(setting, R.id.imgMemberQuit);
		// The positive button confirms the quit; later, opening the screen with uno 1 reports that
		// no such member exists.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("quit", setting::isFinishing);
		// Quitting sets uno to 0 and turns auto-login off.
		assertEquals(0, prefs().getInt("uno", -1));
		assertFalse(prefs().getBoolean("isauto", true));
		started(MainActivity.class);

		prefs().edit().putInt("uno", 1).commit();
		open(SettingActivity.class);
		waitUntil("member gone", () -> "No such member.".equals(toast()));
	}

	@Test
	public void languageSwitchIsSavedAndTheAppRestartsInIt() {
		// Each box stores index+1 under the userLoacle key, spelled as the preference key is, and
		// the resources switch to that language at once.
		String[] languages = { "en", "ko", "es", "zh" };
		int[] boxes = { R.id.lang_en, R.id.lang_ko, R.id.lang_es, R.id.lang_zh };
		for (int i = 0; i < languages.length; i++) {
			SettingActivity setting = open(SettingActivity.class);
			click(setting, boxes[i]);
			assertEquals(i + 1, prefs().getInt("userLoacle", 0));
			assertEquals(languages[i], setting.getResources().getConfiguration().locale.getLanguage());
			// Only the clicked box stays checked.
			for (int box : boxes) {
				assertTrue(box == boxes[i] || !checked(setting, box));
			}
			// For each language the screen finishes and MainActivity starts.
			waitUntil("restart", setting::isFinishing);
			started(MainActivity.class);
		}
	}

	@Test
	public void localSettings() throws Exception {
		SettingActivity setting = open(SettingActivity.class);
		// Two clicks turn isauto on and then off, so the first click relies on it being unset or
		// false.
		click(setting, R.id.chkAutoLogin);
		assertTrue(prefs().getBoolean("isauto", false));
		click(setting, R.id.chkAutoLogin);
		assertFalse(prefs().getBoolean("isauto", true));

		click(setting, R.id.imgAlarmSkin);
		started(SetAlarmActivity.class);

		// Logout needs no server; it clears uno to 0 and returns to MainActivity.
		prefs().edit().putInt("uno", 4).commit();
		setting = open(SettingActivity.class);
		click(setting, R.id.btnLogout);
		assertEquals(0, prefs().getInt("uno", -1));
		assertTrue(setting.isFinishing());
		started(MainActivity.class);
	}

	@Test
	public void dataWipeEmptiesTheHomeFolderAndTheDatabase() throws Exception {
		UTILS.makeHomeDirPath();
		File photo = new File(UTILS.getHomeDirPath(), "user_1.jpg");
		// createNewFile returning true shows the file did not exist before this test.
		assertTrue(photo.createNewFile());
		user("Mina", true);

		SettingActivity setting = open(SettingActivity.class);
		click(setting, R.id.imgDataFormat);
		// The confirm dialog comes first, and the wipe runs only after its positive button.
		assertEquals(string(R.string.strDataFormatConfirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("wipe", () -> string(R.string.strDataFormatComplete).equals(toast()));
		assertFalse(photo.exists());
		DbAdapter db = new DbAdapter(setting).open();
		assertEquals(0, db.getUserList(0).size());
		db.close();
	}
}
