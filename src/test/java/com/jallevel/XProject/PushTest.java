package com.jallevel.XProject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import com.igexin.sdk.message.GTTransmitMessage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import standin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @After
    public void tearDown() {
        UnityHost.finishAll();
    }

    private static String lastLog(String tag) {
        var logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void aliasAndTags() throws Exception {
        MainActivity a = UnityHost.launch();
        UnityHost.call(a, "registerPush", "acc1");
        assertEquals("bindAlias acc1", lastLog("GTStandIn"));
        UnityHost.call(a, "setPushTag", "a;b");
        assertTrue(lastLog("GTStandIn").endsWith("tags=a,b result=0"));
        assertEquals("setTag result = 接口调用成功", lastLog("GT_PUSH"));
        UnityHost.call(a, "setPushTag", "");
        assertEquals("setTag result = 接口调用失败, tag 为空", lastLog("GT_PUSH"));
    }

    @Test
    public void messageNotifiesOnlyWhenGameIsGone() {
        UnityGTIntentService s = Robolectric.setupService(UnityGTIntentService.class);
        ShadowNotificationManager nm = shadowOf(s.getSystemService(NotificationManager.class));
        UnityHost.launch();
        s.onReceiveMessageData(s, new GTTransmitMessage("ap", "t1", "m1", "hi".getBytes(), "pk", "c"));
        assertEquals(0, nm.size());
        UnityHost.finishAll();
        s.onReceiveMessageData(s, new GTTransmitMessage("ap", "t2", "m2", "hello".getBytes(), "pk", "c"));
        assertEquals(1, nm.size());
        assertEquals("hello", nm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationServiceRunsPushLifecycle() {
        var c = Robolectric.buildService(UnityNotificationService.class).create().startCommand(0, 1).destroy();
        var logs = ShadowLog.getLogsForTag("GTStandIn");
        assertEquals("service onCreate " + UnityNotificationService.class.getName(), logs.get(0).msg);
        assertEquals("service onStartCommand flags=1 startId=1", logs.get(1).msg);
        assertEquals("service onDestroy", logs.get(2).msg);
        assertEquals(UnityNotificationService.class.getName(),
                shadowOf(c.get()).getNextStartedService().getComponent().getClassName());
    }
}
