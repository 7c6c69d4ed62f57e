package com.peldevik.overseas.sdk.common.config;

public class SdkConstants {
	/** The SDK server; the system property sdk.server points it elsewhere on this machine. */
	public static String serverUrl = System.getProperty("sdk.server", "http://localhost:8687");

	/** Ad image address and key, set from the server's init answer; empty means no ad. */
	public static String adUrl = "";
	public static String adKey = "";

	/** Set from the server's init answer by VkAppIdConfig. */
	public static String vkAppId = "";

	/** Login with account and password; a guest account made for the device logs in this way too. */
	public static int accountLoginType = 1;
	/** Sent with the guest call that makes an account for this device. */
	public static int guestLoginType = 0;
}
