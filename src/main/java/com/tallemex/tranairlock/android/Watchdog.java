/*
 * Keeps another service requested: once this service starts, a timer calls startService for
 * TaskProtector every 200 ms until this service is destroyed, and START_STICKY asks the system to
 * recreate this service if it is killed.
 */
package com.tallemex.tranairlock.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class Watchdog extends Service {
	
	private Timer timer = new Timer();
	private long INTERVAL = 200;
	private TimerTask myTimerTask;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// The null check means that repeated start commands schedule only one task.
		if( myTimerTask == null ) {
			myTimerTask   = new TimerTask() {
				@Override
				public void run() {
					watchdog();
				}
			};
			timer.scheduleAtFixedRate(myTimerTask, 0, INTERVAL);
		}
		return START_STICKY;
	}
	
	//This is where we make sure the service is still running. If it's not, we 
	//immediately restart it.
	private void watchdog() {
		Intent taskProtector  = new Intent( getApplicationContext(), TaskProtector.class );
		startService( taskProtector );
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops the repeated start requests.
		timer.cancel();
	}
}
