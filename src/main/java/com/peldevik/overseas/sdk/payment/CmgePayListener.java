/*
 * Callback that receives the outcome of a PayActivity payment.
 */
package com.peldevik.overseas.sdk.payment;

import com.peldevik.overseas.sdk.payment.common.entity.PayCallbackInfo;

public interface CmgePayListener {
	void onPayFinish(PayCallbackInfo info);
}
