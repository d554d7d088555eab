/*
 * Drives SetAlarmActivity, AlarmReceiver and BootReceiver under Robolectric, then reads the app's
 * preferences, the shadow alarm manager and the shadow notification manager to see what each one
 * saved, scheduled or posted. The helpers imported from Drive open screens, type text and click
 * views, and closeAll runs after every test. The day checks use the device clock, so today() must
 * give the same index that AlarmReceiver computes.
 */
package com.brilalor.ginie;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;

import static com.brilalor.ginie.Drive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The skin alarm: its settings screen, its daily schedule, the notification, and the reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	@After
	public void tearDown() {
		closeAll();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static AlarmManager alarms() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * The tag is 1 when the day is chosen and 0 when it is not, as the clicks in the tests below
	 * show.
	 */
	private static int day(SetAlarmActivity screen, int id) {
		return (Integer) screen.findViewById(id).getTag();
	}

	/** Presses the button, holds it for the given time (0: a tap), and lets it go. */
	private static void hold(SetAlarmActivity screen, int id, long millis) {
		View button = screen.findViewById(id);
		long now = SystemClock.uptimeMillis();
		// The held time passes on the main looper, where the button queues its repeat runnable, so
		// the steps fire just as they would while a finger stays down.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// One more second after the release lets any step that is still queued run, so a step
		// posted after the release would show up in the value.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Today's alarm_day index, Monday 0 to Sunday 6. */
	private static int today() {
		// LocalDate numbers Monday 1 to Sunday 7, so subtracting 1 matches AlarmReceiver's
		// Calendar formula; for example, Sunday gives 6 both ways.
		return LocalDate.now().getDayOfWeek().getValue() - 1;
	}

	/** Asserts the one alarm scheduled: every day at hour:minute, within the next day, for AlarmReceiver. */
	private static void assertDailyAlarm(int hour, int minute) {
		List<ScheduledAlarm> scheduled = shadowOf(alarms()).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		ScheduledAlarm alarm = scheduled.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		long now = System.currentTimeMillis();
		// The lower bound allows a trigger up to a minute before now, for example one in the
		// current minute with its seconds at zero, and the upper bound is one day ahead.
		assertTrue(alarm.getTriggerAtMs() > now - 60000 && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, at.get(Calendar.MINUTE));
		assertEquals(0, at.get(Calendar.SECOND));
		// The PendingIntent must be a broadcast aimed at AlarmReceiver, which decides on each
		// firing whether the day counts.
		assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void hourAndMinuteStepWithinTheirBoundsAndRefuseTypedValuesPastThem() {
		SetAlarmActivity alarm = open(SetAlarmActivity.class);
		type(alarm, R.id.editHour, "10");
		hold(alarm, R.id.btnHourTop, 0);
		assertEquals("11", text(alarm, R.id.editHour));
		// Held: a step on the press, one after 500 ms, then one every 100 ms.
		hold(alarm, R.id.btnHourBottom, 750);
		// Starting from 11, the press gives 10, the step at 500 ms gives 9, and the steps at 600
		// and 700 ms give 8 and 7.
		assertEquals("07", text(alarm, R.id.editHour));
		hold(alarm, R.id.btnHourBottom, 2000);
		// Two seconds would step far below zero, so the hour stops at 00; the checks that follow
		// show the same stop at 23 for the hour, and at 59 and 00 for the minute.
		assertEquals("00", text(alarm, R.id.editHour));
		type(alarm, R.id.editHour, "21");
		hold(alarm, R.id.btnHourTop, 2000);
		assertEquals("23", text(alarm, R.id.editHour));

		type(alarm, R.id.editMin, "57");
		hold(alarm, R.id.btnMinTop, 2000);
		assertEquals("59", text(alarm, R.id.editMin));
		type(alarm, R.id.editMin, "02");
		hold(alarm, R.id.btnMinBottom, 2000);
		assertEquals("00", text(alarm, R.id.editMin));

		type(alarm, R.id.editHour, "24");
		// A typed 24 is replaced by the top hour 23, while a typed 60 for the minute is expected
		// to read 00.
		assertEquals("23", text(alarm, R.id.editHour));
		type(alarm, R.id.editMin, "60");
		assertEquals("00", text(alarm, R.id.editMin));
	}

	@Test
	public void chosenDaysAndTimeAreSavedAndScheduleTheDailyAlarmOrCancelIt() {
		SetAlarmActivity alarm = open(SetAlarmActivity.class);
		assertEquals(0, day(alarm, R.id.btnDay1));
		// btnDay1 and btnDay7 are the first and last day buttons, checked further down as
		// alarm_day_0 and alarm_day_6.
		click(alarm, R.id.btnDay1);
		click(alarm, R.id.btnDay7);
		assertEquals(1, day(alarm, R.id.btnDay1));
		assertEquals(1, day(alarm, R.id.btnDay7));
		// An empty hour, and then an empty minute, must each be refused with the same toast before
		// anything is stored or scheduled.
		type(alarm, R.id.editHour, "");
		type(alarm, R.id.editMin, "30");
		click(alarm, R.id.btnSave);
		assertEquals(string(R.string.strAlarmInput), toast());
		type(alarm, R.id.editHour, "07");
		type(alarm, R.id.editMin, "");
		click(alarm, R.id.btnSave);
		assertEquals(string(R.string.strAlarmInput), toast());
		assertFalse(prefs().contains("alarm_hour"));
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

		type(alarm, R.id.editMin, "30");
		click(alarm, R.id.btnSave);
		assertEquals(string(R.string.strSaveSuccess), toast());
		for (int i = 0; i < 7; i++) {
			// The default of -1 makes a missing key fail, so every one of the seven keys must have
			// been written as either 0 or 1.
			assertEquals("alarm_day_" + i, i == 0 || i == 6 ? 1 : 0, prefs().getInt("alarm_day_" + i, -1));
		}
		assertEquals(7, prefs().getInt("alarm_hour", -1));
		assertEquals(30, prefs().getInt("alarm_minute", -1));
		assertDailyAlarm(7, 30);
		// btnAlarm is shown while an alarm is set, and the end of this test checks that it is
		// hidden once no day is chosen.
		assertEquals(View.VISIBLE, alarm.findViewById(R.id.btnAlarm).getVisibility());

		// A time being edited stays when days are toggled.
		type(alarm, R.id.editHour, "08");
		click(alarm, R.id.btnDay1);
		click(alarm, R.id.btnDay7);
		assertEquals(0, day(alarm, R.id.btnDay1));
		assertEquals("08", text(alarm, R.id.editHour));
		click(alarm, R.id.btnSave);
		assertEquals(8, prefs().getInt("alarm_hour", -1));
		assertEquals(0, prefs().getInt("alarm_day_0", -1));
		assertEquals(0, prefs().getInt("alarm_day_6", -1));
		// With no day left, saving stores the new hour but cancels the alarm instead of scheduling
		// one.
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
		assertEquals(View.INVISIBLE, alarm.findViewById(R.id.btnAlarm).getVisibility());
	}

	@Test
	public void alarmNotifiesOnlyOnAChosenDay() {
		// (today() + 1) % 7 is tomorrow, with Sunday 6 wrapping to Monday 0, so only a day other
		// than today is chosen at this point.
		prefs().edit().putInt("alarm_day_" + (today() + 1) % 7, 1).commit();
		new AlarmReceiver().onReceive(app(), new Intent(app(), AlarmReceiver.class));
		assertTrue(notifications().isEmpty());

		// With today added as well, exactly one notification must appear.
		prefs().edit().putInt("alarm_day_" + today(), 1).commit();
		new AlarmReceiver().onReceive(app(), new Intent(app(), AlarmReceiver.class));
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals(string(R.string.strAlarmMessage), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(notification.contentIntent);
		assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
		// Tapping the notification opens LogoActivity.
		assertEquals(LogoActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void bootSchedulesTheAlarmAgainWhenADayIsSet() {
		// A saved time with no chosen day leaves BootReceiver nothing to schedule.
		prefs().edit().putInt("alarm_hour", 6).putInt("alarm_minute", 15).commit();
		new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

		// Any single chosen day, here index 2, is enough for boot to schedule the daily alarm
		// again at the saved time.
		prefs().edit().putInt("alarm_day_2", 1).commit();
		new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertDailyAlarm(6, 15);
	}
}
