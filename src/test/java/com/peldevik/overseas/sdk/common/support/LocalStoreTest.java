/*
 * Checks LocalStore's persistence: the IMSI and project id kept in encrypted files under the sd
 * path and in encrypted shared preferences, contact info, the auto-login flag, encrypted
 * preferences and files, and the request gate. mount marks external storage as mounted before each
 * test. File writes succeed only after grant gives both permissions.
 */
package com.peldevik.overseas.sdk.common.support;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.peldevik.overseas.sdk.common.entity.ContactInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the base folder the tests expect LocalStore to use on external storage.
	 */
	private final String sd = Environment.getExternalStorageDirectory() + "/Android/data/code/";

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void grant() {
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
	}

	@Test
	public void imsiAndProjectIdAreKeptOnSdcardAndInPrefs() {
		grant();
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("310260000000001");
		// The first read takes the IMSI from the telephony service and writes OIMSI.DAT. Later
		// reads prefer the file, so changing the subscriber id to 999 has no effect, but rewriting
		// the file does.
		assertEquals("310260000000001", LocalStore.getImsi(app));
		assertTrue(new File(sd + "OIMSI.DAT").exists());
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("999");
		assertEquals("310260000000001", LocalStore.getImsi(app));
		LocalStore.writeEncryptedFile(app, "310260000000002", sd + "OIMSI.DAT");
		assertEquals("310260000000002", LocalStore.getImsi(app));

		// The manifest gives 1088, which is stored in preferences under "projectID". A TWPID.DAT
		// file in the package's folder overrides it.
		assertEquals("1088", LocalStore.getProjectIdFromManifest(app));
		assertEquals("1088", LocalStore.getProjectId(app));
		assertEquals("1088", LocalStore.getEncryptedPref(app, "projectID"));
		LocalStore.writeEncryptedFile(app, "2000", sd + app.getPackageName() + "/TWPID.DAT");
		assertEquals("2000", LocalStore.getProjectId(app));
	}

	@Test
	public void contactsAutoLoginPrefsFilesAndRequestGate() throws Exception {
		// Without permissions, contact info comes back with an empty conId, file writes return
		// false and reads return null.
		assertEquals("", LocalStore.getContactsInfo(app).conId);
		String file = sd + "f.dat";
		assertFalse(LocalStore.writeEncryptedFile(app, "secret", file));
		assertNull(LocalStore.readEncryptedFile(app, file));
		grant();
		ContactInfo info = new ContactInfo();
		info.contactType = "email";
		info.firstName = "Ann";
		info.conId = "ann@x.org";
		LocalStore.saveContactsInfo(app, info);
		ContactInfo back = LocalStore.getContactsInfo(app);
		assertEquals("email Ann ann@x.org", back.contactType + " " + back.firstName + " " + back.conId);

		// Auto-login defaults to true.
		assertTrue(LocalStore.isAutoLogin(app));
		LocalStore.setAutoLogin(app, false);
		assertFalse(LocalStore.isAutoLogin(app));

		LocalStore.putEncryptedPref(app, "k", "value1");
		// A blank value does not overwrite the stored one. The raw preference is non-empty and
		// does not hold the plain text.
		LocalStore.putEncryptedPref(app, "k", "  ");
		assertEquals("value1", LocalStore.getEncryptedPref(app, "k"));
		String raw = app.getSharedPreferences("cmge_ondq", Context.MODE_PRIVATE).getString("k", "");
		assertFalse(raw.isEmpty() || raw.contains("value1"));

		// Empty content is refused. The file bytes are read as ISO-8859-1 so that every byte maps
		// to a character before checking that the plain text is absent.
		assertFalse(LocalStore.writeEncryptedFile(app, "", file));
		assertTrue(LocalStore.writeEncryptedFile(app, "secret", file));
		assertFalse(new String(Files.readAllBytes(new File(file).toPath()), "ISO-8859-1").contains("secret"));
		assertEquals("secret", LocalStore.readEncryptedFile(app, file));

		// The first request is allowed, and one made straight after is not.
		assertTrue(LocalStore.allowRequest());
		assertFalse(LocalStore.allowRequest());
	}
}
