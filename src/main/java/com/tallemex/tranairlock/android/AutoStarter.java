/*
 * On a received broadcast, loads the saved configuration through ConfigHelper and, when auto start
 * is on, starts TaskProtector if restriction is on and then opens MainMenuActivity.
 */
package com.tallemex.tranairlock.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;

public class AutoStarter extends BroadcastReceiver {
	
	private ConfigHelper mHelper = null;
    @Override
    public void onReceive(Context context, Intent intent) {
	
    	// A null result from any read failure means nothing is started.
    	ConfigHelper.Config  config = readConfig(context);
    	if (config != null && config.isAutoStartEnabled()){
    		// start up services
    		if ( config.isRestricted()){
    			context.startService(new Intent(context, TaskProtector.class));
    		}
    		final Intent i = new Intent(context, MainMenuActivity.class);
			// Needed because a receiver's context is not an activity, and starting an activity
			// from a non-activity context requires a new task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
    	}
    }

	private ConfigHelper.Config readConfig(Context ctx) {
		ConfigHelper.Config config = null;
		// The helper is created once per receiver instance, and its cached Config is used before
		// the file is read again.
		if (this.mHelper == null)
			this.mHelper = new ConfigHelper(ctx);
		config = mHelper.getConfig();
		if (config == null){
			try {
				config = mHelper.read();
			} catch (ConfigHelper.ConfigException e) {
				Log.d( ctx.getString(R.string.package_prefix), ctx.getString(R.string.Error_Config_File_Is_Corrupt));
			} catch (IOException e) {
				Log.d( ctx.getString(R.string.package_prefix), ctx.getString(R.string.Error_Config_File_Is_Not_Accessible));
			} catch (ParseException e) {
				Log.d( ctx.getString(R.string.package_prefix),  ctx.getString(R.string.Error_Config_File_Is_Corrupt));
			}
		}
		return config;
	}
}
