package com.lornelix.bosshunt;

import static com.lornelix.bosshunt.MissionJobsTest.set;
import static com.lornelix.bosshunt.SelectJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalio.lib.Ad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;

import host.Device;
import host.Servers;

/** Job 10: the congratulations screen as the game opens it after a cleared mission. */
@RunWith(RobolectricTestRunner.class)
public class CongratsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Device device = new Device();

	@Before
	public void setUp() throws Exception {
		Servers.start();
		// The ad list as the splash stores it from the ad server.
		Files.copy(Paths.get("stubs/ads.xml"), new File(app.getFilesDir(), "ad.xml").toPath());
	}

	@After
	public void tearDown() {
		device.shutDown();
	}

	@Test
	public void showsFiguresRankAdRateSavesAndRetryThenNextReachTheGame() throws Exception {
		Intent start = new Intent(app, MainActivity.class);
		start.putExtra("gender", UserStatus.GENDER_BOY);
		start.putExtra("stage_number", 17);
		start.putExtra("difficulty", 7);
		Activity main = device.start(start);
		device.run(200);

		// Mission 17 cleared in 12 seconds, 3 of 4 shots on target, 2 miracle shots.
		Activity congrats = clear(main);
		assertEquals("Mission 17 cleared in 12 seconds", text(congrats, R.id.congrats_0));
		assertEquals("Bullets: 4", text(congrats, R.id.congrats_1));
		assertEquals("Total time: 12 seconds", text(congrats, R.id.congrats_2));
		assertEquals("Hit rate: 75.0%", text(congrats, R.id.congrats_4));
		assertEquals("Miracle shots: 2", text(congrats, R.id.congrats_5));

		// The rank answers once the ranking server has checked the request's hash.
		String before = text(congrats, R.id.congrats_3);
		for (int i = 0; i < 100 && text(congrats, R.id.congrats_3).equals(before); i++) {
			device.run(50);
		}
		assertEquals("World rank: 1", text(congrats, R.id.congrats_3));

		// The game is saved at the next mission with this one's figures.
		UserStatus saved = new UserStatus(app, UserStatus.GENDER_SAVE);
		assertEquals(18, saved.getInt("stage_number"));
		assertEquals(12, saved.getInt("total_time"));
		assertEquals(7 + 4, saved.getInt("bullet_count"));
		assertEquals(UserStatus.GENDER_BOY, saved.getInt("gender"));

		// One ad from the stored list (or, by chance, the T-shirt line) opens its page.
		LinearLayout adLine = congrats.findViewById(R.id.linear_ad);
		assertEquals(1, adLine.getChildCount());
		TextView ad = (TextView) adLine.getChildAt(0);
		String url = AppInfo.PRODUCTS_URL_EN;
		if (!ad.getText().toString().equals(congrats.getString(R.string.t_shirts_for_sale))) {
			url = null;
			Ad.AdItems all = new Ad(app).getAds(3);
			for (int i = 0; i < all.getItemsCount(); i++) {
				if (all.getTitle(i).equals(ad.getText().toString())) {
					url = all.getItemUrl(i);
				}
			}
			assertNotNull("not an ad of the list: " + ad.getText(), url);
		}
		ad.performClick();
		device.run(50);
		assertEquals(url, device.others.get(device.others.size() - 1).getDataString());

		// The rate link opens the game's store page.
		congrats.findViewById(R.id.linear_rate).performClick();
		device.run(50);
		assertEquals("market://details?id=com.lornelix.bosshunt", device.others.get(device.others.size() - 1).getDataString());

		// Retry: the game gets next_flag false and replays mission 17 from its start.
		congrats.findViewById(R.id.button_retry).performClick();
		assertEquals(main, device.run(1200));
		assertFalse(shadowOf(congrats).getResultIntent().getBooleanExtra("next_flag", true));
		assertTrue(text(main, R.id.mission_number).startsWith("#17 "));
		assertEquals("7", text(main, R.id.command_bullet));

		// Cleared again, Next: the game gets next_flag true and goes on to mission 18.
		congrats = clear(main);
		congrats.findViewById(R.id.button_next).performClick();
		assertEquals(main, device.run(1200));
		assertTrue(shadowOf(congrats).getResultIntent().getBooleanExtra("next_flag", false));
		assertTrue(text(main, R.id.mission_number).startsWith("#18 "));
		assertEquals("11", text(main, R.id.command_bullet));
	}

	@Test
	public void rankRequestHashKeepsLeadingZeros() throws Exception {
		// The game saved after clearing mission 8 with 345 seconds in all.
		UserStatus status = new UserStatus(app, UserStatus.GENDER_GIRL);
		status.set("stage_number", 9);
		status.set("total_time", 345);
		status.save("temp_end");
		// The clock at a second whose MD5 of "9,345,time" starts with a zero byte.
		long time = ShadowSystem.currentTimeMillis() / 1000L + 1;
		while (!md5("9,345," + time).startsWith("00")) {
			time++;
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time * 1000L - ShadowSystem.currentTimeMillis()));

		Activity congrats = device.start(new Intent(app, CongratsActivity.class));
		String before = text(congrats, R.id.congrats_3);
		for (int i = 0; i < 100 && text(congrats, R.id.congrats_3).equals(before); i++) {
			device.run(50);
		}
		assertTrue(text(congrats, R.id.congrats_3).matches("World rank: \\d+"));
	}

	private static String md5(String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}

	/** Ends the mission in play as the escape does, with the figures above, and opens the screen. */
	private Activity clear(Activity main) throws Exception {
		set(main, "timerAddition", 12);
		set(main, "shotCount", 4);
		set(main, "misshotCount", 1);
		set(main, "miracleShotCount", 2);
		Method openCongrats = MainActivity.class.getDeclaredMethod("openCongrats", int.class);
		openCongrats.setAccessible(true);
		openCongrats.invoke(main, 0);
		Activity congrats = device.run(1200);
		assertTrue(congrats instanceof CongratsActivity);
		return congrats;
	}
}
