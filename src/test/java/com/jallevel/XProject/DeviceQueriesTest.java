/*
 * Launches MainActivity through UnityHost and calls its bridge methods by name, checking them
 * against Robolectric's shadow system services. The tests cover the device id and Wi-Fi signal,
 * the audio and overlay permission checks, asset and file reading, and app actions: the store
 * page, the update query and the restart that schedules a relaunch before exiting. tearDown calls
 * UnityHost.finishAll after each test.
 */
package com.jallevel.XProject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import com.appsflyer.AppsFlyerLib;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class DeviceQueriesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        UnityHost.finishAll();
    }

    /**
     * Takes the method name and string arguments; a method's own exception reaches the test
     * wrapped in InvocationTargetException, as restart shows.
     */
    private static Object call(MainActivity a, String m, String... args) throws Exception {
        return UnityHost.call(a, m, args);
    }

    @Test
    public void deviceAndPermissionQueries() throws Exception {
        MainActivity a = UnityHost.launch();
        String id = (String) call(a, "getDeviceID");
        assertFalse(id.isEmpty());
        // The device id is the AppsFlyerLib UID for the activity.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(a), id);

        WifiManager wifi = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-61);
        shadowOf(wifi).setConnectionInfo(info);
        // RSSI is only reported while Wi-Fi is on: -61 when enabled, 0 when disabled, with the
        // same connection info.
        wifi.setWifiEnabled(true);
        assertEquals(-61, call(a, "getNetworkRssi"));
        wifi.setWifiEnabled(false);
        assertEquals(0, call(a, "getNetworkRssi"));
        assertEquals(true, call(a, "isMainProcess"));

        assertEquals(false, call(a, "checkPermissionRecordAudio"));
        // Without the grant the check returns false and asks for the permission with request code
        // 1.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        // Cleared so the next started activity read below is the one the overlay check opens.
        shadowOf(app).clearNextStartedActivities();
        assertEquals(false, call(a, "check_permission_SYSTEM_ALERT_WINDOW"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        ShadowSettings.setCanDrawOverlays(true);
        // After both grants each check returns true.
        assertEquals(true, call(a, "checkPermissionRecordAudio"));
        assertEquals(true, call(a, "check_permission_SYSTEM_ALERT_WINDOW"));
    }

    @Test
    public void filesAndAssets() throws Exception {
        MainActivity a = UnityHost.launch();
        // An empty folder name looks in the assets root.
        assertEquals(true, call(a, "containsInAssets", "", "bgm.mp3"));
        assertEquals(false, call(a, "containsInAssets", "", "none.mp3"));
        // Compared with the asset source file, so the returned bytes must match it exactly.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/bgm.mp3")), (byte[]) call(a, "getFromAssets", "bgm.mp3"));
        File f = File.createTempFile("bytes", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, MainActivity.getBytes(f.getPath()));
        assertThrows(FileNotFoundException.class, () -> MainActivity.getBytes(f.getPath() + ".missing"));
    }

    @Test
    public void appActions() throws Exception {
        MainActivity a = UnityHost.launch();
        call(a, "installApk", "/no/such.apk");
        call(a, "FiveStarPraise");
        // No store package installed, so the rating call opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        call(a, "FiveStarPraise");
        Intent open = shadowOf(app).getNextStartedActivity();
        // With the store package installed it opens the app's market page inside that package.
        assertEquals("market://details?id=" + app.getPackageName(), open.getDataString());
        assertEquals("com.android.vending", open.getPackage());

        call(a, "queryUpdate");
        assertEquals("queryUpdate: no update", ShadowLog.getLogsForTag("LebianSdk").get(0).msg);

        SecurityManager exitGuard = new SecurityManager() {
            // Allowing every other permission check lets the test install this manager and later
            // remove it.
            @Override public void checkPermission(java.security.Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
        };
        System.setSecurityManager(exitGuard); // restart ends with System.exit: keep the JVM alive
        try {
            call(a, "restart");
            fail();
        } catch (java.lang.reflect.InvocationTargetException e) {
            // restart reaches System.exit, which the guard turns into a SecurityException wrapped
            // by the reflective call.
            assertTrue(e.getCause() instanceof SecurityException);
        } finally {
            System.setSecurityManager(null);
        }
        ScheduledAlarm relaunch = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The relaunch alarm is set before the exit and starts MainActivity again.
        assertEquals(AlarmManager.RTC, relaunch.type);
        assertEquals(MainActivity.class.getName(), shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
    }
}
