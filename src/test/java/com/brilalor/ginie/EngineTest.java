/*
 * Checks that a gallery picture goes through the faceskin engine and that its numbers reach
 * Main1Activity's six value fields. The picture is Drive's test picture, written to a temporary
 * PNG and handed back as the chooser's result. A second pick uses a MediaStore content address,
 * and the test ends once the wait dialog has closed.
 */
package com.brilalor.ginie;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import javax.imageio.ImageIO;

import stub.Gallery;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A gallery picture analysed by the faceskin engine. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	@Test
	public void pickedPictureIsAnalysed() throws Exception {
		Gallery.install();
		File file = File.createTempFile("skin", ".png");
		ImageIO.write(picture(), "png", file);

		Main1Activity screen = open(Main1Activity.class);
		click(screen, R.id.btnLoad);
		// Null skips the class check, because the chooser intent is identified by its action
		// rather than by a screen class.
		Intent chooser = started(null);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Gallery.add(file)));

		// The engine runs while waitUntil drives the main looper, and the test takes a filled
		// sixth field as the end of the run.
		waitUntil("the engine's numbers", () -> text(screen, R.id.txtValue6).length() > 0);
		// These values match Drive's picture: three lines of 200 pixels give 3 and 600, five 3x3
		// spots give 5 and 45, and 187 is the brightness Drive's comment gives.
		assertEquals("3", text(screen, R.id.txtValue1));
		assertEquals("600", text(screen, R.id.txtValue2));
		assertTrue(Math.abs(Integer.parseInt(text(screen, R.id.txtValue3)) - 600) <= 3);
		assertEquals("5", text(screen, R.id.txtValue4));
		assertEquals("45", text(screen, R.id.txtValue5));
		assertEquals("187", text(screen, R.id.txtValue6));

		// A pick that gives no file path: nothing is analysed, and the wait ends.
		click(screen, R.id.btnLoad);
		shadowOf(screen).receiveResult(started(null), Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99)));
		// If no dialog has been shown at all, getLatestDialog is null and this lambda throws
		// instead of waiting.
		waitUntil("the wait's end", () -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
