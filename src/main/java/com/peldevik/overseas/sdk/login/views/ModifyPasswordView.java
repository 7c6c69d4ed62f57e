/*
 * A page for changing a password: it takes the old and new password, sends them with the account
 * or email to LoginClient.modifyPassword, and on success updates the remembered last account in
 * LoginManager, shows a toast and goes back. byEmail is passed to the server call unchanged
 * alongside accountOrEmail.
 */
package com.peldevik.overseas.sdk.login.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldevik.overseas.sdk.common.data.AccountRecord;
import com.peldevik.overseas.sdk.common.entity.ApiResponse;
import com.peldevik.overseas.sdk.common.views.BaseActivity;
import com.peldevik.overseas.sdk.common.views.BaseView;
import com.peldevik.overseas.sdk.login.core.LoginClient;
import com.peldevik.overseas.sdk.login.core.LoginManager;
import com.peldevik.overseas.sdk.utils.ResUtil;

/**修改密码视图**/
public class ModifyPasswordView extends BaseView {

    private final BaseActivity activity;
    private final String accountOrEmail;
    /**
     * Only forwarded to modifyPassword; this view does not use it otherwise.
     */
    private final boolean byEmail;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private Button confirmButton;

    public ModifyPasswordView(BaseActivity context, String accountOrEmail, boolean byEmail,
            boolean showAccountInfo) {
        super(context, ResUtil.getLayoutId(context, "cmge_modify_password_view"));
        this.activity = context;
        this.accountOrEmail = accountOrEmail;
        this.byEmail = byEmail;

        TextView accountText = (TextView)findViewById(ResUtil.getId(context, "cmge_modify_account_txt"));
        accountText.setText(accountOrEmail == null ? "" : accountOrEmail);
        accountText.setVisibility(showAccountInfo ? View.VISIBLE : View.GONE);
        oldPasswordEdit = (EditText)findViewById(ResUtil.getId(context, "cmge_modify_old_edit"));
        newPasswordEdit = (EditText)findViewById(ResUtil.getId(context, "cmge_modify_new_edit"));
        confirmButton = (Button)findViewById(ResUtil.getId(context, "cmge_modify_confirm"));
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != ResUtil.getId(getContext(), "cmge_modify_confirm")) {
            return;
        }
        final Context ctx = getContext();
        // Not trimmed, unlike the email view, so spaces count as part of the password and " "
        // passes the empty check.
        final String oldPassword = oldPasswordEdit.getText().toString();
        final String newPassword = newPasswordEdit.getText().toString();
        // Either empty field stops the request with a single toast.
        if ("".equals(oldPassword) || "".equals(newPassword)) {
            toast(string("cmge_password_empty"));
            return;
        }
        send(activity, confirmButton, new Request() {
            @Override
            public ApiResponse send() {
                return LoginClient.getInstance(ctx).modifyPassword(accountOrEmail, byEmail, oldPassword, newPassword);
            }

            @Override
            public void onSuccess(ApiResponse response) {
                LoginManager manager = LoginManager.getInstance();
                // Only an existing remembered record is rewritten, keeping its account and login
                // type; with none stored nothing is saved, so a later getLastAccount still returns
                // null.
                AccountRecord last = manager.getLastAccount(ctx);
                if (last != null) {
                    // For example a record ("u1", "old", 2) becomes ("u1", newPassword, 2).
                    manager.saveLastAccount(ctx, new AccountRecord(last.account, newPassword, last.loginType));
                }
                toast(string("cmge_password_modified"));
                // Go back only if this view is still the one shown.
                if (isAttachedToWindow() && !activity.isFinishing()) {
                    activity.onBackPressed();
                }
            }
        });
    }

}
