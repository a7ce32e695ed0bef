package com.lornelix.bosshunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydalio.lib.RPGView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import host.Device;

/** Jobs 6 to 9, 11 and 12 and the shot's outcomes, played on MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MissionJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Device device = new Device();
	private MainActivity main;

	@After
	public void tearDown() {
		device.shutDown();
	}

	@Test
	public void briefingShowsTheMissionAndStartImageBeginsIt() throws Exception {
		start(UserStatus.GENDER_BOY, 2);
		View command = main.findViewById(R.id.linear_command);
		assertEquals(View.VISIBLE, command.getVisibility());
		assertEquals("#2 " + app.getString(R.string.place_desert), text(R.id.mission_number));
		assertEquals("5", text(R.id.command_targets));
		assertTrue(text(R.id.command_distance), text(R.id.command_distance).matches("[5-7]\\d\\d m"));
		assertEquals(app.getString(R.string.target_description_21), text(R.id.command_feature));
		assertEquals("7", text(R.id.command_bullet));
		assertTrue(text(R.id.command_wind).matches("\\d+[↑→↓←]"));
		assertEquals("60", text(R.id.command_time));
		device.run(1600);
		assertEquals("59", text(R.id.command_time));

		main.findViewById(R.id.start_stage).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.loading).getVisibility());
		device.run(1600);
		assertEquals(View.GONE, command.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
		assertEquals(View.VISIBLE, view().getVisibility());
		int ticks = num("timerAddition");
		assertTrue("the mission's clock runs", runUntil(() -> num("timerAddition") > ticks, 3000));
	}

	@Test
	public void lockedOnShotDownsTargetAndMissCostsSeconds() throws Exception {
		savedGame(2, 0, 7);
		main.findViewById(R.id.image_mode_lockon).performClick();
		assertTrue((Boolean) get(main, "lockonFlag"));
		PointF start = new PointF(((PointF) get(main, "lockonPointF")).x, ((PointF) get(main, "lockonPointF")).y);
		drag(30, -20);
		assertEquals(start.x + 30, ((PointF) get(main, "lockonPointF")).x, 0.1);
		assertEquals(start.y - 20, ((PointF) get(main, "lockonPointF")).y, 0.1);
		main.findViewById(R.id.image_mode_search).performClick();
		assertFalse((Boolean) get(main, "lockonFlag"));
		// As a clock item taken at 91 seconds leaves it: the timer is redrawn in two digits.
		set(main, "timerLeft", 130);
		main.findViewById(R.id.image_mode_search).performClick();
		assertEquals(null, view().getSurface("timer2"));
		// Locked on again within the second: the left lock-on's countdown does not end this one.
		main.findViewById(R.id.image_mode_lockon).performClick();
		device.run(1500);
		assertTrue((Boolean) get(main, "lockonFlag"));
		main.findViewById(R.id.image_mode_search).performClick();

		String enemy = shootFirst(enemies());
		assertTrue(enemy + " is down", deadEnemies().contains(enemy));
		waitShotDone();
		runUntil(() -> !meteorSecond(), 1000);
		int bullets = num("bulletCount"), left = num("timerLeft"), ticks = num("timerAddition");
		shootAt(emptyCell());
		waitShotDone();
		assertEquals(bullets - 1, num("bulletCount"));
		assertEquals(left - 5 - (num("timerAddition") - ticks), num("timerLeft"));
		assertEquals(1, num("misshotCount"));
	}

	@Test
	public void escapeButtonRunsTheHunterOffScreenThenCongratulations() throws Exception {
		savedGame(2, 0, 4);
		// A bullet may still catch the hunter: then the mission is continued and played again.
		for (int run = 0; !(device.front() instanceof CongratsActivity); run++) {
			if (run > 0) {
				assertTrue("hit on the first run", run < 2 && device.front() instanceof FailActivity);
				tapContinue();
				begin();
			}
			killAll();
			assertTrue("escape opens", runUntil(() -> (Boolean) get(main, "escapeFlag"), 5000));
			int type = (Integer) call(stage(), "getEscapeType");
			assertTrue(type < 4);
			assertTrue("hunter escapes", runUntil(() -> escapeTap(type), 20000));
			runUntil(() -> device.front() != main, 3000);
		}
	}

	@Test
	public void failContinueRestartsTheMissionAndEndRestartsTheApp() throws Exception {
		savedGame(3, 1, 7);
		runUntil(() -> !meteorSecond(), 1000);
		shootAt(emptyCell());
		assertTrue("bullets ran out", runUntil(() -> device.front() instanceof FailActivity, 2000));
		tapContinue();
		assertEquals(View.VISIBLE, main.findViewById(R.id.linear_command).getVisibility());
		assertEquals("1", text(R.id.command_bullet));
		assertEquals(1, ((UserStatus) get(main, "US")).getInt("total_continue_count"));
		assertEquals(1, new UserStatus(app, UserStatus.GENDER_TEMP_START).getInt("total_continue_count"));

		begin();
		assertTrue("time ran out", runUntil(() -> device.front() instanceof FailActivity, 95000));
		device.front().findViewById(R.id.button_end).performClick();
		assertTrue(runUntil(() -> device.front() instanceof SplashActivity, 1500));
	}

	@Test
	public void aBystanderShotDownOnOneTryFallsAgainOnALaterTry() throws Exception {
		// The one bullet goes on each try, so each try ends in the fail screen.
		savedGame(2, 1, 7);
		String bystander = shootFirst((String[]) call(stage(), "getCharacterNames"));
		assertTrue(bystander + " falls", view().getExtraTip("extra_character_die_" + bystander) != null);
		// The roles are drawn anew on each try: Continue until the name is a bystander again.
		for (int run = 1; ; run++) {
			assertTrue("the try ends", runUntil(() -> device.front() instanceof FailActivity, 3000));
			tapContinue();
			begin();
			if (Arrays.asList((String[]) call(stage(), "getCharacterNames")).contains(bystander)) {
				break;
			}
			assertTrue(bystander + " is a bystander again", run < 100);
			runUntil(() -> !meteorSecond(), 1000);
			shootAt(emptyCell());
		}
		shootFirst(new String[] {bystander});
		assertTrue(bystander + " falls again", view().getExtraTip("extra_character_die_" + bystander) != null);
	}

	@Test
	public void lastEscapeRunsTheEndRollThenATapOpensTheShop() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		savedGame(25, 0, 7);
		killAll();
		// The music stops as the last escape begins; the screen is then left and returned to, on a
		// phone whose released player may not be stopped again.
		assertTrue(runUntil(() -> ((Map<String, ?>) get(view(), "regularHashMap")).containsKey("regular_last_escape"), 5000));
		players.forEach(player -> player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		assertTrue("last escape opens", runUntil(() -> view().getSurface("escape_tap_surface") != null, 30000));
		assertTrue("rocket escapes", runUntil(() -> escapeTap(4), 45000));
		assertTrue("end roll ends", runUntil(() -> (Boolean) get(main, "endingDoneFlag"), 150000));
		assertEquals(1, app.getSharedPreferences("play_data", 0).getInt("game_all_completed_normal", 0));
		tap(view(), 10, 10);
		device.run(100);
		assertEquals(1, device.others.size());
		assertEquals(Intent.ACTION_VIEW, device.others.get(0).getAction());
		assertTrue(device.others.get(0).getDataString().startsWith("http://"));
	}

	@Test
	public void informationIconOpensAndClosesTheTutorial() throws Exception {
		savedGame(2, 0, 7);
		View info = main.findViewById(R.id.image_information);
		tap(info, 5, 5);
		device.run(100);
		Map<String, RPGView.RPGViewDrawText> texts = get(view(), "drawTextHashMap");
		for (int i = 0; i < 5; i++) {
			String shown = get(texts.get("tutorial_text_" + i), "text");
			assertTrue(shown, shown.contains(app.getString(app.getResources().getIdentifier("tutorial_" + i, "string", app.getPackageName()))));
		}
		assertTrue(((String) get(texts.get("tutorial_enemy_feature"), "text")).endsWith(app.getString(R.string.target_description_21)));
		tap(info, 5, 5);
		device.run(100);
		assertTrue(texts.get("tutorial_text_0") == null || (Boolean) get(texts.get("tutorial_text_0"), "clearFlag"));
	}

	@Test
	public void hitsInARowPayTheComboAndABystanderCostsFifteenSeconds() throws Exception {
		// The first hit is fired with the last bullet, whose refund keeps the mission going.
		savedGame(2, 1, 7);
		// Aimed at the centre, each hit is a miracle shot too: one more bullet, 20 seconds.
		int[] combo = {1, 3, 4};
		for (int hit = 0; hit < 3; hit++) {
			int bullets = num("bulletCount"), left = num("timerLeft"), ticks = num("timerAddition");
			String enemy = shootFirst(enemies());
			assertTrue(enemy, deadEnemies().contains(enemy));
			waitShotDone();
			assertFalse((Boolean) get(main, "failFlag"));
			assertEquals(bullets - 1 + combo[hit] + 1, num("bulletCount"));
			if (hit == 0) {
				assertEquals(left + 20 - (num("timerAddition") - ticks), num("timerLeft"));
			}
		}
		assertEquals(3, num("miracleShotCount"));
		assertEquals(0, num("comboCount"));

		int left = num("timerLeft"), ticks = num("timerAddition");
		String bystander = shootFirst((String[]) call(stage(), "getCharacterNames"));
		assertTrue(((List<?>) get(main, "characterDeadNames")).contains(bystander));
		waitShotDone();
		assertEquals(left - 15 - (num("timerAddition") - ticks), num("timerLeft"));
		assertEquals(1, num("misshotCount"));
	}

	@Test
	public void shakeOnAnEarthquakeMissionMarksTheLivingCharacters() throws Exception {
		// The phone's accelerometer lets the earthquake be drawn. All its characters are alive at
		// the start.
		startMission3(Stage.ENEMY_TYPE_EARTHQUAKE);
		begin();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (float x : new float[] {0, 22}) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0, 9.8f}).build());
			device.run(50);
			for (String name : (String[]) call(stage(), "getCharacterNames")) {
				assertEquals(name + " at " + x, x > 0, view().getExtraTip("extra_earthquake_" + name) != null);
			}
		}
	}

	@Test
	public void blowOnAWindMissionLovesTheTargetsAndAMicrophoneErrorEndsTheSensing() throws Exception {
		// What the microphone hears: a sample level for every read, or a negative error code.
		short[] heard = {0};
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				Arrays.fill(data, offset, offset + size, heard[0]);
				return heard[0] < 0 ? heard[0] : size;
			}
		});
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler phone = Thread.getDefaultUncaughtExceptionHandler();
		// On a phone an exception that no thread catches ends the app.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			startMission3(Stage.ENEMY_TYPE_BLOW);
			begin();
			heard[0] = 31000;
			assertTrue("the pants fly", runUntil(() -> view().getSurface("blow_pants") != null, 3000, 3000));
			heard[0] = AudioRecord.ERROR_INVALID_OPERATION;
			assertTrue("the targets fall in love", runUntil(() -> view().getExtraTip("extra_blow_" + enemies()[0]) != null, 5000, 3000));
			Thread.sleep(2500);
			assertTrue(uncaught.toString(), uncaught.isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(phone);
		}
	}

	@Test
	public void hiddenItemShotIsTaken() throws Exception {
		savedGame(3, 0, 7);
		// Enemies walking a loop by the item may crowd it all the mission long; such a mission is begun again.
		for (int run = 1; !runUntil(this::itemClear, 20000); run++) {
			assertTrue("the item comes clear", run < 10);
			main.finish();
			device.run(50);
			savedGame(3, 0, 7);
		}
		Object stage = stage();
		int type = (Integer) call(stage, "getItemTypeNumber"), bullets = 0, misses = 0;
		// The wind may turn while the shot flies, so a few tries are allowed.
		for (int attempt = 0; attempt < 3 && !(Boolean) call(stage, "isItemGottenFlag"); attempt++) {
			assertTrue(runUntil(this::itemClear, 60000));
			bullets = num("bulletCount");
			misses = num("misshotCount");
			RectF item = view().getTip("o_item").getCurrentRectF();
			shootAt(new PointF(item.centerX(), item.centerY()));
			waitShotDone();
		}
		assertTrue((Boolean) call(stage, "isItemGottenFlag"));
		assertEquals(null, view().getTip("o_item"));
		int gain = type == UserStatus.ITEM_BULLETX3 ? 4 : type == UserStatus.ITEM_BULLETX1 ? 2 : 0;
		assertEquals(bullets - 1 + gain, num("bulletCount"));
		assertTrue(gain > 0 || ((UserStatus) get(main, "US")).getItemStatus(type) == 1);
		assertEquals(misses, num("misshotCount"));
	}

	/** Whether the item is drawn with no character in or next to its cell, and a shot now brings no meteor. */
	private boolean itemClear() {
		RPGView.RPGViewTip item = view().getTip("o_item");
		return item.getCurrentRectF().width() > 0 && clear(item.getDeparturePoint()) && !meteorSecond();
	}

	/** A girl's saved game holding the grease (no jams), continued as the select screen does, then begun. */
	private void savedGame(int stage, int bullets, int difficulty) throws Exception {
		UserStatus us = new UserStatus(app, UserStatus.GENDER_GIRL);
		us.set("stage_number", stage);
		us.set("bullet_count", bullets > 0 ? bullets : us.getInt("bullet_count"));
		us.set("item_" + UserStatus.ITEM_GREASE, 1);
		us.set("difficulty", difficulty);
		us.save("normal");
		start(UserStatus.GENDER_SAVE, 0);
		begin();
	}

	/** Starts mission 3, which draws its enemy type, again until the type drawn is the one given. */
	private void startMission3(int enemyType) throws Exception {
		start(UserStatus.GENDER_GIRL, 3);
		for (int run = 1; (Integer) call(stage(), "getEnemyType") != enemyType; run++) {
			assertTrue("enemy type " + enemyType + " is drawn", run < 100);
			main.finish();
			device.run(50);
			start(UserStatus.GENDER_GIRL, 3);
		}
	}

	/** Starts the mission with the extras the select screen passes. */
	private void start(int gender, int stage) throws Exception {
		Intent intent = new Intent(app, MainActivity.class);
		intent.putExtra("gender", gender);
		intent.putExtra("stage_number", stage);
		intent.putExtra("difficulty", 7);
		main = (MainActivity) device.start(intent);
	}

	/** Taps Continue on the fail screen, back to the mission's briefing. */
	private void tapContinue() throws Exception {
		device.front().findViewById(R.id.button_continue).performClick();
		assertTrue(runUntil(() -> device.front() == main, 1500));
	}

	private void begin() throws Exception {
		main.findViewById(R.id.start_stage).performClick();
		device.run(1600);
		runUntil(() -> view().getTipLength() > 0, 2000);
	}

	/** Locks on and drags the reticle so that the shot, once the wind bends it, lands on target; fires. */
	private void shootAt(PointF target) {
		main.findViewById(R.id.image_mode_lockon).performClick();
		Object wind = get(main, "wind");
		float strength = (Integer) call(wind, "getStrength") * 0.01f * view().getTipLength();
		int direction = (Integer) call(wind, "getDirection");
		PointF reticle = get(main, "lockonPointF");
		drag(target.x - (direction == 1 ? strength : direction == 3 ? -strength : 0) - reticle.x,
				target.y - (direction == 2 ? strength : direction == 0 ? -strength : 0) - reticle.y);
		main.findViewById(R.id.image_fire).performClick();
	}

	/** Whether the clock is at 00:00, 10:10 ... 50:50 past the hour, when a shot brings the meteor instead. */
	private static boolean meteorSecond() {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(ShadowSystem.currentTimeMillis());
		return now.get(Calendar.MINUTE) % 10 == 0 && now.get(Calendar.MINUTE) == now.get(Calendar.SECOND);
	}

	/** Fires at the first of these characters that can be aimed at where it stands when the shot lands. */
	private String shootFirst(String[] names) throws Exception {
		String[] target = new String[1];
		assertTrue("a character to aim at", runUntil(() -> {
			for (String name : names) {
				PointF at = aim(name);
				if (at != null && !meteorSecond()) {
					shootAt(at);
					target[0] = name;
					return true;
				}
			}
			return false;
		}, 20000));
		List<?> bystanders = get(main, "characterDeadNames");
		runUntil(() -> deadEnemies().contains(target[0]) || bystanders.contains(target[0]), 3000);
		return target[0];
	}

	/**
	 * The centre the character is drawn at when the shot resolves, 250 ms on (the flash, then the
	 * shot's regular), if it is still on this step then and alone in its cell, off the trouble point.
	 */
	private PointF aim(String name) {
		RPGView.RPGViewTip tip = view().getTip(name);
		long now = SystemClock.uptimeMillis();
		if (tip == null || deadEnemies().contains(name) || ((List<?>) get(main, "characterDeadNames")).contains(name)
				|| tip.getArrivalTime() - now < 320 || tip.getImageLength() == 0) {
			return null;
		}
		float length = view().getTipLength(), image = tip.getImageLength(), offset = (int) ((length - image) * 0.5) + image / 2;
		Point from = tip.getDeparturePoint(), to = tip.getArrivalPoint();
		float part = from.equals(to) ? 0 : (now + 250 - tip.getDepartureTime()) / (float) (tip.getArrivalTime() - tip.getDepartureTime());
		PointF at = new PointF((from.x + (to.x - from.x) * part) * length + offset, (from.y + (to.y - from.y) * part) * length + offset);
		Point cell = view().getTipPointUsingCoordinates(at);
		if (cell.equals(trouble())) {
			return null;
		}
		for (RPGView.RPGViewTip other : view().getTipsUsingPoint(cell)) {
			if (other.getName().startsWith("c_") && !other.getName().equals(name)) {
				return null;
			}
		}
		return at;
	}

	private void killAll() throws Exception {
		for (int shot = 0; shot < 12 && deadEnemies().size() < enemies().length; shot++) {
			shootFirst(enemies());
			waitShotDone();
		}
		assertEquals(enemies().length, deadEnemies().size());
	}

	/**
	 * Taps the escape button when the hunter may step, as a player dodging the bullets does: when
	 * its next steps keep clear of them, or when one is about to cross where it stands.
	 */
	private boolean escapeTap(int type) {
		if (device.front() != main || (Boolean) get(main, "congratsFlag")) {
			return true;
		}
		RPGView.RPGViewSurface hunter = view().getSurface("escape_character_image");
		RectF button = view().getSurfaceCurrentRectF("escape_tap_surface");
		if (hunter == null || button == null || hunter.getCurrentRectF() == null
				|| hunter.getRatioIndex() != hunter.getStartRatioXYCount() - 1) {
			return false;
		}
		boolean vertical = type < 2;
		long now = SystemClock.uptimeMillis(), move = Math.max(now, hunter.endTime);
		float lane = vertical ? hunter.getCurrentRectF().centerY() : hunter.getCurrentRectF().centerX();
		float step = (type % 2 == 0 ? 0.08f : -0.08f) * (vertical ? view().getCanvasHeight() : view().getCanvasWidth());
		// The plan: step now and on each time the hunter may (a 400 ms run, a 200 ms halt).
		boolean safe = !crossed(lane, now, move + 250, vertical);
		for (int k = 1; k <= 3; k++) {
			safe &= !crossed(lane + k * step, move + (k - 1) * 600, move + (k - 1) * 600 + 850, vertical);
		}
		if (type == 4 || safe || crossed(lane, now, now + 1300, vertical)) {
			tap(view(), button.centerX(), button.centerY());
		}
		return false;
	}

	/** Whether a flying bullet crosses the hunter's path at this lane between the two times. */
	private boolean crossed(float lane, long from, long to, boolean vertical) {
		RectF hunter = view().getSurfaceCurrentRectF("escape_character_image");
		for (int i = 0; i < num("escapeBulletCount"); i++) {
			RPGView.RPGViewSurface bullet = view().getSurface("escape_bullet_surface_" + i);
			RectF r = bullet == null ? null : bullet.getCurrentRectF();
			if (r == null) {
				continue;
			}
			float along = (r.height() + hunter.height()) / 2, across = (r.width() + hunter.width()) / 2, size = view().getCanvasWidth();
			float start = bullet.getStartRatioXY().first, end = bullet.getEndRatioXY().first, at = r.centerY();
			if (!vertical) {
				along = across;
				across = (r.height() + hunter.height()) / 2;
				size = view().getCanvasHeight();
				start = bullet.getStartRatioXY().second;
				end = bullet.getEndRatioXY().second;
				at = r.centerX();
			}
			for (long t = from; t <= to && Math.abs(at - lane) < along + 6; t += 25) {
				float part = (t - bullet.startTime) / (float) (bullet.endTime - bullet.startTime);
				if (part >= 0 && part <= 1 && Math.abs((start + (end - start) * part) * size) < across + 10) {
					return true;
				}
			}
		}
		return false;
	}

	/** The centre of a cell without the item, no character in or next to it, off the trouble point. */
	private PointF emptyCell() {
		RPGView.RPGViewTip item = view().getTip("o_item");
		for (int x = 0; x < (Integer) call(stage(), "getColumnCount"); x++) {
			for (int y = 0; y < (Integer) call(stage(), "getRowCount"); y++) {
				Point cell = new Point(x, y);
				if (!cell.equals(trouble()) && clear(cell) && (item == null || !item.getDeparturePoint().equals(cell) && !item.getArrivalPoint().equals(cell))) {
					return view().getCoordinatesUsingPoint(cell);
				}
			}
		}
		throw new AssertionError("no empty cell");
	}

	/** Whether no character stands in the cell or next to it. */
	private boolean clear(Point cell) {
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				for (RPGView.RPGViewTip other : view().getTipsUsingPoint(new Point(cell.x + i, cell.y + j * (1 - Math.abs(i))))) {
					if (other.getName().startsWith("c_")) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private Point trouble() {
		return (Point) call(stage(), "getTroublePoint");
	}

	private Object stage() {
		return get(main, "stage");
	}

	private String[] enemies() {
		return get(main, "enemyNames");
	}

	private List<?> deadEnemies() {
		return get(main, "enemyDeadNames");
	}

	private void waitShotDone() throws Exception {
		assertTrue(runUntil(() -> !(Boolean) get(main, "shootingFlag"), 5000));
	}

	/** Drags a finger over the map so that the reticle moves by (dx, dy). */
	private void drag(float dx, float dy) {
		float speed = UserStatus.getSighterAcceleration(((UserStatus) get(main, "US")).getInt("gender"));
		long t = SystemClock.uptimeMillis();
		view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx / speed, 100 + dy / speed, 0));
		view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx / speed, 100 + dy / speed, 0));
	}

	private static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** Moves the clock until the condition holds; the map, drawing in real time, gets each moment's frame. */
	private boolean runUntil(BooleanSupplier condition, long maxMilliseconds) throws Exception {
		for (long t = 0; t <= maxMilliseconds; t += 50) {
			if (condition.getAsBoolean()) {
				return true;
			}
			device.run(50);
			long now = SystemClock.uptimeMillis();
			for (int wait = 0; wait < 500 && device.front() == main && get(view(), "thread") != null
					&& (Long) get(view(), "lastDrawTime") > 0 && (Long) get(view(), "lastDrawTime") < now; wait++) {
				Thread.sleep(2);
			}
		}
		return false;
	}

	/**
	 * As runUntil, then on with the clock at the pace of real time for realMilliseconds more, so that
	 * a thread that sleeps in real time between its reads gets its next read.
	 */
	private boolean runUntil(BooleanSupplier condition, long maxMilliseconds, long realMilliseconds) throws Exception {
		if (runUntil(condition, maxMilliseconds)) {
			return true;
		}
		for (long t = 0; t < realMilliseconds; t += 50) {
			Thread.sleep(50);
			if (runUntil(condition, 0)) {
				return true;
			}
		}
		return condition.getAsBoolean();
	}

	private RPGView view() {
		return (RPGView) ((ViewGroup) main.findViewById(R.id.relative_layout)).getChildAt(0);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private int num(String field) {
		return (Integer) get(main, field);
	}

	static Object call(Object object, String method) {
		try {
			return object.getClass().getMethod(method).invoke(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object object, String name, Object value) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(object, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object object, String name) {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(object);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
