/*
 * Runs the SDK's server init, account login and device-based guest login, each on a new background
 * thread, and hands the result to a callback on the activity's UI thread. A successful init stores
 * its ad settings in SdkConstants. A successful login stores the token, account, bound email and
 * login type, and remembers the account, password and type as the last account.
 * loginWithoutAccount asks the server for generated credentials and then runs the normal login
 * with them.
 */
package com.peldevik.overseas.sdk.login.core;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.peldevik.overseas.sdk.ILoginCallback;
import com.peldevik.overseas.sdk.LoginResult;
import com.peldevik.overseas.sdk.common.config.SdkConstants;
import com.peldevik.overseas.sdk.common.data.AccountRecord;
import com.peldevik.overseas.sdk.common.data.LoginType;
import com.peldevik.overseas.sdk.common.data.SdkUtils;
import com.peldevik.overseas.sdk.common.entity.ApiResponse;
import com.peldevik.overseas.sdk.common.support.ErrorMessages;
import com.peldevik.overseas.sdk.common.support.JsonParser;
import com.peldevik.overseas.sdk.common.support.LocalStore;
import com.peldevik.overseas.sdk.login.entity.VkAppIdConfig;
import com.peldevik.overseas.sdk.utils.ResUtil;

/**
 * Server init and login. The network runs on its own thread; every callback comes on the UI
 * thread.
 */
public class LoginManager {
	/**
	 * Keys of the remembered account and password, kept in LocalStore's encrypted prefs, and of
	 * the login type, kept as a plain int in the SharedPreferences file used by getLastAccount and
	 * saveLastAccount.
	 */
	private static final String LAST_ACCOUNT_KEY = "lastAccount";
	private static final String LAST_PASSWORD_KEY = "lastPassword";
	private static final String LAST_TYPE_KEY = "lastLoginType";

	/**
	 * Created lazily by getInstance; the object has no fields, so callers of getInstance share one
	 * stateless object.
	 */
	private static LoginManager instance;

	public interface InitCallback {
		void onResult(boolean success, String responseInfo);
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void initialize(final Activity activity, final InitCallback callback) {
		new Thread() {
			@Override
			public void run() {
				// Blocking network call, which is why it runs off the UI thread; a null reply
				// means the server could not be reached.
				final ApiResponse response = LoginClient.getInstance(activity).init();
				// Ad settings are only updated on code 0, so a failed init leaves the earlier
				// values in SdkConstants.
				if (response != null && response.code == 0) {
					JsonParser.parseObject(VkAppIdConfig.class, response.data.toString());
					SdkConstants.adUrl = response.data.optString("adUrl");
					SdkConstants.adKey = response.data.optString("adKey");
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Null gives false with the local no-network text; otherwise success is
						// exactly code 0 and the server's message is passed on, e.g. code 3 gives
						// false with that message.
						if (response == null) {
							callback.onResult(false, noNetwork(activity));
						} else {
							callback.onResult(response.code == 0, response.message);
						}
					}
				});
			}
		}.start();
	}

	/** The account of the last successful login, null when none. */
	public AccountRecord getLastAccount(Context context) {
		String account = LocalStore.getEncryptedPref(context, LAST_ACCOUNT_KEY);
		// No remembered account means no record at all, even if a password or type is stored.
		if (account == null) {
			return null;
		}
		// Defaults to accountLoginType when no type was saved.
		int loginType = context.getSharedPreferences("cmge_ondq", Context.MODE_PRIVATE)
				.getInt(LAST_TYPE_KEY, SdkConstants.accountLoginType);
		return new AccountRecord(account, LocalStore.getEncryptedPref(context, LAST_PASSWORD_KEY), loginType);
	}

	public void saveLastAccount(Context context, AccountRecord record) {
		LocalStore.putEncryptedPref(context, LAST_ACCOUNT_KEY, record.account);
		LocalStore.putEncryptedPref(context, LAST_PASSWORD_KEY, record.password);
		// commit writes synchronously, so the type is stored before the method returns.
		context.getSharedPreferences("cmge_ondq", Context.MODE_PRIVATE).edit()
				.putInt(LAST_TYPE_KEY, record.loginType).commit();
	}

	public void login(final Activity activity, final String account, final String password, boolean flag,
			final int loginType, final ILoginCallback callback) {
		new Thread() {
			@Override
			public void run() {
				final ApiResponse response = LoginClient.getInstance(activity).login(account, password);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// failed already called the callback on a null reply or nonzero code, so
						// only code 0 continues here.
						if (!failed(activity, response, callback)) {
							LoginResult result = new LoginResult();
							result.sign = response.data.optString("token");
							result.timestamp = response.data.optString("timestamp");
							result.userId = response.data.optString("userId");
							// Session state is stored before the callback, so code run from the
							// callback already sees the new token and account.
							SdkUtils.setToken(activity, result.sign);
							SdkUtils.setAccount(activity, account);
							SdkUtils.setBoundEmail(activity, response.data.optString("email"));
							LoginType.set(activity, loginType);
							saveLastAccount(activity, new AccountRecord(account, password, loginType));
							callback.callback(0, response.message, result);
						}
					}
				});
			}
		}.start();
	}

	/** The server makes an account for this device; it is saved and then logged in. */
	public void loginWithoutAccount(final Activity activity, final boolean flag, final ILoginCallback callback) {
		// Read on the calling thread before the network thread starts.
		final String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		new Thread() {
			@Override
			public void run() {
				final ApiResponse response = LoginClient.getInstance(activity).guest(deviceId);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!failed(activity, response, callback)) {
							AccountRecord record = new AccountRecord(response.data.optString("account"),
									response.data.optString("password"), SdkConstants.accountLoginType);
							// Saved before logging in, so the generated credentials stay
							// remembered even if the following login fails.
							saveLastAccount(activity, record);
							// Starts a second background thread; the caller's callback gets the
							// login's result, not the guest reply.
							login(activity, record.account, record.password, flag, record.loginType, callback);
						}
					}
				});
			}
		}.start();
	}

	/** Tells the callback of a failed call: -1 when the server can't be reached, else its code and message. */
	private static boolean failed(Context context, ApiResponse response, ILoginCallback callback) {
		// Code -1 marks an unreachable server; any nonzero server code is passed through with its
		// message, and code 0 calls nothing and returns false.
		if (response == null) {
			callback.callback(-1, noNetwork(context), null);
		} else if (response.code != 0) {
			callback.callback(response.code, response.message, null);
		}
		return response == null || response.code != 0;
	}

	private static String noNetwork(Context context) {
		// Looks the string up by resource name at run time through ResUtil.
		return ErrorMessages.getString(context, ResUtil.getStringId(context, "cmge_no_netwrok_connected"));
	}
}
