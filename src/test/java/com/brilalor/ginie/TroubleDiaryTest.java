/*
 * Tests the trouble diary screens: the list with its in-progress and finished lists, registration,
 * the detail screen's comment, ending, continuing and deleting, and the album screen's stepping,
 * editing and deleting of photos. trouble() and photo() write fixtures straight into the database,
 * and results are read back through short-lived DbAdapter connections. Each photo fixture's
 * picture is 100 plus its index wide, so the width of the shown bitmap tells which photo the album
 * screen is on. Where one screen starts another for a result, the test takes the request intent
 * and hands the result back with receiveResult.
 */
package com.brilalor.ginie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.TroubleAlbumData;
import com.brilalor.ginie.util.TroubleData;
import com.brilalor.ginie.util.UTILS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trouble diary: troubles registered, followed, ended and deleted, and their photos. */
@RunWith(RobolectricTestRunner.class)
public class TroubleDiaryTest {

	@Before
	public void setUp() {
		// Photo fixtures write their picture and thumbnail files into this folder.
		UTILS.makeHomeDirPath();
	}

	@After
	public void tearDown() {
		closeAll();
	}

	/**
	 * Each caller must close the adapter it receives.
	 */
	private static DbAdapter db() {
		return new DbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/** A stored trouble of the user in the given state. */
	private static TroubleData trouble(long uno, String name, int state) {
		// Category 1, the comment and the date are fixed defaults; the tests use state 0 for in
		// progress and 1 for finished.
		TroubleData data = new TroubleData();
		data.uno = uno;
		data.name = name;
		data.cateno = "1";
		data.comment = "itchy";
		data.regdate = "2024.05.01";
		data.state = state;
		DbAdapter db = db();
		// The inserted row number becomes idx, which photo() uses as tno and in its file names.
		data.idx = db.insertTroubleData(data);
		db.close();
		return data;
	}

	/** A stored photo of the trouble, its picture (width 100 + n) and thumbnail files written. */
	private static TroubleAlbumData photo(TroubleData trouble, int n, String memo, long regdate) throws Exception {
		TroubleAlbumData data = new TroubleAlbumData();
		data.tno = String.valueOf(trouble.idx);
		// File names carry both the trouble and the index, so fixtures of different troubles never
		// share a file.
		data.imgurl = "trouble_" + trouble.idx + "_" + n + ".png";
		data.comment = memo;
		data.regdate = String.valueOf(regdate);
		ImageIO.write(new BufferedImage(100 + n, 80, BufferedImage.TYPE_INT_RGB), "png", new File(UTILS.getHomeDirPath(), data.imgurl));
		// The thumbnail is named as the picture with an underscore appended, the same pairing
		// MeasureTest checks for saved photos.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", new File(UTILS.getHomeDirPath(), data.imgurl + "_"));
		DbAdapter db = db();
		// The insert returns a long, which is narrowed to fit the int idx field.
		data.idx = (int) db.insertTroubleImgData(data);
		db.close();
		return data;
	}

	private static List<TroubleAlbumData> photos(TroubleData trouble) {
		DbAdapter db = db();
		List<TroubleAlbumData> list = db.getTroubleImgDataList(trouble.idx);
		db.close();
		return list;
	}

	private static TroubleData stored(long uno) {
		DbAdapter db = db();
		List<TroubleData> list = db.getTroubleDataList(uno);
		db.close();
		// Fails the test unless the user has exactly one trouble.
		assertEquals(1, list.size());
		return list.get(0);
	}

	private static TroubleDetailActivity detail(TroubleData trouble) {
		return open(TroubleDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TroubleDetailActivity.class).putExtra("data", trouble));
	}

	/** The trouble names a list of the list screen shows, as its rows carry them. */
	private static List<String> names(Activity screen, int id) {
		ListView view = screen.findViewById(id);
		ListAdapter adapter = view.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView with a null convertView builds each row fresh; the name is taken from the
			// TroubleData tag on the row, not from its text.
			names.add(((TroubleData) adapter.getView(i, null, view).getTag()).name);
		}
		return names;
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps a button of the latest dialog, as the user does. */
	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs the work posted by the button handler before the test checks its effects.
		ShadowLooper.idleMainLooper();
	}

	/** The width of the picture the album screen shows. */
	private static int shownWidth(TroubleAlbumDetailActivity album) {
		// Throws ClassCastException or NullPointerException if no bitmap is shown.
		return ((BitmapDrawable) ((ImageView) album.findViewById(R.id.imgCamera)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void newTroubleIsRegisteredOpenedAndListedInProgress() {
		long uno = user("Mina", true);
		TroubleListActivity list = open(TroubleListActivity.class);
		click(list, R.id.btnReg);
		Intent request = started(RegTroubleActivity.class);
		RegTroubleActivity reg = open(RegTroubleActivity.class, request);

		type(reg, R.id.editName, "Acne");
		click(reg, R.id.layoutCate);
		// Item 2 of the category dialog is stored as cateno 2, so the item index is the category
		// number.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(string(UTILS.troubleCates[2]), text(reg, R.id.textCate));
		click(reg, R.id.textDate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so month 0 is shown and stored as 01.
		picker.updateDate(2024, 0, 5);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2024.01.05", text(reg, R.id.textDate));
		type(reg, R.id.editComment, "on the chin");
		click(reg, R.id.btnReg);

		// Registration finishes with RESULT_OK. Handed back to the list, that result opens the
		// detail screen for the saved idx.
		assertTrue(reg.isFinishing());
		ShadowActivity result = shadowOf(reg);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		TroubleData saved = stored(uno);
		assertEquals("Acne", saved.name);
		assertEquals("2", saved.cateno);
		assertEquals("2024.01.05", saved.regdate);
		assertEquals("on the chin", saved.comment);
		assertEquals(0, saved.state);

		shadowOf(list).receiveResult(request, result.getResultCode(), result.getResultIntent());
		TroubleDetailActivity detail = follow(TroubleDetailActivity.class);
		assertEquals("Acne", text(detail, R.id.txtSubTitle));
		assertEquals("on the chin", text(detail, R.id.txtComment));
		assertEquals(saved.idx, detail.mTroubleData.idx);

		// A newly opened list shows the trouble only in progress, with its category and date in
		// the row.
		TroubleListActivity again = open(TroubleListActivity.class);
		assertEquals(List.of("Acne"), names(again, R.id.listProgress));
		assertEquals(List.of(), names(again, R.id.listFinish));
		ListView progress = again.findViewById(R.id.listProgress);
		View row = progress.getAdapter().getView(0, null, progress);
		assertEquals(string(UTILS.troubleCates[2]), ((TextView) row.findViewById(R.id.txtCate)).getText().toString());
		assertEquals("2024.01.05", ((TextView) row.findViewById(R.id.txtDate)).getText().toString());
	}

	@Test
	public void registrationRefusesAMissingNameOrCategory() {
		long uno = user("Mina", true);
		RegTroubleActivity reg = open(RegTroubleActivity.class);
		// The name is checked before the category; after both refusals the screen stays open and
		// nothing is stored.
		click(reg, R.id.btnReg);
		assertEquals(string(R.string.strInputTroubleName), toast());
		type(reg, R.id.editName, "Acne");
		click(reg, R.id.btnReg);
		assertEquals(string(R.string.strInputTroubleCate), toast());
		assertFalse(reg.isFinishing());
		DbAdapter db = db();
		assertEquals(0, db.getTroubleDataList(uno).size());
		db.close();
	}

	@Test
	public void commentIsEditedAndStored() {
		long uno = user("Mina", true);
		TroubleDetailActivity detail = detail(trouble(uno, "Acne", 0));
		// The editor and save icon start hidden, and clicking the comment shows them with the
		// current text.
		assertFalse(shown(detail, R.id.editComment));
		assertFalse(shown(detail, R.id.imgSaveNote));

		click(detail, R.id.txtComment);
		assertTrue(shown(detail, R.id.editComment));
		assertTrue(shown(detail, R.id.imgSaveNote));
		assertEquals("itchy", text(detail, R.id.editComment));
		type(detail, R.id.editComment, "better today");
		// Saving writes to the database and switches back to the text view.
		click(detail, R.id.imgSaveNote);

		assertEquals("better today", stored(uno).comment);
		assertTrue(shown(detail, R.id.txtComment));
		assertEquals("better today", text(detail, R.id.txtComment));
		assertFalse(shown(detail, R.id.editComment));
	}

	@Test
	public void endingAndContinuingMoveTheTroubleBetweenTheLists() {
		long uno = user("Mina", true);
		TroubleDetailActivity detail = detail(trouble(uno, "Acne", 0));
		// While in progress only the finish button shows. Once finished, finish and add photo
		// hide, and continue and delete show.
		assertTrue(shown(detail, R.id.btnTroubleFinish));
		assertFalse(shown(detail, R.id.btnManageContinue));
		assertFalse(shown(detail, R.id.btnTroubleDel));

		click(detail, R.id.btnTroubleFinish);
		assertEquals(1, stored(uno).state);
		assertFalse(shown(detail, R.id.btnTroubleFinish));
		assertFalse(shown(detail, R.id.btnAddPhoto));
		assertTrue(shown(detail, R.id.btnManageContinue));
		assertTrue(shown(detail, R.id.btnTroubleDel));
		// A newly opened list reflects the stored state after each change.
		TroubleListActivity list = open(TroubleListActivity.class);
		assertEquals(List.of(), names(list, R.id.listProgress));
		assertEquals(List.of("Acne"), names(list, R.id.listFinish));

		click(detail, R.id.btnManageContinue);
		assertEquals(0, stored(uno).state);
		assertTrue(shown(detail, R.id.btnTroubleFinish));
		assertFalse(shown(detail, R.id.btnManageContinue));
		list = open(TroubleListActivity.class);
		assertEquals(List.of("Acne"), names(list, R.id.listProgress));
		assertEquals(List.of(), names(list, R.id.listFinish));
	}

	@Test
	public void finishedTroubleIsDeletedWithItsPhotosAfterAConfirm() throws Exception {
		long uno = user("Mina", true);
		TroubleData acne = trouble(uno, "Acne", 1);
		// A second trouble whose photo must survive the delete.
		TroubleData rash = trouble(uno, "Rash", 0);
		photo(acne, 0, "", 1714521600000L);
		photo(acne, 1, "", 1714608000000L);
		photo(rash, 0, "", 1714521600000L);
		TroubleDetailActivity detail = detail(acne);
		assertTrue(shown(detail, R.id.btnTroubleDel));

		// A finished trouble's photos cannot be deleted.
		click(detail, R.id.imgThumbStart);
		// imgThumbStart opens the album on the first photo; its delete button is disabled because
		// the trouble is finished.
		TroubleAlbumDetailActivity album = follow(TroubleAlbumDetailActivity.class);
		assertFalse(album.findViewById(R.id.btnDelete).isEnabled());

		click(detail, R.id.btnTroubleDel);
		// The negative answer keeps both photos and leaves the screen open.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, photos(acne).size());
		assertFalse(detail.isFinishing());

		click(detail, R.id.btnTroubleDel);
		// After the confirm, the trouble and its photo rows are gone, the other trouble's photo
		// stays, and the screen returns to the list.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, photos(acne).size());
		assertEquals(1, photos(rash).size());
		DbAdapter db = db();
		List<TroubleData> left = db.getTroubleDataList(uno);
		db.close();
		assertEquals(1, left.size());
		assertEquals("Rash", left.get(0).name);
		assertTrue(detail.isFinishing());
		started(TroubleListActivity.class);
	}

	@Test
	public void photoDetailStepsEditsAndDeletes() throws Exception {
		long uno = user("Mina", true);
		TroubleData acne = trouble(uno, "Acne", 0);
		// Three photos 100, 101 and 102 wide, two of them with a memo.
		photo(acne, 0, "red", 1714521600000L);
		photo(acne, 1, "redder", 1714608000000L);
		photo(acne, 2, "", 1714694400000L);
		TroubleDetailActivity detail = detail(acne);

		// Photo 1 sits in the second row.
		LinearLayout row2 = detail.findViewById(R.id.layoutAlbums2);
		// idx 1 picks the second photo, as the width of 101 shown next confirms; state 0 is the
		// in-progress trouble's state.
		row2.getChildAt(0).findViewById(R.id.imgThumb).performClick();
		Intent request = started(TroubleAlbumDetailActivity.class);
		assertEquals(1, request.getIntExtra("idx", -1));
		assertEquals(0, request.getIntExtra("state", -1));
		TroubleAlbumDetailActivity album = open(TroubleAlbumDetailActivity.class, request);
		// The stored millisecond time is shown as yyyy-MM-dd through the app's UTC helper.
		assertEquals(UTILS.getDateStringFromUTC(1714608000000L, "yyyy-MM-dd"), text(album, R.id.txtDate));
		assertEquals("redder", text(album, R.id.txtComment));
		assertEquals(101, shownWidth(album));
		assertTrue(shown(album, R.id.imgBackArrow));
		assertTrue(shown(album, R.id.imgGoArrow));

		// Going forward onto the last photo hides the go arrow; going back twice to the first
		// photo hides the back arrow.
		click(album, R.id.imgGoArrow);
		assertEquals(102, shownWidth(album));
		assertEquals("", text(album, R.id.txtComment));
		assertFalse(shown(album, R.id.imgGoArrow));
		click(album, R.id.imgBackArrow);
		click(album, R.id.imgBackArrow);
		assertEquals(100, shownWidth(album));
		assertEquals("red", text(album, R.id.txtComment));
		assertFalse(shown(album, R.id.imgBackArrow));
		assertTrue(shown(album, R.id.imgGoArrow));

		click(album, R.id.txtComment);
		assertTrue(shown(album, R.id.editComment));
		type(album, R.id.editComment, "fading");
		// The memo is stored on the photo being shown, which is the first one.
		click(album, R.id.imgSaveNote);
		assertEquals("fading", text(album, R.id.txtComment));
		assertFalse(shown(album, R.id.editComment));
		assertEquals("fading", photos(acne).get(0).comment);

		assertTrue(album.findViewById(R.id.btnDelete).isEnabled());
		// Deleting a photo of an in-progress trouble asks for a confirm, then finishes with
		// RESULT_OK; the two later photos remain in order.
		click(album, R.id.btnDelete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(album.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
		List<TroubleAlbumData> left = photos(acne);
		assertEquals(2, left.size());
		assertEquals("redder", left.get(0).comment);

		// Handing the result back makes the detail screen rebuild its count and thumbnail rows.
		shadowOf(detail).receiveResult(request, Activity.RESULT_OK, shadowOf(album).getResultIntent());
		assertTrue(text(detail, R.id.txtAlbumCnt).contains("(2"));
		// Photo 0 and the add tile in the first row, photo 1 in the second.
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.layoutAlbums1)).getChildCount());
		// row2 is the same view found earlier and now holds one thumbnail.
		assertEquals(1, row2.getChildCount());
	}
}
