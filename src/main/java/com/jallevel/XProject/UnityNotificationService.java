/*
 * Hosts the push SDK's service inside a foreground service. Each lifecycle callback is forwarded
 * to GTServiceManager, and the service keeps itself alive by running in the foreground, asking for
 * sticky restarts and starting itself again when it is destroyed.
 */
package com.jallevel.XProject;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.igexin.sdk.GTServiceManager;

public class UnityNotificationService extends Service
{
    /**
     * Registered in onStartCommand and unregistered in onDestroy; it stays null until the first
     * start, which the null check in onDestroy relies on.
     */
    private UnityNotificationManager stopReceiver;

    @Override
    public void onCreate()
    {
        GTServiceManager.getInstance().onCreate(this);
        super.onCreate();

        // A foreground service's notification id must not be 0; push notifications count up from 1.
        startForeground(-1, new Notification());//后台服务运行
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The receiver for the stop action is registered on the first start only.
        registerMyReceiver();

        GTServiceManager.getInstance().onStartCommand(this, intent, Service.START_STICKY, startId);
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return GTServiceManager.getInstance().onBind(intent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        // Unregistering is needed because the receiver was registered on this service's context;
        // it is skipped when onStartCommand never ran.
        if (stopReceiver != null) unregisterReceiver(stopReceiver);
        GTServiceManager.getInstance().onDestroy();
        super.onDestroy();
        // 被销毁后重新启动自身
        startService(new Intent(this, UnityNotificationService.class));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        GTServiceManager.getInstance().onLowMemory();
    }

    private void registerMyReceiver()
    {
        if (stopReceiver != null) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UnityNotificationManager.ACTION_NOTIFICATION_SERVICE_STOP);
        registerReceiver(stopReceiver = new UnityNotificationManager(), filter);
    }
}
