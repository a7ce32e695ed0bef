package com.lornelix.bosshunt;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Pair;
import com.sydalio.lib.RPGView;
import com.sydalio.lib.RPGView.RPGViewDrawColor;
import com.sydalio.lib.RPGView.RPGViewDrawText;
import com.sydalio.lib.RPGView.RPGViewExtraTip;
import com.sydalio.lib.RPGView.RPGViewRegular;
import com.sydalio.lib.RPGView.RPGViewRegularCallback;
import com.sydalio.lib.RPGView.RPGViewSurface;
import com.sydalio.lib.RPGView.RPGViewTip;
import com.sydalio.lib.RPGView.RPGViewTipImage;
import com.sydalio.lib.RandomNumber;
import com.sydalio.lib.ResourceIdByName;
import com.sydalio.lib.SoundManager;
import java.util.Arrays;
import java.util.Locale;

/**
 * Every overlay is registered under a string tag and removed by that same tag, so the tags in each
 * display and clear pair must stay identical.
 */
public class MainActivity extends Activity {

	private static final String ADD_TIMER_TEXT = "add_timer_text";

	private ResourceIdByName RI;
	private RPGView RPGView;
	private UserStatus US;
	private Stage stage;

	private int timerLeft = 0;
	private String[] enemyNames;
	private String[] characterNames;
	private Wind wind;
	private boolean lockonFlag;
	private boolean escapeFlag;

	private SoundManager soundManager;

	private void displayTimer() {
		if (lockonFlag) {
			return;
		}
		// Pads to at least two digits (7 becomes "07"), and each character is drawn as one digit
		// image.
		final String timerLeftString = String.format(Locale.US, "%1$02d", timerLeft);
		final int length = timerLeftString.length();

		String key = "";

		if (timerLeft > 99) {
			timerLeft = 99;
		}

		// Colour bands: above 30 is green, 11 to 30 is orange, and 10 or below is red.
		if (timerLeft > 30) {
			key = "green";
		} else if (timerLeft > 10) {
			key = "orange";
		} else {
			key = "red";
		}

		for (int i = 0; i < length; i++) {
			// Needs drawables such as "timer_red_7" for every colour and every digit from 0 to 9.
			final String timerImageKey = "timer_" + key + "_" + timerLeftString.charAt(i);
			final int resourceId = RI.drawable(timerImageKey);
			final String tag = "timer" + i;
			final RPGViewSurface surface = new RPGViewSurface(tag);
			surface.addResourceId(resourceId);
			// Digit 0 sits at x -0.05 and digit 1 at 0.05, which keeps the two digits centred.
			surface.addPointRatios(new Pair<Float, Float>(-0.05f + 0.1f * i, -0.44f));
			surface.setRepeat(true);
			surface.setImageScale(0.1f);
			surface.setLayerNumber(700);
			surface.setRecycle(true);
			RPGView.addSurface(surface);
		}
	}

	private void clearTimer() {
		// The number of tags cleared follows the current width of timerLeft, so clear before
		// timerLeft changes if the old digit surfaces must go.
		final String timerLeftString = String.format(Locale.US, "%1$02d", timerLeft);
		final int length = timerLeftString.length();
		for (int i = 0; i < length; i++) {
			final String tag = "timer" + i;
			RPGView.clearSurface(tag);
		}
		RPGView.clearDrawText(ADD_TIMER_TEXT);
	}

	private void displayItem() {
		// Nine slots, 0 to 8. Starting at -0.46 with a step of 0.06 puts slot 8 at x 0.02.
		for (int i = 0; i <= 8; i++) {
			final int resourceId = US.getCurrentItemResourceId(i);
			final String tag = "item_" + i;
			final RPGViewSurface surface = new RPGViewSurface(tag);
			surface.addResourceId(resourceId);
			surface.addPointRatios(new Pair<Float, Float>(-0.46f + 0.06f * i, 0.47f));
			surface.setRepeat(true);
			surface.setImageScale(0.05f);
			surface.setLayerNumber(700);
			RPGView.addSurface(surface);
		}
	}

	private void clearItem() {
		// This range must match the slot range in displayItem.
		for (int i = 0; i <= 8; i++) {
			final String tag = "item_" + i;
			RPGView.clearSurface(tag);
		}
	}

	private void displayWind() {
		if (lockonFlag) {
			return;
		}
		RPGViewSurface windImage = new RPGViewSurface("wind_mark");
		windImage.addResourceId(R.drawable.wind_mark_1);
		windImage.addResourceId(R.drawable.wind_mark_2);
		windImage.addPointRatios(new Pair<Float, Float>(0.44f, -0.45f));
		windImage.setRepeat(true);
		windImage.setImageScale(0.1f);
		// The two wind frames alternate every 500 ms.
		windImage.setChangeDuration(500);
		windImage.setLayerNumber(700);
		RPGView.addSurface(windImage);

		Paint paint = getPaint(Color.CYAN, 35);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		RPGViewDrawText windText = new RPGViewDrawText("wind_text");
		windText.setText(this.wind.getSign());
		windText.setPointRatios(new Pair<>(0.45f,-0.38f));
		windText.setPaint(paint);
		windText.setLayerNumber(700);
		windText.setRepeat(true);
		RPGView.addDrawText(windText);
	}

	private void clearWind() {
		RPGView.clearSurface("wind_mark");
		RPGView.clearDrawText("wind_text");
	}

	private void displayPlayerFace() {
		int gender = US.getInt("gender");
		final int resourceId = UserStatus.getSelectResourceId(gender);
		final RPGViewSurface surface = new RPGViewSurface("player_face_surface");
		surface.addResourceId(resourceId);
		surface.addPointRatios(new Pair<Float, Float>(-0.44f, -0.45f));
		surface.setRepeat(true);
		surface.setRecycle(false);
		surface.setImageScale(0.1f);
		surface.setLayerNumber(700);
		RPGView.addSurface(surface);
	}

	private void clearPlayerFace() {
		RPGView.clearSurface("player_face_surface");
	}

	private void displayInvalid(final String tipName) {
		// The tag comes from the tip name, so each tip carries at most one of these markers.
		RPGViewExtraTip splash = new RPGViewExtraTip("extra_invalid_" + tipName);
		splash.addResourceId(R.drawable.e_silence3);
		splash.addPointRatios(new Pair<Float, Float>(0.3f, -1.0f));
		splash.setTargetTipName(tipName);
		splash.setLayerNumber(501);
		splash.setChangeDuration(5000);
		RPGView.addExtraTip(splash);
	}

	private void displayQuestion(final String tipName) {
		RPGViewExtraTip splash = new RPGViewExtraTip("extra_question_" + tipName);
		splash.addResourceId(R.drawable.e_question);
		splash.addPointRatios(new Pair<Float, Float>(0.3f, -1.0f));
		splash.setTargetTipName(tipName);
		splash.setLayerNumber(501);
		splash.setChangeDuration(5000);
		RPGView.addExtraTip(splash);
	}

	private void doEmotion() {
		final int changeDuration = 1000;
		Pair<Float, Float> startRatio, endRatio;
		float imageScale;
		String imageName = "";
		for (final String name : enemyNames) {
			if (isEnemyDead(name)) {
				continue;
			}
			final RPGViewTip tip = RPGView.getTip(name);
			final int currentDirection = tip.getCurrentDirection();
			// The emotion starts only for enemies that currently face the direction the stage
			// configures.
			if (currentDirection != (int) stage.getEnemyTypeValue("emotion_random_direction")) {
				continue;
			}

			startRatio = null;
			endRatio = null;
			imageScale = 1.00f;
			imageName = "";

			// Types 0 to 13 are handled. Any other value leaves the image name empty and the
			// ratios null.
			final int emotionType = (int) stage.getEnemyTypeValue("emotion_type");

			switch (emotionType) {
				case 0:
					imageName = "e_sleepy";
					imageScale = 0.70f;
					startRatio = new Pair<>(0.10f, -0.50f);
					endRatio = new Pair<>(0.10f, -0.60f);
					break;
				case 1:
					imageName = "e_upset";
					imageScale = 0.90f;
					startRatio = new Pair<>(0.10f, -0.40f);
					endRatio = new Pair<>(0.10f, -0.50f);
					break;
				case 2:
					imageName = "e_eureka";
					startRatio = new Pair<>(0.00f, -0.60f);
					endRatio = new Pair<>(0.00f, -0.70f);
					break;
				case 3:
					imageName = "e_love";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.70f);
					endRatio = new Pair<>(0.10f, -0.80f);
					break;
				case 4:
					imageName = "e_breakheart";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.70f);
					endRatio = new Pair<>(0.10f, -0.80f);
					break;
				case 5:
					imageName = "e_money";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 6:
					imageName = "e_angry";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 7:
					imageName = "e_exclamation";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 8:
					imageName = "e_happy";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 9:
					imageName = "e_question";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 10:
					imageName = "e_poison";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 11:
					imageName = "e_conflict";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 12:
					imageName = "e_silence";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;

				case 13:
					imageName = "e_sick";
					imageScale = 0.70F;
					startRatio = new Pair<>(0.10f, -0.20f);
					endRatio = new Pair<>(0.10f, -0.30f);
					break;
			}

			RPGViewExtraTip extraTip = new RPGViewExtraTip("extra_emotion_" + name);

			final int count = stage.getEmotionCount(emotionType);

			for (int i = 0; i < count; i++) {
				String tempImageName = imageName;
				// With more than one frame, the drawable names get an index suffix ("e_love0",
				// "e_love1"). A single frame uses the bare name.
				if(count > 1) {
					tempImageName += i;
				}
				extraTip.addResourceId(RI.drawable(tempImageName));
				extraTip.addPointRatios(startRatio, endRatio);
			}
			extraTip.setTargetTipName(name);
			extraTip.setLayerNumber(300);
			extraTip.setImageScale(imageScale);
			// The 1000 ms cycle is split across the frames, for example 4 frames give 250 ms each.
			// The division is on ints before rounding, so 3 frames give 333.
			extraTip.setChangeDuration(Math.round(changeDuration / count));
			RPGView.addExtraTip(extraTip);
		} //end of for

		//fake
		characterNames = stage.getCharacterNames();
		// One character is picked at random. If that character is dead, no fake emotion is shown
		// on this call.
		final String characterName = characterNames[RandomNumber.get(0, characterNames.length - 1)];
		if (isCharacterDead(characterName)) {
			return;
		}

		RPGViewExtraTip extraTip = new RPGViewExtraTip("extra_e_fake");
		final int resourceId = RI.drawable("e_fake");
		extraTip.addResourceId(resourceId);
		final float startXRatio = 0.10f;
		final float startYRatio = -0.60f;
		final float endXRatio = 0.10f;
		final float endYRatio = -0.70f;
		extraTip.addPointRatios(new Pair<>(startXRatio, startYRatio), new Pair<>(endXRatio, endYRatio));
		extraTip.setTargetTipName(characterName);
		extraTip.setLayerNumber(300);
		extraTip.setImageScale(0.80f);
		extraTip.setChangeDuration(changeDuration);
		RPGView.addExtraTip(extraTip);
	}

	private void doSpeed() {
		int speedType;
		int currentDirection;
		int milliSeconds;
		int speedChangeEndTime;
		for (String name : enemyNames) {
			if (isEnemyDead(name)) {
				continue;
			}
			final RPGViewTip tip = RPGView.getTip(name);
			// A speed change starts only when the enemy is not already changing and faces the
			// stage's configured direction.
			if (!tip.getMultiBooleanValue("speed_changing")) {
				currentDirection = tip.getCurrentDirection();
				if (currentDirection == (int) stage.getEnemyTypeValue("speed_random_direction")) {
					milliSeconds = tip.getMoveSpeed();
					// The speed before the change is stored so it can be restored when the change
					// ends.
					tip.setMultiIntValue("speed_base_speed", milliSeconds);

					tip.setMultiIntValue("speed_change_end_time", timerLeft - 3);
					tip.setMultiBooleanValue("speed_changing", true);

					speedChangeEndTime = 0;

					speedType = (int) stage.getEnemyTypeValue("speed_type");

					// Type 0 halves the move-speed value and type 1 triples it. Any other type
					// leaves the speed as it is and the end time at 0, so it reverts once
					// timerLeft reaches 0.
					switch (speedType) {
						case 0:
							// timerLeft counts down, so the end time lies below it: with the timer
							// at 40 and a draw of 3, the change ends at 37.
							speedChangeEndTime = timerLeft - RandomNumber.get(3, 4);
							milliSeconds = milliSeconds / 2;
							break;
						case 1:
							speedChangeEndTime = timerLeft - RandomNumber.get(4, 5);
							milliSeconds = milliSeconds * 3;
							break;
					}
					tip.setMultiIntValue("speed_change_end_time", speedChangeEndTime);
					tip.setMoveSpeed(milliSeconds);
					// Skipping the end check here means a change started in this call is never
					// reverted in the same call.
					continue;
				}
			}

			if (tip.getMultiBooleanValue("speed_changing")) {
				final int end_time = tip.getMultiIntValue("speed_change_end_time");
				// The effect holds while the timer is still above the stored end time.
				if (timerLeft > end_time) {
					continue;
				}
				tip.setMultiBooleanValue("speed_changing", false);
				milliSeconds = tip.getMultiIntValue("speed_base_speed");
				tip.setMoveSpeed(milliSeconds);
			}
		}
	}

	private void doSize() {
		int sizeType, currentDirection, speedChangeEndTime;
		float scale = 0.00f;
		RPGViewTipImage tipImage;
		int count = 0;
		for (String name : enemyNames) {
			if (isEnemyDead(name)) {
				continue;
			}
			final RPGViewTip tip = RPGView.getTip(name);
			tipImage = tip.getTipImage();
			sizeType = (int) stage.getEnemyTypeValue("size_type");

			// Types 0 and 1 apply a temporary scale that reverts after the end time. Types 2 and 3
			// change the scale steadily.
			if (sizeType == 0 || sizeType == 1) {
				if (!tip.getMultiBooleanValue("size_changing")) {
					currentDirection = tip.getCurrentDirection();
					if (currentDirection == (int) stage.getEnemyTypeValue("size_random_direction")) {
						speedChangeEndTime = timerLeft - RandomNumber.get(3, 4);
						tip.setMultiIntValue("size_change_end_time", speedChangeEndTime);
						tip.setMultiBooleanValue("size_changing", true);
						switch (sizeType) {
							case 0:
								scale = 1.10f;
								break;
							case 1:
								scale = 0.80f;
								break;
						}
						tipImage.setImageScale(scale);
						tip.setTipImage(tipImage);

						count++;
						continue;
					}
				}

				if (tip.getMultiBooleanValue("size_changing")) {
					final int end_time = tip.getMultiIntValue("size_change_end_time");
					if (timerLeft > end_time) {
						continue;
					}
					tip.setMultiBooleanValue("size_changing", false);
					// The revert sets the scale to 0.95 rather than the scale held before the
					// change.
					tipImage.setImageScale(0.95f);
					tip.setTipImage(tipImage);
				}
			} else if (sizeType == 2 || sizeType == 3) {

				// Types 2 and 3 change the scale by 0.005 on every call with no bound, so the
				// change accumulates for as long as this runs.
				scale = tipImage.getImageScale();

				switch (sizeType) {
					case 2:
						scale += 0.005f;
						break;
					case 3:
						scale -= 0.005f;
						break;
				}
				RPGView.changeTipScale(name, scale);
			}
		} //end of for

		// Plays one sound per call, however many enemies started a size change.
		if (count > 0) {
			soundManager.playSoundPool(R.raw.se_fall);
		}
	}

	private void doShield() {
		RPGViewTip tip;
		int currentDirection;
		int count = 0;

		for (String name : enemyNames) {
			if (isEnemyDead(name)) {
				continue;
			}
			tip = RPGView.getTip(name);
			final String extraTipName = "extra_shield_" + tip.getName();
			// An enemy whose shield is still running is skipped, so shields never stack. isShield
			// treats an ended shield the same as a missing one.
			if (isShield(extraTipName)) {
				continue;
			}
			currentDirection = tip.getCurrentDirection();
			if (currentDirection != (int) stage.getEnemyTypeValue("shield_random_direction")) {
				continue;
			}
			RPGViewExtraTip extra = new RPGViewExtraTip(extraTipName);
			extra.setTargetTipName(name);
			extra.addResourceId(R.drawable.force_field);
			extra.addPointRatios(new Pair<Float, Float>(0.00f, 0.00f));
			extra.setLayerNumber(300);
			extra.setImageScale(1.30f);
			extra.setChangeDuration(5000);
			RPGView.addExtraTip(extra);

			count++;
		}

		if (count > 0) {
			soundManager.playSoundPool(R.raw.se_trouble_coming);
		}
	}

	private boolean isShield(final String extraTipName) {
		RPGViewExtraTip extra = RPGView.getExtraTip(extraTipName);
		return (extra != null && !extra.isEnd(System.currentTimeMillis()));
	}

	private void doThunder() {
		int lastSecond = getLastSecond();

		// The stage value must be an Integer[] for this cast. lastSecond is boxed to Integer so
		// that contains() matches it.
		Integer[] randomSeconds = (Integer[]) stage.getEnemyTypeValue("thunder_seconds");

		if (!Arrays.asList(randomSeconds).contains(lastSecond)) {
			return;
		}

		soundManager.playSoundPool(R.raw.se_thunder);

		RPGViewDrawColor color = new RPGViewDrawColor("color_thunder");
		color.setColor(Color.YELLOW);
		color.setDuration(200);
		color.setLayerNumber(205);
		RPGView.addDrawColor(color);
	}

	private void doSunCloud() {
		RPGViewDrawColor color = new RPGViewDrawColor("color_sun_cloud");
		// A black overlay at alpha 70 of 255, about 27 percent, kept for 10 seconds.
		color.setColor(Color.argb(70, 0, 0, 0));
		color.setDuration(10000);
		color.setLayerNumber(501);
		RPGView.addDrawColor(color);
	}

	private void clearSunCloud() {
		RPGView.clearDrawColor("color_sun_cloud");
	}

	private boolean doingEarthquake;

	private void doEarthquake() {
		if (escapeFlag) {
			return;
		}
		// doingEarthquake blocks a second earthquake until the 3000 ms regular below clears it.
		if (doingEarthquake) {
			return;
		}
		soundManager.playSoundPool(R.raw.se_escape);
		doingEarthquake = true;
		characterNames = stage.getCharacterNames();

		for (String name : characterNames) {
			if (isCharacterDead(name)) {
				continue;
			}
			RPGViewExtraTip earthquake = new RPGViewExtraTip("extra_earthquake_" + name);
			earthquake.setTargetTipName(name);
			earthquake.addResourceId(R.drawable.e_confuse0);
			earthquake.addResourceId(R.drawable.e_confuse1);
			earthquake.addResourceId(R.drawable.e_confuse2);
			earthquake.addPointRatios(
					new Pair<>(0f, -0.40f),
					new Pair<>(0f, -0.70f)
			);
			earthquake.setLayerNumber(300);
			earthquake.setImageScale(0.80f);
			earthquake.setChangeDuration(200);
			RPGView.addExtraTip(earthquake);
		}

		//地震について
		RPGViewRegular earthquakeTimer = new RPGViewRegular("regular_earthquake");
		earthquakeTimer.setDuration(3000);
		earthquakeTimer.setFirstFlag(false);
		RPGView.addRegular(earthquakeTimer, new RPGViewRegularCallback() {
			@Override
			public void result(RPGViewRegular record, int calledNumber) {
				// Clearing the flag lets the next call start a new earthquake.
				doingEarthquake = false;
			}
		});
	}

}
