/*
 * Runs the SDK's login, payment and quit entry points, and puts an optional advertisement in front
 * of login and quit. Each entry point first checks network connectivity and reports a failure
 * through its callback when offline. loginInternal initializes LoginManager, then runs showAd,
 * then logs in with the last saved account or without one; bindLoginButton, pay and reLogin reuse
 * that path. showAd downloads the image through the shared AdLoader and shows an AdDialog, and the
 * next step of login or quit runs only inside its Callback. getInstance hands out one shared
 * LoginFlow holding the loader and dialog.
 */
package com.peldevik.overseas.sdk.login.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.peldevik.ads.lib.core.ui.AdDialog;
import com.peldevik.ads.lib.core.ui.AdLoader;
import com.peldevik.overseas.sdk.CmgeSdkManager;
import com.peldevik.overseas.sdk.ICmgeGameQuitCallBack;
import com.peldevik.overseas.sdk.ILoginCallback;
import com.peldevik.overseas.sdk.LoginResult;
import com.peldevik.overseas.sdk.common.config.SdkConstants;
import com.peldevik.overseas.sdk.common.data.AccountRecord;
import com.peldevik.overseas.sdk.common.data.SdkUtils;
import com.peldevik.overseas.sdk.common.support.ErrorMessages;
import com.peldevik.overseas.sdk.common.support.NetUtils;
import com.peldevik.overseas.sdk.login.LoginActivity;
import com.peldevik.overseas.sdk.payment.CmgePayListener;
import com.peldevik.overseas.sdk.payment.PayActivity;
import com.peldevik.overseas.sdk.payment.common.entity.PayCallbackInfo;
import com.peldevik.overseas.sdk.utils.ResUtil;

import java.util.HashMap;

public class LoginFlow {
	/**
	 * Created lazily by getInstance; callers that go through it share one AdLoader and one current
	 * dialog.
	 */
	private static LoginFlow instance;
	
	private AdLoader adLoader;
	/**
	 * Holds the most recently shown advertisement dialog and is replaced each time a download
	 * succeeds in showAd.
	 */
	private AdDialog advertDialog;

	public LoginFlow() {
		advertDialog = null;
		adLoader = new AdLoader();
	}

	/**
	 * synchronized so two threads calling at once cannot each create a separate instance.
	 */
	public static synchronized LoginFlow getInstance() {
		if (instance == null) {
			instance = new LoginFlow();
		}
		return instance;
	}

    /**
     * Common login path: flag is passed unchanged to LoginManager.login or loginWithoutAccount.
     * Failures before the login call report status -1 directly, either for no network or for an
     * initialization failure, using LoginManager's responseInfo as the message.
     */
    private void loginInternal(final Activity activity, final boolean flag, final ILoginCallback callback){
        // 判断网络状态
    	if (!NetUtils.isConnected(activity)) {
            callback.callback(-1, ErrorMessages.getString(activity,
            		ResUtil.getStringId(activity, "cmge_no_netwrok_connected")), null);
            return;
        }

        // Login proceeds only inside this init callback, so LoginManager is initialized before any
        // login call and the ad is shown only after a successful init.
        LoginManager.getInstance().initialize(activity, new LoginManager.InitCallback(){

            @Override
            public void onResult(boolean success, String responseInfo) {
                if(success){
                    showAd(activity, new Callback(){
                        @Override
                        public void onComplete() {
                            // Read inside onComplete, after the ad step, so the saved account is
                            // fetched at login time rather than when loginInternal was called.
                            AccountRecord lastAccount = LoginManager.getInstance().getLastAccount(activity);

                            // 如果存在已保存的账号
                            if(lastAccount != null && lastAccount.account != null
                                    && !"".equals(lastAccount.account)){

                                LoginManager.getInstance().login(activity, lastAccount.account, lastAccount.password,
                                        flag,
                                        lastAccount.loginType,
                                        callback);
                            }else{
                                // Reached for a null record, a null account or an account equal to
                                // "".
                                LoginManager.getInstance().loginWithoutAccount(activity, flag, callback);
                            }
                        }
                    }, SdkConstants.adUrl, SdkConstants.adKey);
                }else{
                    callback.callback(-1, responseInfo, null);
                }
                
            }
            
        });
        
    }
	
	/**
	 * 绑定登录按钮显示口
	 */
	public void bindLoginButton(final Activity activity, View btn, final boolean flag,
			final ILoginCallback callback) {
    	// Login state is cleared before anything else; the saved account record read next decides
    	// whether login starts without a click.
    	SdkUtils.clearLoginState(activity);
		AccountRecord lastAccount = LoginManager.getInstance().getLastAccount(activity);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                loginInternal(activity, flag, callback);
			}
		});

		// A non-empty saved account starts login at once; otherwise login waits for the button.
		// The click listener stays attached either way, so a tap can start another loginInternal.
		if(lastAccount != null && lastAccount.account != null && !"".equals(lastAccount.account)){
		    loginInternal(activity, flag, callback);
        }
	}

	/**
	 * 游戏退出口
	 */
	public void quit(final Activity activity, final ICmgeGameQuitCallBack callback) {
		// Offline, the quit callback fires at once, with no ad and without
		// CmgeSdkManager.onGameQuit.
		if (!NetUtils.isConnected(activity.getBaseContext())) {
			callback.callback();
			return;
		}

		showAd(activity, new Callback() {
			@Override
			public void onComplete() {
                // Runs after the ad step and before the game's own quit callback.
                CmgeSdkManager.getInstance().onGameQuit(activity);
				callback.callback();
			}
		}, SdkConstants.adUrl, SdkConstants.adKey);

	}
    
	/**
	 * Returns silently when activity or callback is null, so nothing is reported in that case.
	 * Offline it reports status -2; otherwise callback is handed to LoginActivity.start.
	 */
	public void login(final Activity activity, final ILoginCallback callback){
		if (activity == null) {
			return;
		}
		if (callback == null)
			return;
		
		if (!NetUtils.isConnected(activity.getBaseContext())) {
			callback.callback(-2, ErrorMessages.getString(activity.getBaseContext(), ResUtil.getStringId(activity, "slyx_no_netwrok_connected")), null);
		} else {
			LoginActivity.start(activity, true, callback, false, false);
		}
    }

	/**
	 * 支付
	 * 
	 * @param activity
	 * @param params
	 *            支付所需要的参数
	 * @param listener
	 *            支付完成回调
	 */
	public void pay(final Activity activity, final HashMap<String, String> params,
			final CmgePayListener listener) {
		// Offline, the listener gets statusCode -1 with the no-network text, and no payment screen
		// opens.
		if (!NetUtils.isConnected(activity.getBaseContext())) {
			String desc = ErrorMessages.getString(activity.getBaseContext(), ResUtil.getStringId(activity, "slyx_no_netwrok_connected"));
			PayCallbackInfo payCallbackInfo = new PayCallbackInfo();
			payCallbackInfo.statusCode = -1;
			payCallbackInfo.desc = desc;
			listener.onPayFinish(payCallbackInfo);
			return;
		}

		// A non-empty stored token lets payment open directly; a null or empty token runs
		// loginInternal first, with flag false.
		String token = SdkUtils.getToken(activity);
		if(token != null && !token.equals("")){
			PayActivity.start(activity, params, listener);
		}else{
			loginInternal(activity, false, new ILoginCallback(){
				@Override
				public void callback(int status, String desc, LoginResult loginResult) {
					// Only status 0 from login continues to payment; any other status becomes a
					// pay failure with statusCode -1 carrying the login description.
					if(status == 0){
						PayActivity.start(activity, params, listener);
					}else{
						PayCallbackInfo payCallbackInfo = new PayCallbackInfo();
						payCallbackInfo.statusCode = -1;
						payCallbackInfo.desc = desc;
						listener.onPayFinish(payCallbackInfo);
					}					
				}
			});
		}
	}
	
	/**
	 * 重新登录
	 * @param activity
	 * @param callback
	 */
	public void reLogin(final Activity activity, final ILoginCallback callback){
		// Clearing first means loginInternal starts without the previous session; flag is false,
		// as in pay.
		SdkUtils.clearLoginState(activity);
		loginInternal(activity, false, callback);
	}
	
	/**
	 * Completion hook for showAd; it carries no result, so callers cannot tell whether the ad was
	 * shown, clicked or failed.
	 */
	public static interface Callback {
		void onComplete();
	}
	
	// 有广告地址时先下载并展示广告，结束后回调
	public void showAd(final Activity activity, final Callback callback,
            String url, String adKey) {
	    // A null or empty url skips the ad: callback runs synchronously before showAd returns, so
	    // an empty SdkConstants.adUrl makes login or quit proceed immediately.
	    if (url == null || url.equals(""))
	    {
	        if (callback != null)
	        {
	            callback.onComplete();
	        }
	        return;
	    }
        adLoader.load(activity, url, new AdLoader.Listener(){
            @Override
            public void onResult(AdLoader.Status adStatus, final Bitmap image) {
                // Cancelled or failed downloads report the fail value in both report arguments and
                // still call the callback, so a failed download does not hold up login or quit.
                if (AdLoader.Status.DOWNLOAD_CANCEL == adStatus ||
                        AdLoader.Status.DOWNLOAD_FAIL == adStatus)
                {
                    AdReporter.report(activity,
                            AdReporter.Status.ADVERTISMENT_STATUS_FAIL.getValue(),
                            AdReporter.Status.ADVERTISMENT_STATUS_FAIL.getValue());
                    if (callback != null)
                    {
                        callback.onComplete();
                    }
                }
                else if (AdLoader.Status.DOWNLOAD_SUCCESS == adStatus)
                {
                    advertDialog = new AdDialog(activity, new AdDialog.Listener(){
                        @Override
                        public void onStatus(final AdDialog.Status dialogStatus) {
                            // These are the two values passed to AdReporter.report. A displayed ad
                            // sends the success value first and the fail value second, a clicked
                            // ad sends success for both, and any other dialog status sends fail
                            // for both.
                            AdReporter.Status advertStatus = AdReporter.Status.ADVERTISMENT_STATUS_FAIL;
                            String sendStatus = "";
                            switch (dialogStatus)
                            {
                                case ADVERTISEMENT_DISPLAY_SUCCESS:
                                    sendStatus =
                                            AdReporter.Status.ADVERTISMENT_STATUS_SUCCESS
                                            .getValue();
                                    advertStatus =
                                            AdReporter.Status.ADVERTISMENT_STATUS_FAIL;
                                    break;
                                case ADVERTISEMENT_CLICK_SUCCESS:
                                    advertStatus =
                                            AdReporter.Status.ADVERTISMENT_STATUS_SUCCESS;
                                    sendStatus =
                                            AdReporter.Status.ADVERTISMENT_STATUS_SUCCESS
                                            .getValue();
                                    break;
                                default:
                                    advertStatus =
                                            AdReporter.Status.ADVERTISMENT_STATUS_FAIL;
                                    sendStatus = advertStatus.getValue();
                                    break;
                            }
                            
                            AdReporter.report(activity, sendStatus, advertStatus.getValue());
                            
                            // onComplete runs for each status the dialog delivers, after that
                            // status has been reported.
                            if (callback != null)
                            {
                                callback.onComplete();
                            }
                        }
                    }, image, adKey);
                    // The dialog is stored in advertDialog before it is shown; the caller's next
                    // step waits for the dialog's listener.
                    advertDialog.show();
                }
            }
        });
    }
	

}
