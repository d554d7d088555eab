/*
 * Checks the slide menu shared by BaseMenuActivity screens, using SetAlarmActivity as the host.
 * slide() clicks the menu button and then lets 600 ms of main looper time pass, so menuOut and the
 * layout visibilities are read after the slide has run. Menu items are pressed with dispatched
 * touch events instead of performClick.
 */
package com.brilalor.ginie;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The slide menu of the BaseMenuActivity screens. */
@RunWith(RobolectricTestRunner.class)
public class SlideMenuTest {

	private static void slide(BaseMenuActivity screen) {
		click(screen, R.id.btnMenu);
		// idleFor moves the paused looper clock forward and runs any delayed steps queued within
		// the next 600 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** A tap as the menu's touch listener sees it: down and up at the same place. */
	private static void tap(Activity screen, int id) {
		View view = screen.findViewById(id);
		long now = SystemClock.uptimeMillis();
		// The point 5,5 lies inside the view, and the up event comes 50 ms after the down at the
		// same spot.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// idle runs whatever the touch handler posted, before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void menuSlidesOutAndInAndOpensAScreen() {
		SetAlarmActivity screen = open(SetAlarmActivity.class);
		assertFalse(screen.menuOut);

		slide(screen);
		assertTrue(screen.menuOut);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutOther).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutMask).getVisibility());

		// A click on the mask closes the menu; after the same wait, layoutOther is invisible.
		screen.findViewById(R.id.layoutMask).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(screen.menuOut);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.layoutOther).getVisibility());

		slide(screen);
		// menuSlideImg5 starts WebViewActivity with smartskin0.html and finishes the current
		// screen.
		tap(screen, R.id.menuSlideImg5);
		assertEquals("smartskin0.html", started(WebViewActivity.class).getStringExtra("url"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void loginItemFollowsTheSignedInMember() {
		SetAlarmActivity screen = open(SetAlarmActivity.class);
		assertEquals(string(R.string.strLogin), text(screen, R.id.txtMenuLogin));
		slide(screen);
		tap(screen, R.id.menuImgLogin);
		started(LoginActivity.class);

		// With a uno stored, the item reads logout; a tap then clears uno to 0 and the label goes
		// back to login.
		prefs().edit().putInt("uno", 3).commit();
		screen = open(SetAlarmActivity.class);
		assertEquals(string(R.string.strLogout), text(screen, R.id.txtMenuLogin));
		slide(screen);
		tap(screen, R.id.menuImgLogin);
		assertEquals(0, prefs().getInt("uno", -1));
		assertEquals(string(R.string.strLogin), text(screen, R.id.txtMenuLogin));
	}

	@Test
	public void alarmIconShowsWhenADayIsSet() {
		assertEquals(View.INVISIBLE, open(SetAlarmActivity.class).findViewById(R.id.btnAlarm).getVisibility());
		// Setting alarm_day_3 to 1 is enough to make btnAlarm visible on a newly opened screen.
		prefs().edit().putInt("alarm_day_3", 1).commit();
		assertEquals(View.VISIBLE, open(SetAlarmActivity.class).findViewById(R.id.btnAlarm).getVisibility());
	}
}
