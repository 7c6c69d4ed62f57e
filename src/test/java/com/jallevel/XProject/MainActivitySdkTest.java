/*
 * Calls MainActivity's login, purchase and game-report entry points the way Unity does, against an
 * SdkServer started for each test. Unity messages are read back from System.out, which setUp
 * redirects into a buffer before launch and tearDown restores afterwards. Server input is read
 * from its received list, and outcomes such as a payment result are read from log tags. Server
 * answers arrive on other threads, so tests wait with until, which repeats settle until a
 * condition holds or 50 rounds pass.
 */
package com.jallevel.XProject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.UnityHost.*;

import android.content.Context;
import android.net.ConnectivityManager;

import com.appsflyer.AppsFlyerLib;
import com.peldevik.overseas.sdk.login.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.SdkServer;

/** Login, purchase and game data reports through MainActivity as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySdkTest {
    /**
     * A complete order. The bad-order test shows that an order with only serverId and price logs
     * no payment result at all.
     */
    private static final String ORDER = "{\"serverId\":\"1\",\"serverName\":\"S1\",\"roleId\":\"r1\",\"roleName\":\"Rob\","
            + "\"price\":0.99,\"productId\":\"gem60\",\"productName\":\"60 Gems\",\"productUnit\":\"gem\"}";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private SdkServer server;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Autoflush makes each printed line reach the buffer immediately, so the parsing below
        // sees every message already sent.
        System.setOut(new PrintStream(out, true));
        server = startServer();
        a = launch();
    }

    @After
    public void tearDown() {
        finishAll();
        server.stop();
        System.setOut(stdout);
    }

    /** The data of each login message Unity got. */
    private List<JSONObject> logins() throws Exception {
        List<JSONObject> data = new ArrayList<>();
        // Keeps only the login callback lines and parses each one from its first '{'. It asserts
        // code 0, so any failed login callback fails the test. It returns the nested data JSON in
        // output order, so index 0 is the earliest login.
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage SDKManager.OnSDKCallback: {\"callbackType\":\"login\"")) {
                JSONObject m = new JSONObject(line.substring(line.indexOf('{')));
                assertEquals(0, m.getInt("code"));
                data.add(new JSONObject(m.getString("data")));
            }
        }
        return data;
    }

    /** What the server received of one call, its data after the name. */
    private List<String> received(String call) {
        List<String> data = new ArrayList<>();
        // Entries are stored as "name data", so "pay {...}" read with the name "pay" gives
        // "{...}". The trailing space in the prefix keeps a longer name that starts with "pay"
        // from matching.
        server.received.stream().filter(r -> r.startsWith(call + " ")).forEach(r -> data.add(r.substring(call.length() + 1)));
        return data;
    }

    private static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(l -> msgs.add(l.msg));
        return msgs;
    }

    /** Settles until done: settle() alone may end before a slow server answer. */
    private static void until(Callable<Boolean> done) throws Exception {
        // The condition is checked before each settle, so a condition that is already true costs
        // nothing. After 50 rounds the method returns without failing, and the assertions that
        // follow report the problem.
        for (int i = 0; i < 50 && !done.call(); i++) {
            settle();
        }
    }

    private static long appsFlyerLogs() {
        // Counts log entries from every tag that starts with AppsFlyer over the whole test, so the
        // count is cumulative.
        return ShadowLog.getLogs().stream().filter(l -> l.tag.startsWith("AppsFlyer")).count();
    }

    private void offline() {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void loginMakesGuestThenLogsInSavedAccountAndSwitches() throws Exception {
        // With no saved account, login opens LoginActivity. Pressing back closes it, logs
        // cmge_sdk_quit once and leaves the user logged out with no login message.
        call(a, "login", "1");
        settle();
        assertTrue(top() instanceof LoginActivity);
        back();
        assertSame("back leaves the login screen", a, top());
        assertEquals(1, logs("cmge_sdk_quit").size());
        assertFalse(a.isLogin());
        call(a, "login", "1");
        settle();
        assertTrue("waits for the tap", logins().isEmpty());
        // Tapping the login button creates a guest account. closeAd dismisses the screen that
        // appears after login so MainActivity is on top again.
        click("cmge_login_btn");
        closeAd();
        until(a::isLogin);
        assertSame(a, top());
        assertEquals(true, call(a, "isLogin"));
        JSONObject first = logins().get(0);
        String id = first.getString("accountID");
        assertFalse(first.getString("token").isEmpty());
        assertFalse(first.getString("ts").isEmpty());

        // After a relaunch the saved account logs in without a tap and keeps the same accountID,
        // giving the second login message.
        finishAll();
        a = launch();
        call(a, "login", "1");
        closeAd();
        until(a::isLogin);
        assertEquals("saved account, no tap", id, logins().get(1).getString("accountID"));
        assertTrue(a.isLogin());

        // doSwitch(0) logs in again to the same account with a new token, giving the third
        // message.
        a.doSwitch(0);
        closeAd();
        until(() -> logins().size() == 3);
        assertEquals(3, logins().size());
        assertEquals(id, logins().get(2).getString("accountID"));
        assertNotEquals(logins().get(1).getString("token"), logins().get(2).getString("token"));
    }

    @Test
    public void offlineLoginGivesErrorAndNoMessage() throws Exception {
        // Offline, login opens no screen, sends no message and logs the quit once.
        offline();
        call(a, "login", "1");
        settle();
        assertSame(a, top());
        assertTrue(logins().isEmpty());
        assertFalse(a.isLogin());
        assertEquals(1, logs("cmge_sdk_quit").size());
    }

    @Test
    public void buyLogsInFirstThenPaysOnlyWhenBillingPays() throws Exception {
        AppsFlyerLib.getInstance().setDebugLog(true); // each event then logs a line
        // Buying while logged out logs in first. Because billing has not paid, the result is
        // Pay_fail after one pay request whose feePointID is the productId and which carries a
        // token. No AppsFlyer event is logged.
        call(a, "buy", ORDER);
        closeAd();
        until(() -> !logs("CmgeSdkManager").isEmpty());
        assertEquals(List.of("Pay_fail"), logs("CmgeSdkManager"));
        assertEquals(1, received("pay").size());
        JSONObject order = new JSONObject(received("pay").get(0));
        assertEquals("gem60", order.getString("feePointID"));
        assertFalse("logged in first", order.getString("token").isEmpty());
        assertEquals(0, appsFlyerLogs());

        // Once billing reports paid, the second buy runs without another login or ad, logs
        // Pay_SUCCESS and adds exactly one purchase event.
        server.setBillingPaid(true);
        call(a, "buy", ORDER);
        until(() -> logs("CmgeSdkManager").size() == 2);
        assertEquals(List.of("Pay_fail", "Pay_SUCCESS"), logs("CmgeSdkManager"));
        assertEquals(2, received("pay").size());
        assertEquals("purchase event", 1, appsFlyerLogs());
    }

    @Test
    public void badOrderOrOfflineDoesNotPay() throws Exception {
        // An order missing fields is dropped with no result logged. Offline, a full order logs
        // Pay_fail without contacting the server.
        call(a, "buy", "{\"serverId\":\"1\",\"price\":0.99}");
        settle();
        assertTrue(logs("CmgeSdkManager").isEmpty());
        offline();
        call(a, "buy", ORDER);
        settle();
        assertEquals(List.of("Pay_fail"), logs("CmgeSdkManager"));
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void reportsSaveAccountSendRoleAndTrackEachCheckpoint() throws Exception {
        // login_ret stores the account id and name on the activity even before any login.
        a.submitExtendData("login_ret", "{\"accountId\":\"42\",\"account\":\"bob\"}");
        assertEquals("42", a.AccountID);
        assertEquals("bob", a.Account);
        call(a, "login", "1");
        settle();
        click("cmge_login_btn");
        closeAd();
        until(a::isLogin);

        // Entering a server at level 12 sets the level-checkpoint index to 4 and sends the role to
        // the server asynchronously.
        a.submitExtendData("enterGameServer_ret", "{\"serverId\":\"1\",\"serverName\":\"S1\",\"roleId\":\"r1\",\"roleName\":\"Rob\",\"level\":12}");
        assertEquals(4, UnityPlayerActivity.gTargetLvpIndex);
        until(() -> !received("role").isEmpty());
        assertTrue(received("role").get(0).contains("\"roleId\":\"r1\""));

        // Levelling to 26 logs checkpoints 15, 20 and 25 once each, and repeating 26 adds nothing.
        // Entering a server at level 1 restarts the progress, so level 3 then logs af_lv3 as the
        // fourth entry.
        a.submitExtendData("levelup_ret", "{\"level\":26}");
        a.submitExtendData("levelup_ret", "{\"level\":26}");
        assertEquals(List.of("af_lv15", "af_lv20", "af_lv25"), logs("AF_Level"));
        a.submitExtendData("enterGameServer_ret", "{\"level\":1}");
        a.submitExtendData("levelup_ret", "{\"level\":3}");
        assertEquals("a new role's first checkpoint", "af_lv3", logs("AF_Level").get(3));

        // The list is a snapshot taken before the calls. The comparison shows openkf_ret and
        // closekf_ret add no submitExtendData entry under SDK_TAG.
        List<String> passed = logs("SDK_TAG");
        a.submitExtendData("openkf_ret", "{\"roleName\":\"Rob\"}");
        a.submitExtendData("closekf_ret", "");
        assertEquals(passed.stream().filter("submitExtendData"::equals).count(),
                logs("SDK_TAG").stream().filter("submitExtendData"::equals).count());
    }
}
