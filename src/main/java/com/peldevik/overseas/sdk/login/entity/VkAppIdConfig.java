/*
 * Reads the object under key "l" from a server JSON config and, when its field "a" is non-empty,
 * stores it in SdkConstants.vkAppId; buildJson returns null, so nothing is written back.
 */
package com.peldevik.overseas.sdk.login.entity;

import com.peldevik.overseas.sdk.common.config.SdkConstants;
import com.peldevik.overseas.sdk.common.entity.JsonEntity;
import com.peldevik.overseas.sdk.common.support.Logger;

import org.json.JSONObject;

public class VkAppIdConfig implements JsonEntity{
	private final String shortName = "l";
	private final String fieldKey = "a";
	public String appId = "";
	
	@Override
	public String getShortName() {
		return shortName;
	}

	@Override
	public void parseJson(JSONObject json) {
		if (json == null) return;
		
		JSONObject obj = (JSONObject)json.opt(getShortName());
		if (obj != null){
			// The null default leaves appId null when the field is absent, and then
			// SdkConstants.vkAppId keeps its earlier value.
			appId = obj.optString(fieldKey, null);
			if (appId != null && !"".equals(appId)){
				SdkConstants.vkAppId = appId;
				Logger.log("Get VK APPID - " + SdkConstants.vkAppId + " from server");
			}
		}
	}

	@Override
	public JSONObject buildJson() {
		return null;
	}
}
