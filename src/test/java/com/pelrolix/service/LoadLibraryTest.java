/*
 * Runs LoadHelp's entry points end to end against a local HTTP server, reached directly by its
 * port. Each test writes files into a temp folder and registers a Recorder under the register
 * string UrlUtils builds for the request. It then has ServiceHost run LoadService until the
 * Recorder sees end, error or cancel. The tests cover GET and POST to memory, to a .tmp path
 * renamed by type, and image decoding. They also check that errors free the key, that global
 * observers are told, that notifications are posted, and that a duplicate key is turned away.
 */
package com.pelrolix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.dorletec.phone.launcher.theme.a1371463536140.LauncherDownloadTest;
import com.dorletec.phone.launcher.theme.a1371463536140.R;
import com.pelrolix.service.ServiceHost.Recorder;
import com.rui.phone.launcher.LauncherDownloadServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBitmapFactory;

/** LoadHelp's calls through LoadService, against the stand-in's files on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LoadLibraryTest {

	private Application app = RuntimeEnvironment.getApplication();
	private ServiceHost host = new ServiceHost();
	private File served;
	private File out;
	private LauncherDownloadServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		out = Files.createTempDirectory("out").toFile();
		server = new LauncherDownloadServer(0, served);
		server.start();
		// Unlike LauncherDownloadTest, no proxy properties are set; requests use this host and
		// port directly.
		base = "http://127.0.0.1:" + server.getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void stringGetAndPostToMemoryGiveTheBody() throws Exception {
		Files.write(new File(served, "notes.txt").toPath(), "hello".getBytes("UTF-8"));
		// Registered before the load starts, so its first callbacks are not missed.
		Recorder get = observe(UrlUtils.getGetRegisterString(base + "notes.txt"));
		// With a null path the body comes back in memory as the result.
		LoadHelp.getLoad(app, base + "notes.txt", null, null, 4, 4, false);
		host.waitForEnd(get);
		assertEquals("hello", get.result);

		Files.write(new File(served, "launcher.apk").toPath(), new byte[] { 1 });
		ArrayList<NameValuePair> pairs = launcherForm();
		String url = base + "system/client/getLauncher.html";
		// A POST's register string includes its pairs, so the observer key must be built from the
		// same list.
		Recorder post = observe(UrlUtils.getPostRegisterString(url, pairs));
		LoadHelp.postLoadString(app, url, pairs);
		host.waitForEnd(post);
		// The service answers with the URL of the folder's only apk.
		assertEquals(base + "launcher.apk", post.result);
	}

	@Test
	public void jpegGetToMemoryEndsWithABitmap() throws Exception {
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", new File(served, "photo.jpg"));
		Recorder recorder = observe(UrlUtils.getGetRegisterString(base + "photo.jpg"));
		LoadHelp.getLoadJpeg(app, base + "photo.jpg");
		host.waitForEnd(recorder);
		// The decoded 4×3 image comes back as a Bitmap of width 4.
		assertEquals(4, ((Bitmap) recorder.result).getWidth());
	}

	@Test
	public void pngGetToATmpFileWritesAPngFile() throws Exception {
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(served, "icon.png"));
		final File png = new File(out, "icon.png");
		// No observer is registered, so the wait below checks the files: icon.tmp must give way to
		// icon.png.
		LoadHelp.getLoadPng(app, base + "icon.png", new File(out, "icon.tmp").getPath(), "icon", false);
		host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return png.exists() && !new File(out, "icon.tmp").exists();
			}
		});
		byte[] magic = Arrays.copyOf(Files.readAllBytes(png.toPath()), 4);
		assertEquals("\u0089PNG", new String(magic, "ISO-8859-1"));
	}

	@Test
	public void aBodyThatIsNoImageEndsImageLoadsWithAnError() throws Exception {
		// as on Android, data that is no image decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Files.write(new File(served, "page.png").toPath(), "not an image".getBytes("UTF-8"));
		String key = UrlUtils.getGetRegisterString(base + "page.png");
		Recorder getToFile = observe(key);
		LoadHelp.getLoadPng(app, base + "page.png", new File(out, "page.tmp").getPath(), "page", false);
		host.waitForEnd(getToFile);
		// Start is followed by error and never by end.
		assertEquals(Arrays.asList("wait", "start", "error"), getToFile.events);

		// Registering the same key again after the first load ended shows the key was freed.
		Recorder getToMemory = observe(key);
		LoadHelp.getLoadPng(app, base + "page.png");
		host.waitForEnd(getToMemory);
		assertEquals(Arrays.asList("wait", "start", "error"), getToMemory.events);

		// the service answers a URL, not an image
		Files.write(new File(served, "launcher.apk").toPath(), new byte[] { 1 });
		ArrayList<NameValuePair> pairs = launcherForm();
		String url = base + "system/client/getLauncher.html";
		Recorder postToFile = observe(UrlUtils.getPostRegisterString(url, pairs));
		// The answer is a URL in text, so decoding it as an image fails.
		LoadHelp.postLoadPng(app, url, new File(out, "answer.tmp").getPath(), "answer", pairs, false);
		host.waitForEnd(postToFile);
		assertEquals(Arrays.asList("wait", "start", "error"), postToFile.events);
	}

	@Test
	public void errorsReachTheObserversAndFreeTheKey() throws Exception {
		Recorder missing = observe(UrlUtils.getGetRegisterString(base + "missing.txt"));
		LoadHelp.getLoad(app, base + "missing.txt", null, null, 4, 4, false);
		host.waitForEnd(missing);
		// The 404 status of the missing file appears in the error message.
		assertTrue(missing.error.getMessage().contains("404"));

		Files.write(new File(served, "app.apk").toPath(), new byte[] { 1, 2, 3 });
		String key = UrlUtils.getGetRegisterString(base + "app.apk");
		Recorder unwritable = observe(key);
		// The folder no/such does not exist, so writing the .tmp file fails.
		LoadHelp.getLoadApk(app, base + "app.apk", new File(out, "no/such/app.tmp").getPath(), "app", false);
		host.waitForEnd(unwritable);
		assertEquals(Arrays.asList("wait", "start", "error"), unwritable.events);

		Recorder again = observe(key);
		LoadHelp.getLoadApk(app, base + "app.apk", new File(out, "app.tmp").getPath(), "app", false);
		host.waitForEnd(again);
		// The same key loads again after that failure, and app.tmp ends as app.apk.
		assertEquals(new File(out, "app.apk"), again.result);
	}

	@Test
	public void globalObserversHearLoadWait() throws Exception {
		Files.write(new File(served, "notes.txt").toPath(), "hello".getBytes("UTF-8"));
		Recorder global = new Recorder();
		// Registered without a key, it hears every load; LoadObserverable is a single shared
		// instance, so the finally block removes it for later tests.
		LoadObserverable.getInstall().register(global);
		try {
			Recorder recorder = observe(UrlUtils.getGetRegisterString(base + "notes.txt"));
			LoadHelp.getLoad(app, base + "notes.txt", null, null, 4, 4, false);
			host.waitForEnd(recorder);
			assertTrue(global.events.contains("wait"));
		} finally {
			LoadObserverable.getInstall().unRegister(global);
		}
	}

	@Test
	public void stringToATmpFileWithNotifyEndsWithTheTxtFileAndTheFinishedNotice() throws Exception {
		Files.write(new File(served, "notes.txt").toPath(), "hello".getBytes("UTF-8"));
		Recorder recorder = observe(UrlUtils.getGetRegisterString(base + "notes.txt"));
		LoadHelp.getLoad(app, base + "notes.txt", new File(out, "notes.tmp").getPath(), "notes", 0x14, 0x14, true);
		host.waitForEnd(recorder);
		// notes.tmp ends as notes.txt.
		assertEquals(new File(out, "notes.txt"), recorder.result);
		assertEquals(app.getString(R.string.load_end), LauncherDownloadTest.lastNotificationText(app));
	}

	@Test
	public void aBusyKeyIsTurnedAwayAndTheNotificationTapCancelsIt() throws Exception {
		// accepts the connection and never answers, so the load stays busy
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			String url = "http://127.0.0.1:" + silent.getLocalPort() + "/launcher.apk";
			Recorder recorder = observe(UrlUtils.getGetRegisterString(url));
			// Both calls run before any service does, so both intents are queued; the second finds
			// the key busy and gets alreadyInBlockQueue.
			LoadHelp.getLoadApk(app, url, new File(out, "launcher.tmp").getPath(), "launcher", true);
			LoadHelp.getLoadApk(app, url, new File(out, "launcher.tmp").getPath(), "launcher", true);
			host.runServices();
			assertTrue(recorder.events.contains("already"));

			NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = Shadows.shadowOf(manager).getAllNotifications().get(0);
			// Sending the first notification's intent cancels the busy load, which then reports
			// cancel and posts the cancel_load text.
			notification.contentIntent.send();
			host.waitForEnd(recorder);
			assertTrue(recorder.events.contains("cancel"));
			assertEquals(app.getString(R.string.cancel_load), LauncherDownloadTest.lastNotificationText(app));
		} finally {
			// Closing the socket also drops the connection the load holds open.
			silent.close();
		}
	}

	@Test
	public void restoreFromUrlParamsRebuildsAPostKey() {
		ArrayList<NameValuePair> pairs = launcherForm();
		UrlUtils.UrlParams params = UrlUtils.restoreFromUrlParams(UrlUtils.getPostRegisterString(base + "x", pairs));
		assertEquals(base + "x", params.url);
		assertEquals(UrlUtils.UrlParams.TYPE_POST, params.load_type);
		// The pairs keep their order through the round trip: plat first, then license.
		assertEquals("license", params.postDatas.get(1).getName());
		assertEquals("id^*#pkg", params.postDatas.get(1).getValue());
		assertEquals("2", params.postDatas.get(0).getValue());
	}

	private static ArrayList<NameValuePair> launcherForm() {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("plat", "2"));
		// The license joins two parts with "^*#", as the app's form does.
		pairs.add(new BasicNameValuePair("license", "id^*#pkg"));
		return pairs;
	}

	private Recorder observe(String key) throws Exception {
		Recorder recorder = new Recorder();
		LoadObserverable.getInstall().register(key, recorder);
		return recorder;
	}
}
