package com.peldevik.overseas.sdk;

public class LoginResult {
	/** the session token */
	public String sign;
	public String timestamp;
	public String userId;
}
