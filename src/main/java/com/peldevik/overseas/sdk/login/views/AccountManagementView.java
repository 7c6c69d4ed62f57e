/*
 * Shows the account management screen inside a BaseActivity, with rows for changing the password,
 * binding an email and toggling auto-login. The constructor inflates the layout and wires the rows
 * through initViews; showAccountInfo and the email passed in decide which account the child views
 * act on. Each attach to the window shows the host's back button and title and refreshes the
 * bound-email text, and each detach hides them again. Clicks open ModifyPasswordView or
 * BindEmailView through activity.showView.
 */
package com.peldevik.overseas.sdk.login.views;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldevik.overseas.sdk.common.config.SdkConstants;
import com.peldevik.overseas.sdk.common.data.LoginType;
import com.peldevik.overseas.sdk.common.data.SdkUtils;
import com.peldevik.overseas.sdk.common.support.LocalStore;
import com.peldevik.overseas.sdk.common.views.BaseActivity;
import com.peldevik.overseas.sdk.common.views.BaseView;
import com.peldevik.overseas.sdk.login.ManagementCenterActivity;
import com.peldevik.overseas.sdk.login.helper.BindEmailNavigator;
import com.peldevik.overseas.sdk.utils.ResUtil;

/**账号管理视图**/
public class AccountManagementView extends BaseView {

    private LinearLayout bindLayout;
    private LinearLayout modifyLayout;
    private LinearLayout operationLayout;
    private RelativeLayout infoLayout;
    private TextView boundEmailText;
    private TextView bindText;
    private Button bindButton;
    private Button modifyButton;
    private BaseActivity activity;
    /**
     * Package-private, unlike the other widgets; its checked state follows the auto-login flag in
     * LocalStore.
     */
    SwitchButton autoLoginSwitch;
    /**
     * When true, child views act on SdkUtils.getAccount; when false, they act on the email passed
     * in, and the operation rows are always shown.
     */
    private boolean showAccountInfo = true;

    /**
     * Used only when showAccountInfo is false; it is separate from the bound email that
     * onAttachedToWindow and onClick read from SdkUtils.
     */
    private String email = null;

    public AccountManagementView(BaseActivity context,
            boolean showAccountInfo, String email) {
        super(context, ResUtil.getLayoutId(context, "cmge_account_manage_view"));
        this.activity = context;
        this.showAccountInfo = showAccountInfo;
        this.email = email;
        initViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Undoes onAttachedToWindow: the back button is hidden, back is disabled and the title
        // state is set to GONE with 0.
        activity.setBackButtonVisibility(View.GONE);
        activity.setBackEnabled(false);
        activity.setTitleState(View.GONE, 0);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        activity.setBackButtonVisibility(View.VISIBLE);
        activity.setBackEnabled(true);
        activity.setTitleState(View.VISIBLE, 1);
        // This local shadows the email field. It is re-read on every attach, so the row shows the
        // bound email as it stands each time the view is shown again.
        String email = SdkUtils.getBoundEmail(getContext());
        if(email != null && !"".equals(email)){
            boundEmailText.setText(email);
            bindText.setText(ResUtil.getStringId(getContext(), "cmge_m_bind_email_already"));
        }else{
            boundEmailText.setText("");
            bindText.setText(ResUtil.getStringId(getContext(), "cmge_m_bind_email"));
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View v) {
        // The row and its arrow button share this handler, so either id opens the same child view.
        BaseView view = null;
        if (v.getId() == ResUtil.getId(getContext(), "cmge_mc_modify_layout") ||
                v.getId() == ResUtil.getId(getContext(), "cmge_mc_modify_go")) {
            // With showAccountInfo true, the password view gets the stored account and false as
            // its third argument; otherwise it gets the passed-in email and true.
            if(this.showAccountInfo){
                view = new ModifyPasswordView(activity, SdkUtils.getAccount(getContext()), false, showAccountInfo);
            }else{
                view = new ModifyPasswordView(activity, this.email, true, showAccountInfo);
            }
            
            activity.showView(view);
        } else if (v.getId() == ResUtil.getId(getContext(), "cmge_mc_bind_layout") ||
                v.getId() == ResUtil.getId(getContext(), "cmge_mc_bind_go")) {
            String email = SdkUtils.getBoundEmail(getContext());
            // An already bound email goes to BindEmailNavigator.showBoundEmail instead of a new
            // view; only an unbound account reaches BindEmailView.
            if(email != null && !"".equals(email)){
                BindEmailNavigator.showBoundEmail(activity);
            }else{
                if(this.showAccountInfo){
                    view = new BindEmailView(activity, SdkUtils.getAccount(getContext()), showAccountInfo);
                }else{
                    view = new BindEmailView(activity, this.email, showAccountInfo);
                }
                
                activity.showView(view);
            }
        }
    }

    private void initViews() {
    	operationLayout = (LinearLayout)findViewById(ResUtil.getId(getContext(), "cmge_mc_acct_operation_layout"));
    	infoLayout = (RelativeLayout)findViewById(ResUtil.getId(getContext(), "cmge_mc_acct_info_layout"));
        // The info panel is hidden and the operation rows shown when the login type equals
        // SdkConstants.accountLoginType or showAccountInfo is false. For example, showAccountInfo
        // true with another login type shows only the info panel.
        if(((LoginType.get(getContext()) == SdkConstants.accountLoginType)
                || (!showAccountInfo))){
        	infoLayout.setVisibility(View.GONE);
        	operationLayout.setVisibility(View.VISIBLE);
        }else{
        	infoLayout.setVisibility(View.VISIBLE);
        	operationLayout.setVisibility(View.GONE);
        }
        bindLayout = (LinearLayout)findViewById(ResUtil.getId(getContext(), "cmge_mc_bind_layout"));
        bindLayout.setOnClickListener(this);
        
        bindLayout.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Gives press feedback only: returning false leaves the event unconsumed, so the
				// click listener still fires on release.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					bindLayout.setBackgroundColor(0xfff5f4ed);
				}else if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()){
					bindLayout.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
        	
        });
        
        bindButton = (Button)findViewById(ResUtil.getId(getContext(), "cmge_mc_bind_go"));
        bindButton.setOnClickListener(this);
        
        boundEmailText = (TextView)findViewById(ResUtil.getId(getContext(), "cmge_mc_binded_email_txt"));
        bindText = (TextView)findViewById(ResUtil.getId(getContext(), "cmge_mc_bind_txt"));

        modifyLayout = (LinearLayout)findViewById(ResUtil.getId(getContext(), "cmge_mc_modify_layout"));
        modifyLayout.setOnClickListener(this);
        
        modifyLayout.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The host must be a ManagementCenterActivity. Scrolling is disabled while the row
				// is pressed and enabled again on release or cancel.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
				    ((ManagementCenterActivity)activity).setScrollEnabled(false);
					modifyLayout.setBackgroundColor(0xfff5f4ed);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				    ((ManagementCenterActivity)activity).setScrollEnabled(true);
					modifyLayout.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
        	
        });
        
        modifyButton = (Button)findViewById(ResUtil.getId(getContext(), "cmge_mc_modify_go"));
        modifyButton.setOnClickListener(this);
        
        // setChecked runs before the listener is attached, so loading the stored value does not
        // write it back; each later toggle is saved through LocalStore.setAutoLogin.
        autoLoginSwitch = (SwitchButton)findViewById(ResUtil.getId(activity, "cmge_mc_autologin_go"));
        autoLoginSwitch.setChecked(LocalStore.isAutoLogin(activity));
        autoLoginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                LocalStore.setAutoLogin(activity, isChecked);
                
            }
            
        });
    }

}
