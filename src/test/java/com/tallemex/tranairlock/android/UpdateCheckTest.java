/*
 * Serves the update check from a local HttpServer and routes the app's plain HTTP through it by
 * setting the JVM proxy properties, so the host names in the app's URLs don't matter. The handler
 * answers UPDATE.xml with a generated version when announced is set, and otherwise serves the file
 * under stubs/update-server at the requested path. AsyncTasks run inline, so download and check
 * results exist by the time the dialog and toast checks run.
 */
package com.tallemex.tranairlock.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Check for update against stubs/update-server, served on loopback and reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private HttpServer server;
	private String announced;

	@Before
	public void serveStub() throws Exception {
		// Port 0 lets the system pick a free loopback port, and a backlog of 0 means the system
		// default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Announced stays null unless a test sets it. The first test therefore gets the stub
			// UPDATE.xml, which must name a newer version than the app's.
			byte[] body = announced != null && path.endsWith("UPDATE.xml")
					? ("<update><version>" + announced + "</version></update>").getBytes()
					: Files.readAllBytes(Paths.get("stubs/update-server" + path));
			// The body length is known in advance, so the response goes out with a fixed
			// Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// These properties apply JVM-wide, which is why the @After method clears them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopStub() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void newerVersionIsDownloadedAndOpened() throws Exception {
		MainMenuActivity activity = TestSupport.startMainMenu(null);
		TestSupport.chooseAdvancedOption(activity, "Check for update");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(ask).getTitle().toString().startsWith("There is an update available."));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(0);

		// Any ProgressDialog shown during the download counts, even if it is no longer the latest
		// dialog.
		boolean progressShown = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			progressShown |= dialog instanceof ProgressDialog;
		assertTrue(progressShown);
		// The file in external storage must match the stub APK byte for byte.
		File apk = new File(Environment.getExternalStorageDirectory(), "tranairlock.1.1.apk");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update-server/app/tranairlock.1.1.apk")),
				Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		// Skips other queued activities until the ACTION_VIEW install intent, which must point at
		// the saved file with the package-archive MIME type.
		while (!Intent.ACTION_VIEW.equals(install.getAction()))
			install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void sameVersionSaysLatest() {
		// Announcing exactly the app's VERSION must give the latest-version toast and open no
		// dialog after the menu.
		announced = NotificationBarActivity.VERSION;
		MainMenuActivity activity = TestSupport.startMainMenu(null);
		AlertDialog menu = TestSupport.chooseAdvancedOption(activity, "Check for update");
		assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
		assertSame(menu, ShadowDialog.getLatestDialog());
	}

	@Test
	public void unreachableServerShowsNothing() {
		// With the server stopped, the check must show no dialog after the menu.
		server.stop(0);
		MainMenuActivity activity = TestSupport.startMainMenu(null);
		AlertDialog menu = TestSupport.chooseAdvancedOption(activity, "Check for update");
		assertSame(menu, ShadowDialog.getLatestDialog());
	}
}
