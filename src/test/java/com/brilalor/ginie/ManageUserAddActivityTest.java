/*
 * Drives the user add and edit screen under Robolectric. It covers the checks on name and birth,
 * saving new users and editing stored ones, the two exclusive gender boxes, and the profile
 * picture flow. Each picture test opens the choice dialog and answers the camera or gallery
 * request the screen started by handing a result back. It then runs the crop screen and returns
 * that result too, so every step needs the request intent captured in the step before. Results are
 * checked through short-lived DbAdapter connections and through files named user_<uno>.jpg in the
 * home folder.
 */
package com.brilalor.ginie;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.UTILS;
import com.brilalor.ginie.util.UserInfo;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stub.Gallery;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding and editing a user (ManageUserAddActivity). */
@RunWith(RobolectricTestRunner.class)
public class ManageUserAddActivityTest {

	@Before
	public void setUp() throws Exception {
		// Photo files are written into and read back from this folder, so it is made before each
		// test.
		UTILS.makeHomeDirPath();
		// Installed before each test because the gallery tests add pictures to it and then resolve
		// their uris.
		Gallery.install();
	}

	@After
	public void tearDown() {
		// JUnit runs @After methods even when a test fails, so screens opened by a failed test are
		// still closed.
		closeAll();
	}

	/**
	 * Casts without a check, so id must name a CheckBox or this throws ClassCastException.
	 */
	private static boolean checked(Activity screen, int id) {
		return ((CheckBox) screen.findViewById(id)).isChecked();
	}

	/**
	 * Opens and closes its own connection on each call, so no test holds an open adapter across
	 * screen actions.
	 */
	private static UserInfo stored(long uno) {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		UserInfo info = db.getUserById(uno);
		db.close();
		return info;
	}

	/**
	 * Counts the users getUserList(0) returns. The tests use it to show that a refused save stored
	 * nothing and that an edit did not add a second row.
	 */
	private static int users() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		int count = db.getUserList(0).size();
		db.close();
		return count;
	}

	/**
	 * Photo path for a user number. The camera test shows a new, unsaved user's cropped photo
	 * waiting under number 0, then moving to the stored number on save.
	 */
	private static File photoFile(long uno) {
		return new File(UTILS.getHomeDirPath(), "user_" + uno + ".jpg");
	}

	/** Opens the picture dialog and chooses an item in its list as a user would. */
	private static void choosePicture(Activity screen, int item) {
		// As the tests use it, item 0 leads to the camera, item 1 to a gallery pick, and item 2
		// removes the current photo.
		click(screen, R.id.manage_user_add_image);
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		RecyclerView list = dialog.getRecyclerView();
		// findViewHolderForAdapterPosition returns null until the list has laid out that row, so
		// clicking without this wait could throw a NullPointerException.
		waitUntil("the picture choices", () -> list.findViewHolderForAdapterPosition(item) != null);
		list.findViewHolderForAdapterPosition(item).itemView.performClick();
	}

	/** Runs the crop screen the app started, presses done, and hands its result back to the app. */
	private static void crop(ManageUserAddActivity screen) {
		// The same request intent is later passed to receiveResult, so the reply matches the
		// request the screen made.
		Intent request = started(CropImageActivity.class);
		CropImageActivity crop = open(CropImageActivity.class, request);
		// The done click is repeated on each check until the crop screen is finishing, so a click
		// made before the screen can save is simply tried again.
		waitUntil("the crop saved", () -> {
			crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
			return crop.isFinishing();
		});
		// Only a successful crop is handed back; an error result fails the test here instead of
		// reaching the add screen.
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		shadowOf(screen).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	/**
	 * The cropped photo must be 200 by 200 whatever the source size. ImageIO.read returns null for
	 * a file it cannot decode, which would fail below with a NullPointerException.
	 */
	private static void assertSquarePhoto(File file) throws Exception {
		assertTrue(file.isFile());
		BufferedImage photo = ImageIO.read(file);
		assertEquals(200, photo.getWidth());
		assertEquals(200, photo.getHeight());
	}

	@Test
	public void nameThenBirthAreRequiredAndTheFirstUserBecomesTheDefault() {
		ManageUserAddActivity screen = open(ManageUserAddActivity.class);
		// With nothing filled in, the save gives message 1.
		click(screen, R.id.manage_user_btn_save);
		assertEquals(string(R.string.useradd_toast_msg1), toast());
		type(screen, R.id.manage_user_input_birth, "1990.03.07");
		type(screen, R.id.manage_user_input_name, "  ");
		click(screen, R.id.manage_user_btn_save);
		// A name of only spaces with a valid birth also gives message 1, so the name is checked
		// after trimming; a valid name with an empty birth then gives message 2.
		assertEquals(string(R.string.useradd_toast_msg1), toast());
		type(screen, R.id.manage_user_input_name, "Mina");
		type(screen, R.id.manage_user_input_birth, "");
		click(screen, R.id.manage_user_btn_save);
		assertEquals(string(R.string.useradd_toast_msg2), toast());
		// None of the refused saves started a screen or stored a row.
		assertFalse(startedAny());
		assertEquals(0, users());

		type(screen, R.id.manage_user_input_birth, "1990.03.07");
		type(screen, R.id.manage_user_input_tel, "01011112222");
		click(screen, R.id.manage_user_btn_save);
		assertEquals(string(R.string.useradd_msg_saved), toast());
		started(ManageUserActivity.class);
		assertTrue(screen.isFinishing());
		// On an empty database the first saved user gets number 1.
		UserInfo mina = stored(1);
		assertEquals("Mina", mina.name);
		assertEquals("1990.03.07", mina.birth);
		assertEquals("01011112222", mina.hp);
		// defaultUno is set to the first user and stays 1 after the second user is saved.
		assertEquals(1, prefs().getInt("defaultUno", 0));

		ManageUserAddActivity second = open(ManageUserAddActivity.class);
		type(second, R.id.manage_user_input_name, "Jun");
		type(second, R.id.manage_user_input_birth, "1992.05.01");
		click(second, R.id.manage_user_btn_save);
		assertEquals("Jun", stored(2).name);
		assertEquals(1, prefs().getInt("defaultUno", 0));
	}

	@Test
	public void existingUserIsEdited() {
		// The record is inserted directly, and the uno extra then opens the screen in edit mode on
		// it.
		UserInfo info = new UserInfo();
		info.name = "Mina";
		info.birth = "1990.03.07";
		info.hp = "01011112222";
		info.gender = 1;
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		long uno = db.insertUserData(info);
		db.close();

		ManageUserAddActivity screen = open(ManageUserAddActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ManageUserAddActivity.class).putExtra("uno", uno));
		assertEquals("Mina", text(screen, R.id.manage_user_input_name));
		assertEquals("1990.03.07", text(screen, R.id.manage_user_input_birth));
		assertEquals("01011112222", text(screen, R.id.manage_user_input_tel));
		// A stored gender of 1 shows as the user_add_mail box checked.
		assertTrue(checked(screen, R.id.user_add_mail));

		type(screen, R.id.manage_user_input_name, "Mina Kim");
		click(screen, R.id.manage_user_btn_save);
		started(ManageUserActivity.class);
		// There is still one row, so saving an edit updates the stored user instead of inserting a
		// new one.
		assertEquals(1, users());
		UserInfo edited = stored(uno);
		assertEquals("Mina Kim", edited.name);
		assertEquals("1990.03.07", edited.birth);
		assertEquals("01011112222", edited.hp);
		assertEquals(1, edited.gender);
	}

	@Test
	public void genderBoxesStayExclusive() {
		ManageUserAddActivity screen = open(ManageUserAddActivity.class);
		// Each click checks its own box and clears the other; going back to the first box shows
		// the rule holds in both directions.
		click(screen, R.id.user_add_mail);
		assertTrue(checked(screen, R.id.user_add_mail));
		assertFalse(checked(screen, R.id.user_add_femail));
		click(screen, R.id.user_add_femail);
		assertTrue(checked(screen, R.id.user_add_femail));
		assertFalse(checked(screen, R.id.user_add_mail));
		click(screen, R.id.user_add_mail);
		assertTrue(checked(screen, R.id.user_add_mail));
		assertFalse(checked(screen, R.id.user_add_femail));
	}

	@Test
	public void cameraPhotoIsCroppedAndKeptForTheNewUser() throws Exception {
		ManageUserAddActivity screen = open(ManageUserAddActivity.class);
		choosePicture(screen, 0);
		// The camera request is checked by its action, not by a target class.
		Intent camera = started(null);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// Android hands the camera the media store's uri of the file the app named.
		File output = new File(UTILS.getCameraTempFilePath());
		// The EXTRA_OUTPUT uri must resolve, through the media store DATA column, to the camera
		// temp path, so the picture written below is the one the screen reads back.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals(output.getPath(), cursor.getString(0));
		cursor.close();

		// The camera app writes its picture there.
		ImageIO.write(picture(), "jpg", output);
		// A null reply intent is enough here, because the picture is found by its path and not in
		// the reply.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		crop(screen);
		// Before the user is saved, the crop is stored under number 0.
		assertSquarePhoto(photoFile(0));

		type(screen, R.id.manage_user_input_name, "Mina");
		type(screen, R.id.manage_user_input_birth, "1990.03.07");
		click(screen, R.id.manage_user_btn_save);
		// On save the photo moves to the new user's number, 1, and the number 0 file is gone.
		assertFalse(photoFile(0).exists());
		assertSquarePhoto(photoFile(1));
	}

	@Test
	public void galleryPhotoIsCroppedForTheUserAndDeleteRemovesIt() throws Exception {
		// The number returned here is the one the screen is then opened on in edit mode.
		long uno = user("Mina", false);
		File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
		ImageIO.write(picture(), "jpg", picked);
		// Gallery.add returns a uri for the file, which becomes the data of the GET_CONTENT reply.
		Uri pickedUri = Gallery.add(picked);

		ManageUserAddActivity screen = open(ManageUserAddActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ManageUserAddActivity.class).putExtra("uno", uno));
		choosePicture(screen, 1);
		Intent pick = started(null);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pickedUri));
		crop(screen);
		// When editing an existing user, the crop goes straight to that user's number and leaves
		// no number 0 file.
		assertSquarePhoto(photoFile(uno));
		assertFalse(photoFile(0).exists());

		// Item 2 deletes the user's photo file at once, without a save.
		choosePicture(screen, 2);
		assertFalse(photoFile(uno).exists());
	}

	@Test
	public void cancelledOrUnreadablePicturesLeaveNoPhoto() {
		ManageUserAddActivity screen = open(ManageUserAddActivity.class);
		choosePicture(screen, 0);
		// A cancelled camera result starts nothing further, not even a crop.
		shadowOf(screen).receiveResult(started(null), Activity.RESULT_CANCELED, null);
		assertFalse(startedAny());

		// A picked picture that cannot be read: the crop screen gives up with its error.
		choosePicture(screen, 1);
		// The gallery uri points at a file that is never written, so the crop screen has nothing
		// to read.
		Uri missing = Gallery.add(new File(UTILS.getHomeDirPath(), "missing.jpg"));
		shadowOf(screen).receiveResult(started(null), Activity.RESULT_OK, new Intent().setData(missing));
		Intent request = started(CropImageActivity.class);
		CropImageActivity crop = open(CropImageActivity.class, request);
		// Opening the crop screen alone is enough for it to finish with Crop.RESULT_ERROR.
		assertTrue(crop.isFinishing());
		assertEquals(Crop.RESULT_ERROR, shadowOf(crop).getResultCode());
		shadowOf(screen).receiveResult(request, Crop.RESULT_ERROR, shadowOf(crop).getResultIntent());
		assertNotNull(toast());
		// The toast shows the message of the error carried in the crop result, and no photo file
		// is made.
		assertEquals(Crop.getError(shadowOf(crop).getResultIntent()).getMessage(), toast());
		assertFalse(photoFile(0).exists());

		// The screen is made again while the camera is open, and the new one gets the result.
		ActivityController<ManageUserAddActivity> again = Robolectric.buildActivity(ManageUserAddActivity.class).setup();
		choosePicture(again.get(), 0);
		Intent camera = started(null);
		// recreate replaces the instance that again.get() returns. The camera result goes to the
		// new instance, which must still handle it, here as a cancel that starts nothing.
		again.recreate();
		shadowOf(again.get()).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertFalse(startedAny());
		again.pause().stop().destroy();
	}
}
