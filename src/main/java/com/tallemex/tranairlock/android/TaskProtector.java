/*
 * Service that polls the front task every INTERVAL ms and opens MainMenuActivity when an app that
 * is restricted in the config's first group is in front. Each start command runs startProtection:
 * it drops the cached config, reads it again, works out allowedAppSelected, and schedules the
 * timer task once. On every tick, hideApps runs on the timer thread using the cached config.
 * Errors while reading the config are toasted through handler and stop the service.
 */
package com.tallemex.tranairlock.android;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TaskProtector extends Service {
	/**
	 * Holds the single polling task for the life of the service and is cancelled in onDestroy.
	 */
	private Timer timer = new Timer();
	/**
	 * Polling period in milliseconds: at 200 the front task is checked five times a second.
	 */
	private long INTERVAL = 200;
	private ConfigHelper mHelper = null;
	private ActivityManager am = null;
	private PackageManager pm = null;
	/**
	 * True when restriction and sandbox are both on and the group has at least one installed
	 * unrestricted app. It is passed to MainMenuActivity as the auto-launch-sandbox extra.
	 */
	private boolean allowedAppSelected = false;
	/**
	 * Package last blocked, or "" if none. It is sent to the login screen and cleared once neither
	 * the base nor the top package of the front task matches it.
	 */
	private String mostRecentlyBlocked = "";
	private TimerTask myTimerTask;
	// Created on the main thread, so errors found on the timer thread are shown from there.
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Only checks that some home activity resolves; if none does, it reports the error and stops.
	 */
	public void onCreate() {
		super.onCreate();

		am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		pm = getPackageManager();
		
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);

		List<ResolveInfo> homeActivities = pm.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if (homeActivities.size() == 0) {
			Toast.makeText(this, R.string.Error_Unknown_Home_Package_Name, Toast.LENGTH_LONG).show();
			stopSelf();
		}

	}

	/**
	 * Every start, including the restart from SelectAppsActivity, runs startProtection again.
	 * START_STICKY asks the system to recreate the service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		startProtection();

		return START_STICKY;
	}

	private void startProtection() {
		// Clearing the cache makes readConfig read the file, so changes saved by other screens
		// take effect here. hideApps keeps using the cached copy after that.
		if (null != mHelper) {
			mHelper.setConfig(null);
		}
		ConfigHelper.Config config = readConfig();
		ConfigHelper.Group group = null;
		
		if (config != null) {
			group = config.getGroups().get(0);

		}
		allowedAppSelected = false;
		if ((config != null) && (config.isRestricted()) && (config.isSandboxEnabled()) && (null != group)) {
			// Stops at the first installed unrestricted app. Packages that aren't installed throw
			// NameNotFoundException and are skipped.
			for (Enumeration<ConfigHelper.App> iterator=group.getApps();iterator.hasMoreElements();) {
				ConfigHelper.App app = iterator.nextElement();
				try {
					pm.getApplicationInfo(app.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					continue;
				}
				if (!app.isRestricted()) {
					allowedAppSelected = true;
					break;
				}
			}
		}
		// Keeps repeated start commands from scheduling a second task. With a delay of 0, the
		// first check runs right away.
		if (myTimerTask == null) {
			myTimerTask = new TimerTask() {
				public void run() {
					hideApps();
				}
			};
			timer.scheduleAtFixedRate(myTimerTask, 0, INTERVAL);
		}
	}

	/**
	 * Same caching as in SelectAppsActivity, but a failure also stops the service. It runs on the
	 * timer thread, so errors are shown through handler.
	 */
	private ConfigHelper.Config readConfig() {
		ConfigHelper.Config config = null;
		if (null == mHelper) {
			mHelper = new ConfigHelper(this);
		}
		config = mHelper.getConfig();
		if (null == config) {
			try {
				config = mHelper.read();
			} catch (ConfigHelper.ConfigException e) {
				config = null;
				showError(R.string.Error_Config_File_Is_Corrupt);
				stopSelf();
			} catch (IOException e) {
				config = null;
				showError(R.string.Error_Config_File_Is_Not_Accessible);
				stopSelf();
			} catch (ParseException e) {
				config = null;
				showError(R.string.Error_Config_File_Is_Corrupt);
				stopSelf();
			}
		}
		return config;
	}

	private void showError(final int resId) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(TaskProtector.this, resId, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void hideApps() {
		Intent watchdog = new Intent(getApplicationContext(), Watchdog.class);
		// Comes before every early return, so it is requested on every tick whatever the config
		// says.
		startService(watchdog);

		ConfigHelper.Config config = readConfig();
		ConfigHelper.Group group = null;

		if (config != null) {
			group = config.getGroups().get(0);
			if (!config.isRestricted()) {
				mostRecentlyBlocked = "";
				return;
			}

			// Tasks hidden from Recents are included too. Only the newest entry is used.
			List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(10, ActivityManager.RECENT_WITH_EXCLUDED);
			// With no recent task and an allowed app available, the login screen is shown with the
			// sandbox.
			if (0 == recentTasks.size()) {
				mostRecentlyBlocked = "";
				if ((config.isSandboxEnabled()) && (allowedAppSelected)) {
					showLogIn(true);
				}
				return;
			}
			ActivityManager.RecentTaskInfo mostRecentTask = recentTasks.get(0);
			// A recent task id of -1 means the task isn't running, so nothing is in front to
			// block.
			if (mostRecentTask.id == -1) {
				mostRecentlyBlocked = "";
				return;
			}
			Intent intent = mostRecentTask.baseIntent;
			String originalPackageName = intent.getComponent().getPackageName();
			if (originalPackageName == null) {
				mostRecentlyBlocked = "";
				return;
			}

			// The running task with the same id gives the top activity's package, which can differ
			// from the package of the task's base intent. If no running task matches,
			// topPackageName stays "".
			List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(100);
			ActivityManager.RunningTaskInfo runningTask = null;
			for (int i = 0; i < runningTasks.size(); i++) {
				runningTask = runningTasks.get(i);
				if (runningTask.id == mostRecentTask.id)
					break;
				runningTask = null;
			}
			String topPackageName = "";
			if (null != runningTask) {
				topPackageName = runningTask.topActivity.getPackageName();
			}
			// When this app's own package is on top, the blocked state is left unchanged.
			if (topPackageName.equalsIgnoreCase(getString(R.string.package_prefix))) {
				return;
			}
			// For example, if "a.b" was blocked and the front task now shows only "c.d", the
			// record is cleared.
			if (!originalPackageName.equalsIgnoreCase(mostRecentlyBlocked) && !topPackageName.equalsIgnoreCase(mostRecentlyBlocked)) {
				mostRecentlyBlocked = "";
			}
			// Uses the same exclusion list as the adapter in SelectAppsActivity, so the listed
			// apps are never blocked.
			for (Enumeration<ConfigHelper.App> iterator=group.getApps();iterator.hasMoreElements();) {
				ConfigHelper.App app = iterator.nextElement();
				if (app.getPackageName().equals("com.google.android.apps.maps") || app.getPackageName().equals("org.jtb.alogcat") || app.getPackageName().contains("local")
						|| app.getDisplayName().contains("Navigation") || app.getDisplayName().contains("Tran") || app.getDisplayName().contains("Map") || app.getDisplayName().contains("Places")
						|| app.getDisplayName().contains("Latitude") || app.getDisplayName().contains("Local") || app.getDisplayName().contains("Search") || app.getDisplayName().contains("aLogcat"))
					continue;
				try {

					String name = app.getPackageName();
					pm.getApplicationInfo(name, 0);
					// The first group app matching the base or the top package decides the result:
					// a restricted one is recorded and sent to the login screen, an unrestricted
					// one clears the record. Apps not in the group match nothing, and the tick
					// ends with no action.
					if (originalPackageName.equalsIgnoreCase(name) || topPackageName.equalsIgnoreCase(name)) {
						if (app.isRestricted()) {
							mostRecentlyBlocked = name;
							showLogIn(allowedAppSelected);
							return;
						} else {
							mostRecentlyBlocked = "";
						}
						return;
					}

				} catch (PackageManager.NameNotFoundException e) {
					// app not installed: check the next one
				}
			}
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service. Both extras are keyed
	 * by the package_prefix string followed by the extra's name.
	 */
	private void showLogIn(boolean showSandbox) {
			Intent intent = new Intent(this, MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(getString(R.string.package_prefix) + getString(R.string.automatically_launch_sandbox), showSandbox);
			intent.putExtra(getString(R.string.package_prefix) + getString(R.string.most_recently_blocked), mostRecentlyBlocked);
			startActivity(intent);
	}

	public void onDestroy() {
		super.onDestroy();
		// A cancelled Timer can't schedule again; a new service instance creates its own.
		timer.cancel();
		mostRecentlyBlocked = "";
	}
}
