package com.tallemex.tranairlock.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Plays the user and the launcher for the tests. */
final class TestSupport {
	static MainMenuActivity startMainMenu(Intent intent) {
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
		idle(200);
		return activity;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Long-presses advanced options and picks the context menu item with that title. */
	static AlertDialog chooseAdvancedOption(MainMenuActivity activity, String title) {
		activity.findViewById(R.id.advanced_options).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title))
				shadowOf(menu).clickOnItem(i);
		idle(0);
		return menu;
	}

	/** Installs an app with a launcher activity. */
	static void installLauncherApp(String packageName, String label) {
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = packageName;
		activity.name = packageName + ".Main";
		activity.applicationInfo = info.applicationInfo;
		activity.exported = true;
		info.activities = new ActivityInfo[] { activity };
		packageManager.installPackage(info);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
	}
}
