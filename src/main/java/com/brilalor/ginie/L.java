package com.brilalor.ginie;

import android.util.Log;

/**
 * Log helper: writes the app's messages under one tag.
 */
public class L {
	public static final String TAG = "Ginie";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
