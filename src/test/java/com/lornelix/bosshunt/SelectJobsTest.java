/*
 * Runs the launcher, the select screen and the mission screen through a host Device, which starts
 * activities and advances time. A test taps views with performClick, then calls device.run to move
 * the clock on; run returns the activity then in front. openedMission checks that a MainActivity
 * is in front once SelectActivity's delay has passed. Some tests first store a game through
 * UserStatus, so that the select screen finds it. Each test's Device is shut down afterwards.
 */
package com.lornelix.bosshunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import host.Device;

/** Jobs 1 to 5: from the launcher to the select screen, and from there into a mission. */
@RunWith(RobolectricTestRunner.class)
public class SelectJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new Device for each test instance, released in tearDown.
	 */
	private final Device device = new Device();

	@After
	public void tearDown() {
		device.shutDown();
	}

	private Activity openSelect() throws Exception {
		// Starts the select screen directly and skips the splash and its one-second timer.
		return device.start(new Intent(app, SelectActivity.class));
	}

	static String text(Activity activity, int id) {
		// Throws ClassCastException if the id is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the hunter images; 0 rabbit, 1 boy, 2 girl as SelectActivity numbers them. */
	private static void tapHunters(Activity select, int... genders) {
		int[] ids = {R.id.image_select_rabbit, R.id.image_select_boy, R.id.image_select_girl};
		for (int gender : genders) {
			// performClick returns true only when a click listener handled the tap, so each image
			// must have one.
			assertTrue(select.findViewById(ids[gender]).performClick());
		}
	}

	/** Moves past SelectActivity's 1 s delay; the mission screen must then be in front. */
	private MainActivity openedMission() throws Exception {
		Activity front = device.run(1000);
		// On failure the message names the activity found in front.
		assertTrue("in front: " + front, front instanceof MainActivity);
		return (MainActivity) front;
	}

	@Test
	public void job1_splashStoresAdListAndOpensSelectAfterOneSecond() throws Exception {
		Activity splash = device.launch();
		assertTrue(splash instanceof SplashActivity);
		// At 900 ms the splash is still in front; the last 100 ms are run by hand below.
		assertTrue(device.run(900) instanceof SplashActivity);
		// The timer fires; the splash still draws while the select screen opens over it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());
		View image = splash.findViewById(R.id.splash_image);
		// Draws the splash image into a bitmap of its own size, so the image must still draw after
		// finish.
		image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
		assertTrue(device.run(50) instanceof SelectActivity);
		File ads = new File(app.getFilesDir(), "ad.xml");
		// ad.xml turns up later than the screen change, so this polls up to 40 steps of 50 ms, at
		// most 2 s more.
		for (int i = 0; i < 40 && !ads.exists(); i++) {
			device.run(50);
		}
		// The stored list must match stubs/ads.xml byte for byte, read as UTF-8 text.
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/ads.xml")), "UTF-8"),
				new String(Files.readAllBytes(ads.toPath()), "UTF-8"));
	}

	@Test
	public void job2_eachHunterShowsItsFigures() throws Exception {
		Activity select = openSelect();
		// The girl is chosen when the window first gets the focus.
		assertEquals("Capi", text(select, R.id.selection_name));
		// The girl's line: 6 bullets to start, at most 85.
		assertEquals("Bullets: 6 (max 85)", text(select, R.id.selection_bullets));
		assertEquals("Sighter: small, lock-on 7 s", text(select, R.id.selection_sighter));
		assertEquals("Favourite phrase: Great!", text(select, R.id.selection_favorite_phrase));

		tapHunters(select, 1);
		assertEquals("Lano", text(select, R.id.selection_name));
		assertEquals("Bullets: 7 (max 78)", text(select, R.id.selection_bullets));
		assertEquals("Sighter: medium, lock-on 6 s", text(select, R.id.selection_sighter));
		assertEquals("Favourite phrase: Really?", text(select, R.id.selection_favorite_phrase));

		// The rabbit is open, as the game counts as completed.
		tapHunters(select, 0);
		assertEquals("Kits", text(select, R.id.selection_name));
		assertEquals("Bullets: 25 (max 100)", text(select, R.id.selection_bullets));
		assertEquals("Sighter: big, lock-on 15 s", text(select, R.id.selection_sighter));
		assertEquals("Favourite phrase: No, no, no!", text(select, R.id.selection_favorite_phrase));
		// The start button shows once the rabbit is picked.
		assertEquals(View.VISIBLE, select.findViewById(R.id.button_start).getVisibility());
	}

	@Test
	public void job3_startOpensNewGameWithHunterStageAndDifficulty() throws Exception {
		Activity select = openSelect();
		tapHunters(select, 1);
		((SeekBar) select.findViewById(R.id.difficulty_seekBar)).setProgress(12);
		assertTrue(select.findViewById(R.id.button_start).performClick());
		MainActivity main = openedMission();

		Intent intent = main.getIntent();
		assertEquals(1, intent.getIntExtra("gender", -1));
		// A new game passes stage_number 0, yet the mission screen opens at #1.
		assertEquals(0, intent.getIntExtra("stage_number", -1));
		assertEquals(12, intent.getIntExtra("difficulty", -1));
		// A new game: mission 1 with the boy's bullets.
		assertTrue(text(main, R.id.mission_number).startsWith("#1 "));
		assertEquals("7", text(main, R.id.command_bullet));
	}

	@Test
	public void job4_saveLineContinuesTheSavedGame() throws Exception {
		UserStatus played = new UserStatus(app, UserStatus.GENDER_BOY);
		played.set("stage_number", 7);
		played.set("bullet_count", 31);
		assertTrue(played.save("normal"));
		// Reads the stamp back from the normal slot, so the expected line uses the exact stored
		// time.
		long saveDate = new UserStatus(app, UserStatus.GENDER_SELECTION).getLong("save_date");

		Activity select = openSelect();
		// The line is the medium date, a space, the time as HH:mm, then "(Mission 7)" with no
		// space before it.
		String expected = android.text.format.DateFormat.getMediumDateFormat(app).format(saveDate) + " "
				+ new SimpleDateFormat("HH:mm", Locale.getDefault()).format(saveDate) + "(Mission 7)";
		assertEquals(expected, text(select, R.id.textview_save_detail));

		assertTrue(select.findViewById(R.id.textview_save_detail).performClick());
		MainActivity main = openedMission();
		// The intent carries gender 3, not the boy's 1, while the stage and the 31 bullets come
		// from the save.
		assertEquals(3, main.getIntent().getIntExtra("gender", -1));
		assertTrue(text(main, R.id.mission_number).startsWith("#7 "));
		assertEquals("31", text(main, R.id.command_bullet));
	}

	@Test
	public void job4_withoutSaveTheLineReadsNotFound() throws Exception {
		Activity select = openSelect();
		assertEquals("Saved game: not found", text(select, R.id.textview_save_detail));
		// With no save the tap opens nothing: after 1 s the select screen is still in front.
		select.findViewById(R.id.textview_save_detail).performClick();
		assertTrue(device.run(1000) instanceof SelectActivity);
	}

	@Test
	public void job5_hiddenListOpensTheChosenMission() throws Exception {
		Activity select = openSelect();
		Spinner spinner = select.findViewById(R.id.spinner_stage_number);
		// The first 2 of 2,2,1,0,2,0,1,0 is the girl chosen on focus.
		tapHunters(select, 2, 1, 0, 2, 0, 1);
		// Six taps of the sequence leave the hidden list hidden.
		assertEquals(View.GONE, spinner.getVisibility());
		tapHunters(select, 0);
		// The seventh tap shows the list and leaves the girl selected, so the last tap does not
		// pick the rabbit.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals("Capi", text(select, R.id.selection_name));

		// Choosing position 11 opens mission 12 with no Start tap; the stage is the position plus
		// one.
		spinner.setSelection(11);
		MainActivity main = openedMission();
		assertEquals(12, main.getIntent().getIntExtra("stage_number", -1));
		assertTrue(text(main, R.id.mission_number).startsWith("#12 "));
	}
}
