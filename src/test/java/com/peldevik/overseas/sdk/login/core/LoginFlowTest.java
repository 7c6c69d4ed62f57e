package com.peldevik.overseas.sdk.login.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.UnityHost.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.jallevel.XProject.MainActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SdkServer;

/** LoginFlow's quit and ad step. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * Started fresh for each test; the ad tests read its received list.
     */
    private SdkServer server;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Started before launch(), so the SDK already points at this server when MainActivity is
        // set up.
        server = startServer();
        a = launch();
    }

    @After
    public void tearDown() {
        finishAll();
        server.stop();
    }

    /**
     * find() throws IllegalStateException when no window holds a shown view with that id, so a
     * missing view reads as false and can be polled.
     */
    private static boolean shown(String id) {
        try {
            return find(id) != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** Settles until done: settle() alone may end before a slow answer. */
    private static void until(Callable<Boolean> done) throws Exception {
        // Gives up silently after 50 rounds, so a condition that never comes true fails at the
        // test's next assertion.
        for (int i = 0; i < 50 && !done.call(); i++) {
            settle();
        }
    }

    @Test
    public void quitRunsCallbackAtOnceOfflineAndAfterOnGameQuitOnline() {
        // An array, so the lambda can write the flag.
        boolean[] done = {false};
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored for the online half.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network makes the app see the phone as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, the callback has already run when quit() returns, with no settle() in between.
        LoginFlow.getInstance().quit(a, () -> done[0] = true);
        assertTrue(done[0]);
        assertTrue("offline skips onGameQuit", shown("cmge_dragon_controller"));

        shadowOf(cm).setActiveNetworkInfo(network);
        done[0] = false;
        // The callback records whether the controller view was already gone when it ran, so a true
        // flag proves the order.
        LoginFlow.getInstance().quit(a, () -> done[0] = !shown("cmge_dragon_controller"));
        settle();
        assertTrue("controller removed before the callback", done[0]);
    }

    @Test
    public void adShowsReportsTapAndLoginGoesOn() throws Exception {
        // Calls MainActivity's public login method with "1" converted to its parameter type.
        call(a, "login", "1");
        settle();
        click("cmge_login_btn");
        // The icon appears only once the ad image has downloaded from the server.
        until(() -> shown("icon"));
        assertNotNull(((ImageView) find("icon")).getDrawable());
        assertFalse("login waits for the ad", a.isLogin());
        click("icon");
        until(a::isLogin);
        assertTrue(a.isLogin());
        // Each entry is the call name and the request JSON as text, so this match is exact.
        until(() -> server.received.contains("adReport {\"sendStatus\":\"1\",\"advertStatus\":\"1\"}"));
        assertTrue(server.received.contains("adReport {\"sendStatus\":\"1\",\"advertStatus\":\"1\"}"));
    }

    @Test
    public void failedAdDownloadReportsFailAndGoesOn() throws Exception {
        boolean[] done = {false};
        // Nothing is expected to listen on loopback port 1, so the image download fails.
        LoginFlow.getInstance().showAd(a, () -> done[0] = true, "http://127.0.0.1:1/ad.png", "");
        until(() -> done[0] && !server.received.isEmpty());
        assertTrue(done[0]);
        // No login happens in this test, so the ad report is the first thing the server receives.
        assertEquals("adReport {\"sendStatus\":\"0\",\"advertStatus\":\"0\"}", server.received.get(0));
    }
}
