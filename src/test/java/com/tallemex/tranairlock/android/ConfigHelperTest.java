/*
 * Checks ConfigHelper's round trip through config.xml in the app's private files directory. The
 * first read on an empty directory must seed the file. A write followed by a read with a fresh
 * helper must give back every setting. A failed write must leave the earlier file readable.
 * Malformed content must surface as ConfigException. A files directory that holds only other files
 * must give FileNotFoundException instead of being seeded.
 */
package com.tallemex.tranairlock.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void seedsFromRawOnEmptyFilesDir() throws Exception {
		// The seeding test depends on each test starting with no files, which the Robolectric
		// runner provides per test.
		assertEquals(0, context.fileList().length);
		ConfigHelper.Config config = new ConfigHelper(context).read();
		assertTrue(config.isRestricted());
		assertTrue(config.isAutoStartEnabled());
		assertEquals(1, config.getGroups().size());
		assertEquals("config.xml", context.fileList()[0]);
	}

	@Test
	public void writesAndReadsBackEverySetting() throws Exception {
		ConfigHelper.Config config = new ConfigHelper(context).read();
		config.setAdminPassword("secret");
		config.setInitialUse(false);
		config.setRestriction(false);
		config.setAutoStart(false);
		config.enableSandbox(true);
		config.setFailedAuthenticationCount(3);
		// Truncates to whole minutes so the Date has no milliseconds to lose, e.g. 10:15:42.917
		// becomes 10:15:00.000; the equality check after reading back relies on this.
		Date time = new Date((System.currentTimeMillis() / 60000) * 60000);
		config.setFailedAuthenticationTime(time);
		ConfigHelper.Group second = new ConfigHelper.Group();
		second.setName("second");
		second.setRestricted(true);
		// Mail goes into the default group and Maps into the second one, so the checks after the
		// read can show that each app stays in its own group and does not leak into the other.
		config.getGroups().get(0).setApp(TestSupport.app("com.example.mail", "Mail", true));
		second.setApp(TestSupport.app("com.example.maps", "Maps", false));
		config.getGroups().add(second);
		new ConfigHelper(context).write(config);

		ConfigHelper.Config read = new ConfigHelper(context).read();
		assertEquals("secret", read.getAdminPassword());
		assertFalse(read.isInitialUse());
		assertFalse(read.isRestricted());
		assertFalse(read.isAutoStartEnabled());
		assertTrue(read.isSandboxEnabled());
		assertEquals(3, read.getFailedAuthenticationCount());
		assertEquals(time, read.getFailedAuthenticationTime());
		ArrayList<ConfigHelper.Group> groups = read.getGroups();
		assertEquals(2, groups.size());
		assertTrue(groups.get(0).isDefault());
		assertTrue(groups.get(0).getApp("com.example.mail", "Mail").isRestricted());
		assertNull(groups.get(0).getApp("com.example.maps", "Maps"));
		assertEquals("second", groups.get(1).getName());
		assertTrue(groups.get(1).isRestricted());
		assertFalse(groups.get(1).getApp("com.example.maps", "Maps").isRestricted());
	}

	@Test
	public void failedWriteKeepsTheFile() throws Exception {
		ConfigHelper.Config config = new ConfigHelper(context).read();
		// Null groups make write throw. The catch block then reads the file again to prove the
		// single seeded group from the earlier read is still on disk.
		config.setGroups(null);
		try {
			new ConfigHelper(context).write(config);
			fail();
		} catch (ConfigHelper.ConfigException e) {
			assertEquals(1, new ConfigHelper(context).read().getGroups().size());
		}
	}

	@Test
	public void failedLoginTimeReadsBackUnderAnotherLocale() throws Exception {
		Locale locale = Locale.getDefault();
		try {
			// The write happens under the German default locale and the read under the US one. The
			// time must therefore come back unchanged whatever locale-dependent formatting is in
			// effect.
			Locale.setDefault(Locale.GERMANY);
			ConfigHelper.Config config = new ConfigHelper(context).read();
			Date time = new Date((System.currentTimeMillis() / 1000) * 1000);
			config.setFailedAuthenticationTime(time);
			new ConfigHelper(context).write(config);
			Locale.setDefault(Locale.US);
			assertEquals(time, new ConfigHelper(context).read().getFailedAuthenticationTime());
		} finally {
			// The default locale is JVM-wide, so it is restored even when an assertion fails,
			// which keeps other tests from seeing a foreign locale.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void reportsCorruptAndUnreadableFiles() throws Exception {
		// The first input has a closing tag that doesn't match (not well-formed XML). The second
		// is well-formed but puts app directly under config. Both must raise ConfigException with
		// a message.
		for (String xml : new String[] { "<config><groups></group></config>", "<config><app package=\"a\"/></config>" }) {
			TestSupport.writeConfig(xml);
			try {
				new ConfigHelper(context).read();
				fail(xml);
			} catch (ConfigHelper.ConfigException e) {
				assertNotNull(e.getMessage());
			}
		}
		// Removes the config and leaves another file behind, so the directory is no longer empty
		// and read must throw rather than seed a new config.xml.
		context.deleteFile("config.xml");
		context.openFileOutput("other", Context.MODE_PRIVATE).close();
		try {
			new ConfigHelper(context).read();
			fail();
		} catch (FileNotFoundException e) {
			// only an empty files dir is seeded
		}
	}
}
