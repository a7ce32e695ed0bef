package com.lornelix.bosshunt;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;
import android.util.SparseArray;
import com.sydalio.lib.CoodinateInRange;
import com.sydalio.lib.CoordinatesOnCircle;
import com.sydalio.lib.RPGView;
import com.sydalio.lib.RandomNumber;
import com.sydalio.lib.ResourceIdByName;
import com.sydalio.lib.SoundManager;

import java.util.ArrayList;

public class MainActivity extends Activity {
    /**
     * Seconds lost on a shot that caused no outcome at all.
     */
    private static final int SHOOT_MISTAKE_MINUS = 5; // 外しのマイナス秒数
    private static final int SECRET_LAYER = 1000; // 仕掛けレイヤー
    private static final int POINT_LAYER = 600; // 点レイヤー

    // オブジェクト
    private Stage stage;
    private SoundManager soundManager;
    private UserStatus US;
    private Wind wind;
    private ResourceIdByName RI;

    private String[] characterNames, enemyNames;
    /**
     * Names of enemies already killed; checked before dieEnemy so one enemy is never killed twice.
     */
    private ArrayList<String> enemyDeadNames; // 重複を防ぐ為の敵の名前
    private RPGView RPGView;

    // インスタンスの変数
    private int timerLeft; // 残り時間
    private boolean jammingFlag; // ジャムフラグ
    private float jamDistances; // ジャム距離
    /**
     * Set when a normal shot is fired and cleared only where an outcome releases it.
     */
    private boolean shootingFlag; // 連射防止フラグ
    private int sighterLevel; // 照準レベル
    private int misshotCount; // ミスショット回数
    private int miracleShotCount; // ミラクルショット回数
    private int addSpeedCount; // 速度上昇回数
    private int comboCount; // コンボ数
    private int shotCount;
    private RPGView.RPGViewRegular meteorRegular;

    private void shoot (PointF shotPointF) {
        this.switchMode("search");
        // While a normal shot is resolving, this flag makes further taps do nothing.
        if (!this.shootingFlag) {
            if (this.isJammingBullet()) {
                // ジャム落下
                this.soundManager.playSoundPool(R.raw.se_jam);
                // The jam branch spends no bullet and does not set shootingFlag; it resets the jam
                // distance to 0 for a new jam.
                this.jammingFlag = true;
                this.jamDistances = 0;
                // The jam image is chosen by gender, so a "jam_<gender>" drawable must exist for
                // each stored value.
                int resourceId = this.RI.drawable("jam_" + this.US.getInt("gender"));
                RPGView.RPGViewSurface jamImage = new RPGView.RPGViewSurface("surface_jam");
                jamImage.addResourceId(resourceId);
                Float startRatioX = 0F, startRatioY = 0F;
                jamImage.addPointRatios(new Pair<Float, Float>(startRatioX, startRatioY));
                jamImage.setImageScale(0.9f);
                jamImage.setRepeat(true);
                jamImage.setChangeDuration(10000);
                jamImage.setLayerNumber(SECRET_LAYER);
                jamImage.setRecycle(false);
                this.RPGView.addSurface(jamImage);
                // 前面に文字表示
                Paint paint = this.getPaint(Color.WHITE, 40);
                float yPer;
                String warningText;
                for (int j = 0; j < 2; j++) {
                    // The two warning lines are placed at y ratios -0.35 and -0.30.
                    yPer = -0.35f + j * 0.05f;
                    String name = "text_jam_warning_" + j;
                    RPGView.RPGViewDrawText jamWarningText = new RPGView.RPGViewDrawText(name);
                    warningText = this.RI.string("warning_jam_" + j);
                    jamWarningText.setText(warningText);
                    jamWarningText.setDuration(0);
                    Float textX = 0F, textY = yPer;
                    jamWarningText.setPointRatios(new Pair<Float, Float>(textX, textY));
                    jamWarningText.setPaint(paint);
                    jamWarningText.setLayerNumber(SECRET_LAYER);
                    jamWarningText.setRepeat(true);
                    this.RPGView.addDrawText(jamWarningText);
                }
            } else if (this.isMeteor()) {
                // メテオ
                this.soundManager.playSoundPool(R.raw.se_meteor);
                this.switchMode("search");

                RPGView.RPGViewSurface meteorRabbitSurface = new RPGView.RPGViewSurface("meteor_rabbit");
                meteorRabbitSurface.addResourceId(R.drawable.meteor_0);
                meteorRabbitSurface.addResourceId(R.drawable.meteor_1);
                meteorRabbitSurface.addResourceId(R.drawable.meteor_2);
                meteorRabbitSurface.addResourceId(R.drawable.meteor_2);
                Float startRatioX = 0F, startRatioY = 0F;
                meteorRabbitSurface.addPointRatios(new Pair<Float, Float>(startRatioX, startRatioY));
                meteorRabbitSurface.setImageScale(0.5f);
                meteorRabbitSurface.setChangeDuration(1000);
                meteorRabbitSurface.setLayerNumber(SECRET_LAYER);
                meteorRabbitSurface.setRecycle(false);
                meteorRabbitSurface.setCallback(new RPGView.RPGViewImageCallback() {
                    @Override
                    public void result(RPGView.RPGViewSurface surface, int ratioIndex) {
                        // The meteor sequence starts only once the rabbit animation reports its
                        // last ratio index.
                        if (ratioIndex == surface.getMaxRatioIndex()) {
                            meteorRegular = new RPGView.RPGViewRegular("meteor_regular");
                            // Every 500 ms while the meteor flies, a beat sound and a 200 ms
                            // yellow flash play; the regular is cleared when the meteor lands.
                            meteorRegular.setDuration(500);
                            RPGView.addRegular(meteorRegular, new RPGView.RPGViewRegularCallback() {
                                @Override
                                public void result(RPGView.RPGViewRegular regular, int calledNumber) {
                                    soundManager.playSoundPool(R.raw.se_beat);

                                    RPGView.RPGViewDrawColor drawColor = new RPGView.RPGViewDrawColor("color_meteor");
                                    drawColor.setColor(Color.YELLOW);
                                    drawColor.setDuration(200);
                                    drawColor.setLayerNumber(SECRET_LAYER);
                                    RPGView.addDrawColor(drawColor);
                                }
                            });
                            RPGView.RPGViewSurface meteorSurface = new RPGView.RPGViewSurface("meteor");
                            meteorSurface.addResourceId(R.drawable.meteor);
                            meteorSurface.setImageScale(0.2f);
                            meteorSurface.setChangeDuration(300);
                            meteorSurface.setLayerNumber(SECRET_LAYER);
                            meteorSurface.setRecycle(false);
                            // Ten meteor paths run from y -0.6 to 0.6; start x runs from 0.3 to
                            // 1.2 in steps of 0.1 and end x from -1.8 to 0.45 in steps of 0.25.
                            for (int i = 0; i < 10; i++) {
                                meteorSurface.addPointRatios(new Pair<Float, Float>(0.3f + (i * 0.1f), -0.6f), new Pair<Float, Float>(-1.8f + (i * 0.25f), 0.6f));
                            }
                            meteorSurface.setCallback(new RPGView.RPGViewImageCallback() {
                                @Override
                                public void result(RPGView.RPGViewSurface surface, int ratioIndex) {
                                    if (ratioIndex == surface.getMaxRatioIndex()) {
                                        // 倒す
                                        RPGView.clearRegular("meteor_regular");
                                        // When the meteor lands, every enemy whose tip still
                                        // exists dies and the escape opens.
                                        for (String enemyName : enemyNames) {
                                            RPGView.RPGViewTip tip = RPGView.getTip(enemyName);
                                            if (tip != null) {
                                                dieEnemy(tip);
                                            }
                                        }
                                        openEscape();
                                    }
                                }
                            });
                            RPGView.addSurface(meteorSurface);
                        }
                    }
                });
                this.RPGView.addSurface(meteorRabbitSurface);

                // The lock is released right after the meteor is set up, so the player can shoot
                // again while it is still falling.
                this.shootingFlag = false;
            } else {
                // 通常
                this.soundManager.playSoundPool(R.raw.se_shoot);
                // The bullet is spent before any outcome is known; rewards come back only through
                // the delayed callback.
                this.addBullet(-1);
                this.shotCount++;

                this.shootingFlag = true;
                float addPointX = 0F, addPointY = 0F;
                int windStrength = this.wind.getStrength();
                int windDirection = this.wind.getDirection();
                if (windStrength > 0) {
                    float windStrengthRatio = (float)(windStrength * 0.01);
                    switch (windDirection) {
                        case 0:
                            addPointY = -1 * windStrengthRatio;
                            break;
                        case 1:
                            addPointX = 1 * windStrengthRatio;
                            break;
                        case 2:
                            addPointY = 1 * windStrengthRatio;
                            break;
                        case 3:
                            addPointX = -1 * windStrengthRatio;
                            break;
                    }
                }
                // Wind strength is a percentage of one tip length, so strength 30 pointing right
                // (direction 1) moves the aim 0.3 tip lengths to the right; direction 0 is up
                // (negative y), 2 is down, 3 is left, and any other value adds no offset.
                float tipLength = this.RPGView.getTipLength();
                float shotX = shotPointF.x + (addPointX * tipLength);
                float shotY = shotPointF.y + (addPointY * tipLength);
                final PointF shotCorrectedPointF = new PointF(shotX, shotY); // 風補正後
                Pair<Float, Float> shotCorrectedRatios = this.RPGView.getRatiosUsingCoordinate(shotCorrectedPointF);

                RPGView.RPGViewSurface shootBulletSurface = new RPGView.RPGViewSurface("shoot_bullet_surface");
                shootBulletSurface.addResourceId(R.drawable.shooting_bullet);
                Float bulletStartX = 0F, bulletStartY = 0.6F;
                shootBulletSurface.addPointRatios(new Pair<Float, Float>(bulletStartX, bulletStartY), shotCorrectedRatios, 100);
                shootBulletSurface.setRecycle(true);
                shootBulletSurface.setImageScale(0.04f);
                shootBulletSurface.setLayerNumber(SECRET_LAYER);
                this.RPGView.addSurface(shootBulletSurface);

                // 照明
                RPGView.RPGViewDrawColor drawColor = new RPGView.RPGViewDrawColor("color_shoot_light");
                drawColor.setColor(Color.YELLOW);
                drawColor.setDuration(200);
                // The flash layer, 900, sits below the bullet and trap layer (1000) and above the
                // shot markers (600).
                drawColor.setLayerNumber(SECRET_LAYER - 100);
                // Hit resolution starts only after the 200 ms flash finishes, then waits one more
                // 100 ms regular tick.
                drawColor.setCallback(new RPGView.RPGViewDrawColorCallback() {
                    @Override
                    public void result(RPGView.RPGViewDrawColor drawColor) {
                        final RPGView.RPGViewRegular shootRegular = new RPGView.RPGViewRegular("regular_shoot");
                        shootRegular.setDuration(100);
                        shootRegular.setFirstFlag(false);
                        RPGView.addRegular(shootRegular, new RPGView.RPGViewRegularCallback() {
                            @Override
                            public void result(RPGView.RPGViewRegular regular, int calledNumber) {
                                SparseArray<PointF> shotPointFArray = new SparseArray<>();
                                // Keys come from the current size, so they run 0, 1, 2, ... in
                                // insertion order; key 0 is always the wind-corrected centre shot,
                                // which is why several checks below require i == 0.
                                shotPointFArray.put(shotPointFArray.size(), shotCorrectedPointF);
                                if (US.getItemStatus(0) == 1) {
                                    // ショットガン所持
                                    int angle = RandomNumber.get(0, 120);
                                    for (int fCount = 0; fCount < 3; fCount++) {
                                        PointF shotgunPointF = CoordinatesOnCircle.get(shotCorrectedPointF.x, shotCorrectedPointF.y, RPGView.getTipLength() * 0.3f, fCount * 120 + angle);
                                        shotPointFArray.put(shotPointFArray.size(), shotgunPointF);
                                    }
                                }
                                // Clearing the regular from inside its own callback makes the hit
                                // resolution run once per shot.
                                RPGView.clearRegular("regular_shoot");
                                boolean hitFlag = false, miracleShotFlag = false, mistakeFlag = false, itemHitFlag = false, troubleFlag = false,
                                        troubleDeathFlag = false, specialEventFlag = false;
                                // 仕掛け系
                                Point troublePoint = stage.getTroublePoint();
                                CoodinateInRange coodinateInRange = new CoodinateInRange();
                                ArrayList<RPGView.RPGViewDrawText> shotPointTexts = new ArrayList<>();
                                for (int i = 0; i < shotPointFArray.size(); i++) {
                                    // 状態更新
                                    int arrayKey = shotPointFArray.keyAt(i);
                                    PointF targetPointF = shotPointFArray.get(arrayKey); //　一つ一つのターゲット

                                    Point tipPoint = RPGView.getTipPointUsingCoordinates(targetPointF);
                                    RPGView.RPGViewTip[] tips = RPGView.getTipsUsingPoint(tipPoint); // 着弾地点の特定

                                    for (int j = 0; j < tips.length; j++) {
                                        RPGView.RPGViewTip tip = tips[j];
                                        String tipName = tip.getName();
                                        // Every tip under a pellet is slowed by 5% of its speed
                                        // value, truncated, e.g. 40 becomes 38; this runs before
                                        // any branch and for every pellet.
                                        int moveSpeed = (int)(tip.getMoveSpeed() * 0.95f);
                                        tip.setMoveSpeed(moveSpeed);
                                        if (stage.isFloor()) {
                                            specialEventFlag = true;
                                            doFloor(tipName, tipPoint);
                                        } else if (isFire()) {
                                            if (i == 0 && tipName.startsWith("m_base3_puddle")) {
                                                specialEventFlag = true;
                                                doFire(tipPoint, tipName);
                                            }
                                        } else if (isPhoenix()) {
                                            if (tipName.startsWith("c_phoenix")) {
                                                specialEventFlag = true;
                                                doPhoenix(tipPoint);
                                            } else if (tipName.startsWith("m_egg1")) {
                                                doPhoenixEGG(tipName, tipPoint);
                                            }
                                        } else if (isAncientRuins()) {
                                            if (tipName.startsWith("m_dragon_statue")) {
                                                specialEventFlag = true;
                                                doDragonBeam(tipName, tipPoint);
                                            }
                                        } else if (isCannon()) {
                                            specialEventFlag = true;
                                            doShootCannonDown(tipPoint);
                                        } else if (isMoveFire()) {
                                            specialEventFlag = true;
                                            if (i == 0 && tipName.startsWith("m_papers")) {
                                                doMakeMoveFire(tipName, tipPoint);
                                            } else if (i == 0 && tipName.equals("c_soul")) {
                                                doMoveFire(tipName, tipPoint);
                                            }
                                        } else if (tipName.startsWith("c_") || tipName.equals("o_item")) {
                                            PointF currentPointF = tip.getCurrentPointF();
                                            float targetTipLength = tip.getImageLength();
                                            RectF rectF = new RectF(currentPointF.x, currentPointF.y, (currentPointF.x + targetTipLength), (currentPointF.y + targetTipLength));
                                            coodinateInRange.setCheckXY(targetPointF.x, targetPointF.y);
                                            if (coodinateInRange.inRangeOval(rectF)) {
                                                if (tipName.equals("o_item")) {
                                                    if (!stage.isItemGottenFlag()) {
                                                        itemHitFlag = true;
                                                        RPGView.clearTip(tipName);
                                                    }
                                                    // An item tip ends the scan even when the item was
                                                    // already collected, so nothing behind it is hit by
                                                    // this pellet.
                                                    break;
                                                }
                                                if (tip.getMultiBooleanValue("enemy_flag")) {
                                                    // 敵
                                                    boolean preventFlag = false;
                                                    if (stage.getEnemyType() == 6) {
                                                        preventFlag = isShield("extra_shield_" + tipName);
                                                    }
                                                    // Checking the dead list stops a second pellet from
                                                    // killing the same enemy twice in one volley.
                                                    if (!preventFlag && !enemyDeadNames.contains(tipName)) {
                                                        dieEnemy(tip);
                                                        hitFlag = true;
                                                        // The inner oval trims 35% from each side, leaving
                                                        // the middle 30%: for a 100 px image it spans 35 to
                                                        // 65 on both axes. Hitting there counts as a miracle
                                                        // shot.
                                                        float tipPercentLength = (float)(targetTipLength * 0.35);
                                                        RectF rectF1 = new RectF((currentPointF.x + tipPercentLength), (currentPointF.y + tipPercentLength), (currentPointF.x + targetTipLength - tipPercentLength), (currentPointF.y + targetTipLength - tipPercentLength));
                                                        if (coodinateInRange.inRangeOval(rectF1)) {
                                                            miracleShotFlag = true;
                                                            miracleShotCount++;
                                                        }
                                                    }
                                                } else {
                                                    // 味方
                                                    dieCharacter(tip);
                                                    mistakeFlag = true;
                                                }
                                            }
                                            // Stop scanning further tips at this point after the
                                            // first character or item tip, whether or not the oval
                                            // test hit.
                                            break;
                                        } else if (isLoud() && tipName.startsWith("m_tower_bell")) {
                                            specialEventFlag = true;
                                            doLoud(tipPoint);
                                        } else if (isSplash() && tipName.startsWith("m_base0_puddle0")) {
                                            specialEventFlag = true;
                                            doSplash(tipPoint, tipName);
                                        } else if (isPrison() && tipName.startsWith("m_wall0")) {
                                            specialEventFlag = true;
                                            doPrison(tipPoint, tipName);
                                        } else if (isAttic() && (tipName.startsWith("m_board_h") || tipName.startsWith("reflecting_light"))) {
                                            specialEventFlag = true;
                                            RPGView.clearTip(tipName);
                                            if (tipName.startsWith("reflecting_light")) {
                                                imageAction(UserStatus.ITEM_TYPES[9]);
                                                addBullet(4);
                                            }
                                        }
                                        if (isShark()) {
                                            Point sharkPoint = stage.getSharkPoint();
                                            if (tipPoint.x == sharkPoint.x && tipPoint.y == sharkPoint.y) {
                                                specialEventFlag = true;
                                                doShark();
                                            }
                                        }
                                        // Traps and secret tricks react only to the centre shot
                                        // and only while no enemy has been hit yet in this volley.
                                        if (!hitFlag && i == 0) {
                                            if (tipPoint.x == troublePoint.x && tipPoint.y == troublePoint.y) {
                                                troubleFlag = true;
                                            } else if (stage.isBlackDeath() && tipName.startsWith("m_black")) {
                                                troubleDeathFlag = true;
                                            } else {
                                                if (stage.getStageName().equals(getString(R.string.place_station))) {
                                                    if (tipPoint.x == 0 && tipPoint.y == 2) {
                                                        doStationSecretTrick(tipName);
                                                    }
                                                } else if (stage.getStageName().equals(getString(R.string.place_attic))) {
                                                    if (tipPoint.x == 7 && tipPoint.y == 6) {
                                                        specialEventFlag = true;
                                                        doAtticSecretTrick();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    Paint paint = getPaint(Color.YELLOW, 30);
                                    Pair<Float, Float> shotPointRatio = getPointRatios(targetPointF);
                                    float shotPointRatioX = shotPointRatio.first;
                                    float shotPointRatioY = shotPointRatio.second;
                                    RPGView.RPGViewDrawText shotPointText = new RPGView.RPGViewDrawText("shot_point" + i);
                                    shotPointText.setText("✕");
                                    shotPointText.setDuration(3000);
                                    shotPointText.setPointRatios(new Pair<>(shotPointRatioX, shotPointRatioY));
                                    shotPointText.setPaint(paint);
                                    shotPointText.setLayerNumber(POINT_LAYER);
                                    shotPointTexts.add(shotPointText);
                                }
                                // The ✕ markers and the aim-to-landing line are drawn only when no
                                // enemy was hit, showing how far the wind moved the shot.
                                if (!hitFlag) {
                                    for (int j = 0; j < shotPointTexts.size(); j++) {
                                        RPGView.addDrawText(shotPointTexts.get(j));
                                    }
                                    Paint paint = getPaint(Color.YELLOW, 0);
                                    paint.setStyle(Paint.Style.STROKE);
                                    paint.setStrokeWidth(2f);
                                    Path path = new Path();
                                    // The line starts at the raw touch point, not the corrected
                                    // one, so its length is the wind drift.
                                    path.moveTo(shotPointF.x, shotPointF.y);
                                    path.lineTo(shotCorrectedPointF.x, shotCorrectedPointF.y);
                                    RPGView.RPGViewDrawPath shotPathPath = new RPGView.RPGViewDrawPath("shot_vector");
                                    shotPathPath.setPath(path);
                                    shotPathPath.setPaint(paint);
                                    shotPathPath.setDuration(3000);
                                    shotPathPath.setLayerNumber(POINT_LAYER);
                                    RPGView.addDrawPath(shotPathPath);
                                }
                                // 状態反映
                                if (hitFlag) {
                                    soundManager.playSoundPool(R.raw.se_beat);
                                    // Combo rewards: a first hit (count 0, or any value other than
                                    // 1 or 2) gives 1 bullet, the second in a row gives 3, the
                                    // third gives 4 and restarts the chain at 0.
                                    switch (comboCount) {
                                        default:
                                            imageAction("shoot_hit");
                                            comboCount++;
                                            addBullet(1);
                                            break;
                                        case 1:
                                            imageAction("shoot_2combo");
                                            comboCount++;
                                            addBullet(3);
                                            break;
                                        case 2:
                                            imageAction("shoot_3combo");
                                            comboCount = 0;
                                            addBullet(4);
                                            break;
                                    }
                                    // A miracle hit adds one more bullet and 20 seconds; an
                                    // ordinary hit adds 10 seconds.
                                    if (miracleShotFlag) {
                                        imageAction("shoot_miracle");
                                        addBullet(1);
                                        addTimerLeft(20, true);
                                    } else {
                                        addTimerLeft(10, true);
                                    }
                                }
                                if (itemHitFlag) {
                                    soundManager.playSoundPool(R.raw.se_itemget);
                                    stage.setItemGottenFlag();
                                    int itemTypeNumber = stage.getItemTypeNumber();
                                    imageAction(UserStatus.ITEM_TYPES[itemTypeNumber]);
                                    // Item types 10 and 9 only give bullets and are not stored;
                                    // every other type is saved as "item_N" and may apply an
                                    // effect at once.
                                    if (itemTypeNumber == 10) {
                                        addBullet(2);
                                    } else if (itemTypeNumber == 9) {
                                        addBullet(4);
                                    } else {
                                        US.set("item_" + itemTypeNumber, 1);
                                        displayItem();
                                        if (itemTypeNumber == 8) {
                                            doGodsEye();
                                        } else if (itemTypeNumber == 7 || itemTypeNumber == 6) {
                                            sighterLevel = US.getInt("sighter_level");
                                        } else if (itemTypeNumber == 4) {
                                            // This adds to the timer directly instead of going
                                            // through addTimerLeft.
                                            timerLeft += 39;
                                        } else if (itemTypeNumber == 2) {
                                            int windStrength = wind.getStrength();
                                            if (windStrength > 0) {
                                                // Halves the wind with integer division, e.g. 30
                                                // becomes 15 and 1 becomes 0.
                                                wind.setStrength(windStrength / 2);
                                            }
                                        }
                                    }
                                }
                                // Hitting a friendly costs 15 seconds, three times the plain-miss
                                // penalty, and also resets the combo.
                                if (mistakeFlag) {
                                    soundManager.playSoundPool(R.raw.se_missed);
                                    imageAction("shoot_mistake2");
                                    addTimerLeft(-15, true);
                                    comboCount = 0;
                                    misshotCount++;
                                }
                                if (troubleFlag || troubleDeathFlag) {
                                    int troubleNumber;
                                    // A black-death trap always plays trouble_0; an ordinary trap
                                    // picks trouble_0 or trouble_1.
                                    if (troubleDeathFlag) {
                                        troubleNumber = 0;
                                    } else {
                                        troubleNumber = RandomNumber.get(0, 1);
                                    }
                                    soundManager.playSoundPool(R.raw.se_trouble_coming);
                                    imageAction("trouble_" + troubleNumber);
                                }
                                // Special events release the rapid-fire lock here; other outcomes
                                // leave shootingFlag set when this callback ends.
                                if (specialEventFlag) {
                                    shootingFlag = false;
                                }
                                // Only a shot that caused no outcome at all counts as a plain
                                // miss, costing SHOOT_MISTAKE_MINUS seconds and the combo.
                                if (!hitFlag && !itemHitFlag && !mistakeFlag && !troubleFlag && !troubleDeathFlag && !specialEventFlag) {
                                    soundManager.playSoundPool(R.raw.se_missed);
                                    addTimerLeft(-SHOOT_MISTAKE_MINUS, true);
                                    imageAction("shoot_mistake");
                                    comboCount = 0;
                                    misshotCount++;
                                }
                                // 速度アップ
                                float minusSpeed = 0.03f;
                                // The check runs with counts 0 through 7, so every tip's speed is
                                // lowered on at most eight shots per activity instance.
                                if (addSpeedCount <= 7) {
                                    addSpeedCount++;
                                    for (String name : enemyNames) {
                                        RPGView.RPGViewTip targetTip = RPGView.getTip(name);
                                        if (targetTip != null) {
                                            // Casting after subtracting 0.03 lowers any positive
                                            // integer speed by exactly 1 (40 becomes 39.97, then
                                            // 39); a speed of 0 stays 0 because -0.03 truncates to
                                            // 0.
                                            targetTip.setMoveSpeed((int)(targetTip.getMoveSpeed() - minusSpeed));
                                        }
                                    }
                                    for (String name : characterNames) {
                                        RPGView.RPGViewTip targetTip = RPGView.getTip(name);
                                        if (targetTip != null) {
                                            targetTip.setMoveSpeed((int)(targetTip.getMoveSpeed() - minusSpeed));
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
                this.RPGView.addDrawColor(drawColor);
                // This check runs right after the shot's bullet is spent and before the delayed
                // hit callback can refund bullets, so firing the last bullet fails even if that
                // shot would have hit.
                if (isBulletEmptyDeath()) {
                    openFail();
                }
            }
        }
    }
}
