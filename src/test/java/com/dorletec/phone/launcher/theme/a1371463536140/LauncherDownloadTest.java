/*
 * Each test starts a local HTTP server over a fresh temp folder and points the JVM's proxy
 * properties at it, so the app's requests land there. It mounts external storage and opens
 * ThemeActivity. clickOk taps the use button and then the dialog's OK. ServiceHost then runs the
 * started load services and the main looper until the expected installer intent or toast appears.
 */
package com.dorletec.phone.launcher.theme.a1371463536140;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.pelrolix.database.DownloadDatabase;
import com.pelrolix.service.ServiceHost;
import com.rui.phone.launcher.LauncherDownloadServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The dialog's OK, through the launcher service stand-in reached by the app's own URL. */
@RunWith(RobolectricTestRunner.class)
public class LauncherDownloadTest {

	private File served;
	private LauncherDownloadServer server;
	private ServiceHost host = new ServiceHost();
	private ThemeActivity activity;

	@Before
	public void startService() throws Exception {
		// A new folder per test, so files one test writes are never served in another.
		served = Files.createTempDirectory("served").toFile();
		// Port 0 lets the system pick a free port, read back with getPort for the proxy setting.
		server = new LauncherDownloadServer(0, served);
		server.start();
		// The app's client takes its proxy from these properties, so its requests reach the local
		// server; they are cleared after each test so later tests connect directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// Storage must read as mounted for the download to go ahead; unmountedStorageGivesNoSdcard
		// changes this.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
	}

	@After
	public void stopService() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	@Test
	public void okDownloadsTheLauncherAndOpensTheInstaller() throws Exception {
		// 1572864 bytes is 1.5 × 1024 × 1024, which the history row must show as "1.50mb"; seed 7
		// makes the content the same on every run.
		byte[] apk = new byte[1572864];
		new Random(7).nextBytes(apk);
		// The server answers with the first .apk name in sorted order, and this is the only one.
		Files.write(new File(served, "launcher-2.apk").toPath(), apk);
		clickOk();
		// Starting the installer is the download's last step, so the checks below run once it is
		// done.
		host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		assertEquals("2", server.getLastForm().get("plat"));
		// The license field joins the activity's UUID and package name with "^*#".
		assertEquals(ThemeActivity.getUUIDProperty(activity) + "^*#" + activity.getPackageName(), server.getLastForm().get("license"));
		File downloads = new File(Environment.getExternalStorageDirectory(), "rui/downloads");
		File downloaded = new File(downloads, "rui_phone.apk");
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
		// The download ends under the .apk name with no .tmp file left beside it.
		assertFalse(new File(downloads, "rui_phone.tmp").exists());
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(downloaded), installer.getData());
		// The history row is found by the file's absolute path.
		Cursor row = DownloadDatabase.getInstall(activity).getReadableDatabase().query("download_history",
				new String[] { "content_type", "size" }, "local_dir=?", new String[] { downloaded.getAbsolutePath() }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals(1, row.getInt(0));
		assertEquals("1.50mb", row.getString(1));
		// The last notification joins the two strings with a comma.
		assertEquals(activity.getString(R.string.load_end) + "," + activity.getString(R.string.click_to_install), lastNotificationText(activity));
	}

	@Test
	public void aFailingServiceGivesConnectError() throws Exception {
		// the folder holds no apk, so the service answers 404
		clickOk();
		waitForToast(R.string.connect_error);
	}

	@Test
	public void unmountedStorageGivesNoSdcard() throws Exception {
		Files.write(new File(served, "launcher.apk").toPath(), new byte[] { 1 });
		clickOk();
		// clickOk only idles the looper, and the service intents run later in waitFor, so
		// unmounting here is what the load sees.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		waitForToast(R.string.no_sdcard);
	}

	/** The text last posted: Robolectric keeps the Notification object itself. */
	public static String lastNotificationText(Context context) {
		List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// With no notification posted, get(-1) throws; a missing text becomes "null" through
		// String.valueOf.
		return String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private void clickOk() {
		activity.findViewById(R.id.theme_usebutton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the two clicks posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForToast(final int text) throws Exception {
		host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getTextOfLatestToast is null until a toast is shown, so equals stays false until
				// then.
				return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
