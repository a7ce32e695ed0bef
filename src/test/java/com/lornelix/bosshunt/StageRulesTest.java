/*
 * Builds each of the 25 missions with Stage on a fresh RPGView and compares each one with the
 * STAGES table. The build helper gives a girl UserStatus its stage number and difficulty. It then
 * passes Stage the view, a TipImage, the sensor service and an AudioRecord. The tests read the
 * tips Stage placed through MissionJobsTest.get on the view's tipHashMap, and call the is-methods
 * by name through MissionJobsTest.call. Each mission is built three times, so that drawn values
 * are checked over more than one draw.
 */
package com.lornelix.bosshunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.sydalio.lib.RPGView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Stage builds each of the 25 missions: its map, its characters, its enemies and its trick. */
@RunWith(RobolectricTestRunner.class)
public class StageRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Per stage: enemies, characters, columns, the fixed enemy type (-1: drawn) and its tricks. */
	private static final Object[][] STAGES = {
			{3, 8, 8, -1, ""}, {5, 8, 8, 21, ""}, {4, 8, 8, -1, ""}, {5, 8, 8, 23, "BlackDeath ItemBullet"},
			{4, 8, 8, -1, ""}, {5, 8, 9, 22, ""}, {5, 9, 9, -1, "WindChangingSooner"}, {3, 10, 9, 15, "noItem"},
			{5, 8, 9, 21, "Shark"}, {4, 9, 9, 10, ""}, {3, 9, 10, -1, ""}, {6, 9, 10, -1, "BlackDeath"},
			{6, 9, 10, 11, ""}, {7, 9, 10, -1, "Sandstorm"}, {3, 9, 15, 12, "WindChangingSooner"}, {3, 9, 11, 13, ""},
			{3, 9, 11, 10, "Shark Fog"}, {5, 8, 11, 14, "Shark Floor"}, {6, 9, 11, 6, "Shark Bird"},
			{9, 9, 12, 16, "Shark prison"}, {7, 10, 12, -1, "Attic ItemBullet"}, {5, 10, 13, 17, "Phoenix"},
			{4, 7, 13, 18, "AncientRuins"}, {5, 7, 14, 19, "Cannon noItem"}, {3, 3, 15, 20, "Invisible noItem"}};
	/**
	 * Each name is put after "is" to call a Stage method. The method must return true exactly when
	 * the mission's trick string contains the name. noItem and prison are checked apart from this
	 * list.
	 */
	private static final String[] TRICKS = {"BlackDeath", "WindChangingSooner", "Shark", "Fog", "Sandstorm", "Floor",
			"Bird", "Attic", "Phoenix", "AncientRuins", "Cannon", "Invisible", "ItemBullet"};

	@Test
	public void eachMissionPlacesItsEnemiesAndCharactersOnTheMap() {
		Set<String> places = new HashSet<>();
		for (int number = 1; number <= Stage.LAST_STAGE_NUMBER; number++) {
			Object[] expected = STAGES[number - 1];
			for (int build = 0; build < 3; build++) {
				RPGView view = new RPGView(app, false, true);
				Stage stage = build(view, number, 7);
				String at = "stage " + number;
				assertEquals(at, expected[0], stage.getEnemyCount());
				assertEquals(at, expected[2], stage.getColumnCount());
				// There is always one row more than columns: 8 columns give 9 rows.
				assertEquals(at, stage.getColumnCount() + 1, stage.getRowCount());
				// Names from all builds go into one set, and 25 distinct ones are required at the
				// end.
				places.add(stage.getStageName());

				Map<String, RPGView.RPGViewTip> tips = MissionJobsTest.get(view, "tipHashMap");
				Set<Point> cells = new HashSet<>();
				int enemies = 0, characters = 0;
				for (RPGView.RPGViewTip tip : tips.values()) {
					// Every tip shows a packaged picture.
					assertNotEquals(at + " " + tip.getName(), 0, tip.getTipImage().getCurrentResourceId(RPGView.DIRECTION_DOWN, 0));
					// Only tips named c_ count as characters, and c_transparent ones are left out.
					if (!tip.getName().startsWith("c_") || tip.getName().startsWith("c_transparent")) {
						continue;
					}
					characters++;
					Point cell = tip.getDeparturePoint();
					// add returns false when two characters share a departure cell.
					assertTrue(at + " " + tip.getName() + " alone", cells.add(cell));
					// The prison's inmates start behind its wall, off the map.
					assertEquals(at + " on the map", !((String) expected[4]).contains("prison"),
							cell.x >= 0 && cell.y >= 0 && cell.x < stage.getColumnCount() && cell.y < stage.getRowCount());
					// Each character moves at the stage's speed.
					assertEquals(at, stage.getMoveSpeed(), tip.getMoveSpeed());
					if (tip.getMultiBooleanValue("enemy_flag")) {
						enemies++;
					}
				}
				assertEquals(at, expected[1], characters);
				assertEquals(at, expected[0], enemies);
				for (String enemy : stage.getEnemyNames()) {
					assertTrue(at, tips.get(enemy).getMultiBooleanValue("enemy_flag"));
				}
				// Characters that are not enemies must match getCharacterNames one for one in
				// count.
				assertEquals(at, characters - enemies, stage.getCharacterNames().length);
			}
		}
		assertEquals("each mission has its own place", 25, places.size());
	}

	@Test
	public void eachMissionHasItsTrickEnemyTypeAndEscape() {
		for (int number = 1; number <= Stage.LAST_STAGE_NUMBER; number++) {
			Object[] expected = STAGES[number - 1];
			String tricks = (String) expected[4], at = "stage " + number;
			for (int build = 0; build < 3; build++) {
				RPGView view = new RPGView(app, false, true);
				Stage stage = build(view, number, 9);
				int type = stage.getEnemyType();
				// A fixed type must match; a drawn one must fall within 0 to 9.
				if ((Integer) expected[3] >= 0) {
					assertEquals(at, expected[3], type);
				} else {
					assertTrue(at + " type " + type, type >= 0 && type <= 9);
				}
				// The briefing and the tutorial show the feature under this key.
				assertNotEquals(at + " " + stage.getEnemyFeatureKey(), 0,
						app.getResources().getIdentifier(stage.getEnemyFeatureKey(), "string", app.getPackageName()));
				// Only mission 25 uses escape type 4; every other mission uses 0 to 3.
				assertTrue(at, number == 25 ? stage.getEscapeType() == 4 : stage.getEscapeType() >= 0 && stage.getEscapeType() <= 3);
				// The speed is 80 % of the original, truncated: an original of 7 gives (int) 5.6,
				// that is 5.
				assertEquals(at, (int) (stage.getOriginalMoveSpeed() * 0.8f), stage.getMoveSpeed());

				for (String trick : TRICKS) {
					assertEquals(at + " " + trick, tricks.contains(trick), MissionJobsTest.call(stage, "is" + trick));
				}
				if (stage.isItemBullet()) {
					// Missions with ItemBullet use the triple-bullet item.
					assertEquals(at, UserStatus.ITEM_BULLETX3, stage.getItemTypeNumber());
				}
				if (stage.isShark()) {
					Point shark = stage.getSharkPoint();
					assertTrue(at + " shark on the map", shark.x >= 0 && shark.y >= 0 && shark.x < stage.getColumnCount() && shark.y < stage.getRowCount());
				}
				// The item comes out within the mission's first minute, except where there is none.
				for (int time = 0; time <= 60; time++) {
					stage.timeDispatch(time);
				}
				// After those calls the item tip, either o_item or item_god_eye, must exist,
				// unless the mission is marked noItem.
				assertEquals(at + " item", !tricks.contains("noItem"), view.existsTip("o_item") || view.existsTip("item_god_eye"));
			}
		}
	}

	private Stage build(RPGView view, int number, int difficulty) {
		// A fresh girl status for each build, given its stage number and difficulty before Stage
		// reads it.
		UserStatus us = new UserStatus(app, UserStatus.GENDER_GIRL);
		us.set("stage_number", number);
		us.set("difficulty", difficulty);
		// A mono 16-bit microphone recorder at 8000 Hz, sized with the minimum buffer for those
		// settings.
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		return new Stage(app, view, new TipImage(app), us, (SensorManager) app.getSystemService(Context.SENSOR_SERVICE), audioRecord);
	}
}
