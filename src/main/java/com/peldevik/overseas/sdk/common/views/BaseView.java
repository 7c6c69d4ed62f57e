package com.peldevik.overseas.sdk.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.peldevik.overseas.sdk.common.support.ErrorMessages;
import com.peldevik.overseas.sdk.utils.ResUtil;

/**页面视图基类: 把布局填充到自身**/
public abstract class BaseView extends FrameLayout implements View.OnClickListener {

    public BaseView(Context context, int layoutId) {
        super(context);
        LayoutInflater.from(context).inflate(layoutId, this, true);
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
