/*
 * Gives the game one lazily created singleton for login, account switch and pay, which it hands to
 * LoginFlow. It also sends a role report through LoginClient on a thread of its own. Its only
 * state is the floating icon in dragonController, which exists between showDragonController and
 * hideDragonController or onGameQuit. The icon is added and removed through the application
 * context's WindowManager, and tapping it opens ManagementCenterActivity.
 */
package com.peldevik.overseas.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.peldevik.overseas.sdk.login.ManagementCenterActivity;
import com.peldevik.overseas.sdk.login.core.LoginClient;
import com.peldevik.overseas.sdk.login.core.LoginFlow;
import com.peldevik.overseas.sdk.payment.CmgePayListener;
import com.peldevik.overseas.sdk.utils.ResUtil;

import java.util.HashMap;

/**
 * The SDK's entry for the game: login, account switch, pay, role report and the floating
 * controller that opens the account center.
 */
public class CmgeSdkManager {
	private static CmgeSdkManager instance;
	private ImageView dragonController;

	/**
	 * Synchronized, so two threads making the first call at once still end up sharing one
	 * instance.
	 */
	public static synchronized CmgeSdkManager getInstance() {
		if (instance == null) {
			instance = new CmgeSdkManager();
		}
		return instance;
	}

	public void launchLoginActivity(Activity activity, ILoginCallback callback, boolean showSwitch) {
		LoginFlow.getInstance().login(activity, callback);
	}

	public void switchLoginAccount(Activity activity, ILoginCallback callback, boolean showSwitch) {
		LoginFlow.getInstance().reLogin(activity, callback);
	}

	public void pay(Activity activity, HashMap<String, String> params, CmgePayListener listener) {
		LoginFlow.getInstance().pay(activity, params, listener);
	}

	/** Sends the role to the server off the UI thread. */
	public void recordUserRole(Context context, final String serverId, final String serverName, final String roleId,
			final String roleName, final String level) {
		// The client is fetched on the calling thread. The server's answer, or null on failure, is
		// dropped.
		final LoginClient client = LoginClient.getInstance(context);
		new Thread() {
			@Override
			public void run() {
				client.recordRole(serverId, serverName, roleId, roleName, level);
			}
		}.start();
	}

	/** Adds the floating controller at x,y; while it is shown, a second call keeps the one. */
	public void showDragonController(final Context context, int x, int y) {
		// Prevents adding a second window while one is shown. After hideDragonController clears
		// the field, a new one can be added.
		if (dragonController != null) {
			return;
		}
		// The application context is kept, so neither the click handler nor the window holds on to
		// the caller's activity.
		final Context app = context.getApplicationContext();
		dragonController = new ImageView(app);
		dragonController.setId(ResUtil.getId(app, "cmge_dragon_controller"));
		dragonController.setImageResource(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()));
		dragonController.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(app, ManagementCenterActivity.class);
				// An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(intent);
			}
		});
		// Builds an overlay window: TYPE_APPLICATION_OVERLAY from API 26, where apps can no longer
		// use TYPE_PHONE, and TYPE_PHONE before. FLAG_NOT_FOCUSABLE leaves key input with the
		// game's window.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		// With TOP|LEFT gravity, x and y are pixel offsets from the screen's top-left corner. For
		// example, x=0 and y=200 puts the icon at the left edge, 200 px down.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = x;
		params.y = y;
		windowManager(app).addView(dragonController, params);
	}

	public void hideDragonController(Context context) {
		if (dragonController == null) {
			return;
		}
		// Removed through the same application-context WindowManager it was added with.
		windowManager(context).removeView(dragonController);
		dragonController = null;
	}

	public void onGameQuit(Context context) {
		hideDragonController(context);
	}

	private static WindowManager windowManager(Context context) {
		return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	}
}
