/*
 * Checks the rules kept by UserStatus and Wind under Robolectric. A UserStatus is built either for
 * a hunter (rabbit, boy, girl) or for a slot constant (GENDER_SAVE, GENDER_TEMP_END,
 * GENDER_SELECTION). Its figures are read back by string key through getInt, getFloat and getLong.
 * save and saveSpecific write named slots, which later constructors or load read back. The Wind
 * tests call changeState or refresh in loops, then check the strength bounds and which of the four
 * directions turn up.
 */
package com.lornelix.bosshunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.util.HashSet;
import java.util.Set;

/** The rules the select screen and the missions rest on: UserStatus's slots and figures, Wind. */
@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {
	/**
	 * Context given to every UserStatus built here; Wind needs none.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void newGameFiguresFollowHunterAndItems() {
		UserStatus rabbit = new UserStatus(app, UserStatus.GENDER_RABBIT);
		// The rabbit holds every item: both scopes, the extra lock-on second, the long timer.
		assertEquals(1, rabbit.getInt("stage_number"));
		// A new game starts at the default difficulty whatever the hunter.
		assertEquals(UserStatus.DIFFICULTY_DEFAULT, rabbit.getInt("difficulty"));
		assertEquals(25, rabbit.getInt("bullet_count"));
		assertEquals(100, rabbit.getInt("bullet_max_count"));
		// The delta is zero, so the stored float must equal 0.3f exactly.
		assertEquals(0.3f, rabbit.getFloat("sighter_scale"), 0f);
		assertEquals(2, rabbit.getInt("sighter_level"));
		assertEquals(16, rabbit.getInt("lockon_limit_time"));
		assertEquals(UserStatus.MAX_TIMER_LEFT, rabbit.getInt("timer_left"));
		// The item picture is the coloured eye when the hunter holds the item and the gray one
		// otherwise, as the girl shows below.
		assertEquals(R.drawable.item_eye, rabbit.getCurrentItemResourceId(UserStatus.ITEM_GODS_EYE));

		UserStatus girl = new UserStatus(app, UserStatus.GENDER_GIRL);
		assertEquals(6, girl.getInt("bullet_count"));
		assertEquals(0, girl.getInt("sighter_level"));
		assertEquals(7, girl.getInt("lockon_limit_time"));
		assertEquals(UserStatus.NORMAL_TIMER_LEFT, girl.getInt("timer_left"));
		assertEquals(R.drawable.item_eye_gray, girl.getCurrentItemResourceId(UserStatus.ITEM_GODS_EYE));
		// Setting these item keys is enough to raise the derived figures: sighter_level goes from
		// 0 to 1 and lockon_limit_time from 7 to 8, so they are worked out from the items when
		// read.
		girl.set("item_" + UserStatus.ITEM_SCOPE_2, 1);
		girl.set("item_" + UserStatus.ITEM_CLOCK_2, 1);
		assertEquals(1, girl.getInt("sighter_level"));
		assertEquals(8, girl.getInt("lockon_limit_time"));
	}

	@Test
	public void savedGameLoadsWithStatsOfItsHunter() {
		UserStatus boy = new UserStatus(app, UserStatus.GENDER_BOY);
		boy.set("stage_number", 9);
		boy.set("difficulty", 13);
		boy.set("bullet_count", 40);
		boy.set("total_time", 321);
		boy.set("total_continue_count", 2);
		// Clock 1 is enough for MAX_TIMER_LEFT below, while scope 1 stays at 0.
		boy.set("item_" + UserStatus.ITEM_CLOCK_1, 1);
		// The app's clock is the device's (Robolectric's), not the JVM's.
		long before = ShadowSystem.currentTimeMillis();
		// save returns true for a known slot name such as normal.
		assertTrue(boy.save("normal"));

		// GENDER_SAVE reads the normal slot, and gender comes back as the hunter stored there.
		UserStatus loaded = new UserStatus(app, UserStatus.GENDER_SAVE);
		assertEquals(UserStatus.GENDER_BOY, loaded.getInt("gender"));
		assertEquals(9, loaded.getInt("stage_number"));
		assertEquals(13, loaded.getInt("difficulty"));
		assertEquals(40, loaded.getInt("bullet_count"));
		assertEquals(321, loaded.getInt("total_time"));
		assertEquals(2, loaded.getInt("total_continue_count"));
		assertEquals(UserStatus.MAX_TIMER_LEFT, loaded.getInt("timer_left"));
		assertEquals(0, loaded.getItemStatus(UserStatus.ITEM_SCOPE_1));
		// save stamps save_date from the device clock at save time, so it cannot be earlier than
		// before.
		assertTrue(loaded.getLong("save_date") >= before);
		// Stats are not saved but rebuilt from the stored hunter.
		assertEquals(78, loaded.getInt("bullet_max_count"));
		// 0.25 and 6 are the boy's figures, the same ones his select line shows as a medium
		// sighter with a 6 s lock-on.
		assertEquals(0.25f, loaded.getFloat("sighter_scale"), 0f);
		assertEquals(6, loaded.getInt("lockon_limit_time"));
	}

	@Test
	public void slotsAreKeptApart() {
		UserStatus us = new UserStatus(app, UserStatus.GENDER_GIRL);
		us.set("stage_number", 3);
		assertTrue(us.save("temp_start"));
		us.set("stage_number", 4);
		assertTrue(us.save("temp_end"));
		// An unknown slot name makes save return false.
		assertFalse(us.save("elsewhere"));
		// The fail screen's Continue writes the new count into temp_start, then loads it.
		assertTrue(us.saveSpecific("total_continue_count", "temp_start", 5));

		// load overwrites this object's values, so stage_number drops back from 4 to 3.
		us.load("temp_start");
		assertEquals(3, us.getInt("stage_number"));
		assertEquals(5, us.getInt("total_continue_count"));
		// GENDER_TEMP_END reads the temp_end slot.
		assertEquals(4, new UserStatus(app, UserStatus.GENDER_TEMP_END).getInt("stage_number"));

		// Nothing went into the normal slot: no saved game for the select screen.
		UserStatus normal = new UserStatus(app, UserStatus.GENDER_SELECTION);
		// An empty slot reads save_date 0 and gender -1, while difficulty still falls back to the
		// default.
		assertEquals(0, normal.getLong("save_date"));
		assertEquals(-1, normal.getInt("gender"));
		assertEquals(UserStatus.DIFFICULTY_DEFAULT, normal.getInt("difficulty"));
	}

	@Test
	public void firstOpenIsRaisedOnce() {
		// In fresh storage only the first UserStatus reports the first open; the next one reports
		// false whatever its hunter.
		assertTrue(new UserStatus(app, UserStatus.GENDER_GIRL).isInitialOpen());
		assertFalse(new UserStatus(app, UserStatus.GENDER_BOY).isInitialOpen());
	}

	@Test
	public void windStaysWithinItsStrengthAndTurnsOnlyWhenWeak() {
		// The constructor argument is the top strength, and every later strength must stay within
		// 0 to it.
		Wind strong = new Wind(99);
		strong.setStrength(99);
		strong.setDirection(1);
		for (int i = 0; i < 200; i++) {
			int direction = strong.getDirection();
			strong.changeState();
			assertTrue(strong.getStrength() >= 0 && strong.getStrength() <= 99);
			// Only strengths below 15 may change the direction within a step.
			if (strong.getStrength() >= 15) {
				assertEquals(direction, strong.getDirection());
			}
		}

		// A top strength of 10 keeps the wind below 15, so over 200 steps each direction 0 to 3
		// must appear.
		Wind weak = new Wind(10);
		Set<Integer> directions = new HashSet<>();
		for (int i = 0; i < 200; i++) {
			weak.changeState();
			assertTrue(weak.getStrength() >= 0 && weak.getStrength() <= 10);
			directions.add(weak.getDirection());
		}
		assertEquals(Set.of(0, 1, 2, 3), directions);

		weak.setStrength(12);
		weak.setDirection(1);
		// The sign is the strength followed by an arrow for the direction; direction 1 draws as →.
		assertEquals("12→", weak.getSign());
		// Held while the boss absorbs the wind.
		weak.setChangeFlag(false);
		weak.changeState();
		assertEquals("12→", weak.getSign());
	}

	@Test
	public void windRefreshStaysWithinMaximum() {
		Wind wind = new Wind(50);
		Set<Integer> directions = new HashSet<>();
		int highest = 0;
		for (int i = 0; i < 300; i++) {
			// Each refresh draws a new strength up to the maximum and any direction. Over 300
			// draws the highest must pass 40, so the draw reaches near the top of 0 to 50.
			wind.refresh();
			assertTrue(wind.getStrength() >= 0 && wind.getStrength() <= 50);
			highest = Math.max(highest, wind.getStrength());
			directions.add(wind.getDirection());
		}
		assertTrue(highest > 40);
		assertEquals(Set.of(0, 1, 2, 3), directions);
	}
}
