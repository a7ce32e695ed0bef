package com.lornelix.bosshunt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;
import com.sydalio.lib.RPGView;
import com.sydalio.lib.RPGView.RPGViewDrawColor;
import com.sydalio.lib.RPGView.RPGViewDrawColorCallback;
import com.sydalio.lib.RPGView.RPGViewDrawText;
import com.sydalio.lib.RPGView.RPGViewRegular;
import com.sydalio.lib.RPGView.RPGViewRegularCallback;
import com.sydalio.lib.RPGView.RPGViewSurface;
import com.sydalio.lib.RandomNumber;
import com.sydalio.lib.ResourceIdByName;
import com.sydalio.lib.SoundManager;

import java.util.ArrayList;

/**
 * メインアクティビティ
 */
public class MainActivity extends Activity {

	private RPGView RPGView;

	private Stage stage;

	private RPGViewRegular escapeRegular;

	private int timerAddition, timerLeft,
			escapeBulletCount, shotCount, misshotCount, miracleShotCount;

	private SoundManager soundManager;

	private ResourceIdByName RI;

	private UserStatus US;

	private Wind wind;

	private boolean lockonFlag, escapeFlag, congratsFlag, failFlag, tutorialFlag;

	private String[] characterNames;

	private Runnable lockonRunnable;

	private Handler handler;

	private Intent intent;

	/**
	 * 失敗処理
	 */
	private void openFail() {

		soundManager.playSoundPool(R.raw.se_beat);

		// タップとか無効に
		RPGView.setFocusable(false);

		failFlag = true;

		// 赤フェード
		RPGViewDrawColor drawColor = new RPGViewDrawColor("color_fail");
		drawColor.setColor(Color.RED);
		drawColor.setDuration(350);
		drawColor.setLayerNumber(1100);
		drawColor.setCallback(new RPGViewDrawColorCallback() {
			@Override
			public void result(RPGViewDrawColor drawColor) {

				RPGView.clearRegular("regular_timer");

				RPGView.clearRegular("escape_regular");

				// The time must be added before it is copied to temp_start, so that a retry starts
				// from the accumulated total.
				US.addInt("total_time", timerAddition);

				// 残りの部分はリトライに引き継ぎ
				US.saveSpecific("total_time", "temp_start",
						US.getInt("total_time"));

				// The stage is ended and the view stopped before FailActivity starts, with request
				// code 100.
				endStage();

				lockonRunnable = null;

				RPGView.end();

				intent = new Intent(MainActivity.this, FailActivity.class);
				intent.putExtra("gender", US.getInt("gender"));
				startActivityForResult(intent, 100);
			}
		});

		RPGView.addDrawColor(drawColor);
	}

	/**
	 * 逃げる！
	 */
	private void openEscape() {

		// This keeps a second trigger from stacking surfaces and regulars. openTutorial also
		// returns while escapeFlag is set.
		if (escapeFlag) {//すでに逃げ中なら無視
			return;
		}

		int escapeType = stage.getEscapeType();

		escapeFlag = true;

		clearItem();

		clearBullet();

		RPGView.clearRegular("wind_regular");

		clearWind();

		// 敵の逃げ
		if (escapeType != 4) {

			characterNames = stage.getCharacterNames();

			for (int i = 0; i < characterNames.length; i++) {
				RPGView.clearTip(characterNames[i]);
			}

			// 逃げ描画サーフェス
			RPGView.RPGViewSurface escapeSurface = new RPGViewSurface("escape");

			// プレイヤーキャラ設定
			String genderImageLabel = "";

			switch (US.getInt("gender")) {
			case 0:
				genderImageLabel = "rabbit";
				break;

			case 1:
				genderImageLabel = "boy";
				break;

			case 2:
				genderImageLabel = "girl";
				break;
			}

			// 背景を薄く白くする
			RPGViewDrawColor drawColor = new RPGViewDrawColor(
					"color_escape_background");
			drawColor.setColor(Color.argb(150, 255, 255, 255));
			drawColor.setDuration(0);
			// Layers stack as follows: background tint 599, escape scene 600, bullets 601, tap
			// button 605, flash 610, character 700, full-screen overlays 1100.
			drawColor.setLayerNumber(599);
			RPGView.addDrawColor(drawColor);

			// ボタンの表示
			setRandomTapButtonRatios(escapeType);

			// キャラ画像
			RPGView.RPGViewSurface escapeCharacterSurface = new RPGViewSurface(
					"escape_character_image");

			escapeCharacterSurface.setRemain(true);
			escapeCharacterSurface.setChangeDuration(100);
			escapeCharacterSurface.setLayerNumber(700);

			// 逃げる背景グラ
			String[] clearImageResourceIds = new String[] { "clear_clif",
					"clear_clif2", "clear_bridge", "clear_train" };

			int clearImageResourceId = 0, arrowResourceId = 0;

			Pair<Float, Float> characterStartPointRatios = null;

			if (escapeType < 2) {// 上下に逃げる時

				// Vertical escapes pick from the two cliff images (indices 0 and 1). Horizontal
				// escapes pick bridge or train (indices 2 and 3).
				clearImageResourceId = RI.drawable(clearImageResourceIds[RandomNumber
						.get(0, 1)]);

				if (escapeType == 0) {// 下に

					characterStartPointRatios = new Pair<>(0f, -0.44f);

					arrowResourceId = R.drawable.arrow_down;

				} else {// 1:上に

					characterStartPointRatios = new Pair<>(0f, 0.44f);

					arrowResourceId = R.drawable.arrow_up;
				}

				for (int i = 0; i < 4; i++) {

					int patternNumbr = i;

					// Frames cycle 0, 1, 2, 2, so the four-step animation holds the last pose. A
					// name is built as "c_dash_" + label + "0" + pattern, for example
					// "c_dash_boy01".
					if (i == 3) {// 3 -> 2
						patternNumbr = 2;
					}

					escapeCharacterSurface.addResourceId(RI
							.drawable("c_dash_" + genderImageLabel + "0"
									+ patternNumbr));
				}

				escapeCharacterSurface.setImageScale(0.13f);

			} else {// 左右に逃げる時

				clearImageResourceId = RI.drawable(clearImageResourceIds[RandomNumber
						.get(2, 3)]);

				int direction = 0;

				if (escapeType == 2) {// 右に

					direction = 1;

					characterStartPointRatios = new Pair<>(-0.44f, -0f);

					arrowResourceId = R.drawable.arrow_right;

				} else {// 3:左に

					direction = 3;

					characterStartPointRatios = new Pair<>(0.44f, -0f);

					arrowResourceId = R.drawable.arrow_left;
				}

				for (int i = 0; i < 4; i++) {

					int patternNumbr = i;

					if (i == 3) {// 3 -> 2
						patternNumbr = 2;
					}

					// The direction digit is 1 for right or 3 for left, for example
					// "c_dash_girl32".
					escapeCharacterSurface.addResourceId(RI
							.drawable("c_dash_" + genderImageLabel + direction
									+ patternNumbr));
				}

				escapeCharacterSurface.setImageScale(0.1f);
			}

			escapeCharacterSurface.addPointRatios(characterStartPointRatios);

			RPGView.addSurface(escapeCharacterSurface);

			// 逃げ背景設定
			escapeSurface.addResourceId(clearImageResourceId);
			escapeSurface.addPointRatios(new Pair<Float, Float>(0f, 0f));
			escapeSurface.setImageScale(1f);
			escapeSurface.setRepeat(true);
			escapeSurface.setChangeDuration(10000);
			escapeSurface.setLayerNumber(600);
			escapeSurface.setRecycle(false);
			RPGView.addSurface(escapeSurface);

			// メッセージ表示
			displayEscapeMessage(arrowResourceId, escapeType);

			// 弾発射リピーター
			escapeRegular = new RPGViewRegular("escape_regular");
			escapeRegular.setFirstFlag(true);
			escapeRegular.setDuration(2500);
			RPGView.addRegular(escapeRegular, new RPGViewRegularCallback() {
				@Override
				public void result(RPGViewRegular regular, int calledNumber) {

					// 飛んでくる弾サーフェス設定

					// - | +
					float plusMinus = RandomNumber.get(0, 1) == 1 ? 1f : -1f;

					// 位置もランダム
					float randomNumberPosition = RandomNumber.get(0, 44)
							* plusMinus * 0.01f;

					int randomNumberSide = RandomNumber.get(0, 1);

					float x1, x2, y1, y2, scale;

					int resourceId;

					// A vertical escape gets bullets crossing sideways, and a horizontal escape
					// gets them crossing up or down. They start and end at ±0.6, outside the ±0.44
					// lanes.
					if (escapeType < 2) {// 左右から

						if (randomNumberSide == 0) {

							x1 = 0.6f;
							x2 = -0.6f;

							resourceId = R.drawable.bullet_mini_left;

						} else {

							x1 = -0.6f;
							x2 = 0.6f;

							resourceId = R.drawable.bullet_mini_right;
						}

						y1 = y2 = randomNumberPosition;

						scale = 0.1f;

					} else {// 上下から

						if (randomNumberSide == 0) {

							y1 = 0.6f;
							y2 = -0.6f;

							resourceId = R.drawable.bullet_mini_up;

						} else {

							y1 = -0.6f;
							y2 = 0.6f;

							resourceId = R.drawable.bullet_mini_down;
						}

						x1 = x2 = randomNumberPosition;

						scale = 0.03f;
					}

					// 速度
					int bulletMilliseconds;

					int currentStageNumber = US.getInt("stage_number");

					// Stages 0 to 7 take 4500 ms per crossing, 8 to 15 take 4000 and 16 on take
					// 3500. This is then scaled by the stage ratio, so stage 10 at ratio 0.8 gives
					// 3200 ms.
					if (currentStageNumber < 8) {
						bulletMilliseconds = 4500;
					} else if (currentStageNumber < 16) {
						bulletMilliseconds = 4000;
					} else {
						bulletMilliseconds = 3500;
					}

					// サーフェス設定
					RPGViewSurface escapeBulletSurface = new RPGViewSurface(
							"escape_bullet_surface_" + calledNumber);
					escapeBulletSurface.addResourceId(resourceId);
					escapeBulletSurface.addPointRatios(new Pair<Float, Float>(
							x1, y1), new Pair<Float, Float>(x2, y2),
							(int) (bulletMilliseconds * stage.getSpeedRatio()));
					escapeBulletSurface.setImageScale(scale);
					escapeBulletSurface.setLayerNumber(601);
					RPGView.addSurface(escapeBulletSurface);

					// 画面点灯と発射音
					RPGViewDrawColor drawColor = new RPGViewDrawColor(
							"color_thunder");
					drawColor.setColor(Color.YELLOW);
					drawColor.setDuration(100);
					drawColor.setLayerNumber(610);
					RPGView.addDrawColor(drawColor);

					soundManager.playSoundPool(R.raw.se_shoot);

					escapeBulletCount++;
				}
			});

			// 弾との衝突判定を行うリピーター
			RPGView.RPGViewRegular collisionRegular = new RPGViewRegular(
					"escape_regular_collision");
			collisionRegular.setFirstFlag(true);
			collisionRegular.setDuration(500);
			// The 500 ms collision check runs separately from the 2500 ms firing regular, so a
			// bullet is tested several times while it crosses.
			RPGView.addRegular(collisionRegular, new RPGViewRegularCallback() {
				@Override
				public void result(RPGViewRegular regular, int calledNumber) {

					RectF playerCharacterRectF = RPGView
							.getSurfaceCurrentRectF("escape_character_image");

					if (playerCharacterRectF == null) {
						return;
					}

					// Bullet surfaces are named by the firing call number, so this loop assumes
					// names run from 0 upward, one per firing, up to escapeBulletCount - 1.
					for (int i = 0; i < escapeBulletCount; i++) {

						RectF bulletRectF = RPGView
								.getSurfaceCurrentRectF("escape_bullet_surface_"
										+ i);

						// Once the stage is cleared, a hit no longer fails it. The break makes
						// sure one tick calls openFail at most once.
						if (!congratsFlag && bulletRectF != null
								&& RectF.intersects(playerCharacterRectF, bulletRectF)) {
							openFail();
							break;
						}
					}
				}
			});

			timerLeft = 10;

		} else {// 最後の逃げ

			openLastEscape();
		}
	}

	/**
	 * ランダムな位置にタップボタンの画像をセット
	 */
	private void setRandomTapButtonRatios(int escapeType) {

		ArrayList<PointF> randomRatios = new ArrayList<>();

		// Vertical escapes place the button in the x = 0.35 column, and horizontal escapes in the
		// y = 0.35 row. Type 4 has a single spot.
		if (escapeType < 2) {// |
			randomRatios.add(new PointF(0.35f, 0.35f));
			randomRatios.add(new PointF(0.35f, 0.0f));
			randomRatios.add(new PointF(0.35f, -0.35f));
		} else if (escapeType < 4) {// -
			randomRatios.add(new PointF(0.35f, 0.35f));
			randomRatios.add(new PointF(0.0f, 0.35f));
			randomRatios.add(new PointF(-0.35f, 0.35f));
		} else {
			randomRatios.add(new PointF(0.0f, 0.35f));
		}

		// The index runs from 0 to size - 1, so each candidate can be chosen.
		PointF randomButtonRatios = randomRatios.get(RandomNumber.get(0,
				randomRatios.size() - 1));

		RPGView.RPGViewSurface tapSurface = new RPGViewSurface(
				"escape_tap_surface");
		tapSurface.addResourceId(R.drawable.tap_button0);
		tapSurface.addResourceId(R.drawable.tap_button1);
		tapSurface.addPointRatios(new Pair<Float, Float>(
				randomButtonRatios.x, randomButtonRatios.y));
		tapSurface.setImageScale(0.3f);
		tapSurface.setRepeat(true);
		tapSurface.setChangeDuration(100);
		tapSurface.setLayerNumber(605);
		tapSurface.setRecycle(true);
		RPGView.addSurface(tapSurface);
	}

	private void openLastEscape() {

		soundManager.endMediaPlayer();

		RPGView.clearRegular("regular_invisible");

		lockonFlag = false;

		clearPlayerFace();

		clearTimer();

		// The large value keeps the timer from running out during the cinematic. Call 19 sets the
		// playable 30.
		timerLeft = 99;

		// 最後の逃げの演出リピーター
		RPGView.RPGViewRegular lastEscapeRegular = new RPGViewRegular(
				"regular_last_escape");
		lastEscapeRegular.setDuration(1000);
		lastEscapeRegular.setFirstFlag(false);
		RPGView.addRegular(lastEscapeRegular, new RPGViewRegularCallback() {

			@Override
			public void result(RPGViewRegular regular, int calledNumber) {

				// Calls 0 to 9 flash white with an explosion on even calls only (0, 2, 4, 6, 8).
				// Calls 15 to 18 do nothing, which leaves a pause before call 19.
				if (calledNumber < 10) {

					if (calledNumber == 0 || calledNumber % 2 == 0) {

						soundManager.playSoundPool(R.raw.se_explosion);

						RPGViewDrawColor drawColor = new RPGViewDrawColor(
								"color_last_escapce" + calledNumber);

						drawColor.setColor(Color.WHITE);

						drawColor.setDuration(200);

						drawColor.setLayerNumber(1100);

						RPGView.addDrawColor(drawColor);
					}

				} else if (calledNumber < 15) {

					if (calledNumber == 10) {
						soundManager.playSoundPool(R.raw.se_wind);
					}

					// Fades in over calls 10 to 14. Call 10 gives alpha 90 and call 14 gives 230,
					// so the 255 cap is never reached in this range.
					int transparent = (calledNumber - 9) * 35 + 55;

					if (transparent > 255) {
						transparent = 255;
					}

					RPGViewDrawColor drawColor = new RPGViewDrawColor(
							"color_last_escapce" + calledNumber);
					drawColor.setColor(Color.argb(transparent, 255, 255, 255));
					drawColor.setDuration(10000);
					drawColor.setLayerNumber(1100);
					RPGView.addDrawColor(drawColor);

				} else if (calledNumber == 19) {

					soundManager.setMediaPlayer(R.raw.bgm_basic2, true);
					soundManager.playMediaPlayer();

					setRandomTapButtonRatios(4);

					// Clears names 0 to 18, although only the even calls below 10 and calls 10 to
					// 14 added a colour.
					for (int i = 0; i < calledNumber; i++) {
						RPGView.clearDrawColor("color_last_escapce" + i);
					}

					// 地球登場
					RPGViewSurface surface = new RPGViewSurface("surface_earth");
					surface.addResourceId(R.drawable.earth);
					// The earth moves from (0.5, 0.5) to (0.45, 0.45) over 3000 ms and then holds
					// there for 10000 ms.
					surface.addPointRatios(new Pair<Float, Float>(0.5f, 0.5f),
							new Pair<Float, Float>(0.45f, 0.45f), 3000);
					surface.addPointRatios(new Pair<Float, Float>(0.45f, 0.45f),
							10000);
					surface.setRemain(true);
					surface.setChangeDuration(10000);
					surface.setImageScale(0.3f);
					surface.setLayerNumber(300);
					RPGView.addSurface(surface);

					// ロケット登場
					RPGViewSurface escapeRocketSurface = new RPGViewSurface(
							"escape_character_image");

					escapeRocketSurface.setRemain(true);
					escapeRocketSurface.setChangeDuration(100);
					escapeRocketSurface.setLayerNumber(700);

					escapeRocketSurface.addResourceId(R.drawable.m_rocket0);
					escapeRocketSurface.addResourceId(R.drawable.m_rocket1);

					escapeRocketSurface.setImageScale(0.1f);

					escapeRocketSurface.addPointRatios(new Pair<Float, Float>(
							-0.44f, -0.44f));

					RPGView.addSurface(escapeRocketSurface);

					// 流星登場
					doLastMeteor();

					// 右下向き矢印表示
					displayEscapeMessage(R.drawable.arrow_down_right, 4);

					timerLeft = 30;
				}
			}
		});
	}

	/**
	 * 敵の特徴
	 */
	private String getEnemyFeature() {

		String enemyFeature = RI.string(stage.getEnemyFeatureKey());

		if (stage.isBlackDeath()) {
			// Only one warning is added, and the hole warning wins when both apply.
			enemyFeature += "\n" + getString(R.string.take_care_hole);
		} else if (stage.isWindChangingSooner()) {
			enemyFeature += "\n" + getString(R.string.take_care_wind);
		}

		return enemyFeature;
	}

	/**
	 * クリア処理
	 */
	private void openCongrats(int escapeType) {

		// タップとか無効に
		RPGView.setFocusable(false);

		int newBulletCount = 0;

		// The reward drops as time grows. Under 10 gives 5, 10 to 19 gives 4, 20 to 29 gives 2, 30
		// to 44 gives 1, and 45 or more gives 0.
		if (timerAddition < 10) {
			newBulletCount = 5;
		} else if (timerAddition < 20) {
			newBulletCount = 4;
		} else if (timerAddition < 30) {
			newBulletCount = 2;
		} else if (timerAddition < 45) {
			newBulletCount = 1;
		}

		// All totals are added before the temp_end save, so that snapshot already includes this
		// stage.
		US.addInt("bullet_count", newBulletCount);

		US.addInt("total_time", timerAddition);

		US.addInt("stage_number", 1);

		US.addInt("total_shot_count", shotCount);

		US.addInt("total_misshot_count", misshotCount);

		US.addInt("total_miracleshot_count", miracleShotCount);

		US.save("temp_end");

		intent = new Intent(MainActivity.this, CongratsActivity.class);
		intent.putExtra("timer_addition", timerAddition);
		intent.putExtra("miracle_shot_count", miracleShotCount);
		intent.putExtra("new_bullet_count", newBulletCount);
		intent.putExtra("hit_rate", "" + getHitRate(shotCount, misshotCount));

		// エンディング
		if (escapeType == 4) {

			RPGView.clearSurface("escape_tap_surface");

			soundManager.endMediaPlayer();

			doEnding();

		} else {

			soundManager.playSoundPool(R.raw.se_itemget);

			// 次ステージへ
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					endStage();
					startActivityForResult(intent, 200);
				}
			}, 1000);
		}
	}

	/**
	 * はじまる前のチュートリアル
	 */
	private void openTutorial() {

		if (escapeFlag) {
			return;
		}

		// A first tap opens the tutorial overlay and a second tap closes it.
		if (!tutorialFlag) {

			tutorialFlag = true;

			switchMode("search");

			// フィルター
			RPGViewDrawColor drawColor = new RPGViewDrawColor("color_tutorial");
			drawColor.setColor(Color.argb(130, 0, 0, 0));
			drawColor.setDuration(0);
			drawColor.setLayerNumber(1100);
			RPGView.addDrawColor(drawColor);

			// テキスト表示
			Paint paintWhite = getPaint(Color.WHITE, 30);
			Paint paintYellow = getPaint(Color.YELLOW, 30);

			SparseArray<PointF> ratios = new SparseArray<>();
			ratios.put(0, new PointF(0f, -0.45f));
			ratios.put(1, new PointF(0f, 0.4f));
			ratios.put(2, new PointF(0f, 0.45f));
			ratios.put(3, new PointF(0.3f, 0.3f));
			ratios.put(4, new PointF(-0.35f, 0.2f));

			String[] arrows = new String[] { "→", "↓", "↓", "↓", "↓" };

			String[] arrowsPositions = new String[] { "r", "r", "l", "r", "l" };

			// ratios, arrows and arrowsPositions are parallel. All three must keep the same five
			// entries as the clearing loop below.
			for (int i = 0, length = ratios.size(); i < length; i++) {

				PointF ratio = ratios.get(i);

				RPGViewDrawText tutorialText = new RPGViewDrawText(
						"tutorial_text_" + i);

				String tutorialSetText = RI.string("tutorial_" + i);

				String arrow = arrows[i];

				// "r" puts the arrow after the text, and anything else puts it before.
				if (arrowsPositions[i].equals("r")) {
					tutorialSetText += arrow;
				} else {
					tutorialSetText = arrow + tutorialSetText;
				}

				Paint paint = i < 3 ? paintYellow : paintWhite;

				tutorialText.setText(tutorialSetText);
				tutorialText.setPointRatios(new Pair<>(ratio.x,
						ratio.y));
				tutorialText.setPaint(paint);
				tutorialText.setLayerNumber(1101);
				tutorialText.setRepeat(true);
				RPGView.addDrawText(tutorialText);
			}

			// 敵の特徴
			String enemyFeature = getEnemyFeature().replace("\n", "");

			RPGView.RPGViewDrawText drawText = new RPGViewDrawText(
					"tutorial_enemy_feature");
			drawText.setText(getString(R.string.feature) + enemyFeature);
			drawText.setPaint(paintWhite);
			drawText.setRepeat(true);
			drawText.setLayerNumber(1101);
			drawText.addPointRatios(new Pair<Float, Float>(1.5f, -0.1f),
					new Pair<Float, Float>(-1.5f, -0.1f), 15000);
			RPGView.addDrawText(drawText);

		} else {// tutorial中に2回目タップ

			tutorialFlag = false;

			RPGView.clearDrawColor("color_tutorial");

			// This must match the number of tutorial texts added above.
			int length = 5;

			RPGView.clearDrawText("tutorial_enemy_feature");

			for (int i = 0; i < length; i++) {
				RPGView.clearDrawText("tutorial_text_" + i);
			}
		}
	}

	/**
	 * 風処理
	 */
	private void doWind() {

		RPGViewRegular windRegular = new RPGViewRegular("wind_regular");
		windRegular.setDuration(5000);
		RPGView.addRegular(windRegular, new RPGViewRegularCallback() {
			@Override
			public void result(RPGViewRegular regular, int calledNumber) {

				// Runs every 5000 ms. Sooner-changing stages get a full refresh, and other stages
				// only step the state.
				if (stage.isWindChangingSooner()) {
					wind.refresh();
				} else {
					wind.changeState();
				}

				wind.setChangeFlag(true);

				displayWind();
			}
		});
	}

	/**
	 * 風強さ最大値を返す
	 */
	private int getMaxWindStrength() {

		// Owning item 2 caps the wind at 50 instead of 99.
		if (US.getItemStatus(2) == 1) {
			return 50;
		} else {
			return 99;
		}
	}

	/**
	 * 残り弾表示を消す
	 */
	private void clearBullet() {

		RPGView.clearSurface("bullet_left_surface");
		RPGView.clearDrawText("bullet_left_text");
	}
}
