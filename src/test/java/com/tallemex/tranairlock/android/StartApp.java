/*
 * Takes the launcher's part and builds whatever activity the manifest marks MAIN/LAUNCHER for this
 * package, rather than naming the class, so the test follows the manifest. It checks that the
 * status, start and advanced-option views exist, then draws the window into a bitmap. The
 * qualifiers give a 360 by 640 dp screen at xhdpi, i.e. 720 by 1280 pixels at density 2. Native
 * graphics mode makes the drawing real pixels instead of a shadow record.
 */
package com.tallemex.tranairlock.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: plays the launcher, opens the manifest's MAIN/LAUNCHER activity and saves what it shows
 * to target/screenshots/mainmenu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void launcherOpensMainMenu() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// If no activity matches, resolveActivity returns null and the next line throws, failing
		// the test.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		// Lets work posted during startup with delays of up to 200 ms run before the views are
		// checked and drawn.
		shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

		for (int id : new int[] { R.id.airplane_mode, R.id.bluetooth_status, R.id.cell_status, R.id.battery_status,
				R.id.startapp, R.id.startmaps, R.id.advanced_options })
			assertNotNull(activity.findViewById(id));

		View decor = activity.getWindow().getDecorView();
		// The decor view has already been measured and laid out by setup; createBitmap rejects a
		// width or height of zero.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		// The path is relative to the working directory. mkdirs returns false when the directory
		// already exists, which is ignored here.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "mainmenu.png"))) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
