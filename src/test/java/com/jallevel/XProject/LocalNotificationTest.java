/*
 * Schedules local notifications through UnityNotificationManager's static methods, then checks the
 * alarms they register and the notifications posted as UnityHost advances time. The alarm helper
 * finds an alarm by the "id" extra saved in its PendingIntent, so each id should be unique among
 * pending alarms. The second test passes intents straight to the receiver's onReceive to check
 * tap-to-launch and boot handling.
 */
package com.jallevel.XProject;

import static com.jallevel.XProject.UnityNotificationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import standin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @After
    public void tearDown() {
        UnityHost.finishAll();
    }

    /**
     * Scans every scheduled alarm and returns the first one whose saved intent has an "id" extra
     * equal to the argument. The -1 default means an alarm without the extra never matches a
     * non-negative id. Returns null when nothing matches, for example after a cancel.
     */
    private ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("id", -1) == id) return a;
        }
        return null;
    }

    @Test
    public void alarmsShowAndCancelNotifications() throws Exception {
        UnityHost.launch();
        long now = System.currentTimeMillis();
        for (int t = 0; t < 3; t++) {
            // t fills several argument positions at once, so notification t has id t. The
            // assertions show id 0 gets an inexact window, id 1 an exact one, and id 2 an exact
            // one that is also allowed while idle. They also show id 0 gets no sound or vibration
            // and id 1 gets both.
            SetNotification(t, 1000, "T" + t, "M" + t, "tick", t, t, t, null, null, 0, t, null);
        }
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm(0).getWindowLengthMs());
        assertFalse(alarm(1).isAllowWhileIdle());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm(1).getWindowLengthMs());
        assertTrue(alarm(2).isAllowWhileIdle());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm(2).getWindowLengthMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(2).type);
        // The trigger time should be now plus the 1000 ms delay, with 500 ms of slack for the time
        // spent scheduling.
        assertEquals(now + 1000, alarm(2).triggerAtTime, 500);

        // A repeating notification with id 3, a 1000 ms delay and what appears to be a 400 ms
        // repeat argument.
        SetRepeatingNotification(3, 1000, "R", "again", "tick", 400, 1, 1, 1, null, null, 0, null);
        CancelNotification(2);
        assertNull(alarm(2));
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // At 500 ms no 1000 ms delay is due yet. After another 1000 ms (1500 in total) every delay
        // has passed.
        UnityHost.passTime(500);
        assertEquals("not due yet", 0, nm.size());
        UnityHost.passTime(1000);
        Notification n = nm.getNotification(1);
        assertEquals("T1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M1", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue("sound and vibration on", n.sound != null && n.vibrate != null);
        assertTrue("off", nm.getNotification(0).sound == null && nm.getNotification(0).vibrate == null);
        assertNotNull(nm.getNotification(0));
        assertNull("cancelled", nm.getNotification(2));
        assertEquals("again", nm.getNotification(3).extras.getString(Notification.EXTRA_TEXT));
        // The repeating alarm has been moved past its first trigger time.
        assertTrue("repeats", alarm(3).triggerAtTime > now + 1000);
        // CancelAll removes every posted notification, including the repeating one.
        CancelAll();
        assertEquals(0, nm.size());
    }

    @Test
    public void launchActionAndBoot() {
        UnityHost.launch();
        Intent tap = new Intent().putExtra(CUSTOM_ACTION_KEY, CUSTOM_ACTION_LAUNCH);
        // While MainActivity is running, the launch action starts no activity. Once every activity
        // is finished, the same intent starts MainActivity.
        new UnityNotificationManager().onReceive(app, tap);
        assertNull(shadowOf(app).getNextStartedActivity());
        UnityHost.finishAll();
        new UnityNotificationManager().onReceive(app, tap);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A boot-completed broadcast starts the notification service.
        new UnityNotificationManager().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(UnityNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
