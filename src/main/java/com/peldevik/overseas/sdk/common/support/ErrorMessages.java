/*
 * Looks up a string resource by its id through the given context.
 */
package com.peldevik.overseas.sdk.common.support;

import android.content.Context;

public class ErrorMessages {
	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}
}
