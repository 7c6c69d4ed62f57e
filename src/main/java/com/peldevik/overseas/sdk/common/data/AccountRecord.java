package com.peldevik.overseas.sdk.common.data;

/**
 * An account saved on the device for the next login.
 */
public class AccountRecord {
	public String account;
	public String password;
	public int loginType;

	public AccountRecord(String account, String password, int loginType) {
		this.account = account;
		this.password = password;
		this.loginType = loginType;
	}
}
