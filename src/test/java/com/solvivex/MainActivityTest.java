/*
 * Checks MainActivity's start-up and Refresh paths under Robolectric. Before each test, a fresh
 * temporary folder is mounted as external storage and a FeedServer is started on a free port, with
 * Java's HTTP proxy properties pointing at it so downloads reach that server. The served file
 * starts out missing, so the server answers 404 until a test writes it. Each test sets up the
 * cache and network state, opens the activity, waits for the spinner to go off, then checks
 * toasts, rows and title.
 */
package com.solvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.actionbarsherlock.app.SherlockActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File cache;
	private Path served;
	private HttpServer server;

	@Before
	public void mount() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new folder for each test keeps one test's cached feed from being seen by the next.
		ShadowEnvironment.setExternalStorageDirectory(folder.newFolder("sd").toPath());
		cache = new File(Environment.getExternalStorageDirectory(), "TCOffline/TC.xml");
		served = folder.getRoot().toPath().resolve("served.xml");
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		server = FeedServer.start(0, served);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stop() {
		server.stop(0);
		// Cleared so the proxy settings don't outlive this test's stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Titles go in unescaped, so they must be valid XML text; rss("A") yields one item whose title
	 * is A.
	 */
	private static String rss(String... titles) {
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Feed</title>");
		for (String title : titles) {
			rss.append("<item><title>").append(title).append("</title></item>");
		}
		return rss.append("</channel></rss>").toString();
	}

	private void cache(long minutesOld, String... titles) throws Exception {
		cache.getParentFile().mkdirs();
		Files.writeString(cache.toPath(), rss(titles));
		// Back-dates the file: 1440 minutes gives 1440 * 60 * 1000 = 86,400,000 ms, one day. The
		// tests expect a 1439-minute-old cache to be listed without a download and a
		// 1440-minute-old one to count as stale.
		cache.setLastModified(System.currentTimeMillis() - minutesOld * 60 * 1000);
	}

	private static void noNetwork() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the tests expect a "network unavailable" toast.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	private static SherlockActivity open() throws Exception {
		SherlockActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Passing 0 prints every toast; it returns once the spinner is off, or fails after 1200
		// polls of 50 ms.
		Launcher.waitForSpinner(activity, 0);
		return activity;
	}

	@Test
	public void freshCacheIsListedWithoutDownload() throws Exception {
		cache(1439, "One", "Two", "Three");
		// Formatted from the time read back from the file rather than the requested one, so any
		// rounding by the file system is matched; hh and a give 12-hour time.
		String time = new SimpleDateFormat("MM/dd, hh:mm a").format(new Date(cache.lastModified()));
		SherlockActivity activity = open();
		// No toast at all means neither a download nor a warning was started.
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(Arrays.asList("One", "Two", "Three"), Launcher.rows(activity));
		assertEquals("Updated - " + time, activity.getSupportActionBar().getTitle());
	}

	@Test
	public void staleCacheWithoutNetworkIsListed() throws Exception {
		cache(1440, "Old");
		noNetwork();
		SherlockActivity activity = open();
		assertEquals("Network unavailable.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Old"), Launcher.rows(activity));
	}

	@Test
	public void noCacheAndNoNetworkListsNothing() throws Exception {
		noNetwork();
		SherlockActivity activity = open();
		assertEquals("File does not exist; network unavailable.", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), Launcher.rows(activity));
	}

	@Test
	public void unmountedStorageLoadsNothing() throws Exception {
		// Overrides the mounted state set in mount().
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		SherlockActivity activity = open();
		assertEquals("Media not mounted; can't load file.", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), Launcher.rows(activity));
	}

	@Test
	public void staleCacheIsReplacedByDownload() throws Exception {
		cache(1440, "Old");
		Files.writeString(served, rss("New", "Newer"));
		SherlockActivity activity = open();
		assertEquals("Starting download...", ShadowToast.getTextOfLatestToast());
		assertTrue(Files.readString(cache.toPath()).contains("Newer"));
		assertEquals(Arrays.asList("New", "Newer"), Launcher.rows(activity));
	}

	@Test
	public void missingCacheIsDownloaded() throws Exception {
		Files.writeString(served, rss("New"));
		assertEquals(Arrays.asList("New"), Launcher.rows(open()));
	}

	@Test
	public void feedServedAsHtmlKeepsItsLinks() throws Exception {
		byte[] body = rss("New").replace("</item>", "<link>http://localhost/1</link></item>").getBytes();
		// HttpServer picks the longest matching context path, so this handler beats FeedServer's
		// "/" for this path and serves the feed labelled text/html; the cache must still keep the
		// link element and its text.
		server.createContext("/ThoughtCatalog", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		assertEquals(Arrays.asList("New"), Launcher.rows(open()));
		assertTrue(Files.readString(cache.toPath()).contains("<link>http://localhost/1</link>"));
	}

	@Test
	public void refreshDownloadsDespiteFreshCache() throws Exception {
		// Age 0 makes the cache fresh, so only Refresh triggers the download.
		cache(0, "Old");
		Files.writeString(served, rss("New"));
		SherlockActivity activity = open();
		assertEquals(Arrays.asList("Old"), Launcher.rows(activity));
		shadowOf(activity).clickMenuItem(R.id.refresh);
		Launcher.waitForSpinner(activity, 0);
		assertEquals(Arrays.asList("New"), Launcher.rows(activity));
	}

	@Test
	public void failedDownloadRevertsToCache() throws Exception {
		// Nothing is written to served, so the stub answers 404 and the download fails.
		cache(1440, "Old");
		SherlockActivity activity = open();
		assertEquals("Unable to finish download. Attempting to revert to last file...",
				ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Old"), Launcher.rows(activity));
	}

	@Test
	public void failedDownloadWithoutCacheListsNothing() throws Exception {
		// No cache and a 404 from the stub leave the list empty.
		assertEquals(Collections.emptyList(), Launcher.rows(open()));
	}

}
