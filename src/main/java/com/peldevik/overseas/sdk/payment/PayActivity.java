/*
 * Runs one payment: start parks the order and listener in static fields and opens the activity,
 * and onCreate takes them, sends the order on a background thread, reports on the UI thread and
 * finishes.
 */
package com.peldevik.overseas.sdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.peldevik.overseas.sdk.common.entity.ApiResponse;
import com.peldevik.overseas.sdk.common.support.ErrorMessages;
import com.peldevik.overseas.sdk.login.core.LoginClient;
import com.peldevik.overseas.sdk.payment.common.entity.PayCallbackInfo;
import com.peldevik.overseas.sdk.utils.ResUtil;

import java.util.HashMap;

/**
 * The pay screen: sends the order with the session token to the server's pay call, tells the
 * listener once (0 when paid, -1 with the server's message otherwise) and finishes.
 */
public class PayActivity extends Activity {
	/**
	 * Handed from start to onCreate; they hold one order at a time, so a second start before
	 * onCreate replaces the first.
	 */
	private static HashMap<String, String> pendingOrder;
	private static CmgePayListener pendingListener;

	public static void start(Activity activity, HashMap<String, String> params, CmgePayListener listener) {
		pendingOrder = params;
		pendingListener = listener;
		activity.startActivity(new Intent(activity, PayActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResUtil.getLayoutId(this, "cmge_pay_view"));
		final HashMap<String, String> order = pendingOrder;
		final CmgePayListener listener = pendingListener;
		// Cleared at once, so any later onCreate without a new start finds no order and finishes
		// without calling a listener.
		pendingOrder = null;
		pendingListener = null;
		if (order == null) {
			finish();
			return;
		}
		((TextView) findViewById(ResUtil.getId(this, "cmge_pay_goods_txt"))).setText(order.get("goodsName"));
		new Thread() {
			@Override
			public void run() {
				final ApiResponse response = LoginClient.getInstance(PayActivity.this).pay(order);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PayCallbackInfo info = new PayCallbackInfo();
						if (response != null && response.code == 0) {
							info.statusCode = 0;
							info.desc = response.message;
						} else {
							// A null reply uses the local no-network text, a nonzero code keeps
							// the server message; e.g. code 5 gives statusCode -1 with the
							// server's text.
							info.statusCode = -1;
							info.desc = response != null ? response.message : ErrorMessages.getString(PayActivity.this,
									ResUtil.getStringId(PayActivity.this, "cmge_no_netwrok_connected"));
						}
						listener.onPayFinish(info);
						finish();
					}
				});
			}
		}.start();
	}
}
