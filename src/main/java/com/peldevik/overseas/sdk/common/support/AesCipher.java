/*
 * Encrypts and decrypts byte arrays with AES under a fixed key, using two Cipher objects that are
 * built once when the class loads, one for each direction. Both methods are synchronized because
 * they share those Cipher instances. Each returns null instead of throwing, both for empty input
 * and for a cipher failure.
 */
package com.peldevik.overseas.sdk.common.support;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	private    static String key = "REPLACE_ME_KEY_A";
	/**
	 * Only the static block sets these. If its setup throws, they stay null, so every later
	 * doFinal call lands in the catch and returns null.
	 */
	private    static Cipher encryptCipher, decryptCipher;

	static {
		try {
			byte[] keyBytes = key.getBytes("ASCII");
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			encryptCipher = cipher;

			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			decryptCipher = cipher;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Null or zero-length input yields null rather than an empty array, so callers cannot tell it
	  * apart from a failed decryption.
	  */
	 public static synchronized byte[] decrypt(byte[] ciphertext) {
	        if(ciphertext == null || ciphertext.length == 0)
	            return null;
	        try {
	            return decryptCipher.doFinal(ciphertext);
	        } catch(Exception e) {
	            e.printStackTrace();
	            Logger.log(e.getLocalizedMessage());
	        }
	        return null;
	    }

	    public static synchronized byte[] encrypt(byte[] plaintext) {
	        if(plaintext == null || plaintext.length == 0)
	            return null;
	        try {
	            return encryptCipher.doFinal(plaintext);
	        } catch(Exception e) {
	        	 e.printStackTrace();
	            Logger.log(e.getLocalizedMessage());
	        }
	        return null;
	    }
}
