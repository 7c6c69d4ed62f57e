package com.peldevik.overseas.sdk.common.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.peldevik.overseas.sdk.common.entity.ApiResponse;
import com.peldevik.overseas.sdk.common.support.ErrorMessages;
import com.peldevik.overseas.sdk.utils.ResUtil;

/**页面视图基类: 把布局填充到自身**/
public abstract class BaseView extends FrameLayout implements View.OnClickListener {

    public BaseView(Context context, int layoutId) {
        super(context);
        LayoutInflater.from(context).inflate(layoutId, this, true);
    }

    /** A server call for a button: sent off the UI thread, answered on it. */
    protected interface Request {
        ApiResponse send();

        void onSuccess(ApiResponse response);
    }

    /**
     * Sends the request with the button disabled (one request at a time); a failure is shown as
     * the no-network text or the server's message.
     */
    protected void send(final Activity activity, final View button, final Request request) {
        button.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                final ApiResponse response = request.send();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        button.setEnabled(true);
                        if (response == null) {
                            toast(string("cmge_no_netwrok_connected"));
                        } else if (response.code != 0) {
                            toast(response.message);
                        } else {
                            request.onSuccess(response);
                        }
                    }
                });
            }
        }.start();
    }

    /** The app's string of that name. */
    protected String string(String name) {
        return ErrorMessages.getString(getContext(), ResUtil.getStringId(getContext(), name));
    }

    protected void toast(String text) {
        if (text != null && !"".equals(text)) {
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

}
