/*
 * Round-trips text through SecureCipher's Base64 form and bytes through AesCipher, and fixes
 * StringUtil's rules for substringBetween, blank checks, full-width conversion and numeric checks.
 * The edge cases are part of the contract: null encrypts to an empty string, and an empty byte
 * array encrypts to null.
 */
package com.peldevik.overseas.sdk.common.support;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CiphersTest {
    @Test
    public void ciphersRoundTrip() {
        // The non-ASCII letters check that the round trip keeps characters that take more than one
        // byte in UTF-8.
        String text = "pässwörd 123";
        String enc = SecureCipher.encryptBase64(text);
        assertNotEquals(text, enc);
        assertEquals(text, SecureCipher.decryptBase64(enc));
        assertEquals("", SecureCipher.encryptBase64(null));
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] sealed = AesCipher.encrypt(plain);
        assertFalse(java.util.Arrays.equals(plain, sealed));
        assertArrayEquals(plain, AesCipher.decrypt(sealed));
        assertNull(AesCipher.encrypt(new byte[0]));
    }

    @Test
    public void stringRules() {
        // When a delimiter is missing or the input is null, the result is an empty string rather
        // than null.
        assertEquals("b", StringUtil.substringBetween("a[b]c", "[", "]"));
        assertEquals("", StringUtil.substringBetween("a[b", "[", "]"));
        assertEquals("", StringUtil.substringBetween("a]b", "[", "]"));
        assertEquals("", StringUtil.substringBetween(null, "[", "]"));
        assertTrue(StringUtil.isBlank(null));
        assertTrue(StringUtil.isBlank(" \t\r\n"));
        assertFalse(StringUtil.isBlank(" x "));
        // Full-width letters and digits, and the ideographic space U+3000, become their ASCII
        // forms.
        assertEquals("AB1 x", StringUtil.toHalfWidth("ＡＢ１\u3000x"));
        // "+120" counts as numeric. A leading zero, five digits, a minus sign and an empty string
        // do not.
        assertTrue(StringUtil.isNumeric("+120"));
        assertFalse(StringUtil.isNumeric("012"));
        assertFalse(StringUtil.isNumeric("12345"));
        assertFalse(StringUtil.isNumeric("-1"));
        assertFalse(StringUtil.isNumeric(""));
    }
}
