/*
 * Base activity that keeps a status strip of airplane-mode, cellular-data, Bluetooth and battery
 * icons up to date. A battery receiver and a telephony listener, registered in onStart and removed
 * in onStop, write the latest battery level and data-connection state into fields. Two runnables
 * started in onResume and cancelled in onPause read those fields every five seconds and set the
 * icons. Subclasses must assign the four LinearLayout fields before onResume, since the runnables
 * use them directly. It also holds constants and shared fields, such as ConfigHelper,
 * PackageManager and BUILD, used by subclasses.
 */
package com.tallemex.tranairlock.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;

abstract public class NotificationBarActivity extends Activity
{
	// Static variables
	public static final String TAG = "TranAirLock";
	public static final String UPDATECHECK = "http://updates.example/app";
	public static final String UPDATE_FILE = "UPDATE.xml";
	public static final String VERSION = "1.0";

	public static final int DIALOG_WAIT = 2;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 50;

	public static final int CDMA_MAX = -80;
	public static final int CDMA_MIN = -110;

	public static final long ONE_SECOND = 1000L; // 1 second
        
        /**
         * Static and shared across activities; MainMenuActivity fills it from the package
         * versionName.
         */
        public static String BUILD = "";

	// Class variables
	protected LinearLayout airplanemodeStatus;
	protected LinearLayout btStatus;
	protected LinearLayout cellStatus;
	protected LinearLayout batteryStatus;

	public ConfigHelper mHelper = null;
	public PackageManager mPackageManager = null;
	public int batteryPercent;

	protected Handler batteryHandler = new Handler();
	protected Handler connectionHandler = new Handler();
	/**
	 * Reposts itself every five seconds while the activity is resumed; context is set in onStart,
	 * before onResume first posts this.
	 */
	protected Runnable connectionUpdateTask = new Runnable()
        {
            public void run()
            {
                airplaneMode = isAirplaneModeOn(context);
                if (airplaneMode)
                {
                    airplanemodeStatus.setVisibility(View.VISIBLE);
                    airplanemodeStatus
                            .setBackgroundResource(R.drawable.airplanemode_1);
                    cellStatus.setBackgroundResource(R.drawable.cell_none);
                    btStatus.setBackgroundResource(R.drawable.bluetooth_none);
                } else
                {
                    airplanemodeStatus.setVisibility(View.INVISIBLE);
                    // dataConnection comes from CellDataListener and stays false until the first
                    // state callback.
                    if (getDataConnection())
                    {
                        cellStatus.setBackgroundResource(R.drawable.cell_1);
                    } else
                    {
                        cellStatus.setBackgroundResource(R.drawable.cell_0);
                    }
                    // BLUETOOTH SUBROUTINE
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (mBluetoothAdapter == null)
                    {
                        // Device does not support Bluetooth
                        btStatus.setBackgroundResource(R.drawable.bluetooth_none);
                    } else
                    {
                        // Device does support Bluetooth
                        if (mBluetoothAdapter.isEnabled())
                        {
                            btStatus.setBackgroundResource(R.drawable.bluetooth_1);

                        } else
                        {
                            btStatus.setBackgroundResource(R.drawable.bluetooth_0);
                        }
                    }
                }
                airplanemodeStatus.postInvalidate();
                btStatus.postInvalidate();
                cellStatus.postInvalidate();
                // The task reschedules itself; removeCallbacks in onPause ends the chain.
                connectionHandler.postDelayed(this, ONE_SECOND * 5);
            }
        };

        protected Runnable batteryUpdateTask = new Runnable()
        {
            public void run()
            {
                int batteryPercentage = batteryPercent;
                // Maps the level to icon buckets 0–1, 2–10, 11–20, 21–40, 41–60, 61–80 and 81–100,
                // so e.g. 15 shows battery_20; values outside 0–100 leave the icon unchanged.
                if ((batteryPercentage >= 0) && (batteryPercentage < 2))
                {
                    batteryStatus.setBackgroundResource(R.drawable.battery_00);
                } else if ((batteryPercentage > 1) && (batteryPercentage <= 10))
                {
                    batteryStatus.setBackgroundResource(R.drawable.battery_10);
                } else if ((batteryPercentage > 10) && (batteryPercentage <= 20))
                {
                    batteryStatus.setBackgroundResource(R.drawable.battery_20);
                } else if ((batteryPercentage > 20) && (batteryPercentage <= 40))
                {
                    batteryStatus.setBackgroundResource(R.drawable.battery_40);
                } else if ((batteryPercentage > 40) && (batteryPercentage <= 60))
                {
                    batteryStatus.setBackgroundResource(R.drawable.battery_60);
                } else if ((batteryPercentage > 60) && (batteryPercentage <= 80))
                {
                    batteryStatus.setBackgroundResource(R.drawable.battery_80);
                } else if ((batteryPercentage > 80) && (batteryPercentage <= 100))
                {
                    batteryStatus.setBackgroundResource(R.drawable.battery_100);
                }
                batteryStatus.postInvalidate();
                batteryHandler.postDelayed(this, ONE_SECOND * 5);
            }
        };

	public BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The raw level extra is used as a percent without the scale extra, and falls back to
			// 0 when absent.
			batteryPercent = intent.getIntExtra("level", 0);
		}

	};
	public BluetoothAdapter mBluetoothAdapter;
	public Context context;
	private boolean airplaneMode;
	public boolean dataConnection;
	public int signalStrengthValue;
	public boolean gpsConnection;
	private CellDataListener cellDataListener = new CellDataListener();

	@Override
	protected void onStart()
	{
		super.onStart();
		context = getBaseContext();
		registerReceiver(mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(
				cellDataListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The 100 ms delay gives a first refresh almost at once after resume.
		connectionHandler.postDelayed(connectionUpdateTask, 100);		
                batteryHandler.postDelayed(batteryUpdateTask, 100);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		connectionHandler.removeCallbacks(connectionUpdateTask);
		batteryHandler.removeCallbacks(batteryUpdateTask);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// This must pair with the registration in onStart, because unregistering a receiver that
		// is not registered throws.
		unregisterReceiver(mBatInfoReceiver);
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(
				cellDataListener, PhoneStateListener.LISTEN_NONE);
	}

	public boolean isAirplaneModeOn(Context context)
	{
		// Non-zero means airplane mode is on; a missing setting defaults to off.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	public boolean getDataConnection()
	{
		return dataConnection;
	}

	public boolean getGpsConnection()
	{
		return gpsConnection;
	}

	// ***********CELL LISTENER HELPERS***************
	class CellDataListener extends PhoneStateListener
	{
		public void onDataConnectionStateChanged(int state)
		{
			switch (state)
			{
			// Connecting counts as no data; any other state leaves the flag unchanged.
			case TelephonyManager.DATA_DISCONNECTED:
				dataConnection = false;
				break;
			case TelephonyManager.DATA_CONNECTING:
				dataConnection = false;
				break;
			case TelephonyManager.DATA_CONNECTED:
				dataConnection = true;
				break;
			}
		}		
	}
}
