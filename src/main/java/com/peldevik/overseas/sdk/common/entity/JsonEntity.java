package com.peldevik.overseas.sdk.common.entity;

import org.json.JSONObject;

/**
 * An object that JsonParser fills from JSON; getShortName() is its key inside a larger object.
 */
public interface JsonEntity {
	String getShortName();

	void parseJson(JSONObject json);

	JSONObject buildJson();
}
