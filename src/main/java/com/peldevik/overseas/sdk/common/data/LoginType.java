/*
 * Keeps the login type as an int under "loginType" in the cmge_ondq preferences, the file SdkUtils
 * also edits. commit() writes synchronously, so get() right after set() sees the value.
 */
package com.peldevik.overseas.sdk.common.data;

import android.content.Context;

/**
 * The type of the current login, -1 before any.
 */
public class LoginType {
	private static final String KEY = "loginType";

	public static int get(Context context) {
		return context.getSharedPreferences("cmge_ondq", Context.MODE_PRIVATE).getInt(KEY, -1);
	}

	public static void set(Context context, int loginType) {
		context.getSharedPreferences("cmge_ondq", Context.MODE_PRIVATE).edit().putInt(KEY, loginType).commit();
	}
}
