/*
 * Checks push setup, alias and tag calls, message handling and the notification service lifecycle,
 * reading outcomes from the GT_PUSH and GTStandIn log tags. launchWithPush makes push initialize
 * during launch. pushed sends raw UTF-8 bytes into PushManager and then settles, so asynchronous
 * handlers have run before the assertions.
 */
package com.jallevel.XProject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.igexin.sdk.PushManager;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import standin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        UnityHost.finishAll();
    }

    private static String lastLog(String tag) {
        // Returns the newest entry for the tag. It throws if the tag has no entries, because the
        // index would be -1.
        var logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    /** Launches the game and accepts the notice with the permissions held, so push is set up. */
    private MainActivity launchWithPush() {
        // The permissions are granted before launch so that accepting the notice goes straight to
        // push setup instead of waiting on a request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity a = UnityHost.launch();
        UnityHost.click("button1");
        return a;
    }

    private static void pushed(String text) {
        PushManager.getInstance().receiveMessage(text.getBytes(StandardCharsets.UTF_8));
        UnityHost.settle();
    }

    /**
     * Counts posted notifications whose text extra exactly equals the argument. Calling equals on
     * the argument means a notification without text simply does not match.
     */
    private long notificationsWith(String text) {
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        return nm.getAllNotifications().stream().filter(n -> text.equals(n.extras.getString(Notification.EXTRA_TEXT))).count();
    }

    @Test
    public void clientIdAliasAndTagResults() throws Exception {
        MainActivity a = launchWithPush();
        // The logged client id must equal the one PushManager reports for this activity.
        assertTrue(ShadowLog.getLogsForTag("GT_PUSH").stream()
                .anyMatch(l -> l.msg.equals("onReceiveClientId -> clientid = " + PushManager.getInstance().getClientid(a))));
        // registerPush binds the account name as the push alias.
        UnityHost.call(a, "registerPush", "acc1");
        assertEquals("bindAlias acc1", lastLog("GTStandIn"));
        // The tag result arrives asynchronously, so settle runs before checking for result code 0.
        UnityHost.call(a, "setPushTag", "a;b");
        UnityHost.settle();
        assertTrue(lastLog("GT_PUSH").endsWith("code = 0, text = 设置标签成功"));
        // An empty tag first logs an immediate failure text from the call itself. After settle,
        // the asynchronous callback reports code 20006.
        UnityHost.call(a, "setPushTag", "");
        assertEquals("setTag result = 接口调用失败, tag 为空", lastLog("GT_PUSH"));
        UnityHost.settle();
        assertTrue(lastLog("GT_PUSH").endsWith("code = 20006, text = 设置标签失败, tag 为空"));
    }

    @Test
    public void messageNotifiesOnlyWhenGameIsGone() {
        launchWithPush();
        // While the game is running, a pushed message is logged as not handled and posts no
        // notification. After finishAll, a message posts one notification and logs feedback for
        // action 90001 as success.
        pushed("hi");
        assertEquals(0, notificationsWith("hi"));
        assertTrue(ShadowLog.getLogsForTag("GT_PUSH").stream().anyMatch(l -> l.msg.equals("onReceiveMessageData: way.no deal")));
        UnityHost.finishAll();
        pushed("hello");
        assertEquals(1, notificationsWith("hello"));
        assertTrue("feedback result", lastLog("GT_PUSH").contains("actionid = 90001\nresult = success"));
    }

    @Test
    public void notificationServiceRunsPushLifecycle() {
        // Two start commands are sent with startIds 1 and 2. The service moves to the foreground
        // and registers one stop receiver, which destroy unregisters.
        var c = Robolectric.buildService(UnityNotificationService.class).create().startCommand(0, 1).startCommand(0, 2);
        assertNotEquals("in the foreground", 0, shadowOf(c.get()).getLastForegroundNotificationId());
        Intent stop = new Intent(UnityNotificationManager.ACTION_NOTIFICATION_SERVICE_STOP);
        assertEquals("one stop receiver", 1, shadowOf(app).getReceiversForIntent(stop).size());
        c.destroy();
        assertEquals(0, shadowOf(app).getReceiversForIntent(stop).size());
        // Only entries 0, 1 and 3 are checked, in the order they were logged.
        var logs = ShadowLog.getLogsForTag("GTStandIn");
        assertEquals("service onCreate " + UnityNotificationService.class.getName(), logs.get(0).msg);
        assertEquals("service onStartCommand flags=1 startId=1", logs.get(1).msg);
        assertEquals("service onDestroy", logs.get(3).msg);
        // Destroying the service leaves a start request for the same service in the queue.
        assertEquals(UnityNotificationService.class.getName(),
                shadowOf(c.get()).getNextStartedService().getComponent().getClassName());
    }
}
