/*
 * Schedules local notifications through AlarmManager and shows them when the alarm broadcast comes
 * back to this same receiver. The scheduling methods, called with Unity's current activity, pack
 * title, text, icons and effect flags into intent extras marked with a custom-action value.
 * onReceive reads that marker to either build the notification or relaunch the app, and for boot,
 * unlock or package-restart broadcasts it starts UnityNotificationService instead. The
 * notification id doubles as the PendingIntent request code, which ties scheduling, cancelling and
 * display together.
 */
package com.jallevel.XProject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

@SuppressLint("NewApi") 
public class UnityNotificationManager extends BroadcastReceiver
{
	/**
	 * The extra under CUSTOM_ACTION_KEY, not the intent action, tells onReceive what an incoming
	 * intent is for.
	 */
	public static final String CUSTOM_ACTION_KEY 				= "CUSTOM_ACTION_KEY";
	public static final String CUSTOM_ACTION_NOTIFICATION 		= "CUSTOM_ACTION_NOTIFICATION";
	public static final String CUSTOM_ACTION_LAUNCH 			= "CUSTOM_ACTION_LAUNCH";

	public static final String ACTION_NOTIFICATION_SERVICE_START = "NOTIFICATION_SERVICE_START";
	public static final String ACTION_NOTIFICATION_SERVICE_STOP = "NOTIFICATION_SERVICE_STOP";

	/**
	 * delay is in milliseconds from now and is turned into an absolute wall-clock time, e.g. 60000
	 * fires about a minute after the call and wakes the device.
	 */
	@SuppressWarnings("deprecation")
	public static void SetNotification(int id, long delay, String title, String message, String ticker, int sound, int vibrate, int lights, String largeIcon, String smallIcon, int color, int timeout, String fullScreenIntentClass)
	{
		
		Log.d("UnityNotificationManager", "SetNotification;delayMs = " + delay);
		Activity unityActivity = UnityPlayer.currentActivity;
		AlarmManager alarmManager = (AlarmManager)unityActivity.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(unityActivity, UnityNotificationManager.class);

		notificationIntent.putExtra(CUSTOM_ACTION_KEY, CUSTOM_ACTION_NOTIFICATION);
		notificationIntent.putExtra("ticker", ticker);
		notificationIntent.putExtra("title", title);
		notificationIntent.putExtra("message", message);
		notificationIntent.putExtra("id", id);
		notificationIntent.putExtra("color", color);
		
		// Only the value 1 turns an effect on; 0, 2 or any other number leaves it off.
		notificationIntent.putExtra("sound", sound==1);
		notificationIntent.putExtra("vibrate", vibrate==1);
		notificationIntent.putExtra("lights", lights==1);
		notificationIntent.putExtra("l_icon", largeIcon);
		notificationIntent.putExtra("s_icon", smallIcon);


		// Using id as the request code gives each id its own alarm: scheduling the same id again
		// updates the extras and replaces that alarm, while different ids coexist.
		PendingIntent broadcast = PendingIntent.getBroadcast(unityActivity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		delay += System.currentTimeMillis();
		// timeout selects precision: 2 is exact even while the device idles (from API 23; exact
		// before), 1 is exact, and anything else lets the system batch the alarm. Before API 19,
		// set() is already exact.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if (timeout == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Log.d("UnityNotificationManager", "SetNotification.01");
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, delay, broadcast);
			} else if (timeout == 1 || timeout == 2) {
				Log.d("UnityNotificationManager", "SetNotification.02");
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, delay, broadcast);
			} else {
				Log.d("UnityNotificationManager", "SetNotification.03");
				alarmManager.set(AlarmManager.RTC_WAKEUP, delay, broadcast);
			}
		}
		else
		{
			Log.d("UnityNotificationManager", "SetNotification.04");
			alarmManager.set(AlarmManager.RTC_WAKEUP, delay, broadcast);
		}

	}
	
	/**
	 * Works like SetNotification, but the first alarm fires after delay and then every interval
	 * milliseconds, e.g. delay 0 and interval 3600000 repeat hourly; from API 19 the system treats
	 * repeating alarms as inexact.
	 */
	@SuppressWarnings("deprecation")
	public static void SetRepeatingNotification(int id, long delay, String title, String message, String ticker, long interval, int sound, int vibrate, int lights, String largeIcon, String smallIcon, int color, String fullScreenIntentClass)
	{
		
		Log.d("UnityNotificationManager", "SetRepeatingNotification");
		Activity unityActivity = UnityPlayer.currentActivity;
		AlarmManager alarmManager = (AlarmManager)unityActivity.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(unityActivity, UnityNotificationManager.class);
		
		notificationIntent.putExtra(CUSTOM_ACTION_KEY, CUSTOM_ACTION_NOTIFICATION);
		notificationIntent.putExtra("ticker", ticker);
		notificationIntent.putExtra("title", title);
		notificationIntent.putExtra("message", message);
		notificationIntent.putExtra("id", id);
		notificationIntent.putExtra("color", color);
		
		notificationIntent.putExtra("sound", sound==1);
		notificationIntent.putExtra("vibrate", vibrate==1);
		notificationIntent.putExtra("lights", lights==1);
		notificationIntent.putExtra("l_icon", largeIcon);
		notificationIntent.putExtra("s_icon", smallIcon);

		PendingIntent broadcast = PendingIntent.getBroadcast(unityActivity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		delay += System.currentTimeMillis();
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, delay, interval, broadcast);

	}
	
	public static void CancelNotification(int id)
	{
		Log.d("UnityNotificationManager", "CancelNotification");
		Activity unityActivity = UnityPlayer.currentActivity;
		AlarmManager alarmManager = (AlarmManager)unityActivity.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(unityActivity, UnityNotificationManager.class);
		// The intent has no extras, yet it matches the scheduled one, because PendingIntent
		// matching ignores extras and compares the component and request code. Only the pending
		// alarm is removed; a notification already on screen stays.
		PendingIntent broadcast = PendingIntent.getBroadcast(unityActivity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(broadcast);
	}
	
	public static void CancelAll()
	{
		Log.d("UnityNotificationManager", "CancelAll");
		Activity unityActivity = UnityPlayer.currentActivity;
		NotificationManager notificationManager = (NotificationManager) unityActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notifications this app has already displayed but leaves scheduled alarms in
		// place, so they still fire later.
		notificationManager.cancelAll();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		String custom_action = intent.getStringExtra(CUSTOM_ACTION_KEY);


		Log.d("UnityNotificationManager", "onReceive.action = " + action);
		Log.d("UnityNotificationManager", "onReceive.custom_action = " + custom_action);

		// These system broadcasts bring the push service back up; from Android O a background
		// start must use startForegroundService, which the service meets by calling
		// startForeground in onCreate.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_USER_PRESENT.equals(action) || Intent.ACTION_PACKAGE_RESTARTED.equals(action))
		{
			Intent notifyIntent = new Intent(context, UnityNotificationService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(notifyIntent);
			} else {
				context.startService(notifyIntent);
			}
		}
		else if (custom_action != null)
		{
			// An intent with none of the listed system actions and no known marker value produces
			// only the log lines above.
			if(custom_action.equals(CUSTOM_ACTION_NOTIFICATION))
			{
				showNotification(context, intent);
			}
			else if(custom_action.equals(CUSTOM_ACTION_LAUNCH))
			{
				launch(context, intent);
			}
		}
	}

	/**
	 * NEW_TASK is required because a receiver's context is not an activity, and
	 * RESET_TASK_IF_NEEDED brings back an existing task rather than adding to it.
	 */
	private void launch(Context context, Intent intent)
	{
		//如果MainAcitivity还活着，就算了
		if(MainActivity.Instance != null && MainActivity.Instance.isMainProcess())
		{
			Log.d("UnityNotificationManager", "launch: way.no deal");
		}
		else
		{
			Log.d("UnityNotificationManager", "launch: way.launch");
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if(launch != null)
			{
				launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(launch);
			}
		}
	}

	private void showNotification(Context context, Intent intent)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		String tickerText = intent.getStringExtra("ticker");
		String title = intent.getStringExtra("title");
		String text = intent.getStringExtra("message");
		// Missing extras fall back to 0, so the color becomes transparent black and the
		// notification id is 0.
		int color = intent.getIntExtra("color", 0);
		int id = intent.getIntExtra("id", 0);
		
		Intent launchIntent = new Intent(context, MainActivity.class);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.putExtra(CUSTOM_ACTION_KEY, CUSTOM_ACTION_LAUNCH);
		
		// Request code 0 is also used for the push notifications' tap intent; both build the same
		// intent, so FLAG_UPDATE_CURRENT keeps a single PendingIntent that opens MainActivity.
		PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(context);
		
		builder.setContentIntent(pi)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(text);

		if(tickerText !=null && tickerText.length() > 0)
		{
			builder.setTicker(tickerText);
		}
		
		//set small icon
		Resources res = context.getResources();

		String s_icon = intent.getStringExtra("s_icon");
		// The s_icon extra names a drawable; a null or empty name falls back to
		// notification_small, and a name that resolves to no resource (identifier 0) falls back to
		// the app icon.
		int smallIcon = res.getIdentifier(TextUtils.isEmpty(s_icon) ? "notification_small" : s_icon, "drawable", context.getPackageName());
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
		
		// The l_icon extra works like s_icon and defaults to app_icon when it is null or empty.
		String l_icon = intent.getStringExtra("l_icon");
		builder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(TextUtils.isEmpty(l_icon) ? "app_icon" : l_icon, "drawable", context.getPackageName())));
		
		// Each effect is applied only when its flag was stored as true at scheduling time; a
		// missing extra counts as off.
		if(intent.getBooleanExtra("sound", false))
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if(intent.getBooleanExtra("vibrate", false))
			builder.setVibrate(new long[] { 1000, 1000 });
		if(intent.getBooleanExtra("lights", false))
			builder.setLights(Color.GREEN, 3000, 3000);

		// setColor exists only from Lollipop, so older devices ignore the color extra.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			builder.setColor(color);
		}

		Notification notification = builder.build();


		Log.d("UnityNotificationManager", "showNotification.title = " + title);
		notificationManager.notify(id, notification);
	}
}
