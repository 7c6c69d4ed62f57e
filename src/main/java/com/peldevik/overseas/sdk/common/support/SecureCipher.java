/*
 * A lazily created singleton holds one AES key and two Cipher objects, one per direction, set up
 * once in the constructor. The instance methods encrypt and decrypt raw bytes and are synchronized
 * because the two ciphers are shared. The static Base64 helpers wrap them for strings, turning
 * UTF-8 text into Base64 ciphertext and back. Failures are logged and reported as null bytes or an
 * empty string rather than thrown.
 */
package com.peldevik.overseas.sdk.common.support;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 数据加密解密
 */
public class SecureCipher {

	private static String KEY = "REPLACE_ME_KEY_B";

	private static SecureCipher instance;
	private SecretKeySpec keySpec;
	private Cipher encryptCipher, decryptCipher;

	private SecureCipher() {
		init();
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized SecureCipher getInstance() {
		if ( instance == null ) {
			instance = new SecureCipher();
		}
		return instance;
	}

 	public static String encryptBase64(String data) {
 		// Empty input also ends as "": encrypt returns null for zero bytes, encodeToString then
 		// throws, and the catch keeps the empty result.
 		if ( data == null ) { return ""; }
		String resultBase64 = "";
		try {
			byte[] dataByte = data.getBytes("utf-8");
			dataByte = SecureCipher.getInstance().encrypt(dataByte);
			resultBase64 = Base64.encodeToString(dataByte, Base64.DEFAULT);
		} catch ( Exception e ) {
			Logger.log("SE.DO_ENCRYPT_BASE64(...)", e.getLocalizedMessage());
		}
 		return resultBase64;
 	}

 	public static String decryptBase64(String dataBase64) {
 		if ( dataBase64 == null ) { return ""; }
		String result = "";
		try {
			byte[] dataByte = Base64.decode(dataBase64, Base64.DEFAULT);
			// Undecodable or undecryptable input makes decrypt return null, the String constructor
			// then throws, and the result stays "".
			dataByte = SecureCipher.getInstance().decrypt(dataByte, 0, dataByte.length);
			result = new String(dataByte, "utf-8");
		} catch ( Exception e ) {
			Logger.log("SE.DO_DECRYPT_BASE64(...)", e.getLocalizedMessage());
		}
 		return result;
 	}
 	
 	private void init() {
		try {
			byte[] keyBytes = KEY.getBytes("ASCII");
			keySpec = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			encryptCipher = cipher;
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			decryptCipher = cipher;
		} catch ( Exception e ) {
			Logger.log("init() - ", e.getLocalizedMessage());
		}
	}

	public synchronized byte[] encrypt(byte[] plaintext) {
		if ( plaintext == null || plaintext.length <= 0 )
			return null;
		try {
			return encryptCipher.doFinal(plaintext);
		} catch ( Exception e ) {
			Logger.log("SE.encrypt(...)", e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Returns null when length is zero or negative. The offset lets callers pass a partly filled
	 * buffer, as readEncryptedFile does with its 2048-byte array.
	 */
	public synchronized byte[] decrypt(byte[] ciphertext, int offset, int length) {
		if ( ciphertext == null || length <= 0 )
			return null;
		try {
			return decryptCipher.doFinal(ciphertext, offset, length);
		} catch ( Exception e ) {
			Logger.log("SE.decrypt(...)", e.getLocalizedMessage());
		}
		return null;
	}

}
