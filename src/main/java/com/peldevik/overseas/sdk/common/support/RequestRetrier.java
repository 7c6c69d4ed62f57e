/*
 * Runs LoginClient network calls on new background threads. Each call is retried until an
 * ApiResponse with code 0 arrives or the attempts run out. Neither method waits for the outcome or
 * reports it, so the caller returns at once.
 */
package com.peldevik.overseas.sdk.common.support;

import android.content.Context;

import com.peldevik.overseas.sdk.common.entity.ApiResponse;
import com.peldevik.overseas.sdk.login.core.LoginClient;
import com.peldevik.overseas.sdk.payment.common.entity.ContactRequest;

public class RequestRetrier {
	
	public static void preloadLoginInfo(final Context context) {

		new Thread() {
			@Override
			public void run() {
				// Up to three attempts with no delay between them; a null response or a non-zero
				// code counts as a failure.
				int i, retry = 3;
				for ( i = retry; i > 0; i -- ) {
					ApiResponse response = LoginClient.getInstance(context).preloadLoginInfo();
					if ( response != null && response.code == 0 ) break;
				}
			}
		}.start();
	}


	public static void uploadContactInfo(final Context context, final String contactType,
                                         final String firstName, final String lastName,
                                         String conId, final String validity) {

		// The application context is captured, so the thread holds no reference to a shorter-lived
		// context such as an Activity.
		final Context applicationContext = context.getApplicationContext();

		final ContactRequest request = new ContactRequest();
		// A null validity becomes ""; the other fields are passed on as given.
		request.setValidity(validity == null ? "" : validity);
		request.setConId(conId);
		request.setLastName(lastName);
		request.setFirstName(firstName);
		request.setContactType(contactType);

		new Thread() {
			@Override
			public void run() {
				// Two attempts at most, again with no pause between them.
				int i, retry = 2;
				for ( i = retry; i > 0; i -- ) {
					ApiResponse response = LoginClient.getInstance(applicationContext).uploadContactInfo(request);
					if ( response != null && response.code == 0 ) break;
				}
			}
		}.start();
	}
	
}
