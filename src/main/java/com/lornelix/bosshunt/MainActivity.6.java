package com.lornelix.bosshunt;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Pair;
import com.sydalio.lib.LocaleDefault;
import com.sydalio.lib.RPGView;
import com.sydalio.lib.RPGView.RPGViewDrawColor;
import com.sydalio.lib.RPGView.RPGViewDrawColorCallback;
import com.sydalio.lib.RPGView.RPGViewDrawText;
import com.sydalio.lib.RPGView.RPGViewDrawTextCallback;
import com.sydalio.lib.RPGView.RPGViewExtraTip;
import com.sydalio.lib.RPGView.RPGViewImageCallback;
import com.sydalio.lib.RPGView.RPGViewRegular;
import com.sydalio.lib.RPGView.RPGViewRegularCallback;
import com.sydalio.lib.RPGView.RPGViewSurface;
import com.sydalio.lib.RPGView.RPGViewTip;
import com.sydalio.lib.RandomNumber;
import com.sydalio.lib.ResourceIdByName;
import com.sydalio.lib.SoundManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This is the game activity. It drives stage tricks, effects and the ending sequence on an
 * RPGView, and it plays sounds through one SoundManager.
 */
public class MainActivity extends Activity {
    private SoundManager soundManager;
    private ArrayList<String> endrollMessages;

    private ResourceIdByName RI;
    private RPGView RPGView;
    private Stage stage;
    private UserStatus US;

    private String[] enemyNames;
    private int atticSecretTrickHitCount = 0;
    private int miracleShotCount = 0;
    private int misshotCount = 0;
    private int shotCount = 0;

    private int timerAddition = 0;
    private boolean endingDoneFlag = false;
    private int endrollMessageNumbr;

    //============================================================Functions=================================================
    private void doAtticSecretTrick() {
        atticSecretTrickHitCount++;
        // The check is for exact equality, so the photo shows once. Hits after the tenth only grow
        // the counter.
        if (atticSecretTrickHitCount == 10) { // The photo appears on the tenth hit.
            RPGViewSurface surfaceAtticSecretTrick = new RPGViewSurface("surface_attic_trick");
            surfaceAtticSecretTrick.addResourceId(R.drawable.hot_photo);
            // The photo slides in from one screen height above over 500 ms, holds for 5000 ms,
            // then slides back out.
            surfaceAtticSecretTrick.addPointRatios(new Pair(0F, -1F), new Pair(0F, 0F), 500);
            surfaceAtticSecretTrick.addPointRatios(new Pair(0F, 0F), 5000);
            surfaceAtticSecretTrick.addPointRatios(new Pair(0F, 0F), new Pair(0F, -1F), 500);
            surfaceAtticSecretTrick.setImageScale(0.9f);
            surfaceAtticSecretTrick.setChangeDuration(10000);
            surfaceAtticSecretTrick.setLayerNumber(1000);
            surfaceAtticSecretTrick.setRecycle(false);
            surfaceAtticSecretTrick.setCallback(new RPGViewImageCallback() {
                @Override
                public void result(RPGViewSurface surfaceSelf, int ratioIndex) {
                    // Only the last segment, when the photo has slid back out, refills the
                    // bullets.
                    if(ratioIndex == surfaceSelf.getMaxRatioIndex()) {
                        soundManager.playSoundPool(R.raw.se_itemget);
                        addBullet(UserStatus.getMaxBulletCount(0)); // Make full!
                    }
                }
            });
            RPGView.addSurface(surfaceAtticSecretTrick);
        }
    }

    /**
     * This starts a regular every 200 ms that throws one meteor per call. doEnding clears it by
     * the name "regular_last_meteor".
     */
    private void doLastMeteor() {
        RPGView.RPGViewRegular regularLastMeteor = new RPGView.RPGViewRegular("regular_last_meteor");
        regularLastMeteor.setDuration(200);
        regularLastMeteor.setFirstFlag(false);
        RPGView.addRegular(regularLastMeteor, new RPGViewRegularCallback() {
            @Override
            public void result(RPGViewRegular regularSelf, int calledNumber) {
                // The scale is a multiple of 0.1 taken from RandomNumber.get(1, 3), so it falls
                // between 0.1 and 0.3.
                float meteorScale = (float)(RandomNumber.get(1, 3))*0.1f;
                int randomNumber = RandomNumber.get(1, 28);
                // Start and end lie on one diagonal, shifted 16 left and 17 down. For example, r =
                // 20 gives (20, 4) to (4, 21).
                Point startPoint = new Point(randomNumber, randomNumber - 16);
                Point endPoint = new Point(randomNumber - 16, randomNumber - 16 + 17);
                PointF startCoordinate = RPGView.getCoordinatesUsingPoint(startPoint);
                PointF endCoordinate = RPGView.getCoordinatesUsingPoint(endPoint);
                Pair<Float, Float> startRatios = RPGView.getRatiosUsingCoordinate(startCoordinate);
                Pair<Float, Float> endRatios = RPGView.getRatiosUsingCoordinate(endCoordinate);
                // The call number makes each meteor name unique, so the callback's clearSurface
                // removes only this meteor.
                RPGViewSurface surfaceMeteor = new RPGViewSurface("surface_last_meteor" + calledNumber);
                surfaceMeteor.addResourceId(R.drawable.meteor_last);
                surfaceMeteor.addPointRatios(startRatios, endRatios, 300);
                surfaceMeteor.setImageScale(meteorScale);
                surfaceMeteor.setChangeDuration(300);
                surfaceMeteor.setLayerNumber(1000);
                surfaceMeteor.setRecycle(true);
                surfaceMeteor.setCallback(new RPGViewImageCallback() {
                    @Override
                    public void result(RPGViewSurface surfaceSelf, int ratioIndex) {
                        // Removing the meteor by its own name keeps finished meteors from piling
                        // up while the regular keeps firing.
                        RPGView.clearSurface(surfaceSelf.getName());
                    }
                });
                RPGView.addSurface(surfaceMeteor);
            }
        });
    }

    /**
     * This returns the end roll lines: the staff, the player's totals, the hit rate, and closing
     * lines. Blank strings act as spacer rows.
     */
    private ArrayList<String> getEndrollMessages() {
        // The list is built only on the first call, and later calls return the same list. This
        // also keeps the session totals below from being added to the user status more than once.
        if(endrollMessages.size() == 0) {
            Staff staff = new Staff();
            endrollMessages.add(getString(R.string.app_staff));
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.software_developer_and_producer));
            endrollMessages.add(getString(R.string.developer_name));
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.about_contributors));
            // Get information for contributors.
            for(int i=0; i<staff.getContributorsCount(); i++) {
                endrollMessages.add(staff.getContributorName(i));
            }
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.about_designers));
            // Get information for designers.
            for(int i=0; i<staff.getDesignersCount(); i++) {
                endrollMessages.add(staff.getDesignerName(i));
            }
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.about_music));
            // Get information for musicians.
            for(int i=0; i<staff.getMusiciansCount(); i++) {
                endrollMessages.add(staff.getMusicianName(i));
            }
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.and_you));
            endrollMessages.add(" ");
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.your_score));

            // These additions must come before the reads below, so the shown totals and the hit
            // rate include this session.
            US.addInt("total_time", timerAddition);
            US.addInt("total_shot_count", shotCount);
            US.addInt("total_misshot_count", misshotCount);
            US.addInt("total_miracleshot_count", miracleShotCount);

            // Add the played user's scores.
            String[] listStatus = {"total_time", "total_shot_count", "total_misshot_count", "total_miracleshot_count", "bullet_count", "total_continue_count"};
            for(int i=0; i<listStatus.length; i++) {
                String userParameterName = listStatus[i];
                // Each status key doubles as a string resource name for its label, so a new key
                // needs a string of the same name.
                String componentName = RI.string(userParameterName);
                String strMsg = componentName + US.getInt(userParameterName);
                endrollMessages.add(" ");
                endrollMessages.add(strMsg);
            }
            // Show and make hit rate.
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.congrats_4 , getHitRate(US.getInt("total_shot_count"), US.getInt("total_misshot_count")))+"%");
            endrollMessages.add(" ");
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.thanks_playing));
            endrollMessages.add(" ");
            endrollMessages.add(" ");
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.produced_by));
        }
        return endrollMessages;
    }

    /**
     * This runs the ending. It stops the timer and clears the escape images and meteors, then the
     * regular below schedules each step by its call number.
     */
    private void doEnding() {
        // Stop the timer.
        clearTimer();
        // Remove the escape images and the meteors.
        RPGView.clearSurface("escape_arrow_image");
        RPGView.clearSurface("escape_character_image");
        RPGView.clearRegular("regular_last_meteor");

        // Earth.
        RPGViewSurface surfaceEarth = new RPGViewSurface("surface_earth");
        surfaceEarth.addResourceId(R.drawable.earth);
        surfaceEarth.addPointRatios(new Pair(0.45f, 0.45f), new Pair(0f, 0f), 5000);
        surfaceEarth.addPointRatios(new Pair(0f, 0f), 5000);
        surfaceEarth.setRemain(true);
        surfaceEarth.setImageScale(0.3f);
        surfaceEarth.setLayerNumber(300);
        RPGView.addSurface(surfaceEarth);
        // Run the ending sequence once a second.
        RPGViewRegular regularEndroll = new RPGViewRegular("regular_ending");
        regularEndroll.setDuration(1000);
        // With the first flag set, the count of calls starts right away, and the timeline above
        // counts from that start.
        regularEndroll.setFirstFlag(true);
        RPGView.addRegular(regularEndroll, new RPGViewRegularCallback() {
            @Override
            public void result(RPGViewRegular regularSelf, int calledNumber) {
                // The ending runs one call per second: call 10 marks the tip at (8, 7), 12 brings
                // the shark, 17 darkens the screen and resets the message index, and from 20 on
                // every even call advances the roll by one. Message n shows at call 20 + 2n, so
                // with 40 messages completion is saved at call 100 and the ad appears at call 120.
                if (calledNumber == 10) {
                    RPGViewTip[] tipTower = RPGView.getTipsUsingPoint(new Point(8, 7));
                    RPGViewTip tip;
                    for (int i=0; i<tipTower.length; i++ ) {
                        tip = tipTower[i];
                        String tipName = tip.getName();
                        // Only the first tip at that point whose name starts with m_space gets the
                        // balloon. If none matches, nothing is shown and the call still returns.
                        if(tipName.startsWith("m_space")) {
                            soundManager.playSoundPool(R.raw.se_beat);
                            RPGViewExtraTip balloon = new RPGViewExtraTip("extra_ending_exclamation");
                            balloon.addResourceId(R.drawable.e_exclamation);
                            balloon.addPointRatios(new Pair<Float, Float>(-1F, 0.0f));
                            balloon.setTargetTipName(tipName);
                            balloon.setChangeDuration(1000);
                            balloon.setRepeat(true);
                            balloon.setLayerNumber(300);
                            RPGView.addExtraTip(balloon);
                            return;
                        }
                    }
                    return;
                } else if (calledNumber ==12) { // Shark attacks; the screen turns red.
                    soundManager.playSoundPool(R.raw.se_jam);
                    RPGViewDrawColor colorRed = new RPGViewDrawColor("color_fire");
                    colorRed.setColor(Color.RED);
                    colorRed.setLayerNumber(900);
                    RPGView.addDrawColor(colorRed);
                    RPGViewSurface surfaceAttackedByShark = new RPGViewSurface("surface_ending_shark");
                    surfaceAttackedByShark.addResourceId(R.drawable.attacked_by_shark);
                    surfaceAttackedByShark.addPointRatios(new Pair(0F, 0F), 10000);
                    surfaceAttackedByShark.setRemain(true);
                    surfaceAttackedByShark.setImageScale(0.9f);
                    surfaceAttackedByShark.setLayerNumber(901);
                    RPGView.addSurface(surfaceAttackedByShark);
                    RPGView.existsTip("extra_ending_exclamation");
                    RPGView.clearSurface("surface_earth");
                } else if (calledNumber == 17) {
                    soundManager.setMediaPlayer(R.raw.bgm_failed, false);
                    soundManager.playMediaPlayer();
                    RPGViewDrawColor backGround = new RPGViewDrawColor("color_black_transparent"); // Darken the scene.
                    backGround.setColor(Color.argb(80, 0, 0, 0));
                    backGround.setDuration(0);
                    backGround.setLayerNumber(902);
                    RPGView.addDrawColor(backGround);
                    // The index starts at 0 here, so the first roll call at 20 shows the first
                    // message.
                    endrollMessageNumbr = 0;
                } else if (calledNumber > 18) {
                    if (calledNumber % 2 == 0) {
                        ArrayList<String> listEndrollMessage = getEndrollMessages();
                        if(endrollMessageNumbr<listEndrollMessage.size()) { // End message are arranged in list.
                            // The music switches to the end roll theme when the eleventh message
                            // appears.
                            if(endrollMessageNumbr == 10) { // Play endroll BGM.
                                soundManager.endMediaPlayer();
                                soundManager.setMediaPlayer(R.raw.bgm_endroll, false);
                                soundManager.playMediaPlayer();
                            }
                            Paint paint = new Paint();
                            paint.setTextSize(32);
                            // The call number makes each line's name unique, so lines still on
                            // screen are not replaced.
                            RPGViewDrawText drawText = new RPGViewDrawText("ending_roll" + calledNumber);
                            // The last message stops and stays on screen.
                            if(endrollMessageNumbr == listEndrollMessage.size()-1) {
                                paint.setColor(Color.GREEN);
                                drawText.addPointRatios(new Pair(0F, 0.5F), new Pair(0F, 0F), 10000);
                                drawText.addPointRatios(new Pair(0F, 0F), 10000);
                                drawText.setRemain(true);
                            } else {
                                paint.setColor(Color.WHITE);
                                // All other lines scroll from 0.5 to -0.5 over 20 seconds and are
                                // not kept.
                                drawText.addPointRatios(new Pair(0F, 0.5F), new Pair(0F, -0.5F), 20000);
                            }
                            drawText.setText(listEndrollMessage.get(endrollMessageNumbr));
                            drawText.setPaint(paint);
                            drawText.setLayerNumber(1100);
                            drawText.setDuration(2000);
                            drawText.setCallback(new RPGViewDrawTextCallback() {
                                @Override
                                public void result(RPGViewDrawText drawTextSelf) {
                                    RPGView.clearDrawText("add_timer_text");
                                }
                            });
                            RPGView.addDrawText(drawText);
                        } else if(endrollMessageNumbr == listEndrollMessage.size()) {
                            // Record that you have arrived at the ending.
                            US.saveSpecific("game_all_completed", "normal", 1);
                        } else if(endrollMessageNumbr == listEndrollMessage.size()+10) { // If endroll messages came to the end, show the Ad.
                            soundManager.endMediaPlayer();
                            soundManager.setMediaPlayer(R.raw.bgm_selection, true);
                            soundManager.playMediaPlayer();
                            int idT;
                            // Locale.equals needs language and country to match, so only a
                            // Japanese-language Japan locale gets the Japanese image.
                            if(Locale.JAPAN.equals(LocaleDefault.get(MainActivity.this))) {
                                idT = R.drawable.tshirt_jp;
                            } else {
                                idT = R.drawable.tshirt_en;
                            }
                            RPGViewSurface surfaceEndingAd = new RPGViewSurface("ending_ad_surface");
                            surfaceEndingAd.addResourceId(idT);
                            surfaceEndingAd.addPointRatios(new Pair(0F, -0.1F), new Pair(0F, 0F), 3000);
                            surfaceEndingAd.addPointRatios(new Pair(0F, 0F), 3000);
                            surfaceEndingAd.setRemain(true);
                            surfaceEndingAd.setImageScale(0.5f);
                            surfaceEndingAd.setChangeDuration(400);
                            surfaceEndingAd.setLayerNumber(1100);
                            RPGView.addSurface(surfaceEndingAd);
                            // Text description.
                            Paint paint = getPaint(Color.WHITE, 32);
                            RPGViewDrawText drawText = new RPGViewDrawText("ending_ad_text");
                            drawText.setText(getString(R.string.t_shirts_for_sale));
                            drawText.setDuration(0);
                            drawText.setPointRatios(new Pair(0F, -0.3F));
                            drawText.setPaint(paint);
                            drawText.setLayerNumber(1101);
                            drawText.setRepeat(true);
                            RPGView.addDrawText(drawText);
                            RPGView.clearRegular("regular_ending");
                            endingDoneFlag = true;
                        }
                        endrollMessageNumbr ++;
                    }
                }
            }
        });
    }

    /**
     * These names must match the prefixes used where the marks are created, such as in doGodsEye.
     * The prison emotion mark is cleared only in the prison stage.
     */
    private void clearCharacterExtraTip(String characterTipName) {
        RPGView.clearExtraTip("extra_god_eye_" + characterTipName);
        if(isPrison())
            RPGView.clearExtraTip("extra_prison_emotion_" + characterTipName);
    }

    /**
     * This adds one mark per enemy name, dead or alive. clearCharacterExtraTip removes the marks
     * by the same names.
     */
    private void doGodsEye() { // Put a mark above every enemy.
        RPGViewExtraTip exclamationExtraTip;
        for (String characterTipName: enemyNames) {
            exclamationExtraTip = new RPGViewExtraTip("extra_god_eye_" + characterTipName);
            exclamationExtraTip.addResourceId(R.drawable.here);
            exclamationExtraTip.addPointRatios(new Pair<Float, Float>(0F, 0F));
            exclamationExtraTip.setTargetTipName(characterTipName);
            exclamationExtraTip.setLayerNumber(300);
            exclamationExtraTip.setImageScale(1.3f);
            exclamationExtraTip.setRepeat(true);
            RPGView.addExtraTip(exclamationExtraTip);
        }
    }

    // Ringing a tower bell makes all living enemies angry.
    private void doLoud(Point touchPoint) {
        // This checks the bells m_tower_bell0 and m_tower_bell1. Both must exist, since the result
        // of getTip is used directly.
        for(int i=0; i<2; i++) {
            String towerBellTipName = "m_tower_bell" + i;
            RPGViewTip towerBellTip = RPGView.getTip(towerBellTipName);
            Point towerBellPoint = towerBellTip.getDeparturePoint();
            if(touchPoint.x == towerBellPoint.x && touchPoint.y == towerBellPoint.y) {
                soundManager.playSoundPool(R.raw.se_bell);
                RPGViewExtraTip tipBellSound = new RPGViewExtraTip("extra_bell_sound");
                // Four bell and transparent pairs make the bell image blink.
                for(int j=0; j<4; j++) {
                    tipBellSound.addResourceId(R.drawable.bell_sound);
                    tipBellSound.addResourceId(R.drawable.c_transparent);
                }
                tipBellSound.addPointRatios(new Pair<Float, Float>(0F, 1F));
                tipBellSound.setTargetTipName(towerBellTipName);
                tipBellSound.setLayerNumber(701);
                tipBellSound.setChangeDuration(500);
                tipBellSound.setCallback(new RPGViewImageCallback() {
                    @Override
                    public void result(RPGViewExtraTip extraSelf, int ratioIndex) {
                        // Angry marks appear only when the blinking reaches its last image, and
                        // only over living enemies.
                        if(ratioIndex == extraSelf.getMaxRatioIndex()) {
                            for (String loudEnemyTipName: enemyNames) {
                                if(!isEnemyDead(loudEnemyTipName)) {
                                    RPGViewExtraTip angryMark = new RPGViewExtraTip("extra_loud_" + loudEnemyTipName);
                                    angryMark.setTargetTipName(loudEnemyTipName);
                                    angryMark.addResourceId(R.drawable.e_angry);
                                    angryMark.addPointRatios(new Pair<Float, Float>(0F, -0.4F),
                                            new Pair<Float, Float>(0F, -0.7F));
                                    angryMark.setLayerNumber(300);
                                    angryMark.setImageScale(0.8f);
                                    angryMark.setChangeDuration(600);
                                    RPGView.addExtraTip(angryMark);
                                }
                            }
                            return;
                        }
                    }
                });
                RPGView.addExtraTip(tipBellSound);
                // After the first bell that matches the touch, the loop stops.
                return;
            }
        }
    }

    private void doSplash(Point departurePoint, String tipName) {
        // A touch on any point that is not a splash point is treated as an invalid move for this
        // tip.
        if(stage.isSplashPoint(departurePoint)) {
            soundManager.playSoundPool(R.raw.se_splash);

            RPGViewDrawColor splash = new RPGViewDrawColor("color_splash"); // Make the ripples of a stone.
            splash.setColor(Color.CYAN);
            splash.setDuration(1000);
            splash.setLayerNumber(900);
            splash.setCallback(new RPGViewDrawColorCallback() {
                @Override
                public void result(RPGViewDrawColor colorSelf) {
                    // Happy marks appear only over living enemies, and only once the cyan flash
                    // calls back.
                    for (String happyEnemyTipName: enemyNames) {
                        if(!isEnemyDead(happyEnemyTipName)) {
                            RPGViewExtraTip happyMark = new RPGViewExtraTip("extra_splash_" + happyEnemyTipName);
                            happyMark.setTargetTipName(happyEnemyTipName);
                            happyMark.addResourceId(R.drawable.e_happy);
                            happyMark.addPointRatios(new Pair<Float, Float>(0F, -0.4F),
                                    new Pair<Float, Float>(0F, -0.7F));
                            happyMark.setLayerNumber(300);
                            happyMark.setImageScale(0.8f);
                            happyMark.setChangeDuration(2000);
                            RPGView.addExtraTip(happyMark);
                        }
                    }
                }
            });
            RPGView.addDrawColor(splash);
        } else {
            displayInvalid(tipName);
        }
    }
}
