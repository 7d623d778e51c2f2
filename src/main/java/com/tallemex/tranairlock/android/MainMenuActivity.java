/*
 * Main menu screen of the lock app: it lays out the menu, starts the TaskProtector service when
 * the stored configuration is restricted, and routes a hidden advanced-options context menu to a
 * password-guarded lockdown setup, an update check and an About box. Configuration is read lazily
 * through the inherited ConfigHelper and cached there; the cache is cleared on each resume and
 * each returning child activity, so edits made elsewhere are picked up. A correct admin password
 * either relaunches the app named in the launching intent or opens ConfigurationActivity. The
 * update path downloads an APK in a background task, shows its progress and hands the file to the
 * package installer.
 */
package com.tallemex.tranairlock.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tallemex.tranairlock.android.ConfigHelper.Config;
import com.tallemex.tranairlock.android.ConfigHelper.ConfigException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainMenuActivity extends NotificationBarActivity implements
		View.OnClickListener
{
	private static final String VERSION_NUMBER = "1.6.0010";

	/**
	 * Item ids for the advanced-options context menu; onContextItemSelected switches on these same
	 * values.
	 */
	private static final int LOCKDOWN_SETUP = (Menu.FIRST);
	private static final int UPDATE = (Menu.FIRST + 1);
	private static final int ABOUT = (Menu.FIRST + 2);

	/**
	 * Set in onCreate and after launching the main app; the next onResume consumes it to open
	 * ConfigurationActivity with restriction enabled, then clears it.
	 */
	private boolean lockDisabled;

	/**
	 * Track a held menu key: menuTime is the event time of the first press, or 0 when the key is
	 * up, and menuFired keeps the long-hold action to one run per hold.
	 */
	private boolean menuFired;
	private long menuTime;

	private View startAppView;
	private View startMapsView;

	private View advancedOptions;

	/**
	 * Set by checkUpdate from the update XML; DownloadFileAsync builds the APK file name from it,
	 * so a download must follow a successful check.
	 */
	private String latestVersion;

	private ProgressDialog mProgressDialog;
	private URL url;
	private String fileName;
	/**
	 * Directory the APK is written to and later opened from.
	 */
	private final File root = Environment.getExternalStorageDirectory();

	/**
	 * Only ever null in this class, and equalsIgnoreCase(null) returns false, so the home-package
	 * test in submitPassword never excludes a package.
	 */
	private String homePackageName = null;

	@Override
	public void onCreate( Bundle icicle )
	{
		// Window features must be requested before content is set, so this comes ahead of
		// super.onCreate and configureLayout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
                
		// The layout is inflated before any config work so the status views the superclass
		// runnables update already exist.
		configureLayout();		
		
		mPackageManager = getPackageManager();
                
		// A null config means readConfig has already shown an error and called finish.
		Config config = readConfig();
		if (config != null && config.isRestricted())
		{
			Intent service = new Intent(this, TaskProtector.class);
			startService(service);
		}
                // Makes the first onResume open the configuration screen.
                lockDisabled = true;
                PackageInfo pinfo=null;
                try {
                    pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch(PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if(pinfo != null)
                {
                    // BUILD is a shared static shown in the About dialog; it stays at its previous
                    // value if the package lookup fails.
                    BUILD=pinfo.versionName;
                }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		// Runs once per setting of the flag: on the first resume after creation, and on returning
		// from the main app started in onClick.
		if(lockDisabled){
                    Intent intentConfig = new Intent(this, ConfigurationActivity.class);
                    TranAirActionParams.configurationScreenType = TranAirActionParams.ENABLED_SETTINGS;
                    TranAirActionParams.enableRestriction = true;
                    startActivity(intentConfig);
                    lockDisabled = false;
		} 
	}

	private void configureLayout()
	{
		setContentView(R.layout.mainmenu);

		airplanemodeStatus = (LinearLayout) findViewById(R.id.airplane_mode);
		btStatus = (LinearLayout) findViewById(R.id.bluetooth_status);
		cellStatus = (LinearLayout) findViewById(R.id.cell_status);
		batteryStatus = (LinearLayout) findViewById(R.id.battery_status);
		
		startAppView = findViewById(R.id.startapp);
		startAppView.setOnClickListener(this);
		startMapsView = findViewById(R.id.startmaps);
		startMapsView.setOnClickListener(this);		
		advancedOptions = findViewById(R.id.advanced_options);
		advancedOptions.setOnClickListener(this);

		registerForContextMenu(advancedOptions);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Holding the menu key for more than two seconds opens the advanced options
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// Key repeats while the key is held also arrive here; the first press stamps the start
			// time. E.g. a press at 10000 ms and a repeat at 12100 ms give 2100 > 2000, so the
			// long click fires once.
			if (menuTime == 0)
			{
				menuTime = event.getEventTime();
				menuFired = false;
			} else if (event.getEventTime() - menuTime > 2000 && !menuFired)
			{
				menuFired = true;
				advancedOptions.performLongClick();
			}
		}

		// Every key press is consumed here, not only the menu key.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// Resetting to 0 lets the next press start a fresh hold timer.
			menuTime = 0;
			return true;
		} else
		{
			return super.onKeyUp(keyCode, event);
		}
	}

	private void submitPassword(String passwd)
	{
		// The cached config is used when present; otherwise it is read from the file.
		Config config = mHelper.getConfig();
		if (config == null)
		{
			config = readConfig();
		}
		// After five wrong passwords the login stays locked for 30 minutes.
		Date lockedAt = config.getFailedAuthenticationTime();
		// The lockout lasts 30 minutes from the fifth failure: 30 * 60 * 1000 = 1,800,000 ms.
		if (lockedAt != null && new Date().getTime() - lockedAt.getTime() < 30 * 60 * 1000L)
		{
			Toast.makeText(this, "Too many wrong passwords. Try again later.",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!passwd.equals(calculatePassword()))
		{
			// Failures one to four are counted and warned about; the fifth stamps the lockout time
			// instead. E.g. on the first wrong entry the count goes from 0 to 1 and the warning
			// shows 5 - 0 - 1 = 4 attempts left.
			int numberOfAttempts = config.getFailedAuthenticationCount();
			if (numberOfAttempts < 4)
			{
				config.setFailedAuthenticationCount(numberOfAttempts + 1);
				writeConfig(config);
				String warning = getResources().getString(
						R.string.unsuccessful_password_entry_warning);
				Toast.makeText(
						this,
						String.format(warning, 30,
								5,
								(5
										- numberOfAttempts - 1)),
						Toast.LENGTH_LONG).show();
			} else
			{
				// The count stays at 4 here, so once the lockout ends the next wrong entry starts
				// a new lockout at once.
				config.setFailedAuthenticationTime(new Date());
				writeConfig(config);
			}
		} else
		{
			// A correct password clears both the count and the lockout time before anything else.
			config.setFailedAuthenticationCount(0);
			config.setFailedAuthenticationTime(null);
			writeConfig(config);
			Intent intent = getIntent();
			// The extra's key is package_prefix plus most_recently_blocked, both taken from
			// resources.
			String mostRecentlyBlocked = intent
					.getStringExtra(getString(R.string.package_prefix)
							+ getString(R.string.most_recently_blocked));			
			// An app is relaunched only when the config is restricted and the extra holds a
			// non-empty package; otherwise the settings screen opens.
			if (config.isRestricted() && mostRecentlyBlocked != null
					&& !mostRecentlyBlocked.equalsIgnoreCase("")
					&& !mostRecentlyBlocked.equalsIgnoreCase(homePackageName))
			{
				Intent appIntent = mPackageManager
						.getLaunchIntentForPackage(mostRecentlyBlocked);
				if (appIntent == null)
				{
					Toast.makeText(this, R.string.Error_App_Cannot_Be_Launched,
							Toast.LENGTH_LONG).show();
					showConfiguration();
				} else
				{
					try
					{
						appIntent.setPackage(mostRecentlyBlocked);
						startActivity(appIntent);
						// Removing the extra stops a later successful login from relaunching the
						// same app.
						intent.removeExtra(getString(R.string.package_prefix)
								+ getString(R.string.most_recently_blocked));
					} catch (ActivityNotFoundException e)
					{
						Toast.makeText(this,
								R.string.Error_App_Cannot_Be_Launched,
								Toast.LENGTH_LONG).show();
						showConfiguration();
					}
				}
			} else
			{
				showConfiguration();
			}
		}
	}

	private void showConfiguration()
	{
		Intent intentConfig = new Intent(this, ConfigurationActivity.class);
		// The static screen type must be set before startActivity, because ConfigurationActivity
		// reads it from TranAirActionParams.
		TranAirActionParams.configurationScreenType = TranAirActionParams.DISABLED_SETTINGS;
		startActivity(intentConfig);
	}

	/**
	 * The expected password is built from the current date and the tens digit of the minute, so it
	 * changes every ten minutes and an entry typed across such a boundary fails.
	 */
	private String calculatePassword()
	{
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR) - 100;
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		int minutes = now.get(Calendar.MINUTE);
		int firstDigitOfMinute = minutes / 10;
		String password = String.format("%02das%02dasdf%02d#%d", month, year,
				day, firstDigitOfMinute);
		return password;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
	    // Drops the cached config so the next readConfig reloads the file after a child activity
	    // returns.
	    mHelper.setConfig(null);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		if (mHelper == null)
		{
			mHelper = new ConfigHelper(this);
		}

		// Clears the cache so the check below reads the file as it is now.
		mHelper.setConfig(null);
		Config config = readConfig();
		// Without a readable config the menu shows an error and closes.
		if (config == null)
		{
			Toast.makeText(
					this,
					getString(R.string.Error_Could_Not_Load_Allowed_Apps_From_Config_File),
					Toast.LENGTH_LONG).show();
			finish();
		} else
		{
			if (!config.isRestricted())
			{
				
			}
		}

	}

	/**
	 * Returns the cached config, or else reads the file; any read failure shows a toast, finishes
	 * the activity and returns null.
	 */
	private Config readConfig()
	{
		if (mHelper == null)
		{
			mHelper = new ConfigHelper(this);
		}
		Config config = mHelper.getConfig();
		if (config == null)
		{
			try
			{
				config = mHelper.read();
			} catch (ConfigException e)
			{
				Toast.makeText(this, R.string.Error_Config_File_Is_Corrupt,
						Toast.LENGTH_LONG).show();
				finish();
			} catch (IOException e)
			{
				Toast.makeText(this,
						R.string.Error_Config_File_Is_Not_Accessible,
						Toast.LENGTH_LONG).show();
				finish();
			} catch (ParseException e)
			{
				Toast.makeText(this, R.string.Error_Config_File_Is_Corrupt,
						Toast.LENGTH_LONG).show();
				finish();
			}
		}

		return config;
	}

	/**
	 * Write failures only show a toast and are not reported to the caller.
	 */
	private void writeConfig(Config config)
	{
		try
		{
			mHelper.write(config);
		} catch (ConfigException e)
		{
			Toast.makeText(this, R.string.Error_Config_File_Is_Corrupt,
					Toast.LENGTH_LONG).show();
		} catch (IOException e)
		{
			Toast.makeText(this, R.string.Error_Config_File_Is_Corrupt,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fetches and parses the update XML on the calling thread; it returns true and stores
	 * latestVersion only when the first update entry's version differs from VERSION.
	 */
	private boolean checkUpdate()
	{
		boolean isNewVersionAvaialble = false;
		String updateUrl = UPDATECHECK + "/" + UPDATE_FILE;
		Log.d(TAG, "Update location: " + updateUrl);
		String xml = XmlUtils.getXmlStringFromUrl(updateUrl);
		if (xml == null)
		{
			Log.d(TAG, "Update location not found!");
		} else
		{
			// A body containing "Error" or "Not Found" is treated as a server error page rather
			// than update data.
			if (xml.contains("Error") || xml.contains("Not Found"))
			{
				Log.d(TAG, "Update file not found!");
			} else
			{
				Document doc = XmlUtils.parseXmlString(xml);
				NodeList updates = doc.getElementsByTagName("update");

				// Only the first update element is read.
				Element entry = (Element) updates.item(0);

				String versionNumber = XmlUtils.getValue(entry, "version");
				// Any version string that differs from VERSION, whether higher or lower, counts as
				// an update.
				if (versionNumber.equals(VERSION))
				{
					Log.d(TAG, "You have the latest version");
					Toast.makeText(context, "You have the latest version",
							Toast.LENGTH_LONG).show();
				} else
				{
					this.latestVersion = versionNumber;
					isNewVersionAvaialble = true;
					Log.d(TAG, "You need to download the lastest version!");
				}
			}
		}

		return isNewVersionAvaialble;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		menu.add(0, LOCKDOWN_SETUP, 0, "Lockdown Setup");
		menu.add(0, UPDATE, 0, "Check for update");
		menu.add(0, ABOUT, 0, "About");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean itemConsumed = true;

		switch (item.getItemId())
		{
		case LOCKDOWN_SETUP:
		{
			// The password field for the dialog; the Ok handler passes its text to submitPassword.
			final EditText input = new EditText(this);
			new AlertDialog.Builder(this)
					.setTitle("Authentication Required")
					.setMessage("Please enter your admin password:")
					.setView(input)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							submitPassword(input.getText().toString());
						}
					})
					.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							// Canceled.
						}
					}).show();
			break;
		}
		case UPDATE:
			// The dialog opens only when checkUpdate found a differing version and stored it in
			// latestVersion.
			if (checkUpdate())
			{
				new AlertDialog.Builder(this).setTitle(
						"There is an update available.\n\nDo you want to "
								+ "update now?")

				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								new DownloadFileAsync().execute();
							}
						}).setNegativeButton("No",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								// Canceled.
							}
						}).show();
			}
			break;
		case ABOUT:
			String appName = getResources().getString(R.string.app_name);
			// The text shows the app name, the inherited VERSION and the installed versionName
			// held in BUILD.
			appName += (" (" + VERSION + " - ");
			appName += (BUILD + ")");
			new AlertDialog.Builder(this)
					.setTitle("TranAirLock")
					.setMessage(appName)
					.setIcon(R.drawable.icon)
					.setPositiveButton("Close",
							null).show();
			break;
		default:
			itemConsumed = super.onContextItemSelected(item);
			break;
		}

		return itemConsumed;
	}

	public void onClick(View v)
	{
		// Haptic feedback runs even when the user has turned it off globally.
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
				HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                Intent intentStartApp;
		switch (v.getId())
		{
		case R.id.startapp:
                    // Settings open with restriction off, and lockDisabled is set so that
                    // returning to this menu re-enables restriction through onResume; the main app
                    // is then started on top.
                    Intent intentConfig = new Intent(this, ConfigurationActivity.class);
                    TranAirActionParams.enableRestriction = false;
                    TranAirActionParams.configurationScreenType = TranAirActionParams.ENABLED_SETTINGS;
                    startActivity(intentConfig);
                    lockDisabled = true;
                    intentStartApp = new Intent(Intent.ACTION_MAIN);
                    intentStartApp.setComponent(new ComponentName("com.tallemex.tranair.android", "com.tallemex.tranair.android.MainActivity"));
                    intentStartApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentStartApp);
                    break;

             case R.id.startmaps:
                    Intent intentStartMaps = new Intent(Intent.ACTION_MAIN);
                    intentStartMaps.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
                    startActivity(intentStartMaps);
                    break;
		// Advanced options do nothing on a short tap; they act only through the context menu.
		case R.id.advanced_options:
			break;
		}
	}

	/**
	 * Managed-dialog factory; the download dialog is kept in mProgressDialog so onProgressUpdate
	 * can move its bar.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_WAIT:
			dialog = ProgressDialog.show(this, null, "Please wait...", true,
					true);
			break;
		case DIALOG_DOWNLOAD_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Downloading file..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			dialog = mProgressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Downloads the APK for latestVersion to external storage, publishing percent progress, then
	 * opens it with the installer; the result is an error message, or null on success.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl)
		{
			int count;

			try
			{
				// E.g. a latestVersion of 1.1 gives tranairlock.1.1.apk, fetched from UPDATECHECK.
				fileName = "tranairlock." + latestVersion + ".apk";
				url = new URL(UPDATECHECK + "/" + fileName);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();

				// This is -1 when the server sends no length, which makes the percentages
				// negative; a length of 0 throws on the division and ends in the error path.
				int lenghtOfFile = connection.getContentLength();

				FileOutputStream fos = new FileOutputStream(new File(root,
						fileName));
				InputStream is = connection.getInputStream();

				byte data[] = new byte[1024];
				long total = 0;
				while ((count = is.read(data)) > 0)
				{
					total += count;
					// E.g. after 512 of 2048 bytes this publishes 25.
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					fos.write(data, 0, count);
				}
				fos.close();
				is.close();
				connection.disconnect();

				File updateFile = new File(root.toString() + "/" + fileName);

				// The installer is started from the background thread once the file exists.
				if (updateFile.exists())
				{
					Uri uri = Uri.fromFile(updateFile);				
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri,"application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try
					{
						startActivity(intent);
					} catch (ActivityNotFoundException e)
					{
						Log.d(TAG, "Error opening update: " + e);
					}
				}
			} catch (Exception e)
			{
				// Any failure, from a bad URL to an I/O error, becomes the message that
				// onPostExecute toasts.
				Log.d(TAG, "Error downloading update: " + e);
				return "Error downloading update";
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress)
		{
			Log.d("ANDRO_ASYNC progress", progress[0]);
			// Runs on the UI thread and parses the percent string back to an int for the bar.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String error)
		{
			// removeDialog discards the dialog, so the next download builds a fresh one.
			removeDialog(DIALOG_DOWNLOAD_PROGRESS);
			if (error != null)
			{
				Toast.makeText(MainMenuActivity.this, error, Toast.LENGTH_LONG).show();
			}
		}
	}
}
