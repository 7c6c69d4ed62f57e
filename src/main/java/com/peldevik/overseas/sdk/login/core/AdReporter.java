/*
 * Posts the ad step's send and advert statuses through LoginClient on a new thread, ignoring the
 * answer. Status holds the two advert values, "1" for success and "0" for failure.
 */
package com.peldevik.overseas.sdk.login.core;

import android.app.Activity;

/**
 * Sends the ad step's outcome to the server off the UI thread.
 */
public class AdReporter {
	public enum Status {
		ADVERTISMENT_STATUS_SUCCESS("1"),
		ADVERTISMENT_STATUS_FAIL("0");

		private final String value;

		Status(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public static void report(Activity activity, final String sendStatus, final String advertStatus) {
		final LoginClient client = LoginClient.getInstance(activity);
		new Thread() {
			@Override
			public void run() {
				client.reportAd(sendStatus, advertStatus);
			}
		}.start();
	}
}
