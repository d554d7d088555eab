package com.brilalor.ginie;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilalor.ginie.util.UTILS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, from LogoActivity. */
@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

	@After
	public void tearDown() {
		stopServer();
	}

	@Test
	public void startReachesHome() throws Exception {
		startServer("1.0");
		// The key is written as the app spells it, and with value 2 the test expects the Korean
		// locale below.
		prefs().edit().putInt("userLoacle", 2).commit();

		LogoActivity logo = open(LogoActivity.class);
		assertEquals("Version 1.0", text(logo, R.id.txtVersion));
		assertEquals("ko", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
		assertTrue(new File(UTILS.getHomeDirPath()).isDirectory());
		// The database is opened directly by the name the app gives it, to read the sys_setting
		// row under the key ver.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(logo.getDatabasePath("SMARTSKINSCANNER").getPath(), null, 0);
		Cursor c = db.rawQuery("SELECT val FROM sys_setting WHERE key=?", new String[] { "ver" });
		assertTrue(c.moveToFirst());
		assertEquals("1.0", c.getString(0));
		c.close();
		db.close();

		// Home is opened only after the background checks finish, so the test waits for any
		// started screen.
		waitUntil("home", Drive::startedAny);
		// getBooleanExtra defaults to false, so a missing needlogin extra also passes.
		assertFalse(started(MainActivity.class).getBooleanExtra("needlogin", false));
		assertTrue(logo.isFinishing());
	}

	@Test
	public void newerVersionOffersTheDownload() throws Exception {
		startServer("2.0");
		open(LogoActivity.class);
		// The server reports 2.0, which is newer than the app's 1.0, so a version dialog is
		// expected.
		waitUntil("version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.strLogoVersionCheck), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("download", Drive::startedAny);

		Intent download = started(null);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1/ginie.apk", download.getDataString());
		// started above took the download intent, so this waits for the next screen, which is
		// still home.
		waitUntil("home", Drive::startedAny);
		started(MainActivity.class);
	}

	@Test
	public void autoLoginSignsInWithSavedId() throws Exception {
		startServer("1.0");
		join("mina@example.com", "abc123");
		prefs().edit().putString("id", "mina@example.com").putString("passwd", "abc123").putBoolean("isauto", true).commit();

		open(LogoActivity.class);
		waitUntil("home", Drive::startedAny);
		assertFalse(started(MainActivity.class).getBooleanExtra("needlogin", false));
		// Auto-login saves the member's uno just as a manual sign-in does.
		assertEquals(1, prefs().getInt("uno", 0));
	}

	@Test
	public void refusedAutoLoginOpensLogin() throws Exception {
		startServer("1.0");
		join("mina@example.com", "abc123");
		prefs().edit().putString("id", "mina@example.com").putString("passwd", "wrong1").putBoolean("isauto", true).commit();

		open(LogoActivity.class);
		waitUntil("home", Drive::startedAny);
		assertTrue(started(MainActivity.class).getBooleanExtra("needlogin", false));
		assertEquals(0, prefs().getInt("uno", 0));
	}

	@Test
	public void noServerShowsErrorAndCloses() throws Exception {
		serverDown();
		LogoActivity logo = open(LogoActivity.class);
		waitUntil("error toast", () -> string(R.string.strServerConnectError).equals(toast()));
		assertTrue(logo.isFinishing());
		assertFalse(startedAny());
	}
}
