package com.brilalor.ginie;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The agreements and the member form. */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {

	@Before
	public void setUp() throws Exception {
		startServer("1.0");
	}

	@After
	public void tearDown() {
		stopServer();
	}

	@Test
	public void agreementsComeFromTheServerAndBothAreNeeded() {
		RegAgreeActivity agree = open(RegAgreeActivity.class);
		// The texts arrive from the server in the background, so the test waits for them before
		// checking the button.
		waitUntil("policy", () -> text(agree, R.id.txtPrivacy).contains("Terms of use"));
		assertTrue(text(agree, R.id.txtPersonInfo).contains("Personal information"));
		assertFalse(agree.findViewById(R.id.btnConfirm).isEnabled());

		// performClick runs the listener even on a disabled view, so these clicks still reach the
		// screen's own checks and their toasts.
		click(agree, R.id.btnConfirm);
		assertEquals(string(R.string.strNeedAgreePolicy), toast());
		((CheckBox) agree.findViewById(R.id.chkPolicy)).setChecked(true);
		click(agree, R.id.btnConfirm);
		// With the policy box checked, the personal-info box is the next check, which shows the
		// order in which the two are tested.
		assertEquals(string(R.string.strNeedAgreePersonInfo), toast());
		assertFalse(startedAny());

		((CheckBox) agree.findViewById(R.id.chkPersonInfo)).setChecked(true);
		assertTrue(agree.findViewById(R.id.btnConfirm).isEnabled());
		click(agree, R.id.btnConfirm);
		started(RegActivity.class);
	}

	/**
	 * Opens a new RegActivity on each call and fills every field, including the birthday 1990/3/7,
	 * so each case differs from a valid form only in the arguments passed.
	 */
	private static RegActivity form(String user, String domain, String passwd, String confirm) {
		RegActivity reg = open(RegActivity.class);
		((EditText) reg.findViewById(R.id.editEmail1)).setText(user);
		((EditText) reg.findViewById(R.id.editEmail2)).setText(domain);
		((EditText) reg.findViewById(R.id.editPasswd)).setText(passwd);
		((EditText) reg.findViewById(R.id.editConfirm)).setText(confirm);
		((EditText) reg.findViewById(R.id.editYear)).setText("1990");
		((android.widget.TextView) reg.findViewById(R.id.editMonth)).setText("3");
		((android.widget.TextView) reg.findViewById(R.id.editDay)).setText("7");
		return reg;
	}

	private static String refusal(RegActivity reg) {
		click(reg, R.id.btnReg);
		// The message is read right after the click has idled the main looper, so only checks that
		// finish on the main thread can be observed here.
		return text(reg, R.id.txtAlert);
	}

	@Test
	public void formChecksItsFields() {
		assertEquals(string(R.string.strInputEmail), refusal(form("", "example.com", "abc123", "abc123")));
		assertEquals(string(R.string.strWrongEmail), refusal(form("mina", "example", "abc123", "abc123")));
		assertEquals(string(R.string.strWrongEmail), refusal(form("mi na", "example.com", "abc123", "abc123")));
		// Passwords of 5 and 17 characters and one containing a hyphen are refused, while the
		// 6-character abc123 used elsewhere is accepted.
		assertEquals(string(R.string.strPasswdLen4), refusal(form("mina", "example.com", "abc12", "abc12")));
		assertEquals(string(R.string.strPasswdLen4), refusal(form("mina", "example.com", "abc12345678901234", "abc12345678901234")));
		assertEquals(string(R.string.strPasswdLen4), refusal(form("mina", "example.com", "abc-123", "abc-123")));
		assertEquals(string(R.string.strWrongConfirm), refusal(form("mina", "example.com", "abc123", "abc124")));
		RegActivity reg = form("mina", "example.com", "abc123", "abc123");
		((EditText) reg.findViewById(R.id.editYear)).setText("");
		assertEquals(string(R.string.strBirthdayAlert), refusal(reg));
		assertFalse(startedAny());
	}

	@Test
	public void memberIsRegisteredAndSignedIn() throws Exception {
		RegActivity reg = form("mina", "example.com", "abc123", "abc123");
		click(reg, R.id.btnReg);
		waitUntil("registration", reg::isFinishing);
		assertEquals(string(R.string.strLoginCongratulation), toast());
		assertEquals(1, prefs().getInt("uno", 0));
		assertEquals("mina@example.com", prefs().getString("id", ""));
		started(MainActivity.class);

		reg = form("mina", "example.com", "abc123", "abc123");
		click(reg, R.id.btnReg);
		// The lambda needs an effectively final variable, and reg has been reassigned, so its
		// value is copied here.
		RegActivity again = reg;
		// The refusal text is the server's own wording and not a string resource, so it is
		// compared literally.
		waitUntil("refusal", () -> text(again, R.id.txtAlert).equals("This email is already registered."));
	}
}
