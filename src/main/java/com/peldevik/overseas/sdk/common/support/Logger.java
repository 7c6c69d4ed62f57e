/*
 * Writes debug lines under one log tag. String.valueOf turns a null message into "null".
 */
package com.peldevik.overseas.sdk.common.support;

import android.util.Log;

public class Logger {
	private static final String TAG = "CmgeSdk";

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String title, String msg) {
		Log.d(TAG, title + " " + msg);
	}
}
