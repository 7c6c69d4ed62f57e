/*
 * Sends preload and contact uploads to an SdkServer, then points the client at the stopped server
 * and checks retries by counting failure logs. Exact counts work because waitFor, after its
 * condition holds, sleeps a further 200 ms, so any extra request or retry would already show up.
 */
package com.peldevik.overseas.sdk.common.support;

import static org.junit.Assert.*;

import android.app.Application;

import com.peldevik.overseas.sdk.common.config.SdkConstants;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.SdkServer;
import standin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class RequestRetrierTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Polls up to 250 times, 20 ms apart (about 5 s). It returns without failing if the condition
	 * never holds.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
	}

	/**
	 * Counts CmgeSdk log entries that start with "LoginClient." followed by the call name. The
	 * assertions below use these as failure counts.
	 */
	private static long failures(String call) {
		return ShadowLog.getLogsForTag("CmgeSdk").stream().filter(l -> l.msg.startsWith("LoginClient." + call)).count();
	}

	@Test
	public void sendsToServerAndRetriesWhenUnreachable() throws Exception {
		SdkServer server = UnityHost.startServer();
		RequestRetrier.preloadLoginInfo(app);
		// A contact with an empty type sends nothing. Only the email contact and the preload reach
		// the server, so exactly two entries arrive.
		RequestRetrier.uploadContactInfo(app, "", "Ann", "Lee", "ann@x.org", null);
		RequestRetrier.uploadContactInfo(app, "email", "Ann", "Lee", "ann@x.org", null);
		waitFor(() -> server.received.size() >= 2);
		String got = String.join("\n", server.received);
		assertEquals(got, 2, server.received.size());
		assertTrue(got, got.contains("preload {\"projectId\":\"1088\"}"));
		assertTrue(got, got.matches("(?s).*contact \\{.*\"contactType\":\"email\".*\"conId\":\"ann@x.org\".*"));
		server.stop();

		// With the server stopped, each request fails. The contact upload is tried twice and the
		// preload three times.
		SdkConstants.serverUrl = server.url();
		RequestRetrier.uploadContactInfo(app, "email", "Ann", "Lee", "ann@x.org", null);
		RequestRetrier.preloadLoginInfo(app);
		waitFor(() -> failures("contact") >= 2 && failures("preload") >= 3);
		assertEquals(2, failures("contact"));
		assertEquals(3, failures("preload"));
	}
}
