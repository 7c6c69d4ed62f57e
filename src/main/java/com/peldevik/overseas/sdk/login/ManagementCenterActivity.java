package com.peldevik.overseas.sdk.login;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.peldevik.overseas.sdk.common.views.BaseActivity;
import com.peldevik.overseas.sdk.login.views.AccountManagementView;
import com.peldevik.overseas.sdk.utils.ResUtil;

/**账号管理中心**/
public class ManagementCenterActivity extends BaseActivity {

    private ScrollView scrollView;
    private boolean scrollEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scrollView = (ScrollView)findViewById(ResUtil.getId(this, "cmge_base_scroll"));
        // While scrolling is disabled the ScrollView consumes its own touches, so it doesn't scroll.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !scrollEnabled;
            }
        });
        showView(new AccountManagementView(this, true, null));
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
        if (scrollView != null) {
            // Keeps the ScrollView from taking over the current gesture, so the pressed child
            // still gets its ACTION_UP (and turns scrolling back on).
            scrollView.requestDisallowInterceptTouchEvent(!enabled);
        }
    }

}
