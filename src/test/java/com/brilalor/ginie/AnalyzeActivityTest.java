/*
 * Writes measurement rows straight into the database through DbAdapter, opens AnalyzeActivity and
 * DetailAnalyzeActivity with the Drive helpers, and tests the graph by touching where a point
 * should be drawn and seeing which detail screen, if any, starts. The checkboxes chkPos1 to
 * chkPos3 stand for the stored pos values 0 to 2, and each test picks its results' days-ago
 * against the screen's default range of one month. graph() must run before any touch, because it
 * lets the view lay out and draws it once.
 */
package com.brilalor.ginie;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brilalor.ginie.util.DataInfo;
import com.brilalor.ginie.util.DbAdapter;
import com.brilalor.ginie.util.UTILS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import stub.Gallery;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Analysis (AnalyzeActivity, DetailAnalyzeActivity). */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeActivityTest {
	/**
	 * One day in milliseconds, the unit used by DataInfo.regdate.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Before
	public void setUp() throws Exception {
		// Runs before each test; the capture test later lists the .png files in
		// UTILS.getHomeDirPath().
		UTILS.makeHomeDirPath();
	}

	@After
	public void tearDown() {
		closeAll();
	}

	/** Stores a result of the user at an area, taken some days ago, with its temperature and water index. */
	private static DataInfo result(long uno, int pos, int daysAgo, int base, double temp, int water) {
		DataInfo data = new DataInfo();
		data.uno = uno;
		data.pos = pos;
		data.base = base;
		data.temp = temp;
		data.water = water;
		// Oil, pore, tone and wrinkles are fixed, because the tests graph only temperature and
		// water.
		data.oil = 10;
		data.pore = 70;
		data.tone = 150;
		data.wrinkles = 30;
		// Multiplying by the long DAY widens daysAgo to long, so even 400 days does not overflow.
		data.regdate = System.currentTimeMillis() - daysAgo * DAY;
		// The detail screen passes fn to MeasurePhotoActivity, and the detail test saves a
		// thumbnail under fn + "_".
		data.fn = data.regdate + ".jpg";
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		// idx comes from the insert, so a touched point can be matched against the stored row.
		data.idx = db.insertData(data);
		db.close();
		return data;
	}

	private static GraphView graph(AnalyzeActivity screen) {
		// Idling first runs the layout pass that gives the graph its size; the graph is then drawn
		// once into a bitmap of that size.
		shadowOf(Looper.getMainLooper()).idle();
		LinearLayout layout = screen.findViewById(R.id.layoutGraph);
		// layoutGraph must hold exactly one view, also after a second analysis, so each run
		// replaces the earlier graph.
		assertEquals(1, layout.getChildCount());
		GraphView graph = (GraphView) layout.getChildAt(0);
		Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
		graph.draw(new Canvas(bitmap));
		return graph;
	}

	/**
	 * Touches the graph where point i of the given value (on its attribute's axis, from min to max)
	 * is drawn, and returns the detail screen it opened, or null.
	 */
	private static Intent touch(GraphView graph, int i, float value, float min, float max) {
		// Point i sits step_date*(i+1) from left_margin, so point 0 is one step in. The height
		// measures the value's share of min..max up from the bottom: 30 on the 25..45 axis is a
		// quarter, which gives border + 0.75*graphheight.
		float x = graph.step_date * (i + 1) + graph.left_margin;
		float y = graph.border + graph.graphheight - graph.graphheight * (value - min) / (max - min);
		long now = SystemClock.uptimeMillis();
		graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		// A touch that misses every point starts nothing, and null is returned.
		return startedAny() ? started(DetailAnalyzeActivity.class) : null;
	}

	/** Touches point i of a temperature graph (axis 25 to 45 degrees). */
	private static Intent touchTemp(GraphView graph, int i, double temp) {
		return touch(graph, i, (float) temp, 25, 45);
	}

	private static void pick(int item) {
		// Clicks an item in the latest list dialog, such as a date part's picker, then idles so
		// the choice takes effect.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answer(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String day(Calendar c) {
		// Calendar months start at 0, so 1 is added; nothing is zero-padded, to match the screen's
		// text.
		return c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.DAY_OF_MONTH);
	}

	private static String shownDate(AnalyzeActivity screen, String which) {
		// The ids are looked up by name, such as txtStartYear, so one helper serves both Start and
		// End.
		int y = screen.getResources().getIdentifier("txt" + which + "Year", "id", screen.getPackageName());
		int m = screen.getResources().getIdentifier("txt" + which + "Month", "id", screen.getPackageName());
		int d = screen.getResources().getIdentifier("txt" + which + "Day", "id", screen.getPackageName());
		return text(screen, y) + "." + text(screen, m) + "." + text(screen, d);
	}

	private static long idx(Intent detail) {
		return ((DataInfo) detail.getSerializableExtra("data")).idx;
	}

	/** The analysis of the user's cheek temperature, with its results from the last month. */
	private static AnalyzeActivity cheekTemperature(long uno) {
		AnalyzeActivity screen = open(AnalyzeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AnalyzeActivity.class).putExtra("uno", uno));
		// chkPos3 is the cheek, pos 2, where the callers store their results.
		click(screen, R.id.chkPos3);
		click(screen, R.id.chkAttrTemp);
		click(screen, R.id.btnAnalyze);
		return screen;
	}

	@Test
	public void areaAttributeAndRangeGiveTheGraphAgainstTheBase() {
		long uno = user("Mina", true);
		long other = user("Jun", false);
		// old falls outside the default month and first and base fall inside it; the forehead
		// result and the other user's result must not be plotted.
		DataInfo old = result(uno, 2, 60, 0, 31.0, 5);
		DataInfo first = result(uno, 2, 10, 0, 30.0, 5);
		DataInfo base = result(uno, 2, 5, 1, 36.0, 10);
		result(uno, 0, 3, 0, 40.0, 5);
		result(other, 2, 2, 0, 42.0, 5);

		AnalyzeActivity screen = open(AnalyzeActivity.class);
		Calendar c = Calendar.getInstance();
		// The range starts one calendar month before today and ends today.
		assertEquals(day(c), shownDate(screen, "End"));
		c.add(Calendar.MONTH, -1);
		assertEquals(day(c), shownDate(screen, "Start"));
		assertEquals(string(R.string.strUserTitle) + " : Mina", text(screen, R.id.title_user));

		click(screen, R.id.chkPos3);
		// The area toggles act as one choice, and so do the attributes: checking one unchecks the
		// rest.
		assertFalse(((ToggleButton) screen.findViewById(R.id.chkPos1)).isChecked());
		click(screen, R.id.chkAttrTemp);
		assertFalse(((CheckBox) screen.findViewById(R.id.chkAttrWater)).isChecked());
		click(screen, R.id.btnAnalyze);
		// The note stays hidden because the cheek has a base result.
		assertEquals(View.GONE, screen.findViewById(R.id.txtDefaultValDesc).getVisibility());
		GraphView graph = graph(screen);
		assertTrue(graph.graphheight > 100);

		// The results of the month at the cheek, oldest first, each at its temperature.
		Intent detail = touchTemp(graph, 0, first.temp);
		// Point 0 is first, the older of the two in range, and its detail also receives the base
		// result.
		assertEquals(first.idx, idx(detail));
		DataInfo shownBase = (DataInfo) detail.getSerializableExtra("basedata");
		assertEquals(base.idx, shownBase.idx);
		assertEquals(base.idx, idx(touchTemp(graph, 1, base.temp)));
		// A touch must match both a point's x and its height: point 0's x at base's temperature
		// opens nothing.
		assertNull(touchTemp(graph, 0, base.temp));
		// There is no point 2, because neither the forehead result nor the other user's result is
		// plotted.
		assertNull(touchTemp(graph, 2, 42.0));
		// A tap on the axis beside the graph opens nothing.
		View axis = ((LinearLayout) screen.findViewById(R.id.layoutAxis)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		axis.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		assertFalse(startedAny());

		// From the first year the pickers offer: the older result comes first.
		click(screen, R.id.txtStartYear);
		pick(0);
		// Item 0 of the year list is seven years back, which brings old into range as point 0 and
		// pushes base to point 2.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 7), text(screen, R.id.txtStartYear));
		click(screen, R.id.btnAnalyze);
		graph = graph(screen);
		assertEquals(old.idx, idx(touchTemp(graph, 0, old.temp)));
		assertEquals(base.idx, idx(touchTemp(graph, 2, base.temp)));

		// Water: the percent of the water index (5 is 24%, on the axis 20% to 48%).
		click(screen, R.id.chkAttrWater);
		click(screen, R.id.btnAnalyze);
		graph = graph(screen);
		// Here point 1 is first, since old is still at point 0, and touching it at its temperature
		// height misses on the water axis.
		assertNull(touch(graph, 1, (float) first.temp, 20, 48));
		assertEquals(first.idx, idx(touch(graph, 1, 24, 20, 48)));
	}

	@Test
	public void missingBaseIsNotedAndEmptyDatesAreRefused() {
		long uno = user("Mina", true);
		result(uno, 1, 2, 0, 30.0, 5);
		// The eye has no base, and the cheek's only base lies 400 days back, well outside the
		// month.
		result(uno, 2, 400, 1, 36.0, 10);
		AnalyzeActivity screen = open(AnalyzeActivity.class);

		click(screen, R.id.chkPos2);
		click(screen, R.id.btnAnalyze);
		TextView note = screen.findViewById(R.id.txtDefaultValDesc);
		assertEquals(View.VISIBLE, note.getVisibility());
		// The note puts the area's name in quotes before the message.
		assertEquals("'" + string(R.string.strPosEye) + "' " + string(R.string.strNoBaseData), note.getText().toString());
		// With no attribute clicked, the graph shows water, where index 5 is drawn at 24 on the
		// 20..48 axis.
		assertNotNull(touch(graph(screen), 0, 24, 20, 48));

		// A base result counts whenever it was taken.
		click(screen, R.id.chkPos3);
		click(screen, R.id.btnAnalyze);
		assertEquals(View.GONE, note.getVisibility());

		((TextView) screen.findViewById(R.id.txtStartDay)).setText("");
		click(screen, R.id.btnAnalyze);
		assertEquals(string(R.string.strInputStartDate), toast());
		click(screen, R.id.txtStartDay);
		// Picking a day fills the start again, so the end check can be reached.
		pick(0);
		((TextView) screen.findViewById(R.id.txtEndMonth)).setText("");
		click(screen, R.id.btnAnalyze);
		assertEquals(string(R.string.strInputEndDate), toast());
	}

	@Test
	public void detailSwitchesAreaCapturesAndOpensThePhoto() {
		Gallery.install();
		long uno = user("Mina", true);
		DataInfo cheek = result(uno, 2, 10, 0, 30.0, 5);
		result(uno, 0, 20, 0, 33.0, 5);
		DataInfo forehead = result(uno, 0, 3, 0, 40.0, 10);
		// A thumbnail smaller than its round view, scaled up to fill it.
		Bitmap small = Bitmap.createBitmap(100, 75, Bitmap.Config.ARGB_8888);
		small.eraseColor(Color.RED);
		// The thumbnail is saved under fn + "_", the name the detail screen loads it from.
		UTILS.saveToInternalSorage(small, cheek.fn + "_");
		AnalyzeActivity screen = cheekTemperature(uno);
		DetailAnalyzeActivity detail = open(DetailAnalyzeActivity.class, touchTemp(graph(screen), 0, cheek.temp));
		assertEquals(string(R.string.strPosSide), text(detail, R.id.itemSelector));
		View thumb = detail.findViewById(R.id.imgThumb);
		Bitmap shown = Bitmap.createBitmap(thumb.getWidth(), thumb.getHeight(), Bitmap.Config.ARGB_8888);
		thumb.draw(new Canvas(shown));
		// A red pixel at this spot shows the thumbnail drawn inside the round view.
		assertEquals(Color.RED, shown.getPixel(thumb.getWidth() / 2, thumb.getHeight() * 5 / 6));
		// Each value is the property's percent cut to an int and followed by its unit; index 3 is
		// shown in txtValue4.
		assertEquals((int) cheek.getPropPercent(3) + UTILS.unitArr[3], text(detail, R.id.txtValue4));

		click(detail, R.id.itemSelector);
		// Item 0 is the forehead, and of its two results the one taken 3 days ago is shown, with
		// its values and its date in the title.
		pick(0);
		assertEquals(string(R.string.strPosTop), text(detail, R.id.itemSelector));
		assertEquals((int) forehead.getPropPercent(0) + UTILS.unitArr[0], text(detail, R.id.txtValue1));
		assertEquals((int) forehead.getPropPercent(3) + UTILS.unitArr[3], text(detail, R.id.txtValue4));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd a hh:mm").format(new Date(forehead.regdate)), text(detail, R.id.title));

		click(detail, R.id.imgThumb);
		// The photo screen receives the result's file name in its data extra.
		assertEquals(forehead.fn, started(MeasurePhotoActivity.class).getStringExtra("data"));

		click(detail, R.id.btnCapture);
		// A capture shows a toast, adds one gallery entry and writes one non-empty .png file under
		// the home directory.
		assertEquals(string(R.string.strMeasureCaptureMsg1), toast());
		assertEquals(1, Gallery.count());
		File[] shots = new File(UTILS.getHomeDirPath()).listFiles((dir, name) -> name.endsWith(".png"));
		assertEquals(1, shots.length);
		assertTrue(shots[0].length() > 0);
	}

	@Test
	public void deletedResultLeavesTheRedrawnGraph() {
		long uno = user("Mina", true);
		DataInfo first = result(uno, 2, 10, 0, 30.0, 5);
		DataInfo second = result(uno, 2, 5, 0, 36.0, 5);
		AnalyzeActivity screen = cheekTemperature(uno);
		Intent request = touchTemp(graph(screen), 0, first.temp);
		DetailAnalyzeActivity detail = open(DetailAnalyzeActivity.class, request);

		click(detail, R.id.btnDelete);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.deleteMsg), shadowOf(ask).getMessage().toString());
		// Answering no keeps the detail screen open.
		answer(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(detail.isFinishing());

		click(detail, R.id.btnDelete);
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		// Answering yes finishes with result code 5 and removes the row, leaving one of the two
		// cheek results.
		assertEquals(5, shadowOf(detail).getResultCode());
		DbAdapter db = new DbAdapter(detail).open();
		assertEquals(1, db.getDataListByPos(uno, 2, 0, false, 0, 0).size());
		db.close();

		// Handing the detail's result back to the analysis screen redraws the graph: second is now
		// point 0, and there is no point 1.
		shadowOf(screen).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		GraphView graph = graph(screen);
		assertEquals(second.idx, idx(touchTemp(graph, 0, second.temp)));
		assertNull(touchTemp(graph, 1, second.temp));
	}
}
