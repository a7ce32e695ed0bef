/*
 * Tests three parts of the ad list: SimpleXmlParser's bracketed path keys, Ad reading ad.xml into
 * AdItems, and Ad.refreshXml fetching through the local HTTP server. The fetch tests follow one
 * order: adFrom sets the device clock and starts the server, OLD_LIST is written to ad.xml, the
 * file is sometimes aged by a day, refreshXml runs with a 12-hour limit, and finishFetch waits
 * before the stored file is compared.
 */
package com.sydalio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import host.Device;
import host.Servers;

/** The ad list: SimpleXmlParser on the server's XML, Ad's stored list and its refresh. */
@RunWith(RobolectricTestRunner.class)
public class AdListTest {
	/**
	 * Each tag name is wrapped in brackets and joined to its parents, and a repeated path gets an
	 * index inserted, for example ITEM + "[0][title]".
	 */
	private static final String ITEM = "[search_results][items][item]";
	private static final String OLD_LIST = "<search_results><items><item><title>Old</title>"
			+ "<item_url>u</item_url><image_url>i</image_url></item></items></search_results>";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Ad and InternalStorage keep the list under this name in the app's files directory, and
	 * stored() reads it back directly.
	 */
	private final File adFile = new File(app.getFilesDir(), "ad.xml");

	private static String standInList() throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/ads.xml")), "UTF-8");
	}

	private String stored() throws Exception {
		return new String(Files.readAllBytes(adFile.toPath()), "UTF-8");
	}

	/** Waits for the fetch started on AsyncTask's serial executor, then runs its result. */
	private static void finishFetch() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so this latch task counts down
		// only after the queued fetch has finished in the background.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Idling the main looper runs whatever the finished fetch posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Ad adFrom(String serverUrl) throws Exception {
		// The device's clock reads today's date, as the stored file's time does.
		new Device();
		// Servers.start points the JVM's HTTP proxy at its loopback server, so the ads.example
		// URLs reach it.
		Servers.start();
		Ad ad = new Ad(app);
		// Outside ja_JP the second URL of the chosen mode is used.
		ad.setXmlUrls(new String[] { "http://ads.example/ja/missing.php", serverUrl },
				new String[] { "http://ads.example/missing.php", "http://ads.example/missing.php" });
		return ad;
	}

	@Test
	public void parserIndexesRepeatedPaths() throws Exception {
		SimpleXmlParser sx = new SimpleXmlParser();
		assertTrue(sx.parse(standInList()));
		// The file holds three items, so the repeated title path counts 3.
		assertEquals(3, sx.getCount(ITEM + "[title]"));
		assertEquals("Hunter T-shirt, white", sx.getValue("[search_results][items][item][0][title]"));
		assertEquals("Rabbit sticker set", sx.getValue("[search_results][items][item][1][title]"));
		assertEquals("http://shop.example/images/scope-mug.png", sx.getValue("[search_results][items][item][2][image_url]"));
		// Whitespace between tags is no value, and unknown paths give "".
		assertEquals("", sx.getValue("[search_results][items]"));
		assertEquals("", sx.getValue(ITEM + "[9][title]"));

		// A path met once keeps its plain key and counts 0.
		assertTrue(sx.parse(OLD_LIST));
		assertEquals("Old", sx.getValue(ITEM + "[title]"));
		assertEquals(0, sx.getCount(ITEM + "[title]"));

		// Unbalanced tags fail the parse, and checkParsed then reports false as well.
		assertFalse(sx.parse("<search_results><items></search_results>"));
		assertFalse(sx.checkParsed());
		assertFalse(sx.parse(""));
	}

	@Test
	public void storedListGivesWholeAds() throws Exception {
		Ad ad = new Ad(app);
		// With no ad.xml written yet, the list has no items.
		assertEquals(0, ad.getAds(1).getItemsCount());
		assertTrue(new InternalStorage(app).write("ad.xml", standInList()));

		Ad.AdItems one = ad.getAds(1);
		assertEquals(1, one.getItemsCount());
		// With only one item asked for, index 1 is past the end and gives null.
		assertEquals(null, one.getTitle(1));

		// Asking for 10 gives only the 3 items in the file.
		Ad.AdItems all = ad.getAds(10);
		assertEquals(3, all.getItemsCount());
		Set<String> titles = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			titles.add(all.getTitle(i));
			// Title, link and image of one item stay together.
			String slug = all.getItemUrl(i).substring(all.getItemUrl(i).lastIndexOf('/') + 1);
			assertEquals("http://shop.example/images/" + slug + ".png", all.getImageUrl(i));
		}
		// Compared as a set, so the order in which items are returned is not checked.
		assertEquals(Set.of("Hunter T-shirt, white", "Rabbit sticker set", "Scope mug"), titles);

		new InternalStorage(app).write("ad.xml", "<search_results><items>");
		// A truncated file that does not parse gives no items.
		assertEquals(0, ad.getAds(1).getItemsCount());
	}

	@Test
	public void storageLeavesNoFileOpen() throws Exception {
		InternalStorage storage = new InternalStorage(app);
		// Counts the process's open descriptors in /proc/self/fd; 20 write and read pairs that
		// each left a stream open would add at least 20.
		long open = openFiles();
		for (int i = 0; i < 20; i++) {
			assertTrue(storage.write("ad.xml", OLD_LIST));
			assertEquals(OLD_LIST, storage.read("ad.xml"));
		}
		assertTrue(openFiles() < open + 20);
	}

	private static long openFiles() throws Exception {
		try (Stream<Path> files = Files.list(Paths.get("/proc/self/fd"))) {
			return files.count();
		}
	}

	@Test
	public void expiredListIsReplacedFreshOneKept() throws Exception {
		Ad ad = adFrom("http://ads.example/android_app/bosshunt.php");
		new InternalStorage(app).write("ad.xml", OLD_LIST);
		// The file was just written, so it is younger than the 43200000 ms (12 hour) limit and is
		// kept.
		ad.refreshXml(Ad.MODE_SERVER, 43200000);
		finishFetch();
		assertEquals(OLD_LIST, stored());

		// Backdating by 86400000 ms (24 hours) puts the file past the 12-hour limit, so the
		// refresh replaces it with the server's answer, which is the bytes of stubs/ads.xml.
		assertTrue(adFile.setLastModified(System.currentTimeMillis() - 86400000L));
		ad.refreshXml(Ad.MODE_SERVER, 43200000);
		finishFetch();
		assertEquals(standInList(), stored());
	}

	@Test
	public void failedFetchKeepsTheOldList() throws Exception {
		// The stand-in answers 404 with no body for any other path.
		Ad ad = adFrom("http://ads.example/android_app/missing.php");
		new InternalStorage(app).write("ad.xml", OLD_LIST);
		assertTrue(adFile.setLastModified(System.currentTimeMillis() - 86400000L));
		ad.refreshXml(Ad.MODE_SERVER, 43200000);
		finishFetch();
		assertEquals(OLD_LIST, stored());
		// The fetch's status is read from WebCodeResult's static field, which holds the 404 from
		// the last request.
		assertEquals(404, WebCode.WebCodeResult.getStatusCode());
	}
}
