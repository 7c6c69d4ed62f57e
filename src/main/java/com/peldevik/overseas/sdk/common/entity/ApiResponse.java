package com.peldevik.overseas.sdk.common.entity;

import org.json.JSONObject;

/**
 * The SDK server's answer: code 0 is success, message is the server's text, data the payload.
 */
public class ApiResponse {
	public int code;
	public String message;
	public JSONObject data;

	public static ApiResponse fromJson(String json) throws org.json.JSONException {
		JSONObject jo = new JSONObject(json);
		ApiResponse response = new ApiResponse();
		response.code = jo.getInt("code");
		response.message = jo.optString("msg", "");
		response.data = jo.optJSONObject("data");
		if (response.data == null) {
			response.data = new JSONObject();
		}
		return response;
	}
}
