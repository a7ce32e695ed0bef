/*
 * Shows the end-of-stage results screen. Counts come from the launching intent's extras, and stage
 * and time come from the stored UserStatus, which is saved again during onCreate. A server request
 * fills in the player's rank when it succeeds, and an ad row or, at random, a shop link is added
 * below. Sound is set up in onResume and released in onPause. The retry and next buttons play a
 * select sound, then one second later call close(). close() returns next_flag to the caller and
 * guards against finishing twice.
 */
package com.lornelix.bosshunt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalio.lib.Ad;
import com.sydalio.lib.AnimationImageView;
import com.sydalio.lib.BitmapInSampleSize;
import com.sydalio.lib.CryptMD5;
import com.sydalio.lib.DeprecatedValue;
import com.sydalio.lib.DisplayRatio;
import com.sydalio.lib.LinkTextView;
import com.sydalio.lib.LocaleDefault;
import com.sydalio.lib.OpenGooglePlay;
import com.sydalio.lib.RandomNumber;
import com.sydalio.lib.ResourceIdByName;
import com.sydalio.lib.ScreenLight;
import com.sydalio.lib.SoundManager;
import com.sydalio.lib.WebCode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The layout variant, the loaded UserStatus and the sound manager are all fixed in onCreate, and
 * the click handlers and close() rely on them afterwards.
 */
@SuppressWarnings("ALL")
public class CongratsActivity extends Activity {

    /**
     * Ranking endpoint. setRankNumber appends the stage, the total time, a timestamp and a hash as
     * query parameters.
     */
    private final String RANK_URL = "http://ranking.example/boss_hunt_rank/rank_api.php";
    private ResourceIdByName RI;
    private UserStatus US;
    private Intent intent;
    /**
     * Becomes true on the first close() so that later calls do nothing; two buttons can each
     * schedule a delayed close.
     */
    private boolean loadingFlag = false;
    /**
     * Posts the delayed close; the runnable clears it afterwards, so clicks that come after a
     * close has run schedule nothing more.
     */
    private Handler handler = new Handler();
    /**
     * A field rather than a local because the ad link's listener reads it when clicked, after
     * setAd may have swapped it for a shop URL.
     */
    String adItemUrl;
    private SoundManager soundManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutInt;

        // The sound manager gets the minimum free-memory threshold for sound from AppInfo.
        soundManager = new SoundManager(this, AppInfo.MINIMUM_MEMORY_SIZE_FOR_SOUND);
        float ratio = DisplayRatio.get(this);
        // Same compact-layout test as the credits screen. If that fails, a ratio above 1.5 and up
        // to 1.6 picks the tablet layout, and anything higher picks the default. For example,
        // width 800 with ratio 1.55 gives tablet, and ratio 1.78 gives default.
        if(DeprecatedValue.displaySize(this).x < 500 || ratio <= 1.5) {
            layoutInt = R.layout.activity_congrats_mini;
        } else if(ratio <= 1.6 && ratio > 0) {
            layoutInt = R.layout.activity_congrats_tablet;
        } else {
            layoutInt = R.layout.activity_congrats;
        }
        setContentView(layoutInt);
        ScreenLight.keepOn(this);
        // The state loaded here is what save() writes back later in onCreate.
        US = new UserStatus(this, UserStatus.GENDER_TEMP_END);
        RI = new ResourceIdByName(this);

        // intent
        intent = getIntent();
        // Missing numeric extras fall back to 0, so the texts show zero rather than failing.
        int timerAddition = intent.getIntExtra("timer_addition", 0);
        int newBulletCount = intent.getIntExtra("new_bullet_count", 0);
        int miracleShotCount = intent.getIntExtra("miracle_shot_count", 0);
        String hitRate = intent.getStringExtra("hit_rate");

        // 外部ランキングの取得
        final int STAGE_NUMBER = US.getInt("stage_number");
        final int TOTAL_TIME = US.getInt("total_time");

        int resourceId = UserStatus.getSelectResourceId(US.getInt("gender"));
        float displayWidth = DeprecatedValue.displaySize(this).x;
        // The player icon is a square one tenth of the display width; for example, 720 px gives
        // 72x72. It is decoded subsampled and then scaled to exactly that size.
        final int PLAYER_HEIGHT = (int) (displayWidth / 10);
        BitmapInSampleSize bitmapInSampleSize = new BitmapInSampleSize(this);
        bitmapInSampleSize.setResourceId(resourceId);
        Bitmap playerBitmap = bitmapInSampleSize.get(PLAYER_HEIGHT, PLAYER_HEIGHT);
        playerBitmap = Bitmap.createScaledBitmap(playerBitmap, PLAYER_HEIGHT, PLAYER_HEIGHT, true);
        Drawable playerDrawable = new BitmapDrawable(getResources(), playerBitmap);

        /* 時間の追加 */
        TextView congrats0 = (TextView)findViewById(R.id.congrats_0);
        // Shows the stored stage number minus one; for example, a stored 4 is displayed as 3.
        congrats0.setText(getString(R.string.congrats_0, (STAGE_NUMBER - 1), timerAddition));
        congrats0.setCompoundDrawablesWithIntrinsicBounds(playerDrawable, null, null, null);

        /* 新バレット */
        TextView congrats1 = (TextView)findViewById(R.id.congrats_1);
        congrats1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.e_happy, 0, 0, 0);
        congrats1.setText(getString(R.string.congrats_1, newBulletCount));

        /* トータルタイム */
        TextView congrats2 = (TextView)findViewById(R.id.congrats_2);
        congrats2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.e_happy, 0, 0, 0);
        congrats2.setText(getString(R.string.congrats_2, TOTAL_TIME));

        /* 順位番号 */
        setRankNumber(STAGE_NUMBER, TOTAL_TIME);

        /* 命中率の表示 */
        TextView congrats4 = (TextView)findViewById(R.id.congrats_4);
        congrats4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.e_happy, 0, 0, 0);
        // The percent sign is appended after formatting, not inside the string resource.
        congrats4.setText(getString(R.string.congrats_4, hitRate) + "%");

        /* ミラクルショットの成功回数 */
        TextView congrats5 = (TextView)findViewById(R.id.congrats_5);
        congrats5.setCompoundDrawablesWithIntrinsicBounds(R.drawable.e_happy, 0, 0, 0);
        congrats5.setText(getString(R.string.congrats_5, miracleShotCount));

        /* 再挑戦 */
        ImageView retryImageView = (ImageView)findViewById(R.id.button_retry);
        retryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry plays the select sound even when no close will be scheduled, unlike next,
                // which checks the handler first.
                soundManager.playSoundPool(R.raw.se_select);
                if(handler != null) {
                    // The 1000 ms delay lets the select sound play before the activity finishes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            close(false);
                            // Clearing the handler after close stops any later click from posting
                            // another close.
                            handler = null;
                        }
                    }, 1000);
                }
            }
        });

        /* 先へ進む */
        ImageView nextImageView = (ImageView)findViewById(R.id.button_next);
        nextImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(handler != null) {
                    soundManager.playSoundPool(R.raw.se_select);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            close(true);
                            handler = null;
                        }
                    }, 1000);

                }
            }
        });

        // ユーザー状態を保存
        save();

        AnimationImageView rateRightAnimationImageView = (AnimationImageView)findViewById(R.id.animation_rate_right);
        ArrayList<Integer> resources = new ArrayList<Integer>();
        // The frames are listed 0, 1, 2, 1, so stepping through the list goes forward and back; at
        // 200 ms per frame, one pass takes 800 ms.
        resources.add(RI.drawable("cofee0"));
        resources.add(RI.drawable("cofee1"));
        resources.add(RI.drawable("cofee2"));
        resources.add(RI.drawable("cofee1"));
        rateRightAnimationImageView.setInterval(200);
        rateRightAnimationImageView.setArrayImageResources(resources);

        /* レートをくれよ */
        LinearLayout linearLayoutRate = (LinearLayout)findViewById(R.id.linear_rate);
        linearLayoutRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the store listing for this app's own package.
                OpenGooglePlay.open(CongratsActivity.this, getPackageName());

            }
        });

        /* 広告の設定 */
        try {
            // An IOException from the ad lookup is only logged; everything else on the screen is
            // already set up by then.
            setAd();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void save() {

        // Persists the status loaded in onCreate under the "normal" argument.
        US.save("normal");

    }

    /**
     * The request carries the stage, the total time, the current Unix seconds and an MD5 of
     * "stage,total,time". For example, stage 5, total 312 and time T hash the text "5,312,T",
     * which lets the server tie the hash to those exact values.
     */
    private void setRankNumber(final int STAGE_NUMBER, final int TOTAL_TIME) {

        // Seconds, not milliseconds; the same value goes into both the hash and the time
        // parameter, so they match.
        long time = System.currentTimeMillis() / 1000L;
        String hashSource = STAGE_NUMBER + "," + TOTAL_TIME + "," + time;
        String hash = CryptMD5.encrypt(hashSource);
        String url = RANK_URL + "?stage_number=" + STAGE_NUMBER +
                "&total_time=" + TOTAL_TIME +
                "&hash=" + hash +
                "&time=" + time;

        WebCode webCode = new WebCode();
        webCode.setCallback(new WebCode.WebCodeCallback() {
            @Override
            public void getResult(WebCode.WebCodeResult webCodeResult) {
                // The rank is shown only when the call reports success, the HTTP status is 200 and
                // the body is non-empty; otherwise the view is left untouched.
                if(WebCode.WebCodeResult.getResult()) {
                    if(WebCode.WebCodeResult.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        String result = WebCode.WebCodeResult.getCode();
                        if(!result.equals("")) {
                            TextView congrats3 = (TextView)findViewById(R.id.congrats_3);
                            congrats3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.e_happy, 0, 0, 0);
                            congrats3.setText(getString(R.string.congrats_3, result));

                        }
                    }
                }

            }
        });
        webCode.execute(url);

    }

    /**
     * Asks for one ad and shows a link only when exactly one item comes back; with zero items
     * nothing is added.
     */
    private void setAd() throws IOException {

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linear_ad);
        Ad ad = new Ad(this);
        Ad.AdItems adItems = ad.getAds(1);
        int countOfItems = adItems.getItemsCount();
        String adTitle;
        if(countOfItems == 1) {
            adItemUrl = adItems.getItemUrl(0);
            adTitle = adItems.getTitle(0);

            // 広告表示であります
            Point displaySize = DeprecatedValue.displaySize(this);
            final int adImageSize = displaySize.x / 4;
            LinearLayout.LayoutParams layoutParameters =
                    new LinearLayout.LayoutParams(adImageSize, adImageSize);
            layoutParameters.setMargins(0, 0, 25, 0);

            // 機能追加 Tシャツマーク
            int rand0 = RandomNumber.get(0, 7);
            if(rand0 == 3) {
                adTitle = getString(R.string.t_shirts_for_sale);
                if(Locale.JAPAN.equals(LocaleDefault.get(this))) {
                    adItemUrl = AppInfo.PRODUCTS_URL_JP;
                } else {
                    adItemUrl = AppInfo.PRODUCTS_URL_EN;
                }
            }

            LinkTextView linkTextView = new LinkTextView(this);
            linkTextView.setText(adTitle);
            linkTextView.setTextSize(14);
            linkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field when clicked, so it opens whichever URL setAd left in place.
                    openAd(adItemUrl);
                }
            });
            linearLayout.addView(linkTextView);

        }

    }

    private void openAd(String itemUrl) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(itemUrl));
        startActivity(intent);

    }

    /**
     * loadingFlag makes this run only once, however many delayed closes were posted. It shows the
     * loading overlay, then puts next_flag into the original intent: true from the next button,
     * false from retry. It returns RESULT_OK and finishes.
     */
    private void close(boolean nextFlag) {

        if(!loadingFlag) {
            LinearLayout loading = (LinearLayout)findViewById(R.id.loading);
            loading.setVisibility(LinearLayout.VISIBLE);
            loadingFlag = true;
            Bundle bundle = new Bundle();
            bundle.putBoolean("next_flag", nextFlag);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /**
     * The sound pool and the looping background music are rebuilt on each resume, because onPause
     * ends both.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ArrayList<Integer> resourceIds = new ArrayList<Integer>();
        resourceIds.add(R.raw.se_select);
        soundManager.setSoundPool(resourceIds);
        soundManager.setMediaPlayer(R.raw.bgm_congrats, true);
        soundManager.playMediaPlayer();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both sound sources are released on every pause, so nothing plays while the screen is
        // hidden.
        soundManager.endSoundPool();
        soundManager.endMediaPlayer();

    }

}
