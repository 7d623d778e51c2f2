/*
 * Shows and edits the restriction settings held in a ConfigHelper config: a settings row with
 * auto-start, the restriction switch and a button to the app picker, then one row per app in the
 * config's first group with a toggle for its restricted flag. On create, the launcher apps are
 * written into that group with a flag chosen from their display names, and a background loader
 * then builds the list adapter from the group. Toggle clicks re-read the config, change it and
 * write it back, and the restriction switch also starts or stops TaskProtector. The first group is
 * held in mGroup and shared by reloadAllApps, the loader and the click handler.
 */
package com.tallemex.tranairlock.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tallemex.tranairlock.android.ConfigHelper.App;
import com.tallemex.tranairlock.android.ConfigHelper.Config;
import com.tallemex.tranairlock.android.ConfigHelper.ConfigException;
import com.tallemex.tranairlock.android.ConfigHelper.Group;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class ConfigurationActivity extends Activity implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int Change_Password = 1;
    private static final int Select_Apps = 2;

    private ConfigHelper mHelper = null;
    private PackageManager mPackageManager;
    private ListView mRestrictedApps;
    /**
     * First group of the config; set by reloadAllApps and by the loader, and stored back as group
     * 0 after each app toggle.
     */
    private Group mGroup;
    /*
     * On re-display of configuration activity, when finished() is not called (e.g. return from launched activity), we force
     * the parent activity to finish() itself. This holds the setting for that state.
     */
    private Boolean mStayInConfiguration = true;
    /**
     * Started in onCreate and replaced by a new loader after the app picker returns OK.
     */
    private RestrictedAppsLoader mAppLoader;
    /**
     * Bound in the adapter's row 0; onClick reads them, so they stay null until the settings row
     * has been shown.
     */
    private CheckedTextView mAutoStart;
    private CheckedTextView mConfigureApps;
    private TextView mModifyAppsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; it lets the loader show and hide the title-bar spinner.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.configuration_list);

        mRestrictedApps = (ListView) findViewById(android.R.id.list);

        mPackageManager = getPackageManager();

        // Runs on the UI thread before the loader starts, so the loader reads a group already
        // filled with launcher apps; it also creates mHelper through readConfig, which
        // onActivityResult relies on.
        reloadAllApps();

        mAppLoader = new RestrictedAppsLoader();
        mAppLoader.execute(this);

        // With ENABLED_SETTINGS, the requested restriction state is applied and the activity closes
        // without being used. The type is set to 600 so the next launch shows the screen.
        if (TranAirActionParams.configurationScreenType == TranAirActionParams.ENABLED_SETTINGS) {
            Config config = readConfig();
            if (config != null) {
                toggleRestrictApps(config, TranAirActionParams.enableRestriction);
            }
            // reset flag
            TranAirActionParams.configurationScreenType = 600;
            finish();
        }
    }

    /**
     * Fills group 0 with each launcher app except this package, setting its restricted flag from
     * the display name on every run, then saves the config. Needs a config with at least one
     * group, and does nothing if the config can't be read.
     */
    private void reloadAllApps() {
        Config config = readConfig();
        if (config == null) {
            return;
        }
        mGroup = config.getGroups().get(0);

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Flags 0 returns one ResolveInfo per launcher activity, so a package with two launcher
        // activities appears twice.
        List<ResolveInfo> pkgAppsList = mPackageManager.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo ri : pkgAppsList) {
            App app = App.Create(mPackageManager, ri);
            // exclude ourself
            if (!app.getPackageName().equalsIgnoreCase(getString(R.string.package_prefix))) {
                // The match is a case-sensitive substring test: "Maps" contains "Map" and stays
                // unrestricted, "Camera" matches none and is restricted. Both first branches give
                // false, so their order doesn't change the result.
                if (app.getDisplayName().contains("Navigation")) {
                    app.setRestricted(false);
                } else if (app.getDisplayName().contains("Tran") || app.getDisplayName().contains("Map")
                        || app.getDisplayName().contains("Places")) {
                    app.setRestricted(false);
                } else {
                    app.setRestricted(true);
                }
                mGroup.setApp(app);
            }
        }
        config.getGroups().set(0, mGroup);
        writeConfig(config);
    }

    /**
     * Used by the ENABLED_SETTINGS path in onCreate; the service is started or stopped even if the
     * write failed, since writeConfig only shows a toast.
     */
    public void toggleRestrictApps(Config config, boolean toggle) {
        config.setRestriction(toggle);
        writeConfig(config);
        enableTaskProtector(toggle);
    }

    @Override
    // NOTE: Multiple prompts are handled on this common callback.
    public void onClick(View aView) {
        // Read on each click through readConfig; on null no setting is changed and only a toast is
        // shown.
        Config config = readConfig();
        if (config == null) {
            Toast.makeText(ConfigurationActivity.this, R.string.Error_Config_File_Is_Corrupt, Toast.LENGTH_LONG).show();
        } else {
            switch (aView.getId()) {
            case R.id.configure_auto_start: {
                // The checkbox is flipped by hand, as a CheckedTextView does not toggle itself on
                // click; the new state is then stored in the config.
                boolean enabled = !mAutoStart.isChecked();
                mAutoStart.setChecked(enabled);
                config.setAutoStart(enabled);
                writeConfig(config);
            }
                break;
            case R.id.configure_restricted_apps: {
                boolean enabled = !mConfigureApps.isChecked();
                mConfigureApps.setChecked(enabled);
                config.setRestriction(enabled);
                writeConfig(config);
                // Keeps the service's running state equal to the switch: checked starts it,
                // unchecked stops it.
                enableTaskProtector(enabled);
            }
                break;
            case R.id.modify_restricted_apps_list_button:
                showSelectApps();
                break;
            case R.id.toggle_restriction:
            case R.id.app_name:
            case R.id.app_icon: {
                // The tag is the list position set in getView. Position 0 is the settings row, so
                // nothing happens there; position p maps to adapter item p - 1, e.g. a tap on row
                // 3 toggles item 2.
                Integer index = (Integer) aView.getTag();
                if (index == 0) {
                    break;
                }
                AppListAdapter adapter = (AppListAdapter) mRestrictedApps.getAdapter();
                App item = adapter.getItem(index - 1);
                item.setRestricted(!item.isRestricted());
                ToggleButton tb;
                if (aView instanceof ToggleButton) {
                    tb = (ToggleButton) aView;
                } else {
                    // Icon and name clicks find the toggle through their direct parent, so the
                    // restricted_app layout must keep all three under one parent.
                    View parent = (View) aView.getParent();
                    tb = (ToggleButton) parent.findViewById(R.id.toggle_restriction);
                }
                tb.setChecked(item.isRestricted());
                config.getGroups().set(0, mGroup);
                writeConfig(config);
                // The service is restarted only while restriction is on; when it is off the
                // service stays stopped.
                if (mConfigureApps.isChecked()) {
                    stopService(new Intent(ConfigurationActivity.this, TaskProtector.class));
                    startService(new Intent(ConfigurationActivity.this, TaskProtector.class));
                }
            }
                break;
            }
        }
    }

    /**
     * Both failures show the same corrupt-file toast and are not passed on, so callers carry on as
     * if the write succeeded.
     */
    private void writeConfig(Config config) {
        try {
            mHelper.write(config);
        } catch (ConfigException e) {
            Toast.makeText(ConfigurationActivity.this, R.string.Error_Config_File_Is_Corrupt, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(ConfigurationActivity.this, R.string.Error_Config_File_Is_Corrupt, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from the loader's background thread as well as from the UI thread.
     */
    private void enableTaskProtector(boolean currentState) {
        if (currentState) {
            startService(new Intent(this, TaskProtector.class));
        } else {
            stopService(new Intent(this, TaskProtector.class));
        }
    }

    private void showSelectApps() {
        // Marks the coming return from SelectAppsActivity so onPostResume keeps this screen open
        // instead of finishing.
        mStayInConfiguration = true;
        Intent intent = new Intent(ConfigurationActivity.this, SelectAppsActivity.class);
        startActivityForResult(intent, Select_Apps);
    }

    /**
     * The helper is created lazily and its cached config is reused. On a read failure a toast is
     * shown on the UI thread, as the loader calls this too, and null is returned, so callers must
     * check for null.
     */
    private Config readConfig() {
        if (mHelper == null) {
            mHelper = new ConfigHelper(ConfigurationActivity.this);
        }
        Config config = mHelper.getConfig();
        if (config == null) {
            try {
                // Reached when the helper holds no config, including after onActivityResult clears
                // it.
                config = mHelper.read();
            } catch (ConfigException e) {
                showError(R.string.Error_Config_File_Is_Corrupt);
                config = null;
            } catch (IOException e) {
                showError(R.string.Error_Config_File_Is_Not_Accessible);
                config = null;
            } catch (ParseException e) {
                showError(R.string.Error_Config_File_Is_Corrupt);
                config = null;
            }
        }
        return config;
    }

    private void showError(final int resId) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ConfigurationActivity.this, resId, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including a cancelled app picker, closes the configuration
        // screen.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        // mHelper is non-null here, as onCreate already called readConfig. Clearing its config
        // makes the next readConfig read the stored file again.
        mHelper.setConfig(null);
        switch (requestCode) {
        case Change_Password:
            Toast.makeText(ConfigurationActivity.this, R.string.password_updated, Toast.LENGTH_SHORT).show();
            break;
        case Select_Apps:
            // A fresh loader is needed because an AsyncTask instance runs only once; it rebuilds
            // the adapter from the re-read config.
            mAppLoader = new RestrictedAppsLoader();
            mAppLoader.execute(this);
            break;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag starts true, so the first resume just clears it; any later resume, such as
        // coming back from another app, finishes the activity unless showSelectApps set the flag
        // again first.
        if (!mStayInConfiguration) {
            finish();
        } else {
            mStayInConfiguration = false;
        }
    }

    /**
     * Position 0 is the settings row and position p shows item p - 1. The loader appends one blank
     * App after the sorted apps, so with apps A, B, C the list is A, B, C, blank with count 4;
     * rows 0 to 3 show settings, A, B, C, and the blank item is never shown.
     */
    private class AppListAdapter extends ArrayAdapter<App> {
        ConfigurationActivity mActivity;
        LayoutInflater mInflater;
        PackageManager mPackageManager;

        public AppListAdapter(final Activity aContext, ArrayList<App> values) {
            super(aContext, 0, values);
            mActivity = (ConfigurationActivity) aContext;
            mInflater = aContext.getLayoutInflater();
            mPackageManager = aContext.getPackageManager();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            // row 0 is the settings row, all others are app rows
            return position == 0 ? 0 : 1;
        }

        /**
         * Two view types let the ListView pass getView only a recycled view inflated for the same
         * row type, so row 0 never receives an app row layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Read on each bind through readConfig's cache.
            Config config = readConfig();

            View view = convertView;
            if (view == null) {
                if (position == 0) {
                    view = mInflater.inflate(R.layout.configuration, parent, false);
                } else {
                    view = mInflater.inflate(R.layout.restricted_app, parent, false);
                }
            }
            // Without a config the row is shown as it is, unbound.
            if (config == null) {
                Toast.makeText(mActivity, R.string.Error_Config_File_Is_Corrupt, Toast.LENGTH_LONG).show();
                return view;
            }

            if (position == 0) {
                // These views are also kept in activity fields for onClick; each bind of row 0
                // replaces them.
                mAutoStart = (CheckedTextView) view.findViewById(R.id.configure_auto_start);
                mAutoStart.setOnClickListener(mActivity);
                mAutoStart.setChecked(config.isAutoStartEnabled());
                mAutoStart.setEnabled(true);
                mModifyAppsList = (Button) view.findViewById(R.id.modify_restricted_apps_list_button);
                mModifyAppsList.setOnClickListener(mActivity);
                mConfigureApps = (CheckedTextView) view.findViewById(R.id.configure_restricted_apps);
                mConfigureApps.setOnClickListener(mActivity);
                mConfigureApps.setChecked(config.isRestricted());
                mConfigureApps.setEnabled(true);
            } else {
                App app = getItem(position - 1);
                ImageView image = (ImageView) view.findViewById(R.id.app_icon);
                TextView appName = (TextView) view.findViewById(R.id.app_name);

                ToggleButton tb = (ToggleButton) view.findViewById(R.id.toggle_restriction);
                image.setOnClickListener(mActivity);
                appName.setOnClickListener(mActivity);
                tb.setOnClickListener(mActivity);
                try {
                    // Only the icon needs the package info; a missing package throws
                    // NameNotFoundException.
                    ApplicationInfo info = mPackageManager.getApplicationInfo(app.getPackageName(), 0);
                    image.setImageDrawable(info.loadIcon(mPackageManager));
                } catch (PackageManager.NameNotFoundException e) {
                    // Application has been removed from the system. Remove it from the
                    // list and force the view to be recalculated (layout has changed).
                    remove(app);
                    parent.invalidate();
                    return view;
                }
                appName.setText(app.getDisplayName());
                tb.setChecked(app.isRestricted());
                // These position tags are what onClick reads to find the item to toggle.
                image.setTag(new Integer(position));
                appName.setTag(new Integer(position));
                tb.setTag(new Integer(position));
            }
            return view;
        }
    }

    /** loads restricted applications */
    private final class RestrictedAppsLoader extends AsyncTask<ConfigurationActivity, String, AppListAdapter> {
        /**
         * Set in doInBackground and used on the UI thread by onProgressUpdate.
         */
        private ConfigurationActivity mActivity;
        /**
         * Set in the background before publishProgress, so onProgressUpdate shows the message once
         * and clears the flag.
         */
        private boolean mError = false;

        @Override
        protected void onPostExecute(AppListAdapter result) {
            // The spinner is hidden either way; on null the previous adapter, if any, stays in
            // place.
            if (result == null) {
                setProgressBarIndeterminateVisibility(false);
            } else {
                setProgressBarIndeterminateVisibility(false);
                mRestrictedApps.setAdapter(result);
            }
        }

        @Override
        protected void onPreExecute() {
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (mError) {
                Toast.makeText(mActivity, values[0], Toast.LENGTH_LONG).show();
                mError = false;
            }
        }

        @Override
        protected AppListAdapter doInBackground(ConfigurationActivity... params) {
            mActivity = params[0];
            // Runs off the UI thread; readConfig posts its own error toast, and this path adds a
            // second message through publishProgress.
            Config config = readConfig();
            if (config != null) {
                mGroup = config.getGroups().get(0);
                final ArrayList<App> apps = new ArrayList<App>();
                // Apps whose package is no longer installed are skipped, so the list holds only
                // packages the PackageManager knows.
                for (Enumeration<App> sapps = mGroup.getApps(); sapps.hasMoreElements();) {
                    App app = sapps.nextElement();
                    try {
                        mPackageManager.getApplicationInfo(app.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        // Don't add app if we can't get package info
                        continue;
                    }
                    apps.add(app);
                }
                // Sorted by App's own ordering before the blank item is added, so the blank stays
                // last and out of sight.
                Collections.sort(apps);

                // add a dummy app for representing the settings row
                App settingsApp = new App();
                apps.add(settingsApp);

                // Brings the service in line with the stored restriction setting each time the
                // list loads.
                enableTaskProtector(config.isRestricted());

                return new AppListAdapter(mActivity, apps);
            } else {
                mError = true;
                publishProgress(mActivity.getString(R.string.Error_Could_Not_Load_Restriced_Apps_From_Config_File));
            }
            return null;
        }
    }
}
