/*
 * A page for binding an email to an account: it checks the typed address locally, sends it through
 * BaseView's send and LoginClient.bindEmail, and on success stores it with SdkUtils.setBoundEmail
 * and goes back. The account text can be hidden by the caller, but the account is sent either way.
 */
package com.peldevik.overseas.sdk.login.views;

import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldevik.overseas.sdk.common.data.SdkUtils;
import com.peldevik.overseas.sdk.common.entity.ApiResponse;
import com.peldevik.overseas.sdk.common.views.BaseActivity;
import com.peldevik.overseas.sdk.common.views.BaseView;
import com.peldevik.overseas.sdk.login.core.LoginClient;
import com.peldevik.overseas.sdk.utils.ResUtil;

/**绑定邮箱视图**/
public class BindEmailView extends BaseView {

    private final BaseActivity activity;
    private final String account;
    private EditText emailEdit;
    private Button confirmButton;

    public BindEmailView(BaseActivity context, String account, boolean showAccountInfo) {
        super(context, ResUtil.getLayoutId(context, "cmge_bind_email_view"));
        this.activity = context;
        this.account = account;

        TextView accountText = (TextView)findViewById(ResUtil.getId(context, "cmge_bind_account_txt"));
        accountText.setText(account == null ? "" : account);
        accountText.setVisibility(showAccountInfo ? View.VISIBLE : View.GONE);
        emailEdit = (EditText)findViewById(ResUtil.getId(context, "cmge_bind_email_edit"));
        confirmButton = (Button)findViewById(ResUtil.getId(context, "cmge_bind_email_confirm"));
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != ResUtil.getId(getContext(), "cmge_bind_email_confirm")) {
            return;
        }
        final Context ctx = getContext();
        final String email = emailEdit.getText().toString().trim();
        if ("".equals(email)) {
            toast(string("cmge_email_empty"));
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            toast(string("cmge_email_invalid"));
            return;
        }
        send(activity, confirmButton, new Request() {
            @Override
            public ApiResponse send() {
                // Runs inside send; ctx and email are finals captured from the click.
                return LoginClient.getInstance(ctx).bindEmail(account, email);
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // Stored locally so the bound-email page shows the new address without asking the
                // server.
                SdkUtils.setBoundEmail(ctx, email);
                // Go back only if this view is still the one shown.
                if (isAttachedToWindow() && !activity.isFinishing()) {
                    activity.onBackPressed();
                }
            }
        });
    }

}
