/*
 * Persists an IMSI, a project id, contact details and an auto-login flag. They go in the private
 * SharedPreferences file "cmge_ondq" and, when storage permission is granted and external storage
 * is mounted, in files under the external storage directory. Stored strings pass through
 * SecureCipher: files hold the raw encrypted bytes, and preferences hold them Base64-encoded.
 * getImsi and getProjectId each check three sources in a fixed order (file, then preference, then
 * the live value) and copy the winner back into the other stores. The class also offers an MD5 hex
 * helper and a simple request throttle.
 */
package com.peldevik.overseas.sdk.common.support;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.peldevik.overseas.sdk.common.entity.ContactInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/**
 * 本地存储
 */
public class LocalStore {
	
	private static final String IMSI_KEY       = "imsi";
	private static final String PROJECT_ID_KEY = "projectID";

	/**
	 * Time in milliseconds of the last call that allowRequest accepted. It starts at 0, so the
	 * first call passes.
	 */
	private static long lastCallTime;
	


	/**
	 * Returns the IMSI from the encrypted external file, else the encrypted preference, else
	 * TelephonyManager. The result can be "" without phone-state permission, or whatever
	 * getSubscriberId returns.
	 */
	public static String getImsi(Context context) {

		String imsiXml = "";
		if ( hasPermission(context, Manifest.permission.READ_PHONE_STATE) ) {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			imsiXml = tm.getSubscriberId();
		}

		// Stays empty without storage access. The same condition guards every later use, so the
		// empty path is never opened.
		String sdcardFilePath = "";
		if ( hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState()) ) {
			sdcardFilePath = Environment.getExternalStorageDirectory() + "/Android/data/code/OIMSI" + ".DAT";
		}

		// 从sdcard中读取imsi
		if ( hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState()) ) {

			File f = new File(sdcardFilePath);
			if ( f.exists() && f.length() > 0 ) {
				String contentFromFile = readEncryptedFile(context, sdcardFilePath);
				if ( !((contentFromFile == null) || ("".equals(contentFromFile))) ) {
					Logger.log("Get imsi From sdcard new file","imsi = " + contentFromFile);
					// The file takes precedence, so its value is copied into the preference to
					// keep the two stores in agreement.
					putEncryptedPref(context, IMSI_KEY, contentFromFile);
					return contentFromFile;
				}
			}
		}

		// 从preference中读取imsi
		String imsiPre = getEncryptedPref(context, IMSI_KEY);
		// A saved preference wins over the live TelephonyManager value, so once a value is stored,
		// a different live value is ignored.
		if ( !((imsiPre == null) || ("".equals(imsiPre))) ) {
			imsiXml = imsiPre;
		} else {
			// 将imsi存入preference
			if ( !((imsiXml == null) || ("".equals(imsiXml))) ) {
				putEncryptedPref(context, IMSI_KEY, imsiXml);
			}
		}

		//存储imsi到sd卡
		if ( hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState()) ) {
			// 将imsi存入sdcard
			if ( !((imsiXml == null) || ("".equals(imsiXml))) ) {
				// This point is reached only when the file was missing, empty or unreadable, so
				// writing here restores it.
				writeEncryptedFile(context, imsiXml, sdcardFilePath);
			}
		}

		return imsiXml;
	}

	/**
	 * Hex-encodes the MD5 of the UTF-8 bytes as 32 lowercase characters; null or empty input gives
	 * "".
	 */
	public static String md5(String string) {
		if ( string == null || "".equals(string) ) {
			return "";
		}
		String result = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = md5.digest(string.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for ( int i = 0; i < bytes.length; i++ ) {
				int val = bytes[i] & 0xff;
				// Pads single-digit bytes, so 0x0a gives "0a" rather than "a" and every byte takes
				// two characters.
				if ( val < 16 ) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(val));
			}
			result = sb.toString();
		} catch ( Exception e ) {
			// result is still "" at this point, so any failure yields an empty string.
			return result;
		}
		return result;
	}

	/**
	 * 保存姓名与联系方式信息
		 */
	public static void saveContactsInfo(Context context, ContactInfo contactInfo) {

		if ( hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState()) ) {		
			// The path includes the package name, so each app has its own contact file, unlike the
			// IMSI file.
			String sdcardFilePath = Environment.getExternalStorageDirectory() + "/Android/data/code/" + context.getPackageName() + "/TWPQE" + ".DAT";
			// The data is stored as contactInfo.toString(), and getContactsInfo reads it back with
			// ContactInfo.fromString, so those two formats must match.
			writeEncryptedFile(context, contactInfo.toString(), sdcardFilePath);
			Logger.log("save-update contacts info - " + contactInfo.toString());
		}
	}
	
		/**
		 * 获取姓名与联系方式信息
		 */
		public static ContactInfo getContactsInfo(Context context) {
			
			// This default instance is returned when storage is unavailable or the file is
			// missing, empty or unreadable.
			ContactInfo contactInfo = new ContactInfo();

			if ( hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					&& (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState()) ) {		
				String cInfo = readEncryptedFile(context, Environment.getExternalStorageDirectory() + "/Android/data/code/" + context.getPackageName() + "/TWPQE" + ".DAT");
				if (cInfo == null || "".equals(cInfo)) {
				} else {
					contactInfo = ContactInfo.fromString(cInfo);
				}
			}
			Logger.log("get contacts info - " + contactInfo.toString());

			return contactInfo;
		}

	/**
	 * 保存imsi
	 */
	public static void saveImsi(Context context, String imsi) {

		if ( hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState()) ) {
			// This is the same path getImsi builds, so a value saved here is what getImsi reads
			// first.
			String sdcardPath = Environment.getExternalStorageDirectory() + "/Android/data/code/" + "OIMSI" + ".DAT";
			if ( imsi != null && !"".equals(imsi) ) {
				writeEncryptedFile(context, imsi, sdcardPath);
			}
		}

		// The preference is filled only when it is empty, so an older value can remain here.
		// getImsi later prefers the file and copies it over.
		String xmlImsi = getEncryptedPref(context, IMSI_KEY);
		if ( !((xmlImsi == null) || ("".equals(xmlImsi))) ) {
			return;
		}

		if ( !((imsi == null) || ("".equals(imsi))) ) {
			putEncryptedPref(context, IMSI_KEY, imsi);
		}
	}

	public static void setAutoLogin(Context context, boolean isAutoLogin){
		
		// Shares the "cmge_ondq" file with the encrypted entries but stores this flag unencrypted.
		SharedPreferences.Editor editor = context.getSharedPreferences("cmge_ondq", Context.MODE_PRIVATE).edit();
		editor.putBoolean("autologin", isAutoLogin).commit();
		
	}

	public static boolean isAutoLogin(Context context){
		SharedPreferences sp = context.getSharedPreferences("cmge_ondq", Context.MODE_PRIVATE);
		// Defaults to true when the flag was never set.
		return sp.getBoolean("autologin", true);
	}
	
	/**
	 * 检查是否可以请求
	 */
	public static boolean allowRequest() {
		long callTime = System.currentTimeMillis();
		// The window is 500 * 4 = 2000 ms. After a success at t=0, a call at t=1000 is refused and
		// leaves lastCallTime unchanged; a call at t=2001 is accepted.
		if ( callTime - lastCallTime > 500 * 4 ) {
			lastCallTime = callTime;
			return true;
		}
		return false;
	}

	/**
	 * Writes content encrypted and replaces any existing file. It returns true only after the
	 * bytes are written. Empty content or path, missing permission, an unmounted medium, failed
	 * encryption or an exception all give false.
	 */
	public static boolean writeEncryptedFile(Context context, String content, String filePath) {

		if ( (content == null) || ("".equals(content)) || (filePath == null) || ("".equals(filePath)) ) {
			return false;
		}
		
		File sdcardFile = new File(filePath);
		FileOutputStream fos = null;
		try {
			byte[] data = content.getBytes("utf-8");
			byte[] encryptedData = SecureCipher.getInstance().encrypt(data);

			if ( hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					&& (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState()) 
					&& (encryptedData != null && encryptedData.length > 0) ) {
				File parent = sdcardFile.getParentFile();
				if ( !parent.exists() ) {
					parent.mkdirs();
				}
				if ( sdcardFile.exists() ) {
					sdcardFile.delete();
				}
				sdcardFile.createNewFile();
				fos = new FileOutputStream(sdcardFile);
				fos.write(encryptedData);
				fos.flush();
				fos.close();
				return true;
			}
		} catch ( Exception e ) {
			// On error the partly written file is removed, so a later read does not decrypt a
			// truncated block.
			Logger.log("saveAccount(...) - ", e.getLocalizedMessage());
			try { if ( fos != null ) fos.close(); } catch ( Exception ignored ) { }
			if ( sdcardFile.exists() ) {
				sdcardFile.delete();
			}
		}
		return false;
	}

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}




	/**
	 * Reads CPROJECT_ID from the manifest meta-data, first as a string and then as an int. A
	 * numeric meta-data value is stored as an Integer, so getString returns null for it. getInt
	 * returns 0 for an absent key, so a missing entry yields "0", while any exception, such as
	 * absent meta-data, yields "".
	 */
	public static String getProjectIdFromManifest(Context context) {

		String projectId = "";
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appinfo.metaData;
			projectId = bundle.getString("CPROJECT_ID");

			if ( (projectId == null) || ("".equals(projectId)) ) {
				int pid = bundle.getInt("CPROJECT_ID");
				projectId = "" + pid;
			}

			Logger.log("Find Project Id in Manifest File = " + projectId);
		} catch ( Exception e ) {
			Logger.log("metadata exception");
			return "";
		}
		return projectId;
	}

	public static String getProjectId(Context context){
		String projectId = getProjectIdFromManifest(context);
		String sdcardProjectIdFile = "";


		if (hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {
			// Per-package file, so different apps on one device keep separate project ids.
			sdcardProjectIdFile = Environment.getExternalStorageDirectory() + "/Android/data/code/" + context.getPackageName() + "/TWPID.DAT";
		}

		if (hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {

			File f = new File(sdcardProjectIdFile);
			if (f.exists() && f.length() > 0) {
				String contentFromFile = readEncryptedFile(context, sdcardProjectIdFile);
				if (!((contentFromFile == null) || ("".equals(contentFromFile)))) {
					Logger.log("Get Project Id From new sdcard File","project id = " + contentFromFile);
					putEncryptedPref(context, PROJECT_ID_KEY, contentFromFile);
					return contentFromFile;
				}
			}
		}

		// The manifest value is used only when neither the file nor the preference holds an id, so
		// a changed manifest does not override an id already stored on the device.
		String xmlProjectId = getEncryptedPref(context, PROJECT_ID_KEY);
		if (!((xmlProjectId == null) || ("".equals(xmlProjectId)))) {
			projectId = xmlProjectId;
		} else {
			if (!((projectId == null) || ("".equals(projectId)))) {
				putEncryptedPref(context, PROJECT_ID_KEY, projectId);
			}
		}

		if (hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {
			if ((projectId != null) && (!"".equals(projectId))) {
				writeEncryptedFile(context, projectId, sdcardProjectIdFile);
			}
		}

		return projectId;

	}

	/**
	 * Returns the decrypted UTF-8 text, or null when access is missing, the file is absent, the
	 * read or decryption fails, or nothing was read.
	 */
	public static String readEncryptedFile(Context context, String filePath) {

		// 如果没有权限或者sd卡状态被改变，返回null
		if ( !hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				|| !(Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState()) ) {
			return null;
		}
		
		File sdcardFile = new File(filePath);
		// 如果不存在该文件，返回null
		if ( !sdcardFile.exists() ) { return null; }

		// Only the first single read of up to 2048 bytes is decrypted, so stored content must fit
		// within that size after encryption.
		byte[] data = new byte[2048];
		String contentFromFile = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(sdcardFile);
			int bytesRead = fis.read(data, 0, data.length);
			if ( bytesRead != -1 && bytesRead > 0 ) {
				// The offset and length restrict decryption to the bytes actually read, not the
				// whole 2048-byte buffer.
				byte[] plainData = SecureCipher.getInstance().decrypt(data, 0, bytesRead);
				if ( plainData != null && plainData.length > 0 ) {
					contentFromFile = new String(plainData, "utf-8");
				}
			}
			fis.close();
		} catch ( Exception e ) {
			Logger.log("getContentFromFile(...) - ", e.getLocalizedMessage());
			try { if ( fis != null ) fis.close(); } catch ( Exception ignored ) { }
			return null;
		}
		return contentFromFile;
	}

	/**  
	 * 功能描述：把内容保存到XML。  
	 * @param key 属性名称（key）
	 * @param value 属性内容（value）
	 */  
	public static void putEncryptedPref(Context context, String key, String value) {
		// Null, empty or whitespace-only values are skipped, so this method cannot clear an
		// existing entry.
		if ( StringUtil.isBlank(value) ) { return; }
		SharedPreferences xmlFile = context.getSharedPreferences("cmge_ondq", Context.MODE_PRIVATE);
		try {
			byte[] data = value.getBytes("utf-8");
			byte[] encryptedData = SecureCipher.getInstance().encrypt(data);
			// SharedPreferences stores only strings, so the ciphertext is Base64-encoded; decoding
			// with DEFAULT accepts the line breaks that DEFAULT encoding inserts.
			String encryptedDataStr = Base64.encodeToString(encryptedData, Base64.DEFAULT);
			xmlFile.edit().putString(key, encryptedDataStr).commit();
			Logger.log("Save " + key + " to XML");
		} catch ( Exception e ) {
			Logger.log("saveContentToXML(...) - ", e.getLocalizedMessage());
		}
	}

	/**
	 * Returns null when the key is absent or the stored value cannot be decoded and decrypted.
	 */
	public static String getEncryptedPref(Context context, String key){
		SharedPreferences xmlFile  = context.getSharedPreferences("cmge_ondq", Context.MODE_PRIVATE);
		String strValue = xmlFile.getString(key, null);
		if ( strValue != null ) {
			try {
				byte[] encryptedData = Base64.decode(strValue, Base64.DEFAULT);
				byte[] plainData = SecureCipher.getInstance().decrypt(encryptedData, 0, encryptedData.length);
				// If decrypt returned null, this constructor throws, and the catch turns that into
				// a null result.
				strValue = new String(plainData, "utf-8");
				Logger.log("Get " + key + " From XML");
			} catch ( Exception e ) {
				Logger.log("getContentFromXML(...) - ", e.getLocalizedMessage());
				strValue = null;
			}
		}
		return strValue;
	}



}
