/*
 * Chooses between older and newer Android APIs by SDK level, so the layout constant, display size
 * and tablet check work on both.
 */
package com.sydalio.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

public class DeprecatedValue {

    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public static int layoutMatchParent() {
        // MATCH_PARENT exists from API 8; both constants share the same value.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            return ViewGroup.LayoutParams.FILL_PARENT;
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static Point displaySize(Context c) {
        WindowManager wm =
                (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Before API 13 the size comes from the deprecated width and height getters; from API 13
        // on, getSize fills the point.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            size.set(display.getWidth(), display.getHeight());
        } else {
            display.getSize(size);
        }
        return size;
    }

    public static boolean isTablet(Context c) {
        boolean xlarge = false;
        Configuration config =  c.getResources().getConfiguration();
        // Older devices count as tablets by a screen size class of large or above, newer ones by a
        // smallest width of at least 600 dp.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 ) {
            xlarge = ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  >= Configuration.SCREENLAYOUT_SIZE_LARGE );
        } else {
            xlarge = (config.smallestScreenWidthDp >= 600);
        }
        return xlarge;
    }

}
