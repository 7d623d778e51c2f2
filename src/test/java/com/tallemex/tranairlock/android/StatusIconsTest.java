/*
 * Checks that the status icons on the main menu and the selection screen follow airplane mode,
 * Bluetooth, battery level and data connection state. Each check compares drawable resource ids
 * through icon(). Device state is set through Robolectric shadows before the screen starts, then
 * changed while it runs to see the icons refresh.
 */
package com.tallemex.tranairlock.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class StatusIconsTest {
	/**
	 * Gives the resource id the background drawable was created from. The view must have a
	 * background, or getBackground returns null and this throws.
	 */
	private static int icon(Activity activity, int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void airplaneModeHidesCellAndBluetooth() {
		// With airplane mode on, cell and Bluetooth show their none icons whatever the radios
		// report.
		ShadowSettings.setAirplaneMode(true);
		MainMenuActivity activity = TestSupport.startMainMenu(null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.airplane_mode).getVisibility());
		assertEquals(R.drawable.airplanemode_1, icon(activity, R.id.airplane_mode));
		assertEquals(R.drawable.cell_none, icon(activity, R.id.cell_status));
		assertEquals(R.drawable.bluetooth_none, icon(activity, R.id.bluetooth_status));
	}

	@Test
	public void iconsFollowTheDevice() {
		ShadowSettings.setAirplaneMode(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The sticky broadcast is delivered at once to the receiver the screen registers. Level 55
		// maps to battery_60.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 55));
		MainMenuActivity activity = TestSupport.startMainMenu(null);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.airplane_mode).getVisibility());
		assertEquals(R.drawable.bluetooth_1, icon(activity, R.id.bluetooth_status));
		assertEquals(R.drawable.battery_60, icon(activity, R.id.battery_status));
		assertEquals(R.drawable.cell_0, icon(activity, R.id.cell_status));

		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The listener the screen registered with telephony gets DATA_CONNECTED, Bluetooth is
		// switched off, and the clock moves 5 s so delayed refresh work runs.
		shadowOf(telephony).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		TestSupport.idle(5000);
		assertEquals(R.drawable.cell_1, icon(activity, R.id.cell_status));
		assertEquals(R.drawable.bluetooth_0, icon(activity, R.id.bluetooth_status));
	}

	@Test
	public void stoppedScreenReleasesTheBatteryReceiver() {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		// After stop, no receiver for battery changes may remain registered.
		menu.stop();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
	}

	@Test
	public void selectAppsScreenShowsTheIcons() {
		// AsyncTasks run inline for this screen only; the executor is reset before the assertions
		// so it doesn't reach later tests.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity activity = Robolectric.buildActivity(SelectAppsActivity.class).setup().get();
		TestSupport.idle(11000);
		ShadowPausedAsyncTask.reset();
		// No battery broadcast was sent in this test, so the lowest battery icon is expected along
		// with cell_0.
		assertEquals(R.drawable.battery_00, icon(activity, R.id.battery_status));
		assertEquals(R.drawable.cell_0, icon(activity, R.id.cell_status));
	}
}
