/*
 * Result PayActivity gives the pay listener: status code and description.
 */
package com.peldevik.overseas.sdk.payment.common.entity;

public class PayCallbackInfo {
	/** 0 when paid, -1 otherwise */
	public int statusCode;
	public String desc;
}
