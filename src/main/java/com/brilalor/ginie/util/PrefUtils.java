package com.brilalor.ginie.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Int values in the app's "com.brilalor.ginie" preferences, the same file BaseActivity.getUno reads
 * "defaultUno" from. put commits at once, so the next read on any screen sees the value.
 */
public class PrefUtils {
	private final SharedPreferences mPref;

	public PrefUtils(Context context) {
		mPref = context.getSharedPreferences("com.brilalor.ginie", Context.MODE_PRIVATE);
	}

	public void put(String key, int value) {
		mPref.edit().putInt(key, value).commit();
	}

	public int getValue(String key, int defValue) {
		return mPref.getInt(key, defValue);
	}
}
