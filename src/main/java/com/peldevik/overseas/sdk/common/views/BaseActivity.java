package com.peldevik.overseas.sdk.common.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peldevik.overseas.sdk.utils.ResUtil;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Hosts a stack of BaseViews below a title bar. Only the top view is shown; back returns to the
 * one before and finishes the activity when none is left.
 */
public class BaseActivity extends Activity {

    private final Deque<BaseView> viewStack = new ArrayDeque<BaseView>();
    private FrameLayout contentLayout;
    private View backButton;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtil.getLayoutId(this, "cmge_base_activity"));
        contentLayout = (FrameLayout)findViewById(ResUtil.getId(this, "cmge_base_content"));
        titleText = (TextView)findViewById(ResUtil.getId(this, "cmge_base_title"));
        backButton = findViewById(ResUtil.getId(this, "cmge_base_back"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /** Puts the view on top of the stack and shows it in place of the current one. */
    public void showView(BaseView view) {
        if (view == null) {
            return;
        }
        viewStack.remove(view);
        viewStack.push(view);
        // Removing the old view runs its onDetachedFromWindow first, so the state set below wins.
        contentLayout.removeAllViews();
        contentLayout.addView(view);
        if (viewStack.size() > 1) {
            setBackButtonVisibility(View.VISIBLE);
            setBackEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (viewStack.size() <= 1) {
            finish();
            return;
        }
        viewStack.pop();
        contentLayout.removeAllViews();
        contentLayout.addView(viewStack.peek());
    }

    public void setBackButtonVisibility(int visibility) {
        if (backButton != null) {
            backButton.setVisibility(visibility);
        }
    }

    public void setBackEnabled(boolean enabled) {
        if (backButton != null) {
            backButton.setEnabled(enabled);
        }
    }

    /**
     * @param visibility visibility of the title
     * @param state 1 shows the account center title, 0 clears it
     */
    public void setTitleState(int visibility, int state) {
        if (titleText == null) {
            return;
        }
        titleText.setVisibility(visibility);
        if (state == 1) {
            titleText.setText(ResUtil.getStringId(this, "cmge_mc_title"));
        } else if (state == 0) {
            titleText.setText("");
        }
    }

}
