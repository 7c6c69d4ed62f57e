package com.peldevik.overseas.sdk.common.data;

import android.content.Context;

import com.peldevik.overseas.sdk.common.support.LocalStore;

/**
 * The login state, kept encrypted in LocalStore's preferences.
 */
public class SdkUtils {
	private static final String TOKEN_KEY = "token";
	private static final String ACCOUNT_KEY = "account";
	private static final String EMAIL_KEY = "boundEmail";

	public static String getToken(Context context) {
		return LocalStore.getEncryptedPref(context, TOKEN_KEY);
	}

	public static void setToken(Context context, String token) {
		LocalStore.putEncryptedPref(context, TOKEN_KEY, token);
	}

	public static String getAccount(Context context) {
		return LocalStore.getEncryptedPref(context, ACCOUNT_KEY);
	}

	public static void setAccount(Context context, String account) {
		LocalStore.putEncryptedPref(context, ACCOUNT_KEY, account);
	}

	public static String getBoundEmail(Context context) {
		return LocalStore.getEncryptedPref(context, EMAIL_KEY);
	}

	/** An empty email clears the binding (LocalStore keeps no blank value). */
	public static void setBoundEmail(Context context, String email) {
		if (email == null || "".equals(email)) {
			remove(context, EMAIL_KEY);
		} else {
			LocalStore.putEncryptedPref(context, EMAIL_KEY, email);
		}
	}

	/** Drops the session token and the account's email; the saved last account stays. */
	public static void clearLoginState(Context context) {
		remove(context, TOKEN_KEY);
		remove(context, EMAIL_KEY);
	}

	private static void remove(Context context, String key) {
		context.getSharedPreferences("cmge_ondq", Context.MODE_PRIVATE).edit().remove(key).commit();
	}
}
