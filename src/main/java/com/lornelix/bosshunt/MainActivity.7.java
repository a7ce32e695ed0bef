package com.lornelix.bosshunt;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;
import android.util.SparseIntArray;
import com.sydalio.lib.RPGView;
import com.sydalio.lib.RandomNumber;
import com.sydalio.lib.SoundManager;

import java.util.ArrayList;

public class MainActivity extends Activity
{
    /**
     * -----------------------------------------------------------------
     * Field section
     * Window Components
     * Game Resources
     * Game Temporary Variables
     * -----------------------------------------------------------------
     */

    //---Window Components
    private RPGView RPGView;

    //---Game Resources
    private SoundManager soundManager;
    private String[] enemyNames;
    private Stage stage;
    private TipImage TI;

    //---Game Temporary Variables
    private int phoenixCount;
    private int prisonHoleHitCount;
    private int enemyDeadCount;
    private ArrayList<String> enemyDeadNames;

    /**
     * -----------------------------------------------------------------
     * Tip process section
     * Some tips impart change to the animation from point to point
     * Some tips move by setting their own move loop
     * -----------------------------------------------------------------
     */
    private void doFire(final Point tipPoint, final String tipName) {
        // Fire works only on a stage fire point. Any other tap shows the invalid feedback.
        if (stage.isFirePoint(tipPoint)) {
            soundManager.playSoundPool(R.raw.se_explosion);
            final RPGView.RPGViewDrawColor drawColor = new RPGView.RPGViewDrawColor("color_fire");
            drawColor.setColor(Color.rgb(235, 87, 39));
            drawColor.setDuration(700);
            drawColor.setLayerNumber(900);
            drawColor.setCallback(new RPGView.RPGViewDrawColorCallback() {
                @Override
                public void result(RPGView.RPGViewDrawColor rpgViewDrawColor) {
                    // The burning runs from the flash callback, so the 30 fires come after the
                    // colour flash.
                    soundManager.playSoundPool(R.raw.se_burn);

                    //-----Burn random points of the stage------------------------------
                    final int columnCount = stage.getColumnCount();
                    final int rowCount = stage.getRowCount();
                    // There are 30 independent random cells, so a cell can be picked more than
                    // once. The fireNumber suffix keeps each extra tip name distinct.
                    final int fireCount = 30;
                    for (int fireNumber_=0;fireNumber_<fireCount;fireNumber_++) {
                        final int fireNumber = fireNumber_;
                        final int randomX = RandomNumber.get(0, columnCount - 1);
                        final int randomY = RandomNumber.get(0, rowCount - 1);
                        final RPGView.RPGViewTip rviList[] = RPGView.getTipsUsingPoint(new Point(randomX, randomY));
                        // This requires every cell to hold at least one tip. The first tip at the
                        // cell is the one the falling fire image follows.
                        final String tipName = rviList[0].getName();
                        RPGView.RPGViewExtraTip fireET = new RPGView.RPGViewExtraTip("extra_fire_" + fireNumber);
                        fireET.setTargetTipName(tipName);
                        fireET.addResourceId(R.drawable.m_burn);
                        // The vertical ratio goes from -(rowCount + 1) to 0, so the fire drops in
                        // from above the top row. With 15 rows it starts at -16.
                        fireET.addPointRatios(new Pair<Float, Float>(0f, (float) -(rowCount + 1)),
                                              new Pair<Float, Float>(0f, 0f));
                        fireET.setLayerNumber(300);
                        fireET.setChangeDuration(800);
                        fireET.setCallback(new RPGView.RPGViewImageCallback() {
                            @Override
                            public void result(RPGView.RPGViewExtraTip rpgViewExtraTip, int ratioIndex) {
                                // Tips at the cell are looked up again when the fire lands,
                                // because characters may have moved in or out during the 800 ms
                                // fall.
                                final RPGView.RPGViewTip rviList[] = RPGView.getTipsUsingPoint(new Point(randomX, randomY));
                                for (int i=0;i<rviList.length;i++) {
                                    final RPGView.RPGViewTip rviList_ = rviList[i];
                                    final String tipName = rviList_.getName();
                                    // The "c_" prefix marks characters, and enemy_flag separates
                                    // enemies from the rest. In the fire, non-enemy characters die
                                    // too.
                                    final boolean enemyCharacter = tipName.startsWith("c_");
                                    if (enemyCharacter) {
                                        if (rviList_.getMultiBooleanValue("enemy_flag")) {
                                            addBullet(2);
                                            dieEnemy(rviList_);
                                            // The escape opens once enemyDeadCount reaches the
                                            // stage's enemy count.
                                            if (stage.getEnemyCount() == enemyDeadCount) openEscape();
                                        } else {
                                            dieCharacter(rviList_);
                                        }

                                        //----------
                                        RPGView.RPGViewExtraTip fireET2 = new RPGView.RPGViewExtraTip("extra_fire_stay_" + fireNumber);
                                        fireET2.setTargetTipName(tipName);
                                        fireET2.addResourceId(R.drawable.m_burn_transparent0);
                                        fireET2.addResourceId(R.drawable.m_burn_transparent1);
                                        fireET2.addResourceId(R.drawable.m_burn_transparent2);
                                        fireET2.addResourceId(R.drawable.m_burn_transparent1);
                                        fireET2.addPointRatios(new Pair<Float, Float>(0f, 0f));
                                        fireET2.setLayerNumber(300);
                                        fireET2.setChangeDuration(300);
                                        RPGView.addExtraTip(fireET2);
                                    }
                                }
                            }
                        });
                        RPGView.addExtraTip(fireET);
                    }
                }
            });
            RPGView.addDrawColor(drawColor);
        } else {
            displayInvalid(tipName);
        }
    }

    private void doPrison(final Point tipPoint, final String tipName) {
        final Point point = stage.getPrisonHolePoint();
        // The tap has to land exactly on the prison hole cell. Anywhere else counts as invalid.
        final boolean match = tipPoint.x == point.x && tipPoint.y == point.y;
        if (match) {
            if (tipName.equals("m_wall0_hole")) {
                soundManager.playSoundPool(R.raw.se_bell);
                prisonHoleHitCount++;
                // Only the first two hits show the bell-sound image.
                if (prisonHoleHitCount < 3) {
                    soundManager.playSoundPool(R.raw.se_beat);
                    soundManager.playSoundPool(R.raw.se_bell);
                    RPGView.RPGViewExtraTip prisonSound = new RPGView.RPGViewExtraTip("extra_prison_sound");
                    prisonSound.addResourceId(R.drawable.bell_sound);
                    prisonSound.addResourceId(R.drawable.c_transparent);
                    prisonSound.addPointRatios(new Pair<Float, Float>(0f, 0.6f));
                    prisonSound.setTargetTipName(tipName);
                    prisonSound.setLayerNumber(600);
                    prisonSound.setImageScale(1f);
                    prisonSound.setChangeDuration(1000);
                    RPGView.addExtraTip(prisonSound);
                }
            }

            // This is checked outside the wall-hole branch. On the third hit the sound block above
            // is skipped, because the count is no longer below 3. The sound image and the wall tip
            // are removed, and the escape begins.
            if (prisonHoleHitCount == 3) {
                RPGView.clearExtraTip("extra_prison_sound");
                final String tipName2 = "m_wall01_1";
                RPGView.clearTip(tipName2);

                //_______ Prison escape :RPGViewRegular
                RPGView.RPGViewRegular prisonRR = new RPGView.RPGViewRegular("regular_prison");
                // Releases one enemy every 2500 ms, in enemyNames order.
                prisonRR.setDuration(2500);
                prisonRR.setFirstFlag(false);
                RPGView.addRegular(prisonRR, new RPGView.RPGViewRegularCallback() {
                    ArrayList<Point> pointArrayList = new ArrayList<>();

                    @Override
                    public void result(RPGView.RPGViewRegular rpgViewRegular, int calledNumber) {
                        // The shared route is built only on the first tick. It lives in a field of
                        // this callback, so later ticks reuse it. The route starts at (3, 1) and
                        // ends at (5, 14).
                        if (calledNumber == 0) {
                            pointArrayList.add(new Point(3, 1));
                            pointArrayList.add(new Point(3, 2));
                            pointArrayList.add(new Point(3, 3));
                            pointArrayList.add(new Point(4, 3));
                            pointArrayList.add(new Point(4, 4));
                            pointArrayList.add(new Point(5, 4));
                            pointArrayList.add(new Point(6, 4));
                            pointArrayList.add(new Point(6, 5));
                            pointArrayList.add(new Point(6, 6));
                            pointArrayList.add(new Point(6, 7));
                            pointArrayList.add(new Point(6, 8));
                            pointArrayList.add(new Point(6, 9));
                            pointArrayList.add(new Point(6, 10));
                            pointArrayList.add(new Point(6, 11));
                            pointArrayList.add(new Point(5, 11));
                            pointArrayList.add(new Point(5, 12));
                            pointArrayList.add(new Point(5, 13));
                            pointArrayList.add(new Point(5, 14));
                        }

                        // Runs once per regular tick and releases the enemy at index calledNumber.
                        // After every name in enemyNames has had its turn, later ticks do nothing.
                        if (enemyNames.length > calledNumber) {
                            // Each released enemy gets its own copy of the route list, so no two
                            // tips hold the same list.
                            ArrayList<Point> pointArrayList_ = (ArrayList<Point>) pointArrayList.clone();
                            final Point point = new Point(3, 1);
                            final String tipName = enemyNames[calledNumber];

                            //------ change Position
                            RPGView.changeTipPoint(tipName, point);

                            //------ add MoveLoop
                            int moveSpeed = stage.getMoveSpeed() <= stage.getOriginalMoveSpeed() ? stage.getOriginalMoveSpeed() : stage.getMoveSpeed();
                            RPGView.RPGViewTip rviPrince = RPGView.getTip(tipName);
                            rviPrince.setMoveFreeFlag(true);
                            rviPrince.setRandom(false);
                            rviPrince.setImageDirection(2);
                            rviPrince.setMoveSpeed(moveSpeed);
                            rviPrince.setOutofScreenFlag(true);
                            rviPrince.setMovePoints(pointArrayList_);
                            // If any released enemy reaches the end of the route, the game fails.
                            rviPrince.setMovePointsCallback(new RPGView.RPGViewTipCallback() {
                                @Override
                                public void result(RPGView.RPGViewTip rpgViewTip) {
                                    openFail();
                                }
                            });

                            //------- Setting Emotion
                            RPGView.RPGViewExtraTip um_smile = new RPGView.RPGViewExtraTip("extra_prison_emotion_" + tipName);
                            um_smile.addResourceId(R.drawable.e_happy);
                            um_smile.addPointRatios(new Pair<Float, Float>(0.3f, -0.8f),
                                    new Pair<Float, Float>(0.3f, -0.9f));
                            um_smile.setRepeat(true);
                            um_smile.setTargetTipName(tipName);
                            um_smile.setLayerNumber(600);
                            um_smile.setImageScale(1f);
                            um_smile.setChangeDuration(1000);
                            RPGView.addExtraTip(um_smile);
                        }
                    }
                });
            }
        } else {
            displayInvalid(tipName);
        }
    }

    private void doFloor(final String tipName, final Point point) {
        // Only "m_" map tips are handled. Any other tip is ignored without showing the invalid
        // feedback.
        final boolean yourTip = tipName.startsWith("m_");
        if (! yourTip) return;

        final boolean floorPoint = stage.isFloorPoint(point);
        if (!floorPoint) {
            displayInvalid(tipName);
        } else {
            //----------- Make Black Floor
            RPGView.RPGViewExtraTip floorET = new RPGView.RPGViewExtraTip("extra_floor_" + point.x + "_" + point.y);
            floorET.addResourceId(R.drawable.m_black);
            floorET.addPointRatios(new Pair<Float, Float>(0f, 0f));
            floorET.setRepeat(true);
            floorET.setTargetTipName(tipName);
            floorET.setLayerNumber(101);
            floorET.setChangeDuration(10000);
            RPGView.addExtraTip(floorET);
            // Any tip that later arrives at this cell falls.
            RPGView.addTipArrivalPointCallback(new RPGView.RPGViewTipCallback() {
                @Override
                public void result(RPGView.RPGViewTip rpgViewTip) {
                    final RPGView.RPGViewTip rvi_target = rpgViewTip;
                    dieFall(rvi_target);
                }
            }, point);
        }
    }

    private void doPhoenix(final Point point) {
        doPhoenixFire();

        ////-----Load RPGViewTip
        final Point burnPoint = new Point(point.x, point.y + 1);
        RPGView.RPGViewTip[] rviList = RPGView.getTipsUsingPoint(burnPoint);
        for (RPGView.RPGViewTip rviList_ : rviList) {
            final String tipName = rviList_.getName();
            // Only "m_base7" tiles at that cell catch fire.
            final boolean yourTip = tipName.startsWith("m_base7");
            if (yourTip) {
                //------ Setting Background Burn
                final RPGView.RPGViewExtraTip wallET =
                        new RPGView.RPGViewExtraTip("extra_fire_" + burnPoint.x + "_" + burnPoint.y);
                wallET.setTargetTipName(tipName);
                wallET.addResourceId(R.drawable.m_burn);
                // Three drops add six ratio entries. The beat plays at every index, but the magma
                // appears only after the last one.
                for (int i = 0; i < 3; i++) {
                    wallET.addPointRatios(new Pair<Float, Float>(0f, (float) -(stage.getRowCount() + 1)),
                                    new Pair<Float, Float>(0f, 0f));
                }
                wallET.setLayerNumber(300);
                wallET.setChangeDuration(600);
                wallET.setCallback(new RPGView.RPGViewImageCallback() {
                    @Override
                    public void result(RPGView.RPGViewExtraTip rpgViewExtraTip, int ratioIndex) {
                        soundManager.playSoundPool(R.raw.se_beat);
                        if (ratioIndex == rpgViewExtraTip.getMaxRatioIndex()) {
                            //------ Add Magma
                            RPGView.RPGViewExtraTip floorET = new RPGView.RPGViewExtraTip("extra_magma_" + burnPoint.x + "_" + burnPoint.y);
                            floorET.addResourceId(R.drawable.m_magma_hole);
                            floorET.addPointRatios(new Pair<Float, Float>(0f, 0f));
                            floorET.setRepeat(true);
                            floorET.setTargetTipName(tipName);
                            floorET.setLayerNumber(101);
                            floorET.setChangeDuration(10000);
                            RPGView.addExtraTip(floorET);
                            RPGView.addTipArrivalPointCallback(new RPGView.RPGViewTipCallback() {
                                @Override
                                public void result(RPGView.RPGViewTip rpgViewTip) {
                                    final RPGView.RPGViewTip rvi_target = rpgViewTip;
                                    // Phoenixes can cross the magma; every other tip that arrives
                                    // falls.
                                    if (! rvi_target.getName().startsWith("c_phoenix")) dieFall(rvi_target);
                                }
                            }, burnPoint);
                        }
                    }
                });
                RPGView.addExtraTip(wallET);
                soundManager.playSoundPool(R.raw.se_burn);
            }
        }
    }

    private void doPhoenixFire() {
        soundManager.playSoundPool(R.raw.se_explosion);
        final RPGView.RPGViewDrawColor drawColor = new RPGView.RPGViewDrawColor("color_fire");
        drawColor.setColor(Color.rgb(235, 87, 39));
        drawColor.setDuration(500);
        drawColor.setLayerNumber(900);
        RPGView.addDrawColor(drawColor);
    }

    private void doPhoenixEGG(final String tipName, final Point point) {
        doPhoenixFire();
        RPGView.clearTip(tipName);
        // The count is raised before addPhoenix runs, so the phoenix added here already sees a
        // count of at least 1.
        phoenixCount++;
        addPhoenix(point);
    }

    private void doDragonBeam(final String dragonTipName, final Point point) {
        RPGView.RPGViewSurface holyLightSurface = RPGView.getSurface("holy_light_surface");
        RectF rectF = holyLightSurface.getCurrentRectF();
        Point holyLightPoint = RPGView.getTipPointUsingCoordinates(new PointF(rectF.centerX(), rectF.centerY()));
        final int holyLightY = holyLightPoint.y;
        // The beam always starts at row 1, so a holy light above row 2 leaves no room to fire.
        if (holyLightY < 2) {
            displayInvalid(dragonTipName);
        } else {
            soundManager.playSoundPool(R.raw.se_laser);
            // Lowest row the beam can reach in each blocked column
            SparseIntArray sparseIntArray = new SparseIntArray();
            sparseIntArray.append(0, 2);
            sparseIntArray.append(4, 10);
            sparseIntArray.append(5, 3);
            sparseIntArray.append(8, 1);
            sparseIntArray.append(9, 8);
            sparseIntArray.append(12, 4);
            Point startPoint = new Point(point.x, 1);
            Point endPoint = new Point();
            // A value of -1 means the column has no limit, and the beam reaches the holy light
            // row.
            final int yValue = sparseIntArray.get(point.x, -1);
            if (yValue == -1) {
                endPoint.set(point.x, holyLightY);
            } else {
                // The end row is the smaller of the holy light row and the column limit. In column
                // 4 with the light at row 12, the beam ends at row 10. With the light at row 6, it
                // ends at row 6.
                if (holyLightY > yValue) {
                    endPoint.set(point.x, yValue);
                } else {
                    endPoint.set(point.x, holyLightY);
                }
            }
            PointF startPointF = RPGView.getCoordinatesUsingPoint(startPoint);
            PointF endPointF = RPGView.getCoordinatesUsingPoint(endPoint);

            //------Make Dragon Shoot Path
            Paint beamPaint = getPaint(Color.rgb(15, 253, 247), 0);
            beamPaint.setStyle(Paint.Style.STROKE);
            beamPaint.setStrokeWidth(5f);
            Path beamPath = new Path();
            beamPath.moveTo(startPointF.x, startPointF.y);
            beamPath.lineTo(endPointF.x, endPointF.y);
            // The small circle marks the impact point at the end of the beam.
            beamPath.addCircle(endPointF.x, endPointF.y, 5f, Path.Direction.CW);

            // The name is keyed by column, so repeated beams in the same column share one name.
            RPGView.RPGViewDrawPath shotPath = new RPGView.RPGViewDrawPath("beam_path_" + point.x);
            shotPath.setPath(beamPath);
            shotPath.setPaint(beamPaint);
            shotPath.setDuration(3000);
            shotPath.setLayerNumber(600);
            RPGView.addDrawPath(shotPath);

            // Only tips standing on the end cell are hit.
            RPGView.RPGViewTip[] rviList = RPGView.getTipsUsingPoint(endPoint);
            for (RPGView.RPGViewTip rviList_ : rviList) {
                final String tipName = rviList_.getName();
                final boolean enemyCharacter = tipName.startsWith("c_");
                if (enemyCharacter) {
                    // Names already recorded as dead are skipped, so an enemy is rewarded only
                    // once. Any other character hit shows a question instead.
                    if (rviList_.getMultiBooleanValue("enemy_flag") && ! enemyDeadNames.contains(tipName)) {
                        addBullet(1);
                        // A beam kill gives 1 bullet and adds 10 to the timer. A fire kill gives 2
                        // bullets.
                        addTimerLeft(10, true);
                        dieEnemy(rviList_);
                        if (stage.getEnemyCount() == enemyDeadCount) {
                            RPGView.clearSurface("holy_light_surface");
                            openEscape();
                            // Once the last enemy dies, the holy light is removed, and the
                            // remaining tips at the cell are not processed.
                            return;
                        }
                    } else {
                        displayQuestion(tipName);
                    }
                }
            }
        }
    }

    private void addPhoenix(final Point point) {
        //------------New Phoenix Made
        RPGView.RPGViewTipImage phoenixRiv = TI.get("c_phoenix");
        // This cycles the frames 0, 1, 2, 1 so the wing animation swings back and forth.
        phoenixRiv.setImagePattern("0|1|2|1");
        phoenixRiv.setImageScale(1f);
        final String phoenixTipName = "c_phoenix_" + point.x + "_" + point.y;
        RPGView.RPGViewTip phoenixRTip = RPGView.getTip(phoenixTipName);
        // There is at most one phoenix per cell. If a tip with this name already exists, nothing
        // is added.
        if (phoenixRTip == null) {
            //------Make Phoenix Tip
            phoenixRTip = new RPGView.RPGViewTip(phoenixTipName);
            // Only a phoenix added while phoenixCount is 0 follows the scripted loop. Every later
            // one moves randomly from the start.
            if (phoenixCount == 0) {
                ArrayList<Point> pointArrayList = new ArrayList<>();
                // The loop starts and ends at (6, 4). When it finishes, the callback switches the
                // phoenix to random movement.
                pointArrayList.add(new Point(6, 4));
                pointArrayList.add(new Point(5, 4));
                pointArrayList.add(new Point(5, 5));
                pointArrayList.add(new Point(5, 6));
                pointArrayList.add(new Point(6, 6));
                pointArrayList.add(new Point(7, 6));
                pointArrayList.add(new Point(7, 5));
                pointArrayList.add(new Point(7, 4));
                pointArrayList.add(new Point(6, 4));
                phoenixRTip.setMovePoints(pointArrayList);
                phoenixRTip.setMoveFreeFlag(true);
                phoenixRTip.setRandom(false);
                phoenixRTip.setMovePointsCallback(new RPGView.RPGViewTipCallback() {
                    @Override
                    public void result(RPGView.RPGViewTip rpgViewTip) {
                        rpgViewTip.setMoveFreeFlag(false);
                        rpgViewTip.setRandom(true);
                    }
                });
            } else {
                phoenixRTip.setMoveFreeFlag(false);
                phoenixRTip.setRandom(true);
            }
            phoenixRTip.setTipImage(phoenixRiv);
            phoenixRTip.setCrossings(true, true, true, true);
            // The speed scales from 900 and is truncated to an int. A ratio of 0.5 gives 450, and
            // a ratio of 1.25 gives 1125.
            int moveSpeed = (int) (900.0f * stage.getSpeedRatio());
            phoenixRTip.setMoveSpeed(moveSpeed);
            phoenixRTip.setRandomStopFlag(false);
            phoenixRTip.setMatrixPattern(point.x + "," + point.y);  //----Matrix point
            phoenixRTip.setLayerNumber(500);
            RPGView.addTip(phoenixRTip);

            //-----Phoenix ShadowImage Tip
            final RPGView.RPGViewExtraTip shadowImageET = new RPGView.RPGViewExtraTip(phoenixTipName);
            shadowImageET.addResourceId(R.drawable.m_flying_shadow);
            shadowImageET.addPointRatios(new Pair<Float, Float>(0f, 0.5f));
            shadowImageET.setTargetTipName(phoenixTipName);
            shadowImageET.setLayerNumber(500);
            shadowImageET.setRepeat(true);
            RPGView.addExtraTip(shadowImageET);
        }
    }
}
