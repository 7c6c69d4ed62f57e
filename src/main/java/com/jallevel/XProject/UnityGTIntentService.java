/*
 * Receives push-service callbacks and turns them into log lines or user-visible notifications.
 * Pass-through messages are acknowledged with a feedback call, then shown as a system notification
 * only when MainActivity is not running in the main process; otherwise they are only logged.
 * Command results are routed by their action code to handlers that log tag-setting or feedback
 * outcomes. A static counter gives each pushed notification its own id, so a new one does not
 * replace an earlier one.
 */
package com.jallevel.XProject;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;

/**
 * 继承 GTIntentService 接收来自个推的消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执 <br>
 */
public class UnityGTIntentService extends GTIntentService {
	public static final String TAG = "GT_PUSH";

	/**
	 * Shared by every message this process receives; it is incremented before use, so the first
	 * notification gets id 1 and ids keep rising until the process restarts.
	 */
	private static int notificationId = 0;

	@Override
	public void onReceiveServicePid(Context context, int pid) {
		Log.d(TAG, "onReceiveServicePid -> " + pid);
	}

	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage msg)
	{
		String appid 	  = msg.getAppid();
		String taskid 	  = msg.getTaskId();
		String messageid  = msg.getMessageId();
		byte[] payload 	  = msg.getPayload();
		String pkg 	 	  = msg.getPkgName();
		String cid 	 	  = msg.getClientId();

		// 第三方回执调用接口
		boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
		Log.d(TAG, "call sendFeedbackMessage = " + (result ? "success" : "failed"));
		
		Log.d(TAG, "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = "
				+ taskid + "\nmessageid = " + messageid + "\npkg = " + pkg
				+ "\ncid = " + cid);
		
		if (payload == null)
		{
			Log.e(TAG, "receiver payload = null");
		}
		else
		{
			// The bytes are decoded with the platform's default charset, and the text is used
			// as-is for the notification body.
			String data = new String(payload);
			Log.d(TAG, "receiver payload = " + data);

			// If MainActivity is running in the main process nothing is shown; a notification
			// appears only when Instance is null or not in the main process.
			if(MainActivity.Instance != null && MainActivity.Instance.isMainProcess())
			{
				Log.d(TAG, "onReceiveMessageData: way.no deal");
			}
			else
			{
				Log.d(TAG, "onReceiveMessageData: way.notification");
				notificationId++;
				showNotification(context, data, notificationId);
			}
		}
	}

	@Override
	public void onReceiveClientId(Context context, String clientid)
	{
		Log.e(TAG, "onReceiveClientId -> " + "clientid = " + clientid);
		sendMessage(clientid, 1);
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
		Log.d(TAG, "onReceiveOnlineState -> " + (online ? "online" : "offline"));
	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage)
	{
		Log.d(TAG, "onReceiveCommandResult -> " + cmdMessage);
		int action = cmdMessage.getAction();
		// The action value decides which concrete message type is cast to; any other action is
		// only logged above.
		if (action == 10009)
		{
			setTagResult((SetTagCmdMessage) cmdMessage);
		}
		else if (action == 10006)
		{
			feedbackResult((FeedbackCmdMessage) cmdMessage);
		}
	}

	private void setTagResult(SetTagCmdMessage setTagCmdMsg) {
		String sn = setTagCmdMsg.getSn();
		String code = setTagCmdMsg.getCode();

		String text = "设置标签失败, 未知异常";
		// code must parse as a decimal integer or Integer.valueOf throws; codes without a case
		// keep the default failure text, while "0" gives the success text.
		switch (Integer.valueOf(code))
		{
			case 0:
				text = "设置标签成功";
				break;

			case 20001:
				text = "设置标签失败, tag数量过大, 最大不能超过200个";
				break;

			case 20002:
				text = "设置标签失败, 频率过快, 两次间隔应大于1s且一天只能成功调用一次";
				break;

			case 20003:
				text = "设置标签失败, 标签重复";
				break;

			case 20004:
				text = "设置标签失败, 服务未初始化成功";
				break;

			case 20005:
				text = "设置标签失败, 未知异常";
				break;

			case 20006:
				text = "设置标签失败, tag 为空";
				break;

			case 20008:
				text = "还未登陆成功";
				break;

			case 20009:
				text = "该应用已经在黑名单中,请联系售后支持!";
				break;

			case 20010:
				text = "已存 tag 超过限制";
				break;

			default:
				break;
		}
		Log.d(TAG, "settag result sn = " + sn + ", code = " + code
				+ ", text = " + text);
	}

	private void feedbackResult(FeedbackCmdMessage feedbackCmdMsg) {
		String appid = feedbackCmdMsg.getAppid();
		String taskid = feedbackCmdMsg.getTaskId();
		String actionid = feedbackCmdMsg.getActionId();
		String result = feedbackCmdMsg.getResult();
		long timestamp = feedbackCmdMsg.getTimeStamp();
		String cid = feedbackCmdMsg.getClientId();

		Log.d(TAG, "onReceiveCommandResult -> " + "appid = " + appid
				+ "\ntaskid = " + taskid + "\nactionid = " + actionid
				+ "\nresult = " + result + "\ncid = " + cid + "\ntimestamp = "
				+ timestamp);
	}

	/**
	 * builds a message for the client id; it is not dispatched anywhere
	 *
	 * @param cid
	 * @param what
	 */
	private void sendMessage(String cid,  int what) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = cid;
	}

	@SuppressLint("NewApi")
	public void showNotification(Context context, String content, int id)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);

		// Tapping the notification brings MainActivity to the front, reusing its existing instance
		// rather than stacking a new one, and carries the launch marker extra that
		// UnityNotificationManager also reads.
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra(UnityNotificationManager.CUSTOM_ACTION_KEY, UnityNotificationManager.CUSTOM_ACTION_LAUNCH);

		// Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
		// PendingIntent; the intent is built the same way each time, so every notification opens
		// the app the same way.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(context);

		builder.setContentIntent(pi)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(getString(UnityPlayerActivity.getNotificationAppName()))
				.setContentText(content);

		//set small icon
		Resources res = context.getResources();

		// A drawable named notification_small is preferred; getIdentifier returns 0 when no such
		// resource exists, which falls back to the app icon from UnityPlayerActivity.
		int smallIcon = res.getIdentifier("notification_small", "drawable", context.getPackageName());
		if(smallIcon > 0)
		{
			Log.d("UnityNotificationManager", "smallIcon>0, true");
			builder.setSmallIcon(smallIcon);
		}
		else
		{
			Log.d("UnityNotificationManager", "smallIcon>0, false");
			builder.setSmallIcon(UnityPlayerActivity.getNotificationAppIcon());
		}

		builder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier("app_icon", "drawable", context.getPackageName())));
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// Sound, the vibration pattern (wait 1 s, vibrate 1 s) and green lights (3 s on, 3 s off)
		// are always applied here, unlike the scheduled notifications, where each is optional.
		builder.setVibrate(new long[] { 1000, 1000 });
		builder.setLights(Color.GREEN, 3000, 3000);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			builder.setColor(Color.parseColor("grey"));
		}
		Notification notification = builder.build();

		notificationManager.notify(id, notification);
	}
}
