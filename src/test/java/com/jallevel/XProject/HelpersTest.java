/*
 * Checks MainActivity's helpers for order ids, pay info JSON and MD5, and the JSON messages
 * Unity3DCallback sends, by capturing standard output, where each callback appears as one prefixed
 * line.
 */
package com.jallevel.XProject;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void orderIdPayInfoAndMd5() throws Exception {
        // Id 42, then a dashed timestamp down to milliseconds, then an underscore and a two- to
        // five-digit number starting with 1.
        assertTrue(MainActivity.makePayOrderId(42).matches("42_\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d{3}_1\\d{1,4}"));
        JSONObject ex = new JSONObject(MainActivity.createPayExInfo("r", "s", "i", "p"));
        assertEquals(4, ex.length());
        assertEquals("r s i p", ex.get("role") + " " + ex.get("server") + " " + ex.get("item") + " " + ex.get("sdk"));
        // The well-known MD5 of "abc", as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.getMd5("abc"));
    }

    @Test
    public void unityReceivesCallbacks() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            Unity3DCallback.doInitResultCallback(0, "i");
            Unity3DCallback.doLoginResultCallback(0, "{\"token\":\"t\"}");
            Unity3DCallback.doLoginOutCallback(1, "o");
            Unity3DCallback.doPayCallback(0, "ord", 9.99f, 3, "gp");
            Unity3DCallback.doApplicationQuitCallback(0, "q");
            Unity3DCallback.logToUnity("l");
        } finally {
            // Restored in finally so a failing callback doesn't leave output redirected for later
            // tests.
            System.setOut(out);
        }
        String p = "UnitySendMessage SDKManager.OnSDKCallback: ";
        String[] lines = buf.toString("UTF-8").split("\n");
        assertEquals(p + "{\"callbackType\":\"initSDK\",\"code\":0,\"data\":\"i\"}", lines[0]);
        // The login data stays a JSON string inside data, so its quotes arrive escaped.
        assertEquals(p + "{\"callbackType\":\"login\",\"code\":0,\"data\":\"{\\\"token\\\":\\\"t\\\"}\"}", lines[1]);
        // The logout callback is sent with callbackType exitSDK.
        assertEquals(p + "{\"callbackType\":\"exitSDK\",\"code\":1,\"data\":\"o\"}", lines[2]);
        JSONObject pay = new JSONObject(lines[3].substring(p.length()));
        assertEquals("buy", pay.getString("callbackType"));
        JSONObject data = new JSONObject(pay.getString("data"));
        // Pay data is a nested JSON string parsed a second time; getInt yields 9 for 9.99f whether
        // the field holds 9 or 9.99.
        assertEquals(9, data.getInt("orderAmount"));
        assertEquals("ord 3 gp", data.get("orderId") + " " + data.get("payWayId") + " " + data.get("payWayName"));
        assertEquals(p + "{\"callbackType\":\"applicationQuit\",\"code\":0,\"data\":\"q\"}", lines[4]);
        assertEquals(p + "{\"callbackType\":\"log\",\"code\":0,\"data\":\"l\"}", lines[5]);
    }
}
