/*
 * Lets the user choose which launchable apps are restricted, by checking them in a list backed by
 * the first group of the config. onCreate wires the list and starts AppsLoader, which reads the
 * config on a background thread, keeps its first group in mGroup, and builds the adapter from
 * launcher activities sorted by label. The adapter and the click listener then add apps to mGroup
 * or remove them. The Back key writes the config and restarts TaskProtector when restriction is
 * on. mGroup is only set once the loader has read the config; the adapter that uses it is attached
 * after that.
 */
package com.tallemex.tranairlock.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectAppsActivity extends NotificationBarActivity implements View.OnKeyListener {
	/**
	 * Created lazily by readConfig; Back writes whatever config readConfig returns from this
	 * helper.
	 */
	private ConfigHelper mHelper = null;
	/**
	 * First group of the config, set by the loader before the adapter exists; rows and clicks add
	 * apps to it or remove them.
	 */
	private ConfigHelper.Group mGroup;
	private ListView mList;
	private PackageManager mPackageManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, since a window feature can't be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.installed_apps_list);
		// These status views are fields of the parent activity, looked up once the layout is set.
		airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
		btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);
		mList = (ListView) findViewById(android.R.id.list);
		mList.setTextFilterEnabled(true);
		mList.setOnItemClickListener(new ClickListener());
		// Lets onKey see Back while the list has focus.
		mList.setOnKeyListener(this);
		mPackageManager = getPackageManager();
		AppsLoader loader = new AppsLoader();
		// The activity is passed as args[0] so the loader can use it for toasts and for the
		// adapter.
		loader.execute(this);
	}

	/**
	 * Reuses the config cached in mHelper and reads the file only when nothing is cached. On any
	 * read failure it shows a toast on the UI thread, as the loader calls this too, and returns null.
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
			} catch (IOException e) {
				config = null;
				showError(R.string.Error_Config_File_Is_Not_Accessible);
			} catch (ParseException e) {
				config = null;
				showError(R.string.Error_Config_File_Is_Corrupt);
			}
		}
		return config;
	}

	/**
	 * Posts to the UI thread, because readConfig also runs on the loader's background thread.
	 */
	private void showError(final int resId) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SelectAppsActivity.this, resId, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Only Back key-down is handled; other keys return false so the list keeps its default
	 * behaviour. If the config can't be read, the screen closes with RESULT_OK and nothing is
	 * written. A write error gives RESULT_CANCELED. After a write with restriction on,
	 * TaskProtector is stopped and started, which makes its startProtection drop its cached config
	 * and read the file again.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				ConfigHelper.Config config = readConfig();
				boolean rslt = true;
				try {
					if (null == config) {
						setResult(RESULT_OK);
						finish();
						return rslt;
					}
					mHelper.write(config);
					if (config.isRestricted()) {
						stopService(new Intent(this, TaskProtector.class));
						startService(new Intent(this, TaskProtector.class));
					}
				} catch (ConfigHelper.ConfigException e) {
					rslt = false;
					Toast.makeText(this, R.string.Error_Config_File_Is_Corrupt, Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					rslt = false;
					Toast.makeText(this, R.string.Error_Config_File_Is_Corrupt, Toast.LENGTH_LONG).show();
				} finally {
					setResult(rslt ? RESULT_OK : RESULT_CANCELED);
					finish();
				}
				return rslt;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Any pause ends this screen, so reopening it builds a new list from the config.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * The layout resource id is 0 because getView inflates its own rows.
	 */
	private class AppListAdapter extends ArrayAdapter<ConfigHelper.App> {
		LayoutInflater mInflater;
		PackageManager mPackageManager;

		public AppListAdapter(Activity context, ArrayList<ConfigHelper.App> apps) {
			super(context, 0, apps);
			mInflater = context.getLayoutInflater();
			mPackageManager = context.getPackageManager();

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConfigHelper.App app = getItem(position);
			View view;
			// Reuses a recycled row when there is one, and inflates a new row only otherwise.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.select_apps_item, parent, false);
			} else {
				view = convertView;
			}
			ImageView image = (ImageView) view.findViewById(R.id.app_icon);
			CheckedTextView checkBox = (CheckedTextView) view.findViewById(R.id.app_name);
			image.setImageDrawable(app.getInfo().loadIcon(mPackageManager));
			checkBox.setText(app.getDisplayName());
			// An app checked, or drawn while not excluded, is restricted, so a restricted app missing
			// from the group was unchecked by the user and stays out of it.
			if (app.isRestricted() && mGroup.getApp(app.getPackageName(), app.getDisplayName()) == null) {
				checkBox.setChecked(false);
				return view;
			}
			// Keep this exclusion list the same as the one in TaskProtector.hideApps. Apps it
			// matches stay unchecked unless the user checks them. Every other app is checked and
			// restricted when its row is drawn, unless the user unchecked it.
			if (app.getPackageName().equals("com.google.android.apps.maps") || app.getPackageName().equals("org.jtb.alogcat") || app.getPackageName().contains("local")
					|| app.getDisplayName().contains("Navigation") || app.getDisplayName().contains("Tran") || app.getDisplayName().contains("Map") || app.getDisplayName().contains("Places")
					|| app.getDisplayName().contains("Latitude") || app.getDisplayName().contains("Local") || app.getDisplayName().contains("Search") || app.getDisplayName().contains("aLogcat")) {
				Log.i(TAG, "navigation excluded");
				checkBox.setChecked(app.isRestricted());
			} else {
				checkBox.setChecked(true);
				app.setRestricted(true);
			}
			// Reached by every row that passes the first check, so apps on the exclusion list
			// enter the group too, with their restricted flag unchanged. For example, an
			// unrestricted app whose label contains "Map" is drawn unchecked and stored as
			// allowed, while an app labelled "Calculator" is drawn checked and stored as
			// restricted.
			mGroup.setApp(app);
			return view;
		}
	}

	/**
	 * Runs the config read and the package query off the UI thread and hands the adapter to
	 * onPostExecute.
	 */
	private final class AppsLoader extends AsyncTask<SelectAppsActivity, String, AppListAdapter> {
		private SelectAppsActivity mActivity;
		private boolean mError = false;

		@Override
		protected AppListAdapter doInBackground(SelectAppsActivity... args) {
			// Replaces the value set in onPreExecute, which runs first.
			mActivity = args[0];
			ConfigHelper.Config config = readConfig();
			if (null == config) {
				mError = true;
				// The message is shown by onProgressUpdate. The null result then makes
				// onPostExecute set no adapter, so the list stays empty.
				publishProgress(mActivity.getString(R.string.Error_Could_Not_Load_Restriced_Apps_From_Config_File));
				return null;
			}
			mGroup = config.getGroups().get(0);
			// Matches each launcher activity, so an app with several launcher entries shows up
			// once for each.
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			final List<ResolveInfo> list = mPackageManager.queryIntentActivities(mainIntent, 0);
			Collections.sort(list, new ResolveInfo.DisplayNameComparator(mPackageManager));
			final ArrayList<ConfigHelper.App> apps = new ArrayList<ConfigHelper.App>(list.size());
			for (ResolveInfo inf : list) {
				ConfigHelper.App app = ConfigHelper.App.Create(mPackageManager, inf);
				// Leaves out the app whose package name matches the package_prefix string,
				// ignoring case.
				if (!app.getPackageName().equalsIgnoreCase(getString(R.string.package_prefix))) {
					apps.add(app);
				}
			}
			return new AppListAdapter(mActivity, apps);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, which then overwrites mActivity.
			mActivity = (SelectAppsActivity) SelectAppsActivity.this.getParent();
			SelectAppsActivity.this.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected void onProgressUpdate(String... args) {
			// mError is only set when loading fails, so this toast shows just that message, once.
			if (mError) {
				Toast.makeText(mActivity, args[0], Toast.LENGTH_LONG).show();
				mActivity.setProgressBarVisibility(false);
				mError = false;
			}
		}

		@Override
		protected void onPostExecute(AppListAdapter result) {
			mList.setAdapter(result);
			SelectAppsActivity.this.setProgressBarIndeterminateVisibility(false);
		}
	}

	public void onClick(View v) {
	}

	/**
	 * Flips the row's check mark and updates mGroup to match. Checking an app marks it restricted
	 * and stores it. Unchecking an app removes it from the group but leaves its restricted flag
	 * set, so the first check in getView keeps it unchecked when the row is drawn again.
	 */
	private class ClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> list, View view, int position, long id) {
			boolean currentState;
			CheckedTextView checkBox = (CheckedTextView) view.findViewById(R.id.app_name);
			currentState = checkBox.isChecked();
			checkBox.setChecked(!currentState);
			currentState = !currentState;
			ConfigHelper.App app = (ConfigHelper.App) mList.getAdapter().getItem(position);
			if (currentState) {
				app.setRestricted(true);
				mGroup.setApp(app);
			} else {
				mGroup.removeApp(app.getPackageName(), app.getDisplayName());
			}
		}
	}
}
