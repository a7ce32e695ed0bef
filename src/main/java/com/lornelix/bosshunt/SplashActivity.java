/*
 * Shows a splash image for one second while starting an ad data refresh, then opens SelectActivity
 * and finishes itself. The splash bitmap is decoded in onCreate, shown in the layout's image view
 * and recycled in onDestroy.
 */
package com.lornelix.bosshunt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.sydalio.lib.Ad;
import com.sydalio.lib.BitmapInSampleSize;
import com.sydalio.lib.DeprecatedValue;
import com.sydalio.lib.ScreenLight;

public class SplashActivity extends Activity {

    private Bitmap splashBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Keeps the screen on while this screen is showing.
        ScreenLight.keepOn(this);
        ad();

        Point size = DeprecatedValue.displaySize(this);

        boolean advancedFlag = false;
        // advancedFlag is fixed at false here, so the plain splash resource is the one decoded.
        int splashResourceId = advancedFlag ? R.drawable.splash_advanced : R.drawable.splash;

        BitmapInSampleSize bitmapInSampleSize = new BitmapInSampleSize(this);
        bitmapInSampleSize.setResourceId(splashResourceId);
        // The screen width and 0 are passed as the two bounds; the field keeps the bitmap so
        // onDestroy can recycle it.
        splashBitmap = bitmapInSampleSize.get(size.x, 0);

        ImageView imageView = (ImageView) findViewById(R.id.splash_image);
        imageView.setImageBitmap(splashBitmap);

        Handler handler = new Handler();
        // finish() removes this screen from the back stack once the next activity is started. The
        // splash bitmap is recycled in onDestroy, when the view no longer draws it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, SelectActivity.class));
                finish();
            }
        }, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        splashBitmap.recycle();
    }

    private void ad() {
        String[] serverUrls = {
                "http://ads-primary.example/android_app/bosshunt.php",
                "http://ads-secondary.example/android_app/bosshunt.php" };

        String[] localUrls = {
                "http://192.168.1.26/ads-primary/android_app/bosshunt.php",
                "http://192.168.1.26/ads-secondary/android_app/bosshunt.php" };

        // The helper gets two lists of two URLs each, one list for the servers and one for a local
        // network.
        Ad ad = new Ad(this);
        ad.setXmlUrls(serverUrls, localUrls);
        ad.refreshXml(1, 43200000); // 12 hours(3600 * 12 * 1000)

    }

}
