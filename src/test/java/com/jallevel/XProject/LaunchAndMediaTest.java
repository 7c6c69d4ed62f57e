/*
 * Drives MainActivity through UnityHost to check two things: the first-launch notice and the
 * permission request and push service start that follow it, and the background music player's tie
 * to the activity lifecycle. Each test launches its own activity, and tearDown finishes every
 * activity UnityHost holds, so no launch carries into the next test. Service checks read
 * Robolectric's queue of started services, and each read removes the intent it returns.
 */
package com.jallevel.XProject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import androidx.test.platform.app.InstrumentationRegistry;
import com.appsflyer.AppsFlyerProperties;
import info.fenterel.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import standin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndMediaTest {
    /**
     * The permission names are given in the order MainActivity is expected to request them,
     * because assertArrayEquals compares element by element.
     */
    private static final String PHONE = "android.permission.READ_PHONE_STATE", STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        UnityHost.finishAll();
    }

    /**
     * Removes the next started-service intent from the queue and returns its component class name,
     * or null if nothing has started since the last read or clear. Since each call consumes one
     * intent, two checks in a row look at two different starts.
     */
    private String startedService() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void firstLaunchShowsNoticeThenSetupRuns() {
        MainActivity a = UnityHost.launch();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.id.action_bar_spinner), shadowOf(d).getTitle().toString());
        assertEquals(a.getString(R.id.action_bar_activity_content), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Nothing is started while the notice is still open.
        assertNull(startedService());

        // button1 is the view id of an AlertDialog's positive button. Clicking it requests both
        // permissions under code 14 and starts the notification service at once, without waiting
        // for the result.
        UnityHost.click("button1");
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(14, r.requestCode);
        assertArrayEquals(new String[] {PHONE, STORAGE}, r.requestedPermissions);
        assertEquals(UnityNotificationService.class.getName(), startedService());

        // The permissions are granted first so that permission checks inside the result handler
        // pass. The AppsFlyer key is removed so that the assertion below proves the code-11 result
        // sets it again.
        shadowOf(app).grantPermissions(PHONE, STORAGE);
        AppsFlyerProperties.getInstance().remove(AppsFlyerProperties.AF_KEY);
        a.onRequestPermissionsResult(11, new String[] {PHONE}, new int[] {0});
        assertEquals("YOUR_APPSFLYER_DEV_KEY", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        assertEquals("push setup asks again once the pending request is answered",
                UnityNotificationService.class.getName(), startedService());
        // Clearing the queue means the null check below sees only what the code-14 results start.
        shadowOf(app).clearStartedServices();
        // One denied entry (-1) in the code-14 result starts no service. Only when both entries
        // are 0 (granted) does the service start.
        a.onRequestPermissionsResult(14, r.requestedPermissions, new int[] {0, -1});
        assertNull(startedService());
        a.onRequestPermissionsResult(14, r.requestedPermissions, new int[] {0, 0});
        assertEquals(UnityNotificationService.class.getName(), startedService());
        // Push initialization must have logged a message starting with "initialize" under this
        // tag.
        assertTrue(ShadowLog.getLogsForTag("GTStandIn").stream().anyMatch(l -> l.msg.startsWith("initialize")));

        // On a second launch the latest dialog is still the same object, so no new notice is
        // shown, and the service starts straight away.
        UnityHost.finishAll();
        shadowOf(app).clearStartedServices();
        UnityHost.launch();
        assertSame(d, ShadowDialog.getLatestDialog());
        assertEquals(UnityNotificationService.class.getName(), startedService());
    }

    @Test
    public void musicPlaysAssetAndFollowsActivity() throws Exception {
        MainActivity a = UnityHost.launch();
        // playMedia with an asset name starts the player, so its shadow state is STARTED.
        UnityHost.call(a, "playMedia", "bgm");
        ShadowMediaPlayer p = shadowOf(a.mediaPlayer);
        assertEquals(STARTED, p.getState());
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // Pausing the activity pauses the player, and resuming it plays again.
        in.callActivityOnPause(a);
        assertEquals(PAUSED, p.getState());
        in.callActivityOnResume(a);
        assertTrue(a.mediaPlayer.isPlaying());
        UnityHost.call(a, "stopMedia");
        assertEquals(STOPPED, p.getState());
        // After stopMedia, an asset name that does not exist leaves the player not playing.
        UnityHost.call(a, "playMedia", "nosuch");
        assertFalse(a.mediaPlayer.isPlaying());
    }
}
