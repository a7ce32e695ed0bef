package com.lornelix.bosshunt;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Pair;
import android.widget.ImageView;
import com.sydalio.lib.RPGView;
import com.sydalio.lib.RPGView.RPGViewDrawColor;
import com.sydalio.lib.RPGView.RPGViewDrawPath;
import com.sydalio.lib.RPGView.RPGViewDrawText;
import com.sydalio.lib.RPGView.RPGViewExtraTip;
import com.sydalio.lib.RPGView.RPGViewImageCallback;
import com.sydalio.lib.RPGView.RPGViewRegular;
import com.sydalio.lib.RPGView.RPGViewRegularCallback;
import com.sydalio.lib.RPGView.RPGViewSurface;
import com.sydalio.lib.RPGView.RPGViewTip;
import com.sydalio.lib.RPGView.RPGViewTipCallback;
import com.sydalio.lib.RPGView.RPGViewTipImage;
import com.sydalio.lib.RandomNumber;
import com.sydalio.lib.ResourceIdByName;
import com.sydalio.lib.SoundManager;

import java.util.ArrayList;

public class MainActivity extends Activity {

	private ResourceIdByName RI;
	private SoundManager soundManager;
	private UserStatus US;
	private TipImage TI;
	private Stage stage;
	private ImageView imageFire;

	private RPGView RPGView;
	private boolean mobileCallFlag = false;
	private boolean sharkFlag = false;
	private boolean sunCloudFlag = false;
	private boolean shootingFlag = false;
	private boolean escapeFlag = false;
	private boolean lockonFlag = false;
	private boolean congratsFlag = false;

	private int bulletCount = 0;
	private int timerLeft = 0;
	private int timerAddition = 0;
	private int sighterLevel = 0;
	private int lockonTimeLeft;

	private float sighterScale;
	private Paint reticulePaint;
	private Path sighterPath;
	private PointF lockonPointF;

	private Runnable lockonRunnable;
	private Handler handler;

	private String[] enemyNames;
	private ArrayList<String> enemyDeadNames;

	private void displayBullet() {
		int textColor = Color.WHITE;
		int fontSize = 25;
		// Green means full. Exactly one bullet left shows red and larger. Zero shows white.
		if (bulletCount == US.getInt("bullet_max_count")) {
			textColor = Color.GREEN;
		} else {
			if (bulletCount == 1) {
				textColor = Color.RED;
				fontSize = 32;
			}
		}

		RPGViewSurface bulletSurface = new RPGViewSurface("bullet_left_surface");
		bulletSurface.addResourceId(R.drawable.bullet);
		bulletSurface.addPointRatios(new Pair<Float, Float>(0.44f, 0.44f));
		bulletSurface.setRepeat(true);
		bulletSurface.setImageScale(0.1f);
		bulletSurface.setLayerNumber(700);
		RPGView.addSurface(bulletSurface);

		Paint paint = new Paint();
		paint.setColor(textColor);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		RPGViewDrawText bulletText = new RPGViewDrawText("bullet_left_text");
		bulletText.setText("x " + bulletCount);
		bulletText.setPointRatios(new Pair<Float, Float>(0.44f, 0.48f));
		bulletText.setPaint(paint);
		bulletText.setLayerNumber(700);
		bulletText.setRepeat(true);
		RPGView.addDrawText(bulletText);
	}

	/**
	 * addInt 0 keeps the count and replays the drop-in animation with the current count as addInt.
	 * If the count is 0, addInt stays 0 and the fall-out animation plays.
	 */
	private void addBullet(int addInt) {
		if (addInt == 0) {
			addInt = bulletCount;
			bulletCount = 0;
		}

		bulletCount += addInt;
		// Clamped only at the top. A negative addInt can take the count below zero.
		if (bulletCount > US.getInt("bullet_max_count")) {
			bulletCount = US.getInt("bullet_max_count");
		}
		US.set("bullet_count", bulletCount);

		Pair<Float, Float> from, to;
		if (addInt > 0) {
			from = new Pair<Float, Float>(0.44f, -0.5f);
			to = new Pair<Float, Float>(0.44f, 0.44f);
		} else {
			from = new Pair<Float, Float>(0.44f, 0.44f);
			to = new Pair<Float, Float>(0.44f, 0.5f);
		}

		RPGViewSurface bulletSurface = new RPGViewSurface("bullet_add_bullet");
		bulletSurface.addResourceId(R.drawable.bullet);
		bulletSurface.addPointRatios(from, to, 700);
		bulletSurface.setRepeat(false);
		bulletSurface.setRecycle(false);
		bulletSurface.setImageScale(0.1f);
		bulletSurface.setLayerNumber(700);
		bulletSurface.setCallback(new RPGViewImageCallback() {
			@Override
			public void result(RPGViewSurface surface, int resId) {
				// Skipped while escaping, because escape mode clears the bullet HUD.
				if (!escapeFlag) {
					displayBullet();
				}
			}
		});
		RPGView.addSurface(bulletSurface);
	}

	private void addTimerLeft(int addInt, boolean isDisplay) {

		int maxTimerLeft = 99;

		// Capped at 99 with no lower bound: 97 + 5 gives 99. The label below still shows the
		// requested amount.
		if (timerLeft + addInt > maxTimerLeft) {
			timerLeft = maxTimerLeft;
		} else {
			timerLeft += addInt;
		}

		if (isDisplay) {
			String printInt;
			int color;
			if (addInt > 0) {
				printInt = "+" + addInt;
				color = Color.GREEN;
			} else {
				printInt = "" + addInt;
				color = Color.RED;
			}

			Paint paint = new Paint();
			paint.setColor(color);
			paint.setTextSize(30);

			RPGViewDrawText text = new RPGViewDrawText("add_timer_text");
			text.setText(printInt);
			// The three segments take 500 + 1000 + 500 ms, matching the 2000 ms duration: slide
			// in, hold, slide out.
			text.addPointRatios(new Pair<Float, Float>(0.15f, -0.50f), new Pair<Float, Float>(0.15f, -0.44f), 500);
			text.addPointRatios(new Pair<Float, Float>(0.15f, -0.44f), 1000);
			text.addPointRatios(new Pair<Float, Float>(0.15f, -0.44f), new Pair<Float, Float>(0.15f, -0.50f), 500);
			text.setPaint(paint);
			text.setLayerNumber(700);
			text.setDuration(2000);
			RPGView.addDrawText(text);
		}
	}

	private void switchMode(String scene) {
		// Every mode change is ignored once escaping, so escape mode is final.
		if (!escapeFlag) {
			if (scene.equals("lockon")) {
				clearItem();
				clearWind();
				clearTimer();
				clearBullet();
				clearPlayerFace();
				imageFire.setImageResource(R.drawable.fire);
				lockonFlag = true;
				displaySighter();
				doLockonTimer();
			} else if (scene.equals("escape")) {
				clearItem();
				clearBullet();
				clearWind();
				displayTimer();
				displayPlayerFace();
				lockonFlag = false;
				clearSighter();
				// Setting -1 makes any pending lock-on run stop on its next tick without charging
				// a bullet.
				lockonTimeLeft = -1;
			} else {
				displayItem();
				displayWind();
				displayTimer();
				displayBullet();
				displayPlayerFace();
				imageFire.setImageResource(R.drawable.fire_unavailable);
				lockonFlag = false;
				clearSighter();
				lockonTimeLeft = -1;
			}
		}
	}

	private void doLockonTimer() {
		if (null == lockonRunnable) {
			lockonRunnable = new Runnable() {
				@Override
				public void run() {

					boolean isStop = false;

					// 0 means the lock-on ran out. -1 means switchMode already left lock-on, which
					// stops the pending run without firing.
					if ((lockonTimeLeft == 0) | (lockonTimeLeft == -1)) {
						isStop = true;
					}

					if (isStop) {
						// Bullet handling when the lock-on runs out

						if (lockonTimeLeft == 0 && (shootingFlag || US.getItemStatus(1) == 0)) {
							addBullet(-1);
							if (isBulletEmptyDeath()) {
								openFail();
							}
						}

						RPGView.clearSurface("sighter_timer");
						switchMode("search");
						// Cleared after switchMode so the next doLockonTimer builds a fresh
						// runnable. While one exists, a second call posts nothing, so two
						// countdowns never run at once.
						lockonRunnable = null;
					} else {
						displayLockonTimer();
					}
				}
			};
			displayLockonTimer();
		}
	}

	/**
	 * Resets to lockon_limit_time when the count is 0 or -1, so each new lock-on starts full. The
	 * count is posted, then decremented: with a limit of 5 the ticks show 5, 4, 3, 2, 1, and the
	 * run after that sees 0 and stops. The digit 0 is never drawn.
	 */
	private void displayLockonTimer() {
		if (lockonTimeLeft <= 0) {
			lockonTimeLeft = US.getInt("lockon_limit_time");
		}
		if (lockonTimeLeft < 10) {
			int numberId = RI.drawable("number_gray_" + lockonTimeLeft);

			RPGViewSurface surface = new RPGViewSurface("sighter_timer");
			surface.addResourceId(numberId);
			surface.addPointRatios(new Pair<Float, Float>(-0.45f, -0.45f));
			surface.setRepeat(true);
			surface.setImageScale(0.08f);
			surface.setLayerNumber(700);
			RPGView.addSurface(surface);
		}
		handler.postDelayed(lockonRunnable, 1000);
		lockonTimeLeft--;
	}

	private void displayEscapeMessage(int resId, int continuous) {
		int textColor;
		// From a continuous count of 2 up, the text turns dark red.
		if (continuous < 2) {
			textColor = Color.WHITE;
		} else {
			textColor = Color.rgb(209, 0, 0);
		}

		Paint paint = getPaint(textColor, 30);
		// This overrides the size of 30 passed to getPaint.
		paint.setTextSize(40);

		for (int i = 0; i < 2; i++) {
			float y = -0.25f + i * 0.05f;
			String idName = "text_mission_accomplished_" + i;
			RPGViewDrawText failText = new RPGViewDrawText(idName);
			failText.setText(RI.string("alert_mission_accomplished_" + i));
			failText.setDuration(7000);
			failText.setPointRatios(new Pair<Float, Float>(0f, y));
			failText.setPaint(paint);
			failText.setLayerNumber(1000);
			RPGView.addDrawText(failText);
		}

		RPGViewSurface surface = new RPGViewSurface("escape_arrow_image");
		surface.addResourceId(resId);
		// Alternating with a transparent frame every 300 ms makes the arrow blink.
		surface.addResourceId(R.drawable.c_transparent);
		surface.addPointRatios(new Pair<Float, Float>(0f, 0f));
		surface.setRepeat(true);
		surface.setImageScale(0.13f);
		surface.setChangeDuration(300);
		surface.setLayerNumber(705);
		RPGView.addSurface(surface);
	}

	private void displaySighter() {

		// Set only the first time, at canvas centre. Later lock-ons reuse the last point.
		if (null == lockonPointF) {
			lockonPointF = new PointF(RPGView.getCanvasWidth() / 2, RPGView.getCanvasHeight() / 2);
		}

		Path path = getSighterPath();

		RPGViewDrawPath drawPath = new RPGViewDrawPath("sighter_path");
		drawPath.setPath(path);
		drawPath.setPaint(reticulePaint);
		// The lock-on time is in seconds, so it is scaled to milliseconds.
		drawPath.setDuration(UserStatus.getLockonTime(0) * 1000);
		drawPath.setLayerNumber(800);
		RPGView.addDrawPath(drawPath);
	}

	private void clearSighter() {
		RPGView.clearDrawPath("sighter_path");
	}

	private Path getSighterPath() {

		float canvasWidth = RPGView.getCanvasWidth();
		// The radius scales with canvas width: 0.1 × 1080 gives 108 px.
		float radius = sighterScale * canvasWidth;
		sighterPath = new Path();

		sighterPath.addCircle(lockonPointF.x, lockonPointF.y, radius, Path.Direction.CW);

		float gap;
		switch (sighterLevel) {
			case 0:
				// Level 0 leaves a gap of a quarter radius around the centre. Levels outside 0 to
				// 2 draw the circle only.
				gap = radius * 0.25f;
				sighterPath.moveTo(lockonPointF.x - radius, lockonPointF.y);
				sighterPath.lineTo(lockonPointF.x - gap, lockonPointF.y);
				sighterPath.moveTo(lockonPointF.x + gap, lockonPointF.y);
				sighterPath.lineTo(lockonPointF.x + radius, lockonPointF.y);
				sighterPath.moveTo(lockonPointF.x, lockonPointF.y - radius);
				sighterPath.lineTo(lockonPointF.x, lockonPointF.y - gap);
				sighterPath.moveTo(lockonPointF.x, lockonPointF.y + gap);
				sighterPath.lineTo(lockonPointF.x, lockonPointF.y + radius);
				break;
			case 1:
				sighterPath.moveTo(lockonPointF.x - radius, lockonPointF.y);
				sighterPath.lineTo(lockonPointF.x + radius, lockonPointF.y);
				sighterPath.moveTo(lockonPointF.x, lockonPointF.y - radius);
				sighterPath.lineTo(lockonPointF.x, lockonPointF.y + radius);
				break;
			case 2:
				sighterPath.addCircle(lockonPointF.x, lockonPointF.y, radius / 10, Path.Direction.CW);
				sighterPath.addCircle(lockonPointF.x, lockonPointF.y, radius / 1.5f, Path.Direction.CW);
				sighterPath.moveTo(lockonPointF.x - radius, lockonPointF.y);
				sighterPath.lineTo(lockonPointF.x + radius, lockonPointF.y);
				sighterPath.moveTo(lockonPointF.x, lockonPointF.y - radius);
				sighterPath.lineTo(lockonPointF.x, lockonPointF.y + radius);
				break;
		}

		return sighterPath;
	}
	private double getHitRate(int shootCount, int misShootCount) {
		double hitRate = 0.0;

		int successCount = shootCount - misShootCount;
		if (shootCount > 0 && successCount > 0) {
			// Percent with two decimals. 9 shots with 2 misses gives 7/9 = 0.7778, times 10000
			// rounds to 7778, then 77.78. No shots, or no hits, gives 0.
			hitRate = Math.round(((double) successCount / shootCount) * 10000) / 100.0;
		}

		return hitRate;
	}

	private void doTimer() {

		// Each call uses up one second of the limit without a popup. timerAddition counts the
		// elapsed calls.
		addTimerLeft(-1, false);
		timerAddition++;

		// On failure the stage dispatch and the timer redraw below are skipped.
		if ((timerLeft <= 0) && !congratsFlag) {
			openFail();
		} else {
			if (!escapeFlag) {
				int enemyType = stage.getEnemyType();
				switch (enemyType) {
					case 2:
					case 12:
						doEmotion();
						break;
					case 3:
						doSpeed();
						break;
					case 4:
						doSize();
						break;
					case 6:
						doShield();
						break;
					case 7:
						doThunder();
						break;
				}

				// Fires every fifth value of the remaining time.
				if ((stage.isSandstorm() || stage.isFog()) && timerLeft % 5 == 0) {

					soundManager.playSoundPool(R.raw.se_wind);
					int color;
					if (stage.isSandstorm()) {
						color = Color.argb(100, 227, 183, 136);
					} else {
						color = Color.argb(120, 255, 255, 255);
					}

					RPGViewRegular regular = new RPGViewRegular("regular_sandstorm");
					regular.setDuration(300);
					RPGView.addRegular(regular, new RPGViewRegularCallback() {
						@Override
						public void result(RPGViewRegular regular, int count) {
							// The count in the name keeps each overlay distinct, so they stack
							// every 300 ms until the count passes 9. Layer 699 keeps them under
							// the HUD at 700.
							RPGViewDrawColor drawColor = new RPGViewDrawColor("color_sandstorm" + count);
							drawColor.setColor(color);
							drawColor.setDuration(3000);
							drawColor.setLayerNumber(699);
							RPGView.addDrawColor(drawColor);

							if (count > 9) {
								RPGView.clearRegular("regular_sandstorm");
							}
						}
					});
				}

				// The ring happens once, after more than 20 elapsed ticks. On that tick the sun
				// and mouse events are skipped.
				if (enemyType == 13 && timerAddition > 20 && !mobileCallFlag) {

					soundManager.playSoundPool(R.raw.se_ringtone);
					mobileCallFlag = true;

					for (String enemyName : enemyNames) {
						if (!isEnemyDead(enemyName)) {
							RPGViewExtraTip extra = new RPGViewExtraTip("extra_emotion_" + enemyName);
							for (int i = 0; i < 4; i++) {
								extra.addResourceId(R.drawable.bell_sound);
								extra.addResourceId(R.drawable.c_transparent);
							}
							extra.addPointRatios(new Pair<Float, Float>(0.3f, 0.7f));
							extra.setTargetTipName(enemyName);
							extra.setLayerNumber(300);
							extra.setImageScale(1.0f);
							extra.setChangeDuration(1000);
							RPGView.addExtraTip(extra);
						}
					}
				} else if (isSun()) {
					if (timerLeft % 5 == 0) {

						int moveSpeed = stage.getMoveSpeed();

						if (sunCloudFlag) {
							soundManager.playSoundPool(R.raw.se_fall);
							sunCloudFlag = false;
							clearSunCloud();
							// Taking the cloud away sets live enemies to half the stage speed (800
							// becomes 400). Adding the cloud restores the stage value.
							moveSpeed = (int) (stage.getMoveSpeed() * 0.5f);
						} else {
							sunCloudFlag = true;
							doSunCloud();
						}

						for (String enemyName : enemyNames) {
							if (!enemyDeadNames.contains(enemyName)) {
								RPGViewTip tip = RPGView.getTip(enemyName);
								tip.setMoveSpeed(moveSpeed);
							}
						}
					}
				} else if (isMouse()) {
					if (timerLeft % 4 == 0) {
						Point basePoint = new Point(RandomNumber.get(0, stage.getColumnCount() - 1), RandomNumber.get(0, stage.getRowCount() - 1));
						int edgeNumber = RandomNumber.get(0, 3);
						Point startPoint = new Point();
						Point endPoint = new Point();
						switch (edgeNumber) {
							// The mouse starts one cell outside the grid and ends one cell past
							// the opposite side, so it crosses the whole row or column.
							case 0: // top
								startPoint.set(basePoint.x, -1);
								endPoint.set(basePoint.x, stage.getRowCount());
								break;
							case 1: // right
								startPoint.set(stage.getColumnCount(), basePoint.y);
								endPoint.set(-1, basePoint.y);
								break;
							case 2: // bottom
								startPoint.set(basePoint.x, stage.getRowCount());
								endPoint.set(basePoint.x, -1);
								break;
							case 3: // left
								startPoint.set(-1, basePoint.y);
								endPoint.set(stage.getColumnCount(), basePoint.y);
								break;
						}
						String noEntryPattern = "";
						if (edgeNumber == 0 || edgeNumber == 2) {
							// A vertical run blocks columns x-1 to x+1 in every row, as one
							// rectangle.
							noEntryPattern = (basePoint.x - 1) + ",0:" + (basePoint.x + 1) + "," + (stage.getRowCount() - 1);
						} else {
							for (int i = 0; i < stage.getColumnCount(); i++) {
								// A horizontal run blocks rows y-1 to y+1 with one segment per
								// column joined by "|". With 3 columns and y = 2 this gives
								// "0,1:0,3|1,1:1,3|2,1:2,3".
								noEntryPattern += i + "," + (basePoint.y - 1) + ":" + i + "," + (basePoint.y + 1);
								if (i < stage.getColumnCount() - 1) {
									noEntryPattern += "|";
								}
							}
						}

						final ArrayList<Point> noEntryMapPoints = RPGView.getMatrixPointsFromPattern(noEntryPattern);
						ArrayList<Point> endPoints = new ArrayList<Point>();
						endPoints.add(endPoint);

						RPGViewTipImage tipImage = TI.get("c_mouse");
						tipImage.setImagePattern("0|1|2|1");

						RPGViewTip tip = new RPGViewTip("event_mouse");
						tip.setTipImage(tipImage);
						tip.setCrossings(true, true, true, true);
						tip.setMatrixPattern(startPoint.x + "," + startPoint.y);
						tip.setMovePoints(endPoints);
						tip.setMoveSpeed(1000);
						tip.setLayerNumber(300);
						tip.setMovePointsCallback(new RPGViewTipCallback() {
							@Override
							public void result(RPGViewTip tip) {

								int avoidCount = 0;

								for (int i = 0; i < enemyNames.length; i++) {
									String enemyName = enemyNames[i];
									if (!enemyDeadNames.contains(enemyName)) {
										RPGViewTip matchTip = RPGView.getTip(enemyName);
										PointF tipPointF = matchTip.getCurrentPointF();
										Point point = RPGView.getTipPointUsingCoordinates(tipPointF);

										for (int j = 0; j < noEntryMapPoints.size(); j++) {
											Point noEntryPoint = noEntryMapPoints.get(j);
											if (point.x == noEntryPoint.x && point.y == noEntryPoint.y) {
												RPGViewExtraTip extra = new RPGViewExtraTip("extra_mouse" + enemyName);
												extra.addResourceId(R.drawable.e_upset);
												extra.addPointRatios(new Pair<Float, Float>(0.1f, -0.4f));
												extra.addPointRatios(new Pair<Float, Float>(0.1f, -0.5f));
												extra.setTargetTipName(enemyName);
												extra.setLayerNumber(300);
												extra.setChangeDuration(400);
												extra.setImageScale(0.8f);
												extra.setRepeat(false);
												RPGView.addExtraTip(extra);
												avoidCount++;
												// Each enemy is marked once, even if several blocked
												// cells match.
												break;
											}
										}
									}
								}

								// The jam sound plays at most once per mouse run.
								if (avoidCount > 0) {
									soundManager.playSoundPool(R.raw.se_jam);
								}
							}
						});
						RPGView.addTip(tip);
					}
				}

				// Happens once per stage, after getSharkTime elapsed ticks.
				if (stage.isShark() && timerAddition > stage.getSharkTime() && !sharkFlag) {
					sharkFlag = true;
					Point seaPoint = stage.getSharkPoint();
					RPGViewTip[] seaTips = RPGView.getTipsUsingPoint(seaPoint);

					for (int i = 0; i < seaTips.length; i++) {
						RPGViewTip tip = seaTips[i];
						String tipName = tip.getName();
						if (tipName.startsWith("m_sea")) {
							RPGViewExtraTip extra = new RPGViewExtraTip("reflecting_light_fake");
							extra.setTargetTipName(tipName);
							extra.addResourceId(R.drawable.reflecting_light_fake);
							extra.addPointRatios(new Pair<Float, Float>(0.0f, 0.0f));
							extra.setChangeDuration(4000);
							extra.setLayerNumber(300);
							RPGView.addExtraTip(extra);
							// Only the first sea tip at the point gets the fake reflection.
							break;
						}
					}
				}
			}

			// Runs on every tick that is not a failure, including while escaping.
			stage.timeDispatch(timerAddition);
			displayTimer();
		}
	}

}
