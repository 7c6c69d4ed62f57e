package com.peldevik.overseas.sdk.common.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player's name and contact; toString() is the saved text and fromString reads it back.
 */
public class ContactInfo {
	public String contactType = "";
	public String firstName = "";
	public String lastName = "";
	public String conId = "";
	public String validity = "";

	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("contactType", contactType);
			jo.put("firstName", firstName);
			jo.put("lastName", lastName);
			jo.put("conId", conId);
			jo.put("validity", validity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	/** Text that is not a saved contact gives an empty one. */
	public static ContactInfo fromString(String text) {
		ContactInfo info = new ContactInfo();
		try {
			JSONObject jo = new JSONObject(text);
			info.contactType = jo.optString("contactType");
			info.firstName = jo.optString("firstName");
			info.lastName = jo.optString("lastName");
			info.conId = jo.optString("conId");
			info.validity = jo.optString("validity");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
}
