/*
 * Reports SDK results to the Unity side. Each do*Callback method wraps a status code and a payload
 * into one JSON message through callback, which passes it to unity3dSendMessage for delivery. The
 * callbackType string tells the Unity handler which kind of result arrived.
 */
package com.jallevel.XProject;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * 与unity3d的交互工具类
 */
public class Unity3DCallback {
	/*Message Tag Name*/
	public static final String CALLBACKTYPE_InitSDK 	= "initSDK";
	public static final String CALLBACKTYPE_Login   	= "login";
	public static final String CALLBACKTYPE_Logout  	= "exitSDK";
	public static final String CALLBACKTYPE_Pay			= "buy";
	public static final String CALLBACKTYPE_Log			= "log";
	public static final String CALLBACKTYPE_ApplicationQuit = "applicationQuit";

	/*Login Result Message*/
	public static String login_msg_openID		= "openID";
	public static String login_msg_accountID	= "accountID";
	public static String login_msg_token		= "token";
	public static String login_msg_sessionID	= "sessionID";
	public static String login_msg_ts			= "ts";
	
	private static final String TAG = "Unity3DCallback";
	
	/**
	 * Every message goes to the Unity GameObject SDKManager and its OnSDKCallback method, so the
	 * scene needs an object with that name and method to receive it.
	 */
	public static void unity3dSendMessage(String msg) {
		Log.d(TAG, "send message to Unity3D, message data=" + msg.toString());
		UnityPlayer.UnitySendMessage("SDKManager", "OnSDKCallback", msg);
	}
	
	/**
	 * Builds e.g. {"callbackType":"login","code":0,"data":"..."}; any failure is caught and logged
	 * here, so callers are never told that a send failed.
	 */
	public static void callback(String callback_type, int errorCode,
								 Object msg_data) {
		try {
			JSONObject jsonMessage = new JSONObject();
			jsonMessage.put("callbackType", callback_type);
			jsonMessage.put("code", errorCode);
			jsonMessage.put("data", msg_data);
			unity3dSendMessage(jsonMessage.toString());
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public static void logToUnity(String log) {
		Log.d("logToUnity", log);
		callback(CALLBACKTYPE_Log, 0, log);
	}
	public static void doInitResultCallback(int state, String msg)
	{
		callback(CALLBACKTYPE_InitSDK, state, msg);
	}
	
	/**
	 * 登陆回调
	 * @param state		消息返回状态码
	 * @param msg		登陆结果数据
	 */
	public static void doLoginResultCallback(int state, String msg) {
		callback(CALLBACKTYPE_Login, state, msg);
	}
	
	public static void doLoginOutCallback(int code, String msg) {
		callback(CALLBACKTYPE_Logout, code, msg);
	}
	
	/**
	 * The amount is truncated, not rounded, so 6.99f becomes 6. The pay details are serialized to
	 * a string first, so Unity receives data as a JSON string nested inside the outer message,
	 * e.g. "data":"{\"orderId\":...}".
	 */
	public static void doPayCallback(int code, String orderId, float orderAmount, int payWayId, String payWayName) {

		int amount = (int)orderAmount;

		try {
			JSONObject payResult = new JSONObject();
			payResult.put("orderId", orderId);
			payResult.put("orderAmount", amount);
			payResult.put("payWayId", payWayId);
			payResult.put("payWayName", payWayName);

			callback(CALLBACKTYPE_Pay, code, payResult.toString());

		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public static void doApplicationQuitCallback(int code, String msg) {
		callback(CALLBACKTYPE_ApplicationQuit, code, msg);
	}
}
