/*
 * Checks JsonParser's four entry points with VkAppIdConfig, whose parsing also writes
 * SdkConstants.vkAppId. Plain inputs hold the id as {"l":{"a":id}}, and the Nested variants expect
 * one more "l" wrapper around that. vkAppId is static and shared, so reset empties it after each
 * test.
 */
package com.peldevik.overseas.sdk.common.support;

import static org.junit.Assert.*;

import com.peldevik.overseas.sdk.common.config.SdkConstants;
import com.peldevik.overseas.sdk.common.entity.JsonEntity;
import com.peldevik.overseas.sdk.login.entity.VkAppIdConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {
	private static final Class<?> VK = VkAppIdConfig.class;

	@After
	public void reset() {
		SdkConstants.vkAppId = "";
	}

	@Test
	public void objectsSetVkAppId() {
		// The parsed id lands both on the object and in the shared constant.
		VkAppIdConfig config = (VkAppIdConfig) JsonParser.parseObject(VK, "{\"l\":{\"a\":\"vk-1\"}}");
		assertEquals("vk-1", config.appId);
		assertEquals("vk-1", SdkConstants.vkAppId);
		JsonParser.parseNestedObject(VK, "{\"l\":{\"l\":{\"a\":\"vk-2\"}}}");
		assertEquals("vk-2", SdkConstants.vkAppId);
		// An empty id leaves the shared constant at its previous value.
		JsonParser.parseObject(VK, "{\"l\":{\"a\":\"\"}}");
		assertEquals("vk-2", SdkConstants.vkAppId);
		// Null, non-JSON, a missing wrapper and the wrong JSON type all return null instead of
		// throwing.
		assertNull(JsonParser.parseObject(VK, null));
		assertNull(JsonParser.parseObject(VK, "not json"));
		assertNull(JsonParser.parseNestedObject(VK, "{}"));
		assertNull(JsonParser.parseNestedObject(VK, "[1]"));
	}

	@Test
	public void arraysParseEachElement() {
		// The returned array has the runtime type VkAppIdConfig[]. An empty element gets an empty
		// appId and does not overwrite the shared id.
		JsonEntity[] all = JsonParser.parseArray(VK, "[{\"l\":{\"a\":\"vk-3\"}},{}]");
		assertTrue(all instanceof VkAppIdConfig[]);
		assertEquals(2, all.length);
		assertEquals("vk-3", ((VkAppIdConfig) all[0]).appId);
		assertEquals("", ((VkAppIdConfig) all[1]).appId);
		assertEquals("vk-3", SdkConstants.vkAppId);
		all = JsonParser.parseNestedArray(VK, "{\"l\":[{\"l\":{\"a\":\"vk-4\"}}]}");
		assertEquals(1, all.length);
		assertEquals("vk-4", SdkConstants.vkAppId);
		assertNull(JsonParser.parseArray(VK, null));
		assertNull(JsonParser.parseArray(VK, "{}"));
		assertNull(JsonParser.parseNestedArray(VK, "{\"x\":[]}"));
		assertNull(JsonParser.parseNestedArray(VK, "{\"l\":{}}"));
		assertNull(JsonParser.parseNestedArray(VK, null));
	}
}
