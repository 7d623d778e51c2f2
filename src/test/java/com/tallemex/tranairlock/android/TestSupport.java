/*
 * Helpers the screen tests share for starting the main menu, stepping the main looper, choosing
 * menu items, writing config.xml directly and installing fake apps in the shadow package manager.
 * Several helpers drain or step shared Robolectric state, so the order of calls in a test decides
 * what later assertions see. idle is the common way to let posted main-thread work finish before
 * checking results.
 */
package com.tallemex.tranairlock.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPackageManager;

/** Plays the user and the launcher for the tests. */
final class TestSupport {
	static MainMenuActivity startMainMenu(Intent intent) {
		// The intent may be null. The 200 ms idle lets startup work posted with short delays
		// finish.
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
		idle(200);
		return activity;
	}

	static void idle(long millis) {
		// Moves the paused main looper's clock forward and runs every task due by then; idle(0)
		// runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Long-presses advanced options and picks the context menu item with that title. */
	static AlertDialog chooseAdvancedOption(MainMenuActivity activity, String title) {
		activity.findViewById(R.id.advanced_options).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// Clicks every item whose title matches and does not stop at the first. If none matches,
		// nothing is clicked. The menu is returned so callers can check that no newer dialog
		// replaced it.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title))
				shadowOf(menu).clickOnItem(i);
		idle(0);
		return menu;
	}

	/** Runs each AsyncTask's background work on a thread of its own, without a looper, as a device does, and waits for it. */
	static void runTasksOnWorkerThreads() {
		// join makes each execute call finish before it returns, so tests stay in order while the
		// background work still runs off the main thread and without a looper. An interrupt is
		// rethrown unchecked because the executor cannot throw checked exceptions.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread worker = new Thread(task);
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
	}

	static void writeConfig(String xml) throws Exception {
		FileOutputStream fos = RuntimeEnvironment.getApplication().openFileOutput("config.xml", Context.MODE_PRIVATE);
		// Uses the platform default charset; the XML the tests pass is plain ASCII.
		fos.write(xml.getBytes());
		fos.close();
	}

	static void writeCorruptConfig() throws Exception {
		// The closing tag doesn't match the opening one, so no XML parser accepts the file.
		writeConfig("<config><groups></group></config>");
	}

	/** An app entry as config.xml holds it. */
	static ConfigHelper.App app(String packageName, String name, boolean restricted) {
		ConfigHelper.App app = new ConfigHelper.App();
		app.setPackageName(packageName);
		app.setDisplayName(name);
		app.setRestricted(restricted);
		return app;
	}

	/** Installs an app whose activity answers ACTION_MAIN in the given categories. */
	static void installApp(String packageName, String label, String... categories) {
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The activity is named packageName plus .Main; ProtectionTest's fake Mail task uses the
		// same name.
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		ActivityInfo activity = packageManager.addActivityIfNotPresent(component);
		// The label is set as nonLocalizedLabel and written back with addOrUpdateActivity, so
		// label lookups return it without a string resource.
		activity.nonLocalizedLabel = label;
		packageManager.addOrUpdateActivity(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		for (String category : categories)
			filter.addCategory(category);
		// Registering ACTION_MAIN with the categories lets launcher and home queries resolve the
		// app.
		packageManager.addIntentFilterForActivity(component, filter);
	}
}
