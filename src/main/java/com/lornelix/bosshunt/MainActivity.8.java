package com.lornelix.bosshunt;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Pair;
import com.sydalio.lib.RPGView;
import com.sydalio.lib.RandomNumber;
import com.sydalio.lib.ResourceIdByName;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends Activity {

    // Vars
    /**
     * RPG View
     */
    private RPGView RPGView;
    /**
     * ID class
     */
    private ResourceIdByName RI;

    /**
     * Stage
     */
    private Stage stage;

    /**
     * User
     */
    private UserStatus US;

    /**
     * Timer
     */
    private int timerLeft;

    /**
     * Bullet
     */
    private int bulletCount;

    private boolean escapeFlag;

    /**
     * Lockon point
     */
    private PointF lockonPointF;

    /**
     * Enemy dead names
     */
    private ArrayList<String> enemyDeadNames;

    /**
     * Character dead names
     */
    private ArrayList<String> characterDeadNames;

    private boolean congratsFlag;

    /**
     * 最後のジャミング時刻
     */
    private long lastJammingTime;

    // Do /////////////////////////////////////////////////////////
    private void doBird() {

        RPGView.RPGViewRegular shootRegular = new RPGView.RPGViewRegular("regular_bird");
        shootRegular.setDuration(300);
        RPGView.addRegular(shootRegular, new RPGView.RPGViewRegularCallback() {
            @Override
            public void result(final RPGView.RPGViewRegular regular, int calledNumber) {


                // Runs every 300 ms, but a bird is spawned only on ticks that have a lock-on
                // point.
                if (lockonPointF != null) {

                    // Surface
                    final RPGView.RPGViewSurface surface = new RPGView.RPGViewSurface("surface_bird_" + calledNumber);

                    // イメージのセット
                    String resource_base = "c_gull";
                    if (RandomNumber.get(0, 1) != 0) {
                        resource_base = "c_eagle";
                    }

                    // Fly in from one edge, through the lock-on point, and out the opposite edge
                    int direction = RandomNumber.get(0, 3);
                    PointF startPointF = new PointF();
                    PointF endPointF = new PointF();
                    // Offsets run from -0.4 to 0.4 in steps of 0.1, inside the ±0.5 edge ratios
                    // used for entry and exit.
                    int random1 = RandomNumber.get(-4, 4);
                    int random2 = RandomNumber.get(-4, 4);

                    Pair<Float, Float> pairXY = RPGView.getRatiosUsingCoordinate(lockonPointF);
                    PointF centerPointF = new PointF(pairXY.first, pairXY.second);

                    switch (direction) {
                        case 0:
                            // Entry and exit share one x offset here, unlike case 2, which draws a
                            // second one.
                            startPointF.set((float) random1 / 10, 0.5f);
                            endPointF.set((float) random1 / 10, -0.5f);
                            break;
                        case 1:
                            // 左-> 右
                            startPointF.set(-0.5f, (float) random1 / 10);
                            endPointF.set(0.5f, (float) random2 / 10);
                            break;
                        case 2:
                            startPointF.set((float) random1 / 10, -0.5f);
                            endPointF.set((float) random2 / 10, 0.5f);
                            break;
                        case 3:
                            // 右-> 左
                            startPointF.set(0.5f, (float) random1 / 10);
                            endPointF.set(-0.5f, (float) random2 / 10);
                            break;
                    }

                    for (int i = 0; i < 4; i++) {

                        String resource_name = resource_base;

                        int j = i;
                        // Frames run 0, 1, 2, 2, so the last image repeats; a gull on direction 1
                        // uses c_gull10, c_gull11, c_gull12, c_gull12.
                        if (j >= 3) j = 2;
                        resource_name += direction + "" + j;

                        int resource_id = RI.drawable(resource_name);
                        surface.addResourceId(resource_id);
                    }

                    // Two 300 ms legs: edge to the lock-on point, then on to the opposite edge.
                    surface.addPointRatios(new Pair<>(startPointF.x, startPointF.y),
                            new Pair<>(centerPointF.x, centerPointF.y), 300);

                    surface.addPointRatios(new Pair<>(centerPointF.x, centerPointF.y),
                            new Pair<>(endPointF.x, endPointF.y), 300);

                    surface.setImageScale(0.3f);
                    surface.setChangeDuration(100);
                    surface.setLayerNumber(999);
                    surface.setRecycle(false);
                    surface.setCallback(new RPGView.RPGViewImageCallback() {
                        @Override
                        public void result(RPGView.RPGViewSurface rpgViewSurface, int imageNumber) {
                            // Removes this bird's surface once it reaches its final point index.
                            if (imageNumber == rpgViewSurface.getMaxRatioIndex()) {
                                RPGView.clearSurface("surface_bird_" + calledNumber);
                            }
                        }
                    });
                    RPGView.addSurface(surface);
                }
            }
        });
    }

    private void doLolyLight() {
        // ホーリーライト
        RPGView.RPGViewSurface surfaceLolyLight = new RPGView.RPGViewSurface("holy_light_surface");
        surfaceLolyLight.addResourceId(R.drawable.m_holy_light);
        // Bounces between y -0.45 and 0.45, 2500 ms each way, repeating.
        surfaceLolyLight.addPointRatios(new Pair<>(0.0f, -0.45f), new Pair<>(0.0f, 0.45f), 2500);
        surfaceLolyLight.addPointRatios(new Pair<>(0.0f, 0.45f), new Pair<>(0.0f, -0.45f), 2500);
        surfaceLolyLight.setImageScale(0.1f);
        surfaceLolyLight.setRepeat(true);
        surfaceLolyLight.setChangeDuration(10000);
        surfaceLolyLight.setLayerNumber(300);
        surfaceLolyLight.setRecycle(false);
        RPGView.addSurface(surfaceLolyLight);
    }

    private void doMagicalTransport() {
        final ArrayList<Point> points = stage.getMagicalMarkPoints();
        int intMax = points.size();

        // Each mark point gets its own arrival callback, holding the list of every other mark
        // point.
        for (int i = 0; i < intMax; i++) {

            final ArrayList<Point> movePoints = new ArrayList<>();

            for (int j = 0; j < intMax; j++) {
                if (i != j) {
                    movePoints.add(points.get(j));
                }
            }

            Point currentPoint = points.get(i);

            RPGView.addTipArrivalPointCallback(new RPGView.RPGViewTipCallback() {
                @Override
                public void result(RPGView.RPGViewTip tip) {
                    // Once escapeFlag is set, reaching a mark point no longer moves the tip.
                    if (!escapeFlag) {
                        // Chooses only among the other mark points, so a tip never lands back on
                        // the point it just reached.
                        int moveIndex = RandomNumber.get(0, movePoints.size() - 1);
                        RPGView.changeTipPoint(tip.getName(), movePoints.get(moveIndex));
                    }
                }
            }, currentPoint);
        }
    }

    // Check /////////////////////////////////////////////////////////
    // 天災判定
    private boolean isEarthquake() {
        return stage.getEnemyType() == 8;
    }

    // 大風判定
    private boolean isBlow() {
        return stage.getEnemyType() == 9;
    }

    // 爆音判定
    private boolean isLoud() {
        return stage.getEnemyType() == 10;
    }

    // 泥塗れ判定
    private boolean isSplash() {
        return stage.getEnemyType() == 11;
    }

    // 火炎判定
    private boolean isFire() {
        return stage.getEnemyType() == 15;
    }

    // 監獄判定
    private boolean isPrison() {
        return stage.getEnemyType() == 16;
    }

    // 天井裏判定
    private boolean isAttic() {
        return stage.isAttic();
    }

    // 不死鳥判定
    private boolean isPhoenix() {
        return stage.isPhoenix();
    }

    // 遺跡判定
    private boolean isAncientRuins() {
        return stage.isAncientRuins();
    }

    // 大砲判定
    private boolean isCannon() {
        return stage.isCannon();
    }

    // 火だるま判定
    private boolean isMoveFire() {
        return stage.getEnemyType() == 23;
    }

    // 透明判定
    private boolean isInvisible() {
        return stage.isInvisible();
    }

    // サメ判定
    private boolean isShark() {
        return stage.isShark();
    }

    /**
     * アマテラス判定
     */
    private boolean isSun() {
        return stage.getEnemyType() == 21;
    }

    /**
     * ねずみ男判定
     */
    private boolean isMouse() {
        return stage.getEnemyType() == 22;
    }

    // 敵削除判定
    private boolean isEnemyDead(String name) {
        int index = enemyDeadNames.indexOf(name);
        return (index > -1);
    }

    // 味方削除判定
    private boolean isCharacterDead(String name) {
        int index = characterDeadNames.indexOf(name);
        return (index > -1);
    }

    // ジャミング判定
    private boolean isJammingBullet() {

        boolean jammingFlag = false;

        int gender = US.getInt("gender");

        // Gender 0 or item_5 equal to 1 never jams, and the 15-second window is then left
        // untouched.
        if (gender != 0 && US.getInt("item_5") != 1) {
            long now = System.currentTimeMillis();
            long past = now - lastJammingTime;
            // At most one roll per 15 seconds, and lastJammingTime advances whenever a roll
            // happens, even when it misses.
            if (past >= 1000 * 15) {
                lastJammingTime = System.currentTimeMillis();

                int random = RandomNumber.get(0, 9);
                int lastSecond = getLastSecond();

                // A hit needs the 0..9 draw to equal getLastSecond, so with timerLeft 37 only a 7
                // jams, a 1-in-10 chance; a result above 9 can never match.
                if (random == lastSecond) {
                    jammingFlag = true;
                }
            }
        }
        return jammingFlag;
    }

    // 流星判定
    private boolean isMeteor() {
        boolean meteorFlag = false;
        int stageNumber = US.getInt("stage_number");

        // 22面以降は降らない
        if (stageNumber <= 21) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            // True only in the six seconds per hour where minute equals second, e.g. 10:10 or
            // 50:50; every call during that second returns true.
            if ((minute == 0 && second == 0) || (minute == 10 && second == 10) ||
                    (minute == 20 && second == 20) || (minute == 30 && second == 30) ||
                    (minute == 40 && second == 40) || (minute == 50 && second == 50)) {
                meteorFlag = true;
            }
        }

        return meteorFlag;
    }

    // 弾切れの死
    private boolean isBulletEmptyDeath() {
        // Zero or fewer bullets counts as death, unless congratsFlag is already set.
        return (bulletCount <= 0 && !congratsFlag);
    }

    // 秒の末端判定
    private int getLastSecond() {
        String time = Integer.toString(timerLeft);
        // Drops the first character rather than taking the last digit: timerLeft 37 gives "7", 123
        // gives "23", and a single digit such as 5 leaves an empty string.
        time = time.substring(1, time.length());
        // The empty case maps to 0 so parseInt never receives "".
        return (time.equals("")) ? 0 : Integer.parseInt(time);
    }
}
