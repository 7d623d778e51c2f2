/*
 * Covers the main menu, configuration and app-selection screens from the user's side. Every check
 * is made against what ConfigHelper reads back from disk and against the intents queued on the
 * shadow application. The @Before method fixes the shared static screen state and installs two
 * launcher apps, Mail and Navigation, which the screens then list. enterPassword and password
 * together drive the login dialog with a wrong password or with the one the activity itself
 * computes.
 */
package com.tallemex.tranairlock.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.lang.reflect.Method;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void installApps() {
		// Makes AsyncTasks run inline on the calling thread, so any list or config they load is
		// ready once setup and idle return.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// These static fields outlive a test within the JVM, so they are reset here to keep one
		// test's screen type or restriction flag from reaching the next.
		TranAirActionParams.configurationScreenType = 0;
		TranAirActionParams.enableRestriction = false;
		TestSupport.installApp("com.example.mail", "Mail", Intent.CATEGORY_LAUNCHER);
		TestSupport.installApp("com.example.nav", "Navigation", Intent.CATEGORY_LAUNCHER);
	}

	@After
	public void resetExecutor() {
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * A new helper reads the file, so assertions see what was written to disk and not the
	 * activity's in-memory config.
	 */
	private ConfigHelper.Config saved() throws Exception {
		return new ConfigHelper(app).read();
	}

	private ConfigHelper.App savedApp(String packageName, String name) throws Exception {
		// Index 0 is the default group.
		return saved().getGroups().get(0).getApp(packageName, name);
	}

	/** Builds the configuration screen the way the last started intent asks for it. */
	private ConfigurationActivity openConfiguration() {
		// Drains the queue and keeps the last ConfigurationActivity intent. If there is none,
		// intent stays null and the activity is built with a null intent.
		Intent intent = null;
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;)
			if (next.getComponent().getClassName().equals(ConfigurationActivity.class.getName()))
				intent = next;
		ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class, intent).setup().get();
		TestSupport.idle(0);
		return activity;
	}

	private void enterPassword(MainMenuActivity activity, String password) {
		TestSupport.chooseAdvancedOption(activity, "Lockdown Setup");
		// The login dialog's view is the password field, and the positive button submits it.
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(login).getView()).setText(password);
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(0);
	}

	/**
	 * Calls the private calculatePassword by reflection, so the tests use whatever password the
	 * activity expects without reproducing how it is derived.
	 */
	private static String password(MainMenuActivity activity) throws Exception {
		Method calculate = MainMenuActivity.class.getDeclaredMethod("calculatePassword");
		calculate.setAccessible(true);
		return (String) calculate.invoke(activity);
	}

	@Test
	public void startAppLiftsTheLockUntilTheMainMenuResumes() throws Exception {
		// setup alone must start TaskProtector and switch the screen type to ENABLED_SETTINGS.
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		assertEquals(TaskProtector.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(TranAirActionParams.ENABLED_SETTINGS, TranAirActionParams.configurationScreenType);
		// Opening the configuration here also empties the started-activity queue, so the next
		// intents read are the ones the startapp click produces.
		openConfiguration();
		menu.get().findViewById(R.id.startapp).performClick();
		assertEquals("com.tallemex.tranair.android.MainActivity",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The second intent started by the click is a ConfigurationActivity that must finish at
		// once, after turning restriction off and stopping TaskProtector.
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertTrue(Robolectric.buildActivity(ConfigurationActivity.class, lock).setup().get().isFinishing());
		assertFalse(saved().isRestricted());
		assertEquals(TaskProtector.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// A pause and resume of the main menu must turn restriction back on, which the re-opened
		// configuration screen then saves.
		menu.pause().resume();
		openConfiguration();
		assertTrue(saved().isRestricted());
	}

	@Test
	public void startMapsOpensMaps() {
		MainMenuActivity activity = TestSupport.startMainMenu(null);
		// Clears the activities started during startup so the next one read comes from the click.
		shadowOf(app).clearNextStartedActivities();
		activity.findViewById(R.id.startmaps).performClick();
		assertEquals("com.google.android.maps.MapsActivity",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuKeyHeldOverTwoSecondsOpensAdvancedOptions() {
		MainMenuActivity activity = TestSupport.startMainMenu(null);
		// KeyEvent takes downTime, eventTime, action, code and repeat. Down is at 1000 ms; the
		// repeat at 2500 ms is 1500 ms in, so no dialog yet. The one at 3100 ms is 2100 ms in,
		// past two seconds, so the menu appears.
		activity.dispatchKeyEvent(new KeyEvent(0, 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0));
		activity.dispatchKeyEvent(new KeyEvent(0, 2500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 1));
		assertNull(ShadowDialog.getLatestDialog());
		activity.dispatchKeyEvent(new KeyEvent(0, 3100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 2));
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(3, items.getAdapter().getCount());
		assertEquals("Lockdown Setup", items.getAdapter().getItem(0).toString());
	}

	@Test
	public void wrongPasswordsAreCounted() throws Exception {
		MainMenuActivity activity = TestSupport.startMainMenu(null);
		// A wrong password raises the saved count to 1 and the toast reports 4 of 5 tries left. An
		// empty password counts as a failure too.
		enterPassword(activity, "wrong");
		assertEquals(1, saved().getFailedAuthenticationCount());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("4 of 5"));
		enterPassword(activity, "");
		assertEquals(2, saved().getFailedAuthenticationCount());

		// With the in-memory count at 4, one more failure leaves the saved count at 4 and records
		// a failure time, which starts a lockout.
		activity.mHelper.getConfig().setFailedAuthenticationCount(4);
		enterPassword(activity, "wrong");
		assertEquals(4, saved().getFailedAuthenticationCount());
		assertNotNull(saved().getFailedAuthenticationTime());

		shadowOf(app).clearNextStartedActivities();
		// During the lockout even the right password starts nothing. Moving the failure time 31
		// minutes into the past lets it open the configuration and clears both count and time.
		enterPassword(activity, password(activity));
		assertNull(shadowOf(app).getNextStartedActivity());
		activity.mHelper.getConfig().setFailedAuthenticationTime(new Date(System.currentTimeMillis() - 31 * 60000));
		enterPassword(activity, password(activity));
		assertEquals(ConfigurationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, saved().getFailedAuthenticationCount());
		assertNull(saved().getFailedAuthenticationTime());
	}

	@Test
	public void rightPasswordOpensConfiguration() throws Exception {
		MainMenuActivity activity = TestSupport.startMainMenu(null);
		shadowOf(app).clearNextStartedActivities();
		enterPassword(activity, password(activity));
		assertEquals(ConfigurationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// After a successful login the screen type is DISABLED_SETTINGS.
		assertEquals(TranAirActionParams.DISABLED_SETTINGS, TranAirActionParams.configurationScreenType);
	}

	@Test
	public void rightPasswordReopensTheBlockedApp() throws Exception {
		// The extra key is the one TaskProtector puts on its login intent. When the main menu is
		// started with it, the right password reopens that package instead of the configuration
		// screen.
		MainMenuActivity activity = TestSupport.startMainMenu(new Intent().putExtra(
				app.getString(R.string.package_prefix) + app.getString(R.string.most_recently_blocked), "com.example.mail"));
		shadowOf(app).clearNextStartedActivities();
		enterPassword(activity, password(activity));
		assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getPackage());
	}

	@Test
	public void aboutShowsNameVersionAndBuild() {
		MainMenuActivity activity = TestSupport.startMainMenu(null);
		TestSupport.chooseAdvancedOption(activity, "About");
		String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		// The About message has the form name (version - build).
		assertEquals(app.getString(R.string.app_name) + " (1.0 - 1.6.0010)", message);
	}

	@Test
	public void configurationScreenSavesEachChange() throws Exception {
		// The screen type must be set before the activity is built, because it is read during
		// setup.
		TranAirActionParams.configurationScreenType = TranAirActionParams.DISABLED_SETTINGS;
		ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
		TestSupport.idle(0);
		// Loading the list saves both launcher apps to the default group, Mail restricted and
		// Navigation not, and leaves this app out.
		assertTrue(savedApp("com.example.mail", "Mail").isRestricted());
		assertFalse(savedApp("com.example.nav", "Navigation").isRestricted());
		assertNull(savedApp(app.getPackageName(), app.getString(R.string.app_name)));

		ListView list = activity.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		// Three rows: one for the settings, then Mail and Navigation.
		assertEquals(3, list.getChildCount());
		list.getChildAt(0).findViewById(R.id.configure_auto_start).performClick();
		assertFalse(saved().isAutoStartEnabled());
		// Drains whatever the auto-start click queued, so the next check sees only the stop caused
		// by the restriction toggle.
		shadowOf(app).getNextStoppedService();
		list.getChildAt(0).findViewById(R.id.configure_restricted_apps).performClick();
		assertFalse(saved().isRestricted());
		assertNotNull(shadowOf(app).getNextStoppedService());
		list.getChildAt(1).findViewById(R.id.toggle_restriction).performClick();
		assertFalse(savedApp("com.example.mail", "Mail").isRestricted());
		// Tapping the name flips the row's toggle back on and saves that too, the reverse of the
		// toggle click just before.
		list.getChildAt(1).findViewById(R.id.app_name).performClick();
		assertTrue(((ToggleButton) list.getChildAt(1).findViewById(R.id.toggle_restriction)).isChecked());
		assertTrue(savedApp("com.example.mail", "Mail").isRestricted());

		list.getChildAt(0).findViewById(R.id.modify_restricted_apps_list_button).performClick();
		Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SelectAppsActivity.class.getName(), select.getComponent().getClassName());
		Object before = list.getAdapter();
		// A RESULT_OK from the selection screen must make the list rebuild with a new adapter, so
		// the check compares identities.
		shadowOf(activity).receiveResult(select, Activity.RESULT_OK, null);
		TestSupport.idle(0);
		assertNotSame(before, list.getAdapter());
	}

	@Test
	public void configurationListOutlivesUninstallAndUnreadableConfig() throws Exception {
		TranAirActionParams.configurationScreenType = TranAirActionParams.DISABLED_SETTINGS;
		ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
		TestSupport.idle(0);
		ListView list = activity.findViewById(android.R.id.list);
		// Mail is uninstalled after the list was built, yet row 1 still renders and the count
		// stays at 2, so the adapter works from the data it loaded earlier.
		shadowOf(app.getPackageManager()).removePackage("com.example.mail");
		assertNotNull(list.getAdapter().getView(1, null, list));
		assertEquals(2, list.getAdapter().getCount());

		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.modify_restricted_apps_list_button).performClick();
		// The config is corrupted before the selection result arrives, and the list must still
		// render its first row afterwards.
		TestSupport.writeCorruptConfig();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertNotNull(list.getAdapter().getView(0, null, list));
	}

	@Test
	public void corruptConfigIsReportedOnEveryScreen() throws Exception {
		TestSupport.writeCorruptConfig();
		// AsyncTasks run on threads without a looper here, as on a device, so the error path is
		// exercised the way it runs there.
		TestSupport.runTasksOnWorkerThreads();
		assertTrue(TestSupport.startMainMenu(null).isFinishing());
		String notLoaded = app.getString(R.string.Error_Could_Not_Load_Restriced_Apps_From_Config_File);
		// Both configuration screen types, and then the selection screen, must show the same
		// not-loaded toast. Resetting the toast between loops keeps an earlier toast from passing
		// a later check.
		for (int type : new int[] { TranAirActionParams.DISABLED_SETTINGS, TranAirActionParams.ENABLED_SETTINGS }) {
			TranAirActionParams.configurationScreenType = type;
			Robolectric.buildActivity(ConfigurationActivity.class).setup();
			TestSupport.idle(0);
			assertEquals(notLoaded, ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		Robolectric.buildActivity(SelectAppsActivity.class).setup();
		TestSupport.idle(0);
		assertEquals(notLoaded, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectAppsTapRemovesAndBackSaves() throws Exception {
		SelectAppsActivity activity = Robolectric.buildActivity(SelectAppsActivity.class).setup().get();
		TestSupport.idle(0);
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		// Tapping the first row (Mail) unchecks it. Back then finishes with RESULT_OK and saves,
		// leaving Mail out of the default group and Navigation in it.
		shadowOf(list).performItemClick(0);
		assertFalse(((CheckedTextView) list.getAdapter().getView(0, null, list).findViewById(R.id.app_name)).isChecked());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertNull(savedApp("com.example.mail", "Mail"));
		assertNotNull(savedApp("com.example.nav", "Navigation"));
	}
}
