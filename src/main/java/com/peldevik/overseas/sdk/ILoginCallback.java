package com.peldevik.overseas.sdk;

/**
 * Login result: code 0 with a LoginResult on success, otherwise the error code and message.
 */
public interface ILoginCallback {
	void callback(int code, String message, LoginResult result);
}
