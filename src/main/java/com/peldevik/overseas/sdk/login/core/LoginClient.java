/*
 * Each public call builds a JSON body and hands it to post(). Some calls add the session token
 * read from SdkUtils at call time. post() turns the reply text into an ApiResponse. Failure to
 * connect, read or parse all give null, never an exception. One instance is shared per application
 * context.
 */
package com.peldevik.overseas.sdk.login.core;

import android.content.Context;

import com.peldevik.overseas.sdk.common.config.SdkConstants;
import com.peldevik.overseas.sdk.common.data.SdkUtils;
import com.peldevik.overseas.sdk.common.entity.ApiResponse;
import com.peldevik.overseas.sdk.common.support.LocalStore;
import com.peldevik.overseas.sdk.common.support.Logger;
import com.peldevik.overseas.sdk.payment.common.entity.ContactRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP client of the SDK server: each call posts a JSON object to SdkConstants.serverUrl + "/" +
 * its name and blocks, so callers run it off the UI thread. A call that can't reach the server
 * returns null.
 */
public class LoginClient {
	private static LoginClient instance;
	private final Context context;

	private LoginClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized LoginClient getInstance(Context context) {
		// A new instance is made whenever the application context differs from the one held, so
		// preferences are always read through the current one.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new LoginClient(context);
		}
		return instance;
	}

	public ApiResponse init() {
		// init and preload send the same body: the project id that LocalStore reads from the
		// manifest.
		return post("init", body("projectId", LocalStore.getProjectIdFromManifest(context)));
	}

	public ApiResponse guest(String deviceId) {
		return post("guest", body("deviceId", deviceId, "loginType", SdkConstants.guestLoginType));
	}

	public ApiResponse login(String account, String password) {
		return post("login", body("account", account, "password", password));
	}

	public ApiResponse bindEmail(String account, String email) {
		// bindEmail, recordRole and pay read the token when called, so they send whatever token a
		// login stored last.
		return post("bindEmail", body("token", SdkUtils.getToken(context), "account", account, "email", email));
	}

	public ApiResponse modifyPassword(String accountOrEmail, boolean byEmail, String oldPassword, String newPassword) {
		return post("modifyPassword", body("account", accountOrEmail, "byEmail", byEmail,
				"oldPassword", oldPassword, "newPassword", newPassword));
	}

	public ApiResponse recordRole(String serverId, String serverName, String roleId, String roleName, String level) {
		return post("role", body("token", SdkUtils.getToken(context), "serverId", serverId, "serverName", serverName,
				"roleId", roleId, "roleName", roleName, "level", level));
	}

	public ApiResponse preloadLoginInfo() {
		return post("preload", body("projectId", LocalStore.getProjectIdFromManifest(context)));
	}

	public ApiResponse uploadContactInfo(ContactRequest request) {
		return post("contact", request.toJson());
	}

	public ApiResponse reportAd(String sendStatus, String advertStatus) {
		return post("adReport", body("sendStatus", sendStatus, "advertStatus", advertStatus));
	}

	/** The order's fields plus the session token. */
	public ApiResponse pay(Map<String, String> order) {
		// JSONObject(Map) takes the order's entries. The token is added after them and replaces
		// any order entry named "token".
		JSONObject jo = new JSONObject(order);
		try {
			jo.put("token", SdkUtils.getToken(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return post("pay", jo);
	}

	/**
	 * Arguments alternate key and value: body("account", "a", "password", "p") gives
	 * {"account":"a","password":"p"}. Each key must be a String, and an odd count throws
	 * ArrayIndexOutOfBoundsException, which is not caught here.
	 */
	private static JSONObject body(Object... keysAndValues) {
		JSONObject jo = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				jo.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	private ApiResponse post(String call, JSONObject body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(SdkConstants.serverUrl + "/" + call).openConnection();
			// Allows at most 5 s to connect and 10 s per read, so an unreachable server ends in
			// null instead of waiting indefinitely.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("utf-8"));
			os.close();
			// For codes of 400 and up the error body is read and parsed too. A server error sent
			// in the usual JSON therefore comes back as an ApiResponse carrying its code, not as
			// null.
			InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			// The body is decoded as UTF-8. Text that is not JSON with an integer "code" makes
			// fromJson throw, which ends in null below.
			return ApiResponse.fromJson(bos.toString("utf-8"));
		} catch (Exception e) {
			Logger.log("LoginClient." + call, e.toString());
			// Every exception is logged under the call's name and turned into null, which
			// BaseView.send shows as the no-network text.
			return null;
		} finally {
			if (conn != null) {
				// The connection is released on success and failure alike.
				conn.disconnect();
			}
		}
	}
}
