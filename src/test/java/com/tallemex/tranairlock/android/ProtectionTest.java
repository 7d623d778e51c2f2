/*
 * Starts the boot receiver, TaskProtector and Watchdog the way the system would, and reads their
 * effects from the shadow application's queues of started activities and services. configure
 * writes the settings through ConfigHelper. mailInFront fakes a home app plus a Mail task that is
 * both recent and running, then creates TaskProtector. runFor delivers start commands, waits real
 * time and destroys the service. Counts are checked against ranges because Thread.sleep lets
 * wall-clock time pass instead of stepping the looper clock.
 */
package com.tallemex.tranairlock.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Auto start, protection and watchdog, started as the system starts them. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<? extends Service> service;

	@After
	public void stopService() {
		if (service != null)
			service.destroy();
	}

	private void configure(boolean autoStart, boolean mailRestricted) throws Exception {
		ConfigHelper helper = new ConfigHelper(app);
		ConfigHelper.Config config = helper.read();
		config.setAutoStart(autoStart);
		config.getGroups().get(0).setApp(TestSupport.app("com.example.mail", "Mail", mailRestricted));
		helper.write(config);
	}

	/**
	 * Each start command uses its loop index as startId. Sending several lets a test show that
	 * extra starts don't multiply the work done per interval.
	 */
	private void runFor(long millis, int startCommands) throws Exception {
		for (int i = 0; i < startCommands; i++)
			service.startCommand(0, i);
		Thread.sleep(millis);
		service.destroy();
		service = null;
	}

	/**
	 * Drains the whole started-activity queue, so a second call only sees activities started after
	 * the first. Every matching login must carry NEW_TASK and name Mail under the extra whose key
	 * joins two string resources.
	 */
	private int started(String className) {
		int count = 0;
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;)
			if (intent.getComponent().getClassName().endsWith(className)) {
				assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
				assertEquals("com.example.mail", intent.getStringExtra(
						app.getString(R.string.package_prefix) + app.getString(R.string.most_recently_blocked)));
				count++;
			}
		return count;
	}

	/**
	 * Also drains its queue; only intents whose component class equals the given class's full name
	 * are counted.
	 */
	private int startedServices(Class<?> serviceClass) {
		int count = 0;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			if (intent.getComponent().getClassName().equals(serviceClass.getName()))
				count++;
		return count;
	}

	private void mailInFront(boolean restricted) throws Exception {
		configure(true, restricted);
		TestSupport.installApp("com.example.home", "Home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
		TestSupport.installApp("com.example.mail", "Mail", Intent.CATEGORY_LAUNCHER);
		// The recent and the running task share id 7 and the Mail component, so the two records
		// describe the same task with Mail on top.
		ActivityManager.RecentTaskInfo recent = new ActivityManager.RecentTaskInfo();
		recent.id = 7;
		recent.baseIntent = new Intent().setComponent(new ComponentName("com.example.mail", "com.example.mail.Main"));
		ActivityManager.RunningTaskInfo running = new ActivityManager.RunningTaskInfo();
		running.id = 7;
		running.topActivity = recent.baseIntent.getComponent();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setRecentTasks(Collections.singletonList(recent));
		shadowOf(am).setTasks(Collections.singletonList(running));
		// Only create is called here; onStartCommand arrives later through runFor.
		service = Robolectric.buildService(TaskProtector.class).create();
	}

	@Test
	public void bootWithAutoStartStartsProtectionAndMainMenu() throws Exception {
		configure(true, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the work the boot broadcast posted to the main looper before the queues are
		// inspected.
		TestSupport.idle(0);
		assertEquals(TaskProtector.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void bootWithoutAutoStartStartsNothing() throws Exception {
		configure(false, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idle(0);
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void restrictedAppInFrontOpensTheLoginOncePerInterval() throws Exception {
		mailInFront(true);
		runFor(500, 1);
		// One start command and 500 ms must already give at least two logins and two Watchdog
		// starts, so the check repeats rather than firing once.
		assertTrue(started("MainMenuActivity") >= 2);
		assertTrue(startedServices(Watchdog.class) >= 2);

		mailInFront(true);
		runFor(1000, 5);
		int logins = started("MainMenuActivity");
		// Five start commands over 1000 ms must still give between 3 and 10 logins, e.g. one per
		// interval of roughly 100 to 300 ms, not five times that.
		assertTrue(logins + " logins in 1 s", logins >= 3 && logins <= 10);
	}

	@Test
	public void unrestrictedAppInFrontStaysOpen() throws Exception {
		mailInFront(false);
		runFor(500, 1);
		assertEquals(0, started("MainMenuActivity"));
	}

	@Test
	public void unreadableConfigKeepsTheTimerRunning() throws Exception {
		TestSupport.installApp("com.example.home", "Home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
		// The malformed config is written after Home is installed and before the service is
		// created, so the service meets it on its first read.
		TestSupport.writeCorruptConfig();
		service = Robolectric.buildService(TaskProtector.class).create();
		runFor(500, 1);
		// Watchdog keeps being started even though the config can't be read. The error toast is
		// checked only after idle(0) runs the main-looper work that shows it.
		assertTrue(startedServices(Watchdog.class) >= 2);
		TestSupport.idle(0);
		assertEquals(app.getString(R.string.Error_Config_File_Is_Corrupt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void watchdogRestartsProtectionWithOneTimer() throws Exception {
		// Two start commands on Watchdog must still give only 3 to 10 TaskProtector starts in 1 s;
		// a second timer would push the count up.
		service = Robolectric.buildService(Watchdog.class).create();
		runFor(1000, 2);
		int starts = startedServices(TaskProtector.class);
		assertTrue(starts + " starts in 1 s", starts >= 3 && starts <= 10);
	}
}
