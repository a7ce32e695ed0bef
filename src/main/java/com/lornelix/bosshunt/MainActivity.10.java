package com.lornelix.bosshunt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalio.lib.BitmapInSampleSize;
import com.sydalio.lib.DeprecatedValue;
import com.sydalio.lib.RPGView;
import com.sydalio.lib.RandomNumber;
import com.sydalio.lib.ResourceIdByName;
import com.sydalio.lib.SoundManager;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {
    private ResourceIdByName RI;
    private ScanPicture scanPicture;
    private UserStatus US;
    private Stage stage;
    private Wind wind;
    private Handler handler;
    private Runnable initialOpenRunnable, blowRunnable, lockonRunnable, timerRunnable, wipeoutRunnable;
    private RPGView RPGView;

    private SoundManager soundManager;
    private AudioRecord audioRecord;
    private SensorManager sensorManager;
    private final SensorEventListener sensorListener;
    private int timerLeft, windTimer, enemyDeadCount;
    private boolean loadingFlag, shootingFlag, blowSensoringFlag;
    private ArrayList<String> enemyDeadNames, characterDeadNames;

    /**
     * Choose a visible enemy image. If picture scans exist, use one of them; otherwise use a default monster image.
     */
    private int getRandomEnemyResourceId() {
        int resourceId;

        if(scanPicture.getScanNumbersSize() > 0) {
            String scanKey = scanPicture.getRandomScanNumberKey();
            // Scans are stored in the app's files directory under their scan key.
            resourceId = RPGView.getOwnResourceId(getFilesDir().getPath() + "/" + scanKey);
        }else{
            String monstarName = "monster_hit" + RandomNumber.get(0, 3);
            resourceId = RI.drawable(monstarName);
        }

        return resourceId;
    }

    /**
     * Choose the current animation frame image for a character.
     */
    private int getRandomCharacterResourceId(RPGView.RPGViewTip tip) {
        RPGView.RPGViewTipImage tipImage = tip.getTipImage();
        // The frame depends on the current time, so the effect uses whichever animation frame the
        // character was showing.
        return tipImage.getCurrentResourceId(2, System.currentTimeMillis());
    }

    /**
     * Start the character death effect once for the selected target.
     */
    private void dieCharacter(RPGView.RPGViewTip tip) {
        String tipName = tip.getName();
        // The name list makes this run once per target, so repeated hits cannot replay the effect.
        if(characterDeadNames.contains(tipName) == false) {
            characterDeadNames.add(tipName);
            clearCharacterExtraTip(tipName);
            die("character", getRandomCharacterResourceId(tip), "extra_character_die_" + tipName, tip);
        }
    }

    /**
     * Start the enemy death effect once for the selected target.
     */
    private void dieEnemy(RPGView.RPGViewTip tip) {
        String tipName = tip.getName();
        // enemyDeadCount grows only on the first death of a name; stage end compares it with the
        // stage's enemy count.
        if(enemyDeadNames.contains(tipName) == false) {
            enemyDeadNames.add(tipName);
            ++enemyDeadCount;
            clearCharacterExtraTip(tipName);
            die("enemy", getRandomEnemyResourceId(), "extra_monster_die_" + tipName, tip);
        }
    }

    private void die(String mode, int resourceId, String extraName, final RPGView.RPGViewTip tip) {
        final String tipName = tip.getName();
        tip.setStopFlag(true);
        tip.setInvisible(true);

        // The extra tip is tied to the target by name with a zero offset, so it is drawn where the
        // hidden tip was.
        RPGView.RPGViewExtraTip extraEnemyTip = new RPGView.RPGViewExtraTip(extraName);

        int deadResourceId;
        if(mode.equals("enemy")){
            deadResourceId = R.drawable.m_skeleton;
        }else {
            deadResourceId = R.drawable.m_grave;
        }

        /* 4かいぱかぱかする */
        for(int k = 0; k < 4; ++k) {
            extraEnemyTip.addResourceId(resourceId);
            extraEnemyTip.addResourceId(R.drawable.c_transparent);
        }
        extraEnemyTip.addResourceId(resourceId);

        /* その後、4回ころがる */
        for(int i = 0; i < 4; ++i) {
            extraEnemyTip.addResourceId(deadResourceId);
        }
        extraEnemyTip.addPointRatios(new Pair<Float, Float>(0f, 0f));
        extraEnemyTip.setTargetTipName(tipName);
        extraEnemyTip.setLayerNumber(201);
        extraEnemyTip.setChangeDuration(450);
        extraEnemyTip.setCallback(new RPGView.RPGViewImageCallback<RPGView.RPGViewExtraTip>() {
            @Override
            public void result(RPGView.RPGViewExtraTip extraTip, int ratioIndex) {
                // The original tip is hidden and stopped above, so it is removed only after the
                // last frame of the death animation has played.
                if (ratioIndex == extraTip.getMaxRatioIndex()) {
                    RPGView.clearTip(tipName);
                }
            }
        });
        RPGView.addExtraTip(extraEnemyTip);
    }

    /**
     * Show a target falling off the floor, shrink it away and then check whether the stage ends.
     */
    private void dieFall(RPGView.RPGViewTip tip) {
        soundManager.playSoundPool(R.raw.se_fall);

        final String targetTipName = tip.getName();
        tip.setStopFlag(true);
        tip.setInvisible(true);

        int characterResourceId;
        // A falling enemy gives +10 time and +1 bullet; a falling character costs 5 time and 1
        // bullet.
        if(tip.getMultiBooleanValue("enemy_flag")){
            enemyDeadNames.add(targetTipName);
            ++enemyDeadCount;
            addTimerLeft(10, true);
            addBullet(1);
            characterResourceId = getRandomEnemyResourceId();
        }else{
            characterDeadNames.add(targetTipName);
            addTimerLeft(-5, true);
            addBullet(-1);
            characterResourceId = getRandomCharacterResourceId(tip);
        }

        final String extraTipNameCharacter = "extra_floor_character_" + targetTipName;
        final String extraTipNameExclamation = "extra_floor_exclamation_" + targetTipName;
        // All names include the target name, so falls of several targets do not clear each other's
        // images or timers.
        final String regularName = "regular_floor" + targetTipName;
        int layerNumber = 201;

        clearCharacterExtraTip(targetTipName);

        /* 転がってる画像表示 */
        RPGView.RPGViewExtraTip extraEnemyTip = new RPGView.RPGViewExtraTip(extraTipNameCharacter);
        extraEnemyTip.addResourceId(characterResourceId);
        extraEnemyTip.addPointRatios(new Pair<Float, Float>(0f, 0f));
        extraEnemyTip.setTargetTipName(targetTipName);
        extraEnemyTip.setLayerNumber(layerNumber);
        extraEnemyTip.setChangeDuration(10000);
        RPGView.addExtraTip(extraEnemyTip);

        /* ビックリマークの表示 */
        RPGView.RPGViewExtraTip extraExclamationTip = new RPGView.RPGViewExtraTip(extraTipNameExclamation);
        extraExclamationTip.addResourceId(R.drawable.e_exclamation);
        extraExclamationTip.addPointRatios(new Pair<Float, Float>(0.1f, -0.6f));
        extraExclamationTip.setTargetTipName(targetTipName);
        extraExclamationTip.setLayerNumber(layerNumber);
        extraExclamationTip.setChangeDuration(800);
        RPGView.addExtraTip(extraExclamationTip);

        /* 表示を消す処理 */
        RPGView.RPGViewRegular shootRegular = new RPGView.RPGViewRegular(regularName);
        shootRegular.setDuration(500);
        shootRegular.setFirstFlag(false);
        // Each call before the eighth shrinks the fallen image to 80% of its current size, so
        // three calls leave 0.8^3 = 0.512 of the start. The eighth call removes all three objects
        // and then checks for stage clear or failure.
        RPGView.addRegular(shootRegular, new RPGView.RPGViewRegularCallback<RPGView.RPGViewRegular>() {
            @Override
            public void result(RPGView.RPGViewRegular regular, int calledNumber) {
                if (calledNumber == 8) {
                    RPGView.clearExtraTip(extraTipNameCharacter);
                    RPGView.clearExtraTip(extraTipNameExclamation);
                    RPGView.clearTip(targetTipName);
                    RPGView.clearRegular(regularName);

                    // Clearing is checked before the bullet check, so killing the last enemy with
                    // the last bullet ends the stage as cleared.
                    if (stage.getEnemyCount() == enemyDeadCount) {
                        switchMode("escape");
                        openEscape();
                    } else if (isBulletEmptyDeath()) {
                        openFail();
                    }
                } else if (calledNumber < 8) {
                    RPGView.RPGViewExtraTip extraTip = RPGView.getExtraTip(extraTipNameCharacter);
                    if(extraTip != null) {
                        float scale = extraTip.getImageScale();
                        extraTip.setImageScale(scale * 0.8f);
                    }
                }
            }
        });
    }

    /**
     * Play a full-screen action image depending on the trouble or success type.
     */
    private void imageAction(final String actionMode){
        int layerNumber = 1000;
        HashMap<String, float[]> actionCommands = new HashMap<>();
        // Each entry is {startX, startY, endX, endY, waitMs}: two canvas ratio points and a hold
        // time. For example, "leftCenter" moves from -1 to the center and "wait_800" holds at the
        // center for 800 ms.
        actionCommands.put("leftCenter", new float[]{-1.0f, 0.0f, 0.0f, 0.0f, 0});
        actionCommands.put("topCenter", new float[]{0.0f, -1.0f, 0.0f, 0.0f, 0});
        actionCommands.put("rightCenter", new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0});
        actionCommands.put("bottomCenter", new float[]{0.0f, 1.0f, 0.0f, 0.0f, 0});
        actionCommands.put("centerBottom", new float[]{0.0f, 0.0f, 0.0f, 1.0f, 0});
        actionCommands.put("centerTop", new float[]{0.0f, 0.0f, 0.0f, -1.0f, 0});
        actionCommands.put("centerLeft", new float[]{0.0f, 0.0f, -1.0f, 0.0f, 0});
        actionCommands.put("wait_800", new float[]{0.0f, 0.0f, 0.0f, 0.0f, 800});
        actionCommands.put("wait_1500", new float[]{0.0f, 0.0f, 0.0f, 0.0f, 1500});

        String[] actionNames = null;
        // The exact mistake modes must be tested before the "shoot_" prefix, because they also
        // start with "shoot_".
        if(actionMode.equals("shoot_mistake") || actionMode.equals("shoot_mistake2")) {
            actionNames = new String[]{"topCenter", "wait_800", "centerBottom"};
        }else if(actionMode.startsWith("shoot_")){
            actionNames = new String[]{"rightCenter", "bottomCenter", "leftCenter", "topCenter", "wait_800"};
        }else if(actionMode.startsWith("card_")){
            actionNames = new String[]{"bottomCenter", "wait_1500", "centerTop"};
            // Card images use layer 1001 and trouble images 1002, so they draw above shoot images
            // on 1000.
            ++layerNumber;
        }else if(actionMode.equals("trouble_0") || actionMode.equals("trouble_1")){
            actionNames = new String[]{"rightCenter", "wait_1500", "centerLeft"};
            layerNumber += 2;
        }

        // actionMode must match one of the branches above, or actionNames stays null and the loop
        // throws. It is also used as a drawable name and as the surface name.
        int resourceId = RI.drawable(actionMode);
        RPGView.RPGViewSurface actionSurface = new RPGView.RPGViewSurface(actionMode);

        actionSurface.addResourceId(resourceId);
        for(String actionName: actionNames){
            float[] commandParams = actionCommands.get(actionName);
            actionSurface.addPointRatios(
                    new Pair<Float, Float>(commandParams[0], commandParams[1]),
                    new Pair<Float, Float>(commandParams[2], commandParams[3]),
                    (int) commandParams[4]
            );
        }
        actionSurface.setImageScale(0.9f);
        actionSurface.setChangeDuration(300);
        actionSurface.setLayerNumber(layerNumber);
        actionSurface.setRecycle(false);
        actionSurface.setCallback(new RPGView.RPGViewImageCallback<RPGView.RPGViewSurface>() {
            @Override
            public void result(RPGView.RPGViewSurface surface, int ratioIndex) {
                // shootingFlag is released only when the last movement ends, so a new shot cannot
                // start during the animation.
                if (ratioIndex == surface.getMaxRatioIndex()) {
                    shootingFlag = false;

                    // A cleared stage takes priority over the trouble outcome.
                    if (stage.getEnemyCount() == enemyDeadCount) {
                        openEscape();
                    } else if (actionMode.equals("trouble_0")) {
                        openFail();
                    } else if (actionMode.equals("trouble_1")) {
                        RPGView.RPGViewDrawColor drawColor = new RPGView.RPGViewDrawColor("color_escape_bullet");
                        drawColor.setColor(Color.WHITE);
                        drawColor.setDuration(200);
                        drawColor.setLayerNumber(1100);
                        drawColor.setCallback(new RPGView.RPGViewDrawColorCallback<RPGView.RPGViewDrawColor>() {
                            @Override
                            public void result(RPGView.RPGViewDrawColor drawColor) {
                                int itemTypeNumber = RandomNumber.get(8, 0);
                                US.set("item_" + itemTypeNumber, 0);
                                displayItem();
                            }
                        });
                        RPGView.addDrawColor(drawColor);
                        soundManager.playSoundPool(R.raw.se_escape);
                    }
                }
            }
        });
        RPGView.addSurface(actionSurface);
    }

    /**
     * Convert a touch point to ratio values around the canvas center.
     */
    private Pair<Float, Float> getPointRatios(PointF pointF){
        int canvasWidth = RPGView.getCanvasWidth();
        int canvasHeight = RPGView.getCanvasHeight();

        // Ratios are centered on the canvas. For a 1080-pixel-wide canvas, x = 810 gives 810/1080
        // - 0.5 = 0.25, and points inside the canvas fall within -0.5 to 0.5.
        float pointRatioX = (pointF.x / (float) canvasWidth) - 0.5f;
        float pointRatioY = (pointF.y / (float) canvasHeight) - 0.5f;

        return new Pair<>(pointRatioX, pointRatioY);
    }

    private Paint getPaint(int color, int textSize){
        Paint paint = new Paint();
        paint.setColor(color);
        // A textSize of zero or less keeps the Paint's default text size.
        if(textSize > 0) {
            paint.setTextSize(textSize);
        }
        return paint;
    }

    private void endStage(){

        // Only one input is stopped: the sensor listener for earthquake stages, or the microphone
        // loop for blow stages.
        if(isEarthquake() && sensorManager != null){
            sensorManager.unregisterListener(sensorListener);
        }else if(isBlow() && audioRecord != null){
            blowSensoringFlag = false;
            blowRunnable = null;
            audioRecord.stop();
        }

        // Enemy names are reset so the next stage's enemies can die again.
        enemyDeadNames = new ArrayList<>();

        RPGView.end();
    }

    private void endApp(){
        initialOpenRunnable = null;
        blowRunnable = null;
        lockonRunnable = null;

        if(RPGView != null){
            RPGView.end();
        }

        blowSensoringFlag = false;
        audioRecord.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }

        endApp();
    }

    /**
     * Show the command screen, display stage values, then start loading.
     */
    private void openCommand(){
        LinearLayout commandLinearLayout = (LinearLayout) findViewById(R.id.linear_command);
        RPGView.setVisibility(View.INVISIBLE);

        timerLeft = US.getInt("timer_left");
        wind.refresh();

        String enemyFeature = getEnemyFeature();
        String stageName = stage.getStageName();

        final int gender = US.getInt("gender");
        final int stageNumber = US.getInt("stage_number");
        int enemyCount = stage.getEnemyCount();
        int distance = stage.getDistance();
        int bulletCount = US.getInt("bullet_count");
        boolean isGameCompleted = US.isGameCompleted();

        TextView textViewTargets = (TextView) findViewById(R.id.command_targets);
        textViewTargets.setText(enemyCount + "");

        TextView textViewDistance = (TextView) findViewById(R.id.command_distance);
        // Formats with grouping separators and a minimum width of 3, e.g. 12000 becomes "12,000"
        // and 5 becomes "  5".
        textViewDistance.setText(String.format("%1$,3d", distance) + " m");

        TextView textViewFeature = (TextView) findViewById(R.id.command_feature);
        textViewFeature.setText(enemyFeature);

        TextView textViewBullet = (TextView) findViewById(R.id.command_bullet);
        textViewBullet.setText(bulletCount + "");

        setWindText();
        setTimerText();

        ImageView startImageView = (ImageView) findViewById(R.id.start_stage);
        startImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadingFlag stops a second tap from starting the stage twice while loading is
                // shown.
                if(loadingFlag == false){
                    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.loading);
                    linearLayout.setVisibility(View.VISIBLE);
                    loadingFlag = true;
                    wind.setChangeFlag(false);
                    closeCommand();
                }
            }
        });

        if(isGameCompleted){
            startImageView.setImageResource(R.drawable.wipe_out2);
        }

        int playerResourceId = UserStatus.getSelectResourceId(gender);
        // The player icon is one fifth of the display width, e.g. 216 px on a 1080 px display. It
        // is decoded with a sample size near that size, then scaled to an exact square.
        int playerBitmapLength = DeprecatedValue.displaySize(this).x / 5;
        BitmapInSampleSize bitmapInSampleSize = new BitmapInSampleSize(this);
        bitmapInSampleSize.setResourceId(playerResourceId);

        Bitmap playerBitmap = bitmapInSampleSize.get(playerBitmapLength, playerBitmapLength);
        playerBitmap = Bitmap.createScaledBitmap(playerBitmap, playerBitmapLength, playerBitmapLength, true);
        Drawable playerDrawable = new BitmapDrawable(getResources(), playerBitmap);

        TextView missionNumberTextView = (TextView) findViewById(R.id.mission_number);
        missionNumberTextView.setText("#" + stageNumber + " " + stageName);
        missionNumberTextView.setCompoundDrawablesWithIntrinsicBounds(playerDrawable, null, null, null);

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Counts down one unit every 1500 ms. The runnable reposts itself only while time
                // is left; at zero or below it calls openFail instead.
                --timerLeft;

                if(timerLeft <= 0){
                    openFail();
                }else {
                    setWindText();
                    setTimerText();
                    handler.postDelayed(timerRunnable, 1500);
                }
            }
        };
        handler.postDelayed(timerRunnable, 1500);

        final TextView wipeoutTextView = (TextView) findViewById(R.id.textview_wipeout);
        // Toggles the text's visibility every 300 ms after an initial 700 ms delay, making it
        // blink.
        wipeoutRunnable = new Runnable() {
            @Override
            public void run() {
                int visibility = View.INVISIBLE;
                if(wipeoutTextView.getVisibility() == View.INVISIBLE){
                    visibility = View.VISIBLE;
                }
                wipeoutTextView.setVisibility(visibility);
                handler.postDelayed(wipeoutRunnable, 300);
            }
        };
        handler.postDelayed(wipeoutRunnable, 700);

        commandLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Change the wind on the first and every third call and show its sign.
     */
    private void setWindText(){
        // windTimer keeps counting across calls, including each timer tick, so the wind changes on
        // calls 1, 3, 6, 9 and so on.
        ++windTimer;
        if(windTimer == 1 || windTimer % 3 == 0) {
            wind.changeState();
            TextView textViewWind = (TextView) findViewById(R.id.command_wind);
            textViewWind.setText(wind.getSign());
        }
    }

    /**
     * Show the timerLeft value.
     */
    private void setTimerText(){
        TextView textViewTime = (TextView) findViewById(R.id.command_time);
        textViewTime.setText(timerLeft + "");
    }

    private void closeCommand(){
        soundManager.playSoundPool(R.raw.se_shoot);

        loadingFlag = false;
        wipeoutRunnable = null;
        timerRunnable = null;
        // The stage starts at once, but the command and loading screens stay up for another 1500
        // ms before the game view is shown.
        start();

        Runnable loadingRunnable = new Runnable() {
            @Override
            public void run() {
                RPGView.setVisibility(View.VISIBLE);
                LinearLayout commandLinearLayout = (LinearLayout) findViewById(R.id.linear_command);
                commandLinearLayout.setVisibility(View.GONE);
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.loading);
                linearLayout.setVisibility(View.GONE);
            }
        };
        handler.postDelayed(loadingRunnable, 1500);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The sound pool is rebuilt on every resume and released in onPause, so the base effects
        // plus the stage's extra effects are reloaded each time.
        ArrayList<Integer> resourceIds = new ArrayList<>();
        resourceIds.add(R.raw.se_shoot);
        resourceIds.add(R.raw.se_beat);
        resourceIds.add(R.raw.se_missed);
        resourceIds.add(R.raw.se_itemget);
        resourceIds.add(R.raw.se_escape);
        resourceIds.add(R.raw.se_jam);
        resourceIds.add(R.raw.se_trouble_coming);
        resourceIds.add(R.raw.se_meteor);
        resourceIds.add(R.raw.se_thunder);
        resourceIds.add(R.raw.se_fall);
        ArrayList<Integer> extraResourceIds = stage.getExtraSEResouceIds();
        for(int extraResourceId: extraResourceIds){
            resourceIds.add(extraResourceId);
        }

        soundManager.setSoundPool(resourceIds);
    }

    @Override
    protected void onPause() {
        super.onPause();
        soundManager.endSoundPool();
        soundManager.endMediaPlayer();
    }

}
