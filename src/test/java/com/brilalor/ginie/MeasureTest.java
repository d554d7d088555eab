/*
 * Exercises measuring with an attached scanner stub: choosing an area on PrepareActivity, preview
 * and capture on Measure1Activity, and Measure2Activity with its saving, gallery capture and
 * follow-up screens. Every capture test first waits until the camera view shows a bitmap, so the
 * tap acts on a real frame. The tests expect MainActivity to start once the scanner is detached.
 * The last test drives RegTroubleAlbumActivity, which stores a trouble photo and its companion
 * file from a scanner frame.
 */
package com.brilalor.ginie;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brilalor.ginie.util.DataInfo;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.TroubleAlbumData;
import com.brilalor.ginie.util.UTILS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import stub.Gallery;
import stub.Scanner;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Choosing an area, measuring with the scanner, and the result; and a trouble photo captured
 * from the scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

	@Before
	public void setUp() {
		UTILS.makeHomeDirPath();
		Gallery.install();
	}

	@After
	public void tearDown() {
		closeAll();
	}

	/**
	 * True only when the view holds a BitmapDrawable that has a bitmap; a drawable of any other
	 * type counts as no frame yet.
	 */
	private static boolean showsFrame(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}

	/**
	 * pos 2 and when 0 match what PrepareActivity sends after chkPos3 is clicked, as
	 * chosenAreaIsMeasured checks.
	 */
	private Intent measure(long uno) {
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Measure1Activity.class)
				.putExtra("pos", 2).putExtra("when", 0).putExtra("uno", uno);
	}

	@Test
	public void chosenAreaIsMeasured() {
		long uno = user("Mina", true);
		attachScanner();
		PrepareActivity prepare = open(PrepareActivity.class);
		// The third area box gives pos 2, so positions count from zero.
		click(prepare, R.id.chkPos3);
		click(prepare, R.id.imgMeasure);
		Intent intent = started(Measure1Activity.class);
		assertEquals(2, intent.getIntExtra("pos", -1));
		assertEquals(0, intent.getIntExtra("when", -1));
		assertEquals(uno, intent.getLongExtra("uno", 0));

		// A second prepare screen is opened so the detach happens while it is showing; the wait
		// then ends on the first started screen, which must be MainActivity.
		prepare = open(PrepareActivity.class);
		Scanner.detach();
		waitUntil("home", Drive::startedAny);
		started(MainActivity.class);
	}

	@Test
	public void tapCapturesAReadingAndTheEngineAnalysesThePicture() {
		long uno = user("Mina", true);
		attachScanner();
		Measure1Activity measure = open(Measure1Activity.class, measure(uno));
		ImageView camera = measure.findViewById(R.id.imgCamera);
		waitUntil("a preview frame", () -> showsFrame(camera));

		click(measure, R.id.imgCamera);
		waitUntil("the result screen", Drive::startedAny);
		Intent result = started(Measure2Activity.class);
		DataInfo data = (DataInfo) result.getSerializableExtra("data");
		assertEquals(uno, data.uno);
		// The water value is compared after the app's own conversion of the raw reading, while the
		// other readings are compared as given; tone is allowed a range instead of one value.
		assertEquals(UTILS.getWaterFixValue(40), data.water);
		assertEquals(39.0, data.temp, 0.001);
		assertEquals(9, data.pore);
		assertEquals(3 + 4, data.wrinkles);
		assertTrue(String.valueOf(data.tone), data.tone >= 185 && data.tone <= 191);
		// The image extra holds two bytes for each pixel of the scanner frame.
		assertEquals(Scanner.WIDTH * Scanner.HEIGHT * 2, result.getByteArrayExtra("img").length);
	}

	@Test
	public void zeroWaterReadingReArmsTheCapture() {
		long uno = user("Mina", true);
		attachScanner();
		// A blank frame whose water reading is 0. The screen must show the impossible message,
		// stay in play mode and start no result screen.
		Scanner.attach(new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB), 0, 330);
		Measure1Activity measure = open(Measure1Activity.class, measure(uno));
		ImageView camera = measure.findViewById(R.id.imgCamera);
		waitUntil("a preview frame", () -> showsFrame(camera));
		click(measure, R.id.imgCamera);
		waitUntil("the retry", () -> string(R.string.strMeasureImpossible).equals(toast()));
		assertTrue(measure.isPlay);
		assertFalse(startedAny());

		Scanner.detach();
		waitUntil("home", Drive::startedAny);
		started(MainActivity.class);
	}

	@Test
	public void resultIsShownSavedAndCaptured() {
		long uno = user("Mina", true);
		// A base record for a second user at the same area, showing that saving one user's base
		// leaves another user's base alone.
		DataInfo junBase = new DataInfo();
		junBase.uno = user("Jun", false);
		junBase.pos = 2;
		junBase.base = 1;
		DbAdapter db = new DbAdapter(org.robolectric.RuntimeEnvironment.getApplication()).open();
		db.insertData(junBase);
		db.close();
		attachScanner();
		Measure1Activity measure = open(Measure1Activity.class, measure(uno));
		waitUntil("a preview frame", () -> showsFrame(measure.findViewById(R.id.imgCamera)));
		click(measure, R.id.imgCamera);
		waitUntil("the result screen", Drive::startedAny);
		Measure2Activity result = follow(Measure2Activity.class);
		DataInfo data = result.mData;

		for (int i = 1; i <= 6; i++) {
			// Views txtValue1 to txtValue6 and progress1 to progress6 are looked up by name, so
			// property index i-1 maps to view number i.
			int id = result.getResources().getIdentifier("txtValue" + i, "id", result.getPackageName());
			assertEquals((int) data.getPropPercent(i - 1) + UTILS.unitArr[i - 1], text(result, id));
		}
		assertTrue(result.mLayoutGraph.getChildAt(0) instanceof PolyGraphView);
		for (int i = 1; i <= 6; i++) {
			ProgressBar bar = result.findViewById(result.getResources().getIdentifier("progress" + i, "id", result.getPackageName()));
			// The expected progress is the bar percent cut to an int, and the test waits until
			// each bar reaches it.
			int full = (int) (UTILS.getBarPercent(data.getProp(i - 1), i - 1) / 100.0f * 100);
			waitUntil("bar " + i, () -> bar.getProgress() == full);
		}

		((android.widget.CheckBox) result.findViewById(R.id.chkAgreeBase)).setChecked(true);
		// With chkAgreeBase checked, next saves the reading as this user's base as well.
		click(result, R.id.imgNext);
		assertEquals(string(R.string.strSaveSuccess), toast());
		db = new DbAdapter(result).open();
		// The saved rows are read both without and with the base filter, for this user and for the
		// second one.
		List<DataInfo> saved = db.getDataListByPos(uno, 2, 0, false, 0, 0);
		// The new base is Mina's own; Jun keeps his.
		assertEquals(1, db.getDataListByPos(uno, 2, 0, true, 0, 0).size());
		assertEquals(1, db.getDataListByPos(junBase.uno, 2, 0, true, 0, 0).size());
		db.close();
		assertEquals(1, saved.size());
		assertEquals(data.pore, saved.get(0).pore);
		// Each saved reading has a picture file under fn and a second file named fn with an
		// underscore appended.
		assertTrue(new File(UTILS.getHomeDirPath(), saved.get(0).fn).isFile());
		assertTrue(new File(UTILS.getHomeDirPath(), saved.get(0).fn + "_").isFile());

		// btnCapture adds exactly one picture to the gallery stub.
		click(result, R.id.btnCapture);
		assertEquals(string(R.string.strMeasureCaptureMsg1), toast());
		assertEquals(1, Gallery.count());

		// The thumb opens a photo screen showing a frame, the graph opens the detail screen, and
		// btnAgain starts measuring again at the same area.
		click(result, R.id.imgThumb);
		assertTrue(showsFrame(follow(MeasurePhotoActivity.class).findViewById(R.id.imgCamera)));
		click(result, R.id.layoutGraph);
		assertNotNull(follow(DetailMeasureActivity.class));
		click(result, R.id.btnAgain);
		assertEquals(2, started(Measure1Activity.class).getIntExtra("pos", -1));
	}

	@Test
	public void troublePhotoIsCapturedFromTheScanner() {
		attachScanner();
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RegTroubleAlbumActivity.class)
				.putExtra("tno", "7");
		// Finish tapped as the screen opens, before any frame: nothing to save yet.
		ActivityController<RegTroubleAlbumActivity> opening = Robolectric.buildActivity(RegTroubleAlbumActivity.class, intent).create();
		// Only create has run, so no frame is present; finish must be ignored and the screen stays
		// open.
		opening.get().findViewById(R.id.btnFinish).performClick();
		assertFalse(opening.get().isFinishing());
		opening.destroy();

		// Opened fully this time. Finish stays disabled until the camera view is clicked to
		// capture a frame.
		RegTroubleAlbumActivity album = open(RegTroubleAlbumActivity.class, intent);
		waitUntil("a preview frame", () -> showsFrame(album.findViewById(R.id.imgCamera)));
		assertFalse(album.findViewById(R.id.btnFinish).isEnabled());

		click(album, R.id.imgCamera);
		assertTrue(album.findViewById(R.id.btnFinish).isEnabled());
		click(album, R.id.btnFinish);
		assertTrue(album.isFinishing());

		DbAdapter db = new DbAdapter(album).open();
		// The tno extra is passed as the string 7 and the photos are queried with the number 7.
		List<TroubleAlbumData> photos = db.getTroubleImgDataList(7);
		db.close();
		assertEquals(1, photos.size());
		assertTrue(new File(UTILS.getHomeDirPath(), photos.get(0).imgurl).isFile());
		assertTrue(new File(UTILS.getHomeDirPath(), photos.get(0).imgurl + "_").isFile());
	}
}
