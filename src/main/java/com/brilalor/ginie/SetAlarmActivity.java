/*
 * Lets the user choose an alarm time and a set of toggled days, saves them in the app's private
 * SharedPreferences, and schedules a daily repeating RTC_WAKEUP broadcast to AlarmReceiver. On
 * start, saved day flags are loaded into the seven day buttons, whose tags hold 0 or 1. The first
 * of those loads also fills the hour and minute fields. Arrow buttons step the fields through
 * handlers, and text watchers undo out-of-range typing. Save reads the fields and tags back,
 * stores them, then cancels and, if any day is on, reschedules the alarm.
 */
package com.brilalor.ginie;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brilalor.ginie.util.AutoRepeatButton;

import java.util.Calendar;
import java.util.Date;

public class SetAlarmActivity extends BaseMenuActivity implements OnClickListener {
	EditText mEditHour;
	EditText mEditMinute;
	/**
	 * Seven day toggles; index i is stored under the key "alarm_day_" + i, and each tag is always
	 * 0 or 1 once setDayButton has run.
	 */
	Button[] mBtnArray;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_set);

		findViewById(R.id.btnHome).setOnClickListener(this);
		findViewById(R.id.btnMenu).setOnClickListener(this);
		menuSetting();
		
		// The edit fields must be found before setDayButton runs, because setButtonByValue reads
		// and fills them.
		mEditHour = (EditText) findViewById(R.id.editHour);
		mEditMinute = (EditText) findViewById(R.id.editMin);
		
		mBtnArray = new Button[7];
		mBtnArray[0] = (Button) findViewById(R.id.btnDay1);
		mBtnArray[1] = (Button) findViewById(R.id.btnDay2);
		mBtnArray[2] = (Button) findViewById(R.id.btnDay3);
		mBtnArray[3] = (Button) findViewById(R.id.btnDay4);
		mBtnArray[4] = (Button) findViewById(R.id.btnDay5);
		mBtnArray[5] = (Button) findViewById(R.id.btnDay6);
		mBtnArray[6] = (Button) findViewById(R.id.btnDay7);
		((AutoRepeatButton) findViewById(R.id.btnHourTop)).commonConstructorCode(mHandlerHourTop);
		((AutoRepeatButton) findViewById(R.id.btnHourBottom)).commonConstructorCode(mHandlerHourBottom);
		((AutoRepeatButton) findViewById(R.id.btnMinTop)).commonConstructorCode(mHandlerMinuteTop);
		((AutoRepeatButton) findViewById(R.id.btnMinBottom)).commonConstructorCode(mHandlerMinuteBottom);
		
		findViewById(R.id.btnSave).setOnClickListener(this);
		setDayButton();
		
		// The watchers are attached after setDayButton, so its initial fill is not checked by
		// them.
		mEditHour.addTextChangedListener(new TextWatcher() {
			String prev;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				String cur = arg0.toString();
				try {
					// With "2" present, typing "4" gives 24, so the field is reset to "2". Empty
					// or non-numeric text throws and is left as typed. Resetting runs the watcher
					// again, but the restored text passes the check, so it stops.
					if (Integer.parseInt(cur) > 23) {
						mEditHour.setText(prev);
					}
				} catch(Exception e) {
					
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Captures the text before each edit so afterTextChanged has a value to restore.
				prev = mEditHour.getText().toString();
			}
			
		});
		mEditMinute.addTextChangedListener(new TextWatcher() {
			String prev;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				String cur = arg0.toString();
				try {
					// Same rollback as the hour field, with 59 as the upper bound.
					if (Integer.parseInt(cur) > 59) {
						mEditMinute.setText(prev);
					}
				} catch(Exception e) {
					
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				prev = mEditMinute.getText().toString();
			}
			
		});
	}

	/**
	 * Falls back to 0 (off) for any day never saved.
	 */
	private void setDayButton() {
		SharedPreferences pref = getSharedPreferences("com.brilalor.ginie", Activity.MODE_PRIVATE);
		for (int i = 0; i < mBtnArray.length; i++) {
			final Button btn = mBtnArray[i];
			int daySet = pref.getInt("alarm_day_" + i, 0);
			setButtonByValue(btn, daySet);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag was set by setButtonByValue, so the cast is always to a 0/1 Integer.
					int set = (Integer) v.getTag();
					if (set == 0) {
						setButtonByValue((Button)v, 1);
					} else {
						setButtonByValue((Button)v, 0);
					}
				}
			});
		}
	}

	/**
	 * Keeps the look and the tag in step. The padding is reapplied because setBackgroundResource
	 * can replace it.
	 */
	private void setButtonByValue(Button btn, int value) {
		if (value == 0) {
			btn.setBackgroundResource(R.drawable.btn_day_off);
			btn.setTextColor(0xffd5c5ca);
		} else {
			btn.setBackgroundResource(R.drawable.btn_day_on);
			btn.setTextColor(Color.WHITE);
		}
		btn.setTag(value);
		int padding_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		btn.setPadding(padding_px, padding_px, padding_px, padding_px);
		// Only empty fields are filled, so a time being edited stays when a day is toggled.
		if (mEditHour.length() > 0 || mEditMinute.length() > 0) return;
		
	    // With no saved time, the fields start at the current clock time. For example, 9:05 shows
	    // as "09" and "05".
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(System.currentTimeMillis());
	    int curhour = calendar.getTime().getHours();
	    int curminutes = calendar.getTime().getMinutes();
	    
		SharedPreferences pref = getSharedPreferences("com.brilalor.ginie", Activity.MODE_PRIVATE);
		int hour = pref.getInt("alarm_hour", curhour);
		int minutes = pref.getInt("alarm_minute", curminutes);
		
		mEditHour.setText(String.format("%02d", hour));
		mEditMinute.setText(String.format("%02d", minutes));
	}
	
	/**
	 * The PendingIntent uses the same intent and request code 0 each time, so cancel removes any
	 * alarm set earlier before a new one is added.
	 */
	private void setAlarm(int hour, int minute, boolean isSet) {
		Intent intent = new Intent(SetAlarmActivity.this, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(SetAlarmActivity.this,
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		
		if (isSet) {
		    Calendar calendar = Calendar.getInstance();
		    calendar.setTimeInMillis(System.currentTimeMillis());
		    Date date = calendar.getTime();
		    // Date.getYear counts from 1900, so it is added back. The seconds are zeroed so the
		    // alarm fires at the start of the minute.
		    calendar.set(date.getYear() + 1900, date.getMonth(), date.getDate(), hour, minute, 0);
		    long alarmTime = calendar.getTimeInMillis();
		    // If the time has already passed today, it moves to tomorrow. At 22:00, an alarm for
		    // 07:30 is scheduled for the next morning. The Calendar rolls a day past the month's
		    // end over into the next month.
		    if (alarmTime < System.currentTimeMillis()) {
		    	calendar.set(date.getYear() + 1900, date.getMonth(), date.getDate()+1, hour, minute, 0);
		    	alarmTime = calendar.getTimeInMillis();
		    }
		    
		    // It repeats every day. The day flags only decide whether the alarm is set at all.
		    am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY, sender);
		}
	}

	/**
	 * Called when the hour-up button sends a message. Unparsable text counts as 0, so an empty
	 * field becomes "01", and 23 is left unchanged.
	 */
	private Handler mHandlerHourTop = new Handler() {
		public void handleMessage(Message msg) {
			String strHour = mEditHour.getText().toString();
			int hour = 0;
			try {
				hour = Integer.parseInt(strHour);
			} catch(Exception e) {}
			if (hour < 23) {
				hour++;
				mEditHour.setText(String.format("%02d", hour));
			}
		}
	};
	
	/**
	 * Steps the hour down, stopping at 0. An empty field stays empty because it parses to 0.
	 */
	private Handler mHandlerHourBottom = new Handler() {
		public void handleMessage(Message msg) {
			String strHour = mEditHour.getText().toString();
			int hour = 0;
			try {
				hour = Integer.parseInt(strHour);
			} catch(Exception e) {}
			if (hour > 0) {
				hour--;
				mEditHour.setText(String.format("%02d", hour));
			}
		}
	};
	
	/**
	 * Steps the minute up, stopping at 59, and writes it back as two digits.
	 */
	private Handler mHandlerMinuteTop = new Handler() {
		public void handleMessage(Message msg) {
			String strMinute = mEditMinute.getText().toString();
			int minute = 0;
			try {
				minute = Integer.parseInt(strMinute);
			} catch(Exception e) {}
			if (minute < 59) {
				minute++;
				mEditMinute.setText(String.format("%02d", minute));
			}
		}
	};
	
	/**
	 * Steps the minute down, stopping at 0.
	 */
	private Handler mHandlerMinuteBottom = new Handler() {
		public void handleMessage(Message msg) {
			String strMinute = mEditMinute.getText().toString();
			int minute = 0;
			try {
				minute = Integer.parseInt(strMinute);
			} catch(Exception e) {}
			if (minute > 0) {
				minute--;
				mEditMinute.setText(String.format("%02d", minute));
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnHome) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			// Passing 0 and 0 turns off the transition animation for the screen switch.
			overridePendingTransition(0, 0);
		} else if (v.getId() == R.id.btnMenu) {
			slideStart();
		} else if (v.getId() == R.id.btnSave) {
			SharedPreferences pref = getSharedPreferences("com.brilalor.ginie", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			String strHour = mEditHour.getText().toString();
			String strMinutes = mEditMinute.getText().toString();
			// An empty hour or minute field shows a prompt and stores nothing.
			if (strHour.equals("")) {
				Toast.makeText(this, R.string.strAlarmInput, Toast.LENGTH_SHORT).show();
			} else if (strMinutes.equals("")) {
				Toast.makeText(this, R.string.strAlarmInput, Toast.LENGTH_SHORT).show();
			} else {
				int iHour = 0, iMinutes = 0;
				try {
					iHour = Integer.parseInt(strHour);
					iMinutes = Integer.parseInt(strMinutes);
				} catch(Exception e) {
					
				}
				boolean isSet = false;
				for (int i = 0; i < mBtnArray.length; i++) {
					// Each flag is saved whatever its value. isSet becomes true if any one day is
					// on.
					int iDay = (Integer)(mBtnArray[i].getTag());
					editor.putInt("alarm_day_" + i, iDay);
					if (iDay == 1) {
						isSet = true;
					}
				}
				editor.putInt("alarm_hour", iHour);
				editor.putInt("alarm_minute", iMinutes);
				// commit writes synchronously, so the saved values are in place before the alarm
				// is rescheduled.
				editor.commit();
				Toast.makeText(this, R.string.strSaveSuccess, Toast.LENGTH_SHORT).show();
				setAlarm(iHour, iMinutes, isSet);
				showAlarmState();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While the slide menu is out, Back goes to the base class. Otherwise it returns to
		// SettingActivity and closes this screen without animation.
		if (menuOut) { 
			super.onBackPressed();
		} else {
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}
}
