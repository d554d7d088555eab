package com.brilalor.ginie;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * The daily skin alarm that SetAlarmActivity and BootReceiver schedule. The alarm fires every day;
 * only on a day the user set (alarm_day_0 to alarm_day_6, Monday to Sunday, the order of the
 * day buttons) does it tell the user to measure, in a notification that opens the app.
 */
public class AlarmReceiver extends BroadcastReceiver {
	public static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences pref = context.getSharedPreferences("com.brilalor.ginie", Context.MODE_MULTI_PROCESS);
		int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
		if (pref.getInt("alarm_day_" + day, 0) != 1) {
			return;
		}

		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, LogoActivity.class), 0);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.strAlarmMessage))
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notification);
	}
}
