/*
 * Tests ManageUserActivity, which lists local users and shows the selected one on a board with
 * actions for that user. setUp creates the home directory so photos can be written, and tearDown
 * destroys every opened screen so its background work ends with the test. Users and measurements
 * are stored directly through DbAdapter, and loaded waits until the background load has filled the
 * list. The tests cover selection and the default user that other screens share, deletion of users
 * with their data, photos and default, actions that carry the selected uno, and the state with
 * nobody selected.
 */
package com.brilalor.ginie;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilalor.ginie.util.DataInfo;
import com.brilalor.ginie.util.DateUtils;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.UTILS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import javax.imageio.ImageIO;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The local users (ManageUserActivity), their board and its actions. */
@RunWith(RobolectricTestRunner.class)
public class ManageUserActivityTest {

	@Before
	public void setUp() throws Exception {
		UTILS.makeHomeDirPath();
	}

	@After
	public void tearDown() {
		closeAll();
	}

	/** Opens the screen and waits until the background load has filled the list. */
	private static ManageUserActivity loaded(int users) {
		ManageUserActivity screen = open(ManageUserActivity.class);
		ListView list = screen.findViewById(R.id.manage_user_list);
		// The adapter is null until the background load sets it, so the count is read only after
		// that check.
		waitUntil("the user list", () -> list.getAdapter() != null && list.getAdapter().getCount() == users);
		return screen;
	}

	private static void select(ManageUserActivity screen, int position) {
		ListView list = screen.findViewById(R.id.manage_user_list);
		// Builds the row view from the adapter and clicks it at its position, as a tap on that row
		// would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	/**
	 * Inserts a measurement row for the given uno with its pos and regdate, and returns its idx so
	 * the test can find it again after a deletion.
	 */
	private static long measured(long uno, int pos, long regdate) {
		DataInfo data = new DataInfo();
		data.uno = uno;
		data.pos = pos;
		data.regdate = regdate;
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		long idx = db.insertData(data);
		db.close();
		return idx;
	}

	private static File photo(long uno) throws Exception {
		// Named after the user's uno in the home directory, which is the file the delete test
		// expects to be removed along with that user.
		File file = new File(UTILS.getHomeDirPath(), "user_" + uno + ".jpg");
		ImageIO.write(picture(), "jpg", file);
		return file;
	}

	private static void confirmDelete(ManageUserActivity screen) {
		click(screen, R.id.manage_user_delete);
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.useradd_delete_msg), dialog.getContentView().getText().toString());
		// The positive button confirms, so the deletion starts only after the message has been
		// checked.
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
	}

	private static boolean shown(ManageUserActivity screen, int id) {
		// Any visibility other than VISIBLE, whether GONE or INVISIBLE, counts as hidden.
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void selectedUserFillsTheBoardAndBecomesTheDefault() {
		user("Mina", true);
		long jun = user("Jun", false);
		long when = 1700000000000L;
		measured(jun, 1, when);
		ManageUserActivity screen = loaded(2);
		ListView list = screen.findViewById(R.id.manage_user_list);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Jun", ((TextView) row.findViewById(R.id.manage_user_list_name)).getText().toString());
		// Drive.user sets only a name and the birth date 1990.03.07, and the row is expected to
		// show the female label before that date.
		assertEquals(string(R.string.strManageUserTitleGender_Femail) + " 1990.03.07",
				((TextView) row.findViewById(R.id.manage_user_list_etc)).getText().toString());
		// Before anything is selected, the board shows the default user.
		assertEquals("Mina", text(screen, R.id.manage_user_top_name));
		assertTrue(shown(screen, R.id.manage_user_top_defaultUser));

		select(screen, 1);
		assertEquals("Jun", text(screen, R.id.manage_user_top_name));
		// The expected text is built with the same DateUtils call and pattern, so it follows the
		// timestamp 1700000000000 without restating the date.
		assertEquals(string(R.string.strCommonLastMeasured) + " : " + DateUtils.getDateFromUnixTime(when, "yyyy.MM.dd"),
				text(screen, R.id.manage_user_top_lastMeasured));
		// The selected user is not the default, so the default badge is hidden and the set-default
		// action is shown.
		assertFalse(shown(screen, R.id.manage_user_top_defaultUser));
		assertTrue(shown(screen, R.id.manage_user_set_default));

		click(screen, R.id.manage_user_set_default);
		assertTrue(shown(screen, R.id.manage_user_top_defaultUser));
		assertFalse(shown(screen, R.id.manage_user_set_default));
		// The preference is stored as an int, which is widened to long here to compare with the
		// uno.
		assertEquals(jun, prefs().getInt("defaultUno", 0));
		assertEquals(jun, screen.defaultUno);
		// A screen opened afterwards reads the new default from preferences.
		AnalyzeActivity other = open(AnalyzeActivity.class);
		assertEquals(jun, other.defaultUno);
		assertEquals(string(R.string.strUserTitle) + " : Jun", text(other, R.id.title_user));
	}

	@Test
	public void deleteRemovesTheUserItsDataAndPhotoAndClearsTheDefault() throws Exception {
		long mina = user("Mina", true);
		long jun = user("Jun", false);
		// Mina gets one measurement and Jun gets two, so the test can check that deleting one user
		// removes all of that user's rows and none of the other's.
		long minaData = measured(mina, 0, 1700000000000L);
		measured(jun, 0, 1700000000000L);
		measured(jun, 2, 1700000100000L);
		File minaPhoto = photo(mina);
		File junPhoto = photo(jun);
		ManageUserActivity screen = loaded(2);

		// Another user than the default one: the default stays.
		select(screen, 1);
		confirmDelete(screen);
		// The delete and the reload run in the background, so the test waits for the list to
		// shrink.
		waitUntil("the list without Jun", () -> ((ListView) screen.findViewById(R.id.manage_user_list)).getAdapter().getCount() == 1);
		assertFalse(junPhoto.exists());
		assertTrue(minaPhoto.exists());
		assertEquals(mina, prefs().getInt("defaultUno", 0));
		DbAdapter db = new DbAdapter(screen).open();
		// A lookup that finds no row is expected to return an object with uno 0 or idx 0.
		assertEquals(0, db.getUserById(jun).uno);
		assertEquals(0, db.getDataByUid(jun).idx);
		assertEquals(minaData, db.getDataByUid(mina).idx);
		db.close();

		// The default user: the default is cleared.
		assertEquals("Mina", text(screen, R.id.manage_user_top_name));
		// No row is selected, so the delete acts on the user the board shows, which is Mina.
		confirmDelete(screen);
		waitUntil("the empty list", () -> ((ListView) screen.findViewById(R.id.manage_user_list)).getAdapter().getCount() == 0);
		assertFalse(minaPhoto.exists());
		// The default is -1 here, so a result of 0 means 0 was written and not that the key is
		// missing.
		assertEquals(0, prefs().getInt("defaultUno", -1));
		assertEquals(0, screen.defaultUno);
		db = new DbAdapter(screen).open();
		assertEquals(0, db.getUserById(mina).uno);
		assertEquals(0, db.getDataByUid(mina).idx);
		db.close();
		// Nobody is left to act on.
		click(screen, R.id.manage_user_btn_analyze);
		assertEquals(string(R.string.strMsg1), toast());
		assertFalse(startedAny());
		// A screen opened after the deletion also finds no default user.
		assertEquals(0, open(AnalyzeActivity.class).defaultUno);
	}

	@Test
	public void actionsOpenTheirScreensForTheSelectedUser() {
		user("Mina", true);
		long jun = user("Jun", false);
		ManageUserActivity screen = loaded(2);
		select(screen, 1);

		click(screen, R.id.manage_user_btn_measure);
		// Without a scanner, the measure action shows both disconnect lines joined by a newline
		// and starts nothing.
		assertEquals(string(R.string.strDeviceDisconnectOtherStart1) + "\n" + string(R.string.strDeviceDisconnectOtherStart2), toast());
		assertFalse(startedAny());
		attachScanner();
		click(screen, R.id.manage_user_btn_measure);
		assertEquals(jun, started(PrepareActivity.class).getLongExtra("uno", 0));

		click(screen, R.id.manage_user_btn_analyze);
		assertEquals(jun, started(AnalyzeActivity.class).getLongExtra("uno", 0));
		click(screen, R.id.manage_user_modify);
		assertEquals(jun, started(ManageUserAddActivity.class).getLongExtra("uno", 0));
		click(screen, R.id.manage_user_btn_add);
		// Add starts the same screen as modify but without a uno extra.
		assertFalse(started(ManageUserAddActivity.class).hasExtra("uno"));
	}

	@Test
	public void withNobodySelectedOnlyAddIsAllowed() {
		// Waits for an empty adapter, not a null one, so the load has finished before the actions
		// are tried.
		ManageUserActivity screen = loaded(0);
		attachScanner();
		int[] actions = { R.id.manage_user_set_default, R.id.manage_user_modify, R.id.manage_user_delete,
				R.id.manage_user_btn_measure, R.id.manage_user_btn_analyze };
		for (int action : actions) {
			// Every action shows the same message, so the toast is reset each time so that each
			// check sees only this click's toast.
			ShadowToast.reset();
			click(screen, action);
			assertEquals(string(R.string.strMsg1), toast());
		}
		assertFalse(startedAny());
		// Set-default with nobody selected writes no default.
		assertEquals(0, prefs().getInt("defaultUno", 0));

		click(screen, R.id.manage_user_btn_add);
		Intent add = started(ManageUserAddActivity.class);
		assertFalse(add.hasExtra("uno"));
	}
}
