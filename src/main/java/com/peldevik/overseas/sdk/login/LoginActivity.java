/*
 * Shows the login layout and hands its button to LoginFlow, along with the flag from the intent.
 * start() stashes the caller's callback statically, and the next onCreate takes it. deliver()
 * passes on only the first result, whether it comes from LoginFlow or from back (code -2), and
 * then finishes the screen.
 */
package com.peldevik.overseas.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.peldevik.overseas.sdk.ILoginCallback;
import com.peldevik.overseas.sdk.LoginResult;
import com.peldevik.overseas.sdk.login.core.LoginFlow;
import com.peldevik.overseas.sdk.utils.ResUtil;

/**
 * The login screen: one login button bound to LoginFlow. The caller's callback gets the result
 * once, then the screen finishes; leaving it with back answers -2, the user quit.
 */
public class LoginActivity extends Activity {
	private static final String EXTRA_FLAG = "flag";
	/**
	 * An ILoginCallback cannot travel in an Intent, so start() leaves it here for onCreate to pick
	 * up.
	 */
	private static ILoginCallback pendingCallback;

	private ILoginCallback callback;
	private boolean delivered;

	public static void start(Activity activity, boolean flag, ILoginCallback callback, boolean showSwitch,
			boolean fromPay) {
		pendingCallback = callback;
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra(EXTRA_FLAG, flag);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtil.getLayoutId(this, "cmge_login_view"));
		callback = pendingCallback;
		// Cleared at once so the callback goes to only one screen. An instance recreated later
		// finds null here, and its deliver only finishes.
		pendingCallback = null;
		View button = findViewById(ResUtil.getId(this, "cmge_login_btn"));
		// The flag extra defaults to true when the intent lacks it.
		LoginFlow.getInstance().bindLoginButton(this, button, getIntent().getBooleanExtra(EXTRA_FLAG, true),
				new ILoginCallback() {
					@Override
					public void callback(int code, String message, LoginResult result) {
						deliver(code, message, result);
					}
				});
	}

	@Override
	public void onBackPressed() {
		deliver(-2, "login cancelled", null);
	}

	private void deliver(int code, String message, LoginResult result) {
		// Only the first result counts: a login answer after back, or back after a login answer,
		// is ignored.
		if (delivered) {
			return;
		}
		delivered = true;
		if (callback != null) {
			callback.callback(code, message, result);
		}
		finish();
	}
}
