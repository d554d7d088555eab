package com.brilalor.ginie;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in, and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		startServer("1.0");
		join("mina@example.com", "abc123");
	}

	@After
	public void tearDown() {
		stopServer();
	}

	/**
	 * Each call opens a new LoginActivity and returns right after the click, so callers must wait
	 * for any answer that depends on the server.
	 */
	private static LoginActivity signIn(String email, String passwd) {
		LoginActivity login = open(LoginActivity.class);
		((EditText) login.findViewById(R.id.editEmail)).setText(email);
		((EditText) login.findViewById(R.id.editPasswd)).setText(passwd);
		click(login, R.id.btnSignin);
		return login;
	}

	@Test
	public void registeredMemberSignsIn() {
		LoginActivity login = open(LoginActivity.class);
		((EditText) login.findViewById(R.id.editEmail)).setText("mina@example.com");
		((EditText) login.findViewById(R.id.editPasswd)).setText("abc123");
		((CheckBox) login.findViewById(R.id.chkAutoLogin)).setChecked(true);
		click(login, R.id.btnSignin);
		waitUntil("sign-in", login::isFinishing);
		// The screen sets RESULT_OK before finishing, for the screen that opened it for a result.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(1, prefs().getInt("uno", 0));
		assertEquals("mina@example.com", prefs().getString("id", ""));
		assertEquals("abc123", prefs().getString("passwd", ""));
		// The password and isauto are stored only because the auto-login box was checked above.
		assertTrue(prefs().getBoolean("isauto", false));
		// The wait dialog is let go with the screen, not only hidden.
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
	}

	@Test
	public void signInIsRefusedWithAMessage() throws Exception {
		// Empty fields are refused before any request is made, so the toast is already there when
		// the click returns.
		signIn("", "abc123");
		assertEquals(string(R.string.strInputEmail), toast());
		signIn("mina@example.com", "");
		assertEquals(string(R.string.strInputPasswd), toast());

		LoginActivity login = signIn("mina@example.com", "abc124");
		waitUntil("refusal", () -> string(R.string.strLoginError).equals(toast()));
		assertFalse(login.isFinishing());
		// A refused sign-in leaves uno unset, so getInt returns its default of 0.
		assertEquals(0, prefs().getInt("uno", 0));

		// After this, the server setting points at a port where the closed probe socket no longer
		// listens, so the connection fails.
		serverDown();
		signIn("mina@example.com", "abc123");
		waitUntil("error", () -> string(R.string.strServerConnectError).equals(toast()));
	}

	@Test
	public void clearButtonsEmptyTheFieldsAndJoinOpensRegistration() {
		LoginActivity login = open(LoginActivity.class);
		((EditText) login.findViewById(R.id.editEmail)).setText("mina@example.com");
		((EditText) login.findViewById(R.id.editPasswd)).setText("abc123");
		click(login, R.id.imgClearEmail);
		assertEquals("", text(login, R.id.editEmail));
		click(login, R.id.imgClearPasswd);
		assertEquals("", text(login, R.id.editPasswd));

		click(login, R.id.btnReg);
		started(RegAgreeActivity.class);
	}

	/**
	 * The button first shows a confirmation dialog, and only its positive button sends the
	 * request.
	 */
	private static void forgot(String email) {
		LoginActivity login = open(LoginActivity.class);
		((EditText) login.findViewById(R.id.editEmail)).setText(email);
		click(login, R.id.btnForgotPwd);
		assertEquals(string(R.string.strForgetPasswdMsg1),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void forgottenPasswordReportsTheServersAnswer() {
		forgot("mina@example.com");
		waitUntil("answer", () -> string(R.string.strForgetPasswdMsg2).equals(toast()));
		forgot("nobody@example.com");
		waitUntil("refusal", () -> "This email is not registered.".equals(toast()));
	}
}
