/*
 * Shows a page with the email that SdkUtils holds as bound, inside the given BaseActivity, and
 * goes back when its OK button is tapped; the view is built fresh on each call, so it shows the
 * email stored at that moment.
 */
package com.peldevik.overseas.sdk.login.helper;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldevik.overseas.sdk.common.data.SdkUtils;
import com.peldevik.overseas.sdk.common.views.BaseActivity;
import com.peldevik.overseas.sdk.common.views.BaseView;
import com.peldevik.overseas.sdk.utils.ResUtil;

/**已绑定邮箱页面**/
public class BindEmailNavigator {

    /**
     * Static entry point only; never instantiated.
     */
    private BindEmailNavigator() {
    }

    /** Shows the page with the bound email; its OK button goes back. */
    public static void showBoundEmail(BaseActivity activity) {
        activity.showView(new BoundEmailView(activity));
    }

    private static class BoundEmailView extends BaseView {

        private final BaseActivity activity;

        BoundEmailView(BaseActivity activity) {
            super(activity, ResUtil.getLayoutId(activity, "cmge_bound_email_view"));
            this.activity = activity;
            String email = SdkUtils.getBoundEmail(activity);
            TextView emailText = (TextView)findViewById(ResUtil.getId(activity, "cmge_bound_email_txt"));
            // Null, when no email was stored, is shown as an empty field.
            emailText.setText(email == null ? "" : email);
            Button okButton = (Button)findViewById(ResUtil.getId(activity, "cmge_bound_email_ok"));
            // The view itself handles the click in onClick.
            okButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A second tap after the page is gone must not go back again.
            if (v.getId() == ResUtil.getId(getContext(), "cmge_bound_email_ok") && isAttachedToWindow()) {
                activity.onBackPressed();
            }
        }
    }

}
