package com.lornelix.bosshunt;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.AudioRecord;
import android.util.Pair;
import com.sydalio.lib.CoodinateInRange;
import com.sydalio.lib.RPGView;
import com.sydalio.lib.RPGView.RPGViewExtraTip;
import com.sydalio.lib.RPGView.RPGViewImageCallback;
import com.sydalio.lib.RPGView.RPGViewRegular;
import com.sydalio.lib.RPGView.RPGViewRegularCallback;
import com.sydalio.lib.RPGView.RPGViewSurface;
import com.sydalio.lib.RPGView.RPGViewTip;
import com.sydalio.lib.RPGView.RPGViewTipCallback;
import com.sydalio.lib.RPGView.RPGViewTipImage;
import com.sydalio.lib.RandomNumber;
import com.sydalio.lib.SoundManager;

import java.util.ArrayList;

public class MainActivity extends Activity {

	private Stage stage;

	private RPGView RPGView;

	private TipImage TI;

	private UserStatus US;

	private SoundManager soundManager;

	private AudioRecord audioRecord;

	private Runnable blowRunnable;

	private Point cannonRange;

	private PointF lockonPointF;

	private boolean blowingFlag;

	private boolean blowSensoringFlag;

	private int bufferSize;

	private int moveFireDirection;

	private int enemyDeadCount;

	private int cannonDownCount;

	private boolean escapeFlag;

	private ArrayList<String> enemyDeadNames;

	private String[] enemyNames;

	private String[] characterNames;

	private int stationSecretTrickHitCount;



	private void doBlow() {
		blowSensoringFlag = true;
		audioRecord.startRecording();

		blowRunnable = new Runnable() {
			@Override
			public void run() {

				// The buffer is allocated once per thread and reused for every read; only the
				// first bufferReadResult samples of each read are examined.
				short[] buffer = new short[bufferSize];
				while (blowSensoringFlag) {
					if (escapeFlag) {
						break;
					}

					int bufferReadResult = audioRecord.read(buffer, 0,
							bufferSize);
					// A negative result is an error code from AudioRecord. Throwing ends this
					// sensing thread for good.
					if (bufferReadResult < 0) {
						throw new IllegalStateException();
					}

					// Despite its name, "sum" holds the loudest positive sample of this read.
					// Because it starts at 0, negative samples never raise it.
					int sum = 0;
					for (int index = 0; index < bufferReadResult; index++) {
						int maxIndex = Math.max(sum, buffer[index]);
						sum = maxIndex;
					}

					// 30000 is close to the 16-bit maximum of 32767, so only a very loud input,
					// such as a blow on the mic, counts. blowingFlag blocks a second pants surface
					// until the first one's callback clears it.
					if (blowingFlag == false && sum > 30000) {
						soundManager.playSoundPool(R.raw.se_jam);

						blowingFlag = true;

						RPGViewSurface RPGViewSurface = new RPGViewSurface(
								"blow_pants");
						RPGViewSurface.addResourceId(R.drawable.pants);
						RPGViewSurface.addPointRatios(
								new Pair<Float, Float>(1.0f, -1.0f),
								new Pair<Float, Float>(-1.0f, 1.0f));
						RPGViewSurface.setImageScale(0.8f);
						RPGViewSurface.setChangeDuration(2500);
						RPGViewSurface.setLayerNumber(1000);
						RPGViewSurface.setRecycle(false);
						RPGViewSurface
								.setCallback(new RPGViewImageCallback() {
									@Override
									public void result(
											RPGViewSurface RPGViewSurface,
											int calledNumber) {

										// Dead enemies are skipped so that living targets are the
										// only ones that get the love effect.
										for (String enemyName : enemyNames) {
											if (isEnemyDead(enemyName)) {
												continue;
											}

											RPGViewExtraTip extraTip = new RPGViewExtraTip(
													"extra_blow_" + enemyName);
											extraTip.setTargetTipName(enemyName);
											extraTip.addResourceId(R.drawable.e_love);
											extraTip.addPointRatios(
													new Pair<Float, Float>(
															0.0f, -0.4f),
													new Pair<Float, Float>(
															0.0f, -0.7f));
											extraTip.setLayerNumber(300);
											extraTip.setImageScale(0.8f);
											extraTip.setChangeDuration(600);

											RPGView.addExtraTip(extraTip);
										}

										blowingFlag = false;
									}
								});

						RPGView.addSurface(RPGViewSurface);

					}

					// Reads happen about once a second. An interrupt is only logged, so the loop
					// stops through blowSensoringFlag or escapeFlag, not through interruption.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		new Thread(blowRunnable).start();
	}

	/**
	 * Every 250 ms a cannon tip named "cannon_tip_<calledNumber>" is launched from a random side
	 * toward the opposite corner.
	 */
	private void doCannon() {
		RPGViewRegular cannonRegular = new RPGViewRegular("regular_cannon");
		cannonRegular.setDuration(250);
		cannonRegular.setFirstFlag(false);

		RPGView.addRegular(cannonRegular, new RPGViewRegularCallback() {
			@Override
			public void result(RPGViewRegular RPGViewRegular, int calledNumber) {

				// cannonRange.y tracks the newest launched tip number. cannonRange.x is set to a
				// tip's number when that tip arrives. Together they bound the tips that
				// doShootCannonDown scans.
				cannonRange.set(cannonRange.x, calledNumber);

				// 落下座標開始地点のid
				int rand = RandomNumber.get(0, 3);

				int image = 0;

				Point startPoint = new Point();
				Point endPoint = new Point();
				int X;
				int Y;

				switch (rand) {
				// 左上から
				case 0:
					X = RandomNumber.get(-14, 12);
					// The start cell lies on a diagonal line. For example, X = -14 gives start
					// (-14, 12) and end (1, 28). The other cases mirror this with offsets of ±15
					// in x and ±16 in y.
					Y = -X - 2;

					startPoint.set(X, Y);
					endPoint.set(X + 15, Y + 16);

					image = R.drawable.m_burn_right_bottom;
					break;
				// 右上から
				case 1:
					X = RandomNumber.get(1, 27);
					Y = X - 15;

					startPoint.set(X, Y);
					endPoint.set(X - 15, Y + 16);

					image = R.drawable.m_burn_left_bottom;
					break;
				// 右下から
				case 2:
					X = RandomNumber.get(1, 27);
					Y = 29 - X;

					startPoint.set(X, Y);
					endPoint.set(X - 15, Y - 16);

					image = R.drawable.m_burn_left_top;
					break;
				// 左下から
				case 3:
					X = RandomNumber.get(-14, 12);
					Y = X + 16;

					startPoint.set(X, Y);
					endPoint.set(X + 15, Y - 16);

					image = R.drawable.m_burn_right_top;
					break;
				}

				RPGViewTipImage tipImage = new RPGViewTipImage();
				// Frame 3 is added first, so frame 0 of the pattern, which is the only frame the
				// pattern "0" shows, is direction 3 of the burn image.
				tipImage.addResourceId(image, 3);
				tipImage.addResourceId(image, 0);
				tipImage.addResourceId(image, 1);
				tipImage.addResourceId(image, 2);
				tipImage.setImagePattern("0");

				final RPGViewTip tip = new RPGViewTip("cannon_tip_"
						+ calledNumber);
				tip.setTipImage(tipImage);
				tip.setCrossings(true, true, true, true);
				tip.setMoveSpeed((int) (5000 * stage.getSpeedRatio()));
				tip.addMovePoints(endPoint);
				tip.setMatrixPattern(startPoint.x + "," + startPoint.y);
				tip.setLayerNumber(500);
				tip.setMovePointsCallback(new RPGViewTipCallback() {
					@Override
					public void result(RPGViewTip tip) {
						// The final callback is captured per tip, so each tip marks its own number
						// as arrived.
						cannonRange.set(calledNumber, cannonRange.y);

						RPGView.clearTip("cannon_tip_" + calledNumber);
					}
				});

				RPGView.addTip(tip);
			}
		});
	}

	private void doShootCannonDown(Point point) {
		int start = cannonRange.x;
		int end = cannonRange.y;

		// An equal range means the newest launched tip has already landed, so there is nothing to
		// hit.
		if (cannonRange.x == cannonRange.y) {
			return;
		}

		PointF pointF = RPGView.getCoordinatesUsingPoint(point);
		CoodinateInRange inRange = new CoodinateInRange();
		inRange.setCheckXY(pointF.x, pointF.y);

		for (int loop = start; loop <= end; loop++) {

			// Tip names only use numbers from 0 upward, so negative indices are skipped.
			if (loop < 0) {
				continue;
			}

			RPGViewTip tip = RPGView
					.getTip("cannon_tip_"
							+ loop);

			if (tip != null) {
				RectF rectF = tip.getCurrentRectF();

				if (inRange.inRangeOval(rectF)) {
					soundManager.playSoundPool(R.raw.se_explosion);

					RPGViewTipImage tipImage = tip.getTipImage();

					// The image id is read before clearTip, while the tip still exists. It decides
					// whether the fire falls down or up.
					int rightBottom = tipImage.getCurrentResourceId(2, System.currentTimeMillis());

					RPGView.clearTip(tip
							.getName());

					int rand1 = RandomNumber.get(0, 3);
					int rand2 = RandomNumber.get(0, 3);

					ArrayList<Point> points = new ArrayList<Point>();

					points.add(point);
					// Equal random directions would add the same neighbour twice, so only one is
					// added. Either way there are two or three impact cells.
					if (rand1 == rand2) {
						points.add(RPGView.getNextPoint(point, rand1));
					} else {
						points.add(RPGView.getNextPoint(point, rand1));
						points.add(RPGView.getNextPoint(point, rand2));
					}

					for (int no = 0; no < points.size(); no++) {
						Point parent = points.get(no);

						int image;
						Point end1;

						if (rightBottom == R.drawable.m_burn_left_bottom
								|| rightBottom == R.drawable.m_burn_right_bottom) {
							image = R.drawable.m_burn;
							end1 = new Point(parent.x, parent.y + 4);
						} else {
							image = R.drawable.m_burn_reverse;
							end1 = new Point(parent.x, parent.y - 4);
						}

						doCannonHole(parent, end1, image);
					}

					// At most one cannon tip is shot down per tap.
					return;
				}
			}
		}
	}

	private void doMakeMoveFire(String tipName, Point point) {
		soundManager.playSoundPool(R.raw.se_fire);

		RPGView.clearTip(tipName);

		// Only one tip can be named "c_soul". The tip given by tipName is cleared first, and it is
		// replaced at the same cell.
		RPGViewTipImage tipImage = TI.get("c_soul");
		tipImage.setImagePattern("0|1|2|1");
		tipImage.setImageScale(1.00f);

		RPGViewTip tip = new RPGViewTip("c_soul");
		tip.setTipImage(tipImage);
		tip.setMatrixPattern(point.x + "," + point.y);
		tip.setCrossings(true, true, true, true);
		tip.setLayerNumber(501);
		tip.setMoveFreeFlag(true);
		tip.setEveryMovePointsCallback(new RPGViewTipCallback() {
			@Override
			public void result(RPGViewTip tip) {
				PointF pointF = tip.getCurrentPointF();
				Point point = RPGView.getTipPointUsingCoordinates(pointF);

				RPGViewTip[] tips = RPGView.getTipsUsingPoint(point);

				ArrayList<String> names = new ArrayList<String>();
				for (RPGViewTip pointTip : tips) {
					names.add(pointTip.getName());
				}

				for (String enemyName : enemyNames) {
					if (names.contains(enemyName)) {
						// Checking enemyDeadNames stops an enemy already killed from being burned
						// again and from counting twice toward enemyDeadCount.
						if (enemyDeadNames.contains(enemyName) == false) {
							RPGViewExtraTip extraTip = new RPGViewExtraTip(
									"extra_move_fire_" + enemyName);
							extraTip.setTargetTipName(enemyName);
							extraTip.addResourceId(R.drawable.m_burn_transparent0);
							extraTip.addResourceId(R.drawable.m_burn_transparent1);
							extraTip.addResourceId(R.drawable.m_burn_transparent2);
							extraTip.addResourceId(R.drawable.m_burn_transparent1);
							extraTip.addPointRatios(new Pair<Float, Float>(0.0f, 0.0f));
							extraTip.setLayerNumber(300);
							extraTip.setChangeDuration(300);

							RPGView.addExtraTip(extraTip);
							
							soundManager.playSoundPool(R.raw.se_burn);

							addBullet(3);

							dieEnemy(RPGView.getTip(enemyName));

							if (stage.getEnemyCount() == enemyDeadCount) {
								switchMode("escape");
								openEscape();
							}
						}
					}
				}

				for (String CharacterName : characterNames) {
					if (names.contains(CharacterName)) {
						displayQuestion(CharacterName);
					}
				}

			}
		});

		RPGView.addTip(tip);

		addBullet(3);
	}

	/**
	 * This moves the fire from its current cell to the board edge in one direction. The direction
	 * rotates up, right, down, left on each call.
	 */
	private void doMoveFire(String tipName,Point point) {
		RPGViewTip RPGViewTip = RPGView.getTip(tipName);
		PointF pointF = RPGViewTip.getCurrentPointF();
		Point fromPoint = RPGView.getTipPointUsingCoordinates(pointF);

		ArrayList<Point> points = new ArrayList<Point>();
		
		int speedCount = 0;

		switch (moveFireDirection) {
		case 0:
			for (int loop = fromPoint.y - 1; loop >= 0; loop--) {
				points.add(new Point(fromPoint.x, loop));
				speedCount++;
				
			}
			break;
		case 1:
			for (int loop = fromPoint.x + 1; loop < stage.getColumnCount(); loop++) {
				points.add(new Point(loop, fromPoint.y));
				speedCount++;
			}
			break;
		case 2:
			for (int loop = fromPoint.y + 1; loop < stage.getRowCount(); loop++) {
				points.add(new Point(fromPoint.x, loop));
				speedCount++;
			}
			break;
		case 3:
			for (int loop = fromPoint.x - 1; loop >= 0; loop--) {
				points.add(new Point(loop, fromPoint.y));
				speedCount++;
			}
			break;
		}
		
		// The whole run takes about 4500 ms times the speed ratio. For example, 9 cells give 500
		// per cell after integer division. At the edge the count is 0, so the division is skipped
		// and the point list is empty.
		if(speedCount > 0){
			RPGViewTip.setMoveSpeed((int) ((4500 / speedCount) * stage.getSpeedRatio()));
		}

		RPGViewTip.setMovePoints(points);



		moveFireDirection++;
		if (moveFireDirection > 3) {
			moveFireDirection = 0;
		}
	}

	/**
	 * The counter makes each surface name unique. The hole and fire tip names are keyed by cell,
	 * so two hits on one cell reuse the same names.
	 */
	private void doCannonHole(Point point1,
			Point point2, int resourceID) {
		cannonDownCount++;

		PointF pointF1 = RPGView.getCoordinatesUsingPoint(point1);
		PointF pointF2 = RPGView.getCoordinatesUsingPoint(point2);

		Pair<Float, Float> pair1 = RPGView.getRatiosUsingCoordinate(pointF1);
		Pair<Float, Float> pair2 = RPGView.getRatiosUsingCoordinate(pointF2);

		RPGViewSurface RPGViewSurface = 
				new RPGViewSurface("cannon_surface_" + cannonDownCount);
		RPGViewSurface.addResourceId(resourceID);
		RPGViewSurface.addPointRatios(pair1, pair2, 500);
		RPGViewSurface.setChangeDuration(500);
		RPGViewSurface.setImageScale(0.08f);
		RPGViewSurface.setLayerNumber(1000);
		RPGViewSurface.setRecycle(false);
		RPGViewSurface.setCallback(new RPGViewImageCallback() {
			@Override
			public void result(RPGViewSurface RPGViewSurface, int calledNumber) {
				RPGViewTip[] RPGViewTips = RPGView.getTipsUsingPoint(point2);
				for (RPGViewTip RPGViewTip : RPGViewTips) {
					String name = RPGViewTip.getName();

					// The prefix decides the effect: "m_" tips are removed, and "c_" tips are
					// beaten as an enemy or as a character according to "enemy_flag".
					if (name.startsWith("m_")) {
						RPGView.clearTip(name);
					} else if (name.startsWith("c_")) {
						soundManager.playSoundPool(R.raw.se_beat);

						if (RPGViewTip.getMultiBooleanValue("enemy_flag")) {
							dieEnemy(RPGViewTip);
							addTimerLeft(10, true);
							addBullet(2);

							if (stage.getEnemyCount() == enemyDeadCount) {
								openEscape();
							}
						} else {
							dieCharacter(RPGViewTip);
						}
					}
				}

				RPGViewTipImage RPGViewTipImage = new RPGViewTipImage();
				RPGViewTipImage.addResourceId(R.drawable.m_base0_hole);

				RPGViewTip RPGViewTip = new RPGViewTip("tip_cannon_hole_" +
						point2.x + "," + point2.y);
				RPGViewTip.setTipImage(RPGViewTipImage);
				RPGViewTip.setMatrixPattern(point2.x + "," + point2.y);
				RPGViewTip.setCrossings(false, false, false, false);
				RPGViewTip.setLayerNumber(200);

				RPGView.addTip(RPGViewTip);
				
				RPGViewTipImage = new RPGViewTipImage();
				RPGViewTipImage.addResourceId(R.drawable.m_burn);

				RPGViewTip = new RPGViewTip("tip_cannon_fire_" +
						point2.x + "," + point2.y);
				RPGViewTip.setTipImage(RPGViewTipImage);
				RPGViewTip.setMatrixPattern(point2.x + "," + point2.y);
				RPGViewTip.setCrossings(false, false, false, false);
				RPGViewTip.setLayerNumber(200);

				RPGView.addTip(RPGViewTip);
			}
		});

		RPGView.addSurface(RPGViewSurface);
	}

	/**
	 * This ticks every 500 ms. Visibility toggles every 3rd tick, enemies jump near the lock-on
	 * point every 7th tick, and a star is spawned every 2nd tick.
	 */
	private void doInvisible() {
		RPGViewRegular shootRegular = new RPGViewRegular("regular_invisible");
		shootRegular.setDuration(500);
		shootRegular.setFirstFlag(false);

		RPGView.addRegular(shootRegular, new RPGViewRegularCallback() {
			@Override
			public void result(RPGViewRegular RPGViewRegular, int calledNumber) {

				for (String enemyName : enemyNames) {
					if (enemyDeadNames.contains(enemyName)) {
						continue;
					}

					RPGViewTip enemyTip = RPGView.getTip(enemyName);

					if (calledNumber % 3 == 0) {
						enemyTip.setInvisible(!enemyTip.isInvisible());
					}

					if (calledNumber % 7 == 0) {
						// Without a lock-on point, enemies are not relocated.
						if (lockonPointF != null) {
							soundManager.playSoundPool(R.raw.se_fall);

							Point sighterPoint = RPGView
									.getTipPointUsingCoordinates(lockonPointF);
							Point appearPoint = stage
									.getInvisibleAppearingPoints(sighterPoint);

							RPGView.changeTipPoint(enemyName, appearPoint);
						}
					}

				}

				if (calledNumber % 2 == 0) {
					final int[] imageList = { R.drawable.m_moon0,
							R.drawable.m_moon1, R.drawable.m_mars,
							R.drawable.m_sun };
					final float scale = RandomNumber.get(1, 5) * 0.1f;
					final float speedRatioX = RandomNumber.get(-6, 6) * 0.1f;
					final int speedDuration = RandomNumber.get(1, 5) * 1000;

					RPGViewSurface RPGViewSurface = new RPGViewSurface(
							"star_moving" + calledNumber);
					RPGViewSurface.addResourceId(imageList[RandomNumber.get(0,
							imageList.length - 1)]);
					RPGViewSurface.addPointRatios(new Pair<Float, Float>(
							speedRatioX, -1.0f), new Pair<Float, Float>(
							speedRatioX, 1.0f), speedDuration);
					RPGViewSurface.setImageScale(scale);
					RPGViewSurface.setLayerNumber(400);
					RPGViewSurface
							.setCallback(new RPGViewImageCallback() {
								@Override
								public void result(
										RPGViewSurface RPGViewSurface,
										int calledNumber) {
									RPGView.clearSurface(RPGViewSurface.getName());
								}
							});
					RPGView.addSurface(RPGViewSurface);
				}
			}
		});
	}

	private void doShark() {
		soundManager.playSoundPool(R.raw.se_trouble_coming);

		RPGViewSurface sharkSurface = new RPGViewSurface(
				"shark_surface");
		sharkSurface.addResourceId(R.drawable.shark);
		sharkSurface.addPointRatios(new Pair<Float, Float>(0.5f, -0.5f),
				new Pair<Float, Float>(0.0f,0.0f),
				5000);
		sharkSurface.setImageScale(0.7f);
		sharkSurface.setLayerNumber(1000);
		sharkSurface.setRecycle(false);
		sharkSurface.setCallback(new RPGViewImageCallback() {
			@Override
			public void result(RPGViewSurface RPGViewSurface, int calledNumber) {
				// The stage fails once the shark surface finishes its move.
				openFail();
			}
		});

		RPGView.addSurface(sharkSurface);

	}

	private void doStationSecretTrick(String tipName){
		stationSecretTrickHitCount++;
		// The reward fires only on exactly the 7th hit. Later hits keep counting but trigger
		// nothing.
		if(stationSecretTrickHitCount == 7){
			soundManager.playSoundPool(R.raw.se_beat);
			
			soundManager.playSoundPool(R.raw.se_itemget);
			
			int num = 0;
			imageAction(UserStatus.ITEM_TYPES[num]);
			US.set("item_" + num, 1);

			RPGViewExtraTip extraTip = new RPGViewExtraTip("extra_wall_hole");
			extraTip.addResourceId(R.drawable.m_wall_hole);
			extraTip.addPointRatios(new Pair<Float, Float>(0.0f, 0.0f));
			extraTip.setTargetTipName(tipName);
			extraTip.setLayerNumber(300);
			extraTip.setImageScale(1.0f);
			extraTip.setRepeat(true);

			RPGView.addExtraTip(extraTip);
		}

	}

}
