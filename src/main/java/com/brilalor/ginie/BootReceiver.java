/*
 * On boot, re-arms a daily wake-up alarm that broadcasts to AlarmReceiver, but only when at least
 * one "alarm_day_0".."alarm_day_6" preference equals 1. The next firing time comes from the stored
 * "alarm_hour" and "alarm_minute", each defaulting to 0.
 */
package com.brilalor.ginie;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver {
	public static final String TAG = "GinneBootReceiver";

	public BootReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(TAG, "boot receive");
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields a matching pending intent on each boot,
        // so AlarmManager replaces the earlier alarm instead of adding another.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);           
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        boolean isSet = false;
        SharedPreferences pref = context.getSharedPreferences(
            "com.brilalor.ginie", Context.MODE_MULTI_PROCESS);
		for (int i = 0; i < 7; i++) {
			int daySet = pref.getInt("alarm_day_" + i, 0);
			if (daySet == 1) {
    	        isSet = true;
				break;
			}
		}
        
        if (isSet) {     
	        int hour = pref.getInt("alarm_hour", 0);
	        int minute = pref.getInt("alarm_minute", 0);
	        
			Calendar calendar=Calendar.getInstance();       
			calendar.setTimeInMillis(System.currentTimeMillis());
			final Date date = calendar.getTime();
			// Date.getYear counts from 1900, hence the offset; seconds are zeroed.
			calendar.set(date.getYear()+1900, date.getMonth(), date.getDate(),
					hour, minute, 0);
			long scheduleTime = calendar.getTimeInMillis();
			// Example: at 22:00 with a 07:30 alarm, today's time has passed, so tomorrow's 07:30
			// is used; the lenient Calendar rolls the day past month end.
			if (scheduleTime < System.currentTimeMillis()) {
				calendar.set(date.getYear() + 1900, date.getMonth(), date.getDate()
						+ 1, hour, minute, 0);
				scheduleTime = calendar.getTimeInMillis();
			}
	        
	        am.setRepeating(AlarmManager.RTC_WAKEUP, scheduleTime, 
	        		AlarmManager.INTERVAL_DAY,
	        		sender);  
        }
	}
}
