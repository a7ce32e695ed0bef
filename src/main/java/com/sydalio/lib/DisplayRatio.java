/*
 * Returns display height divided by width; for example, 1920 over 1080 gives about 1.78.
 */
package com.sydalio.lib;

import android.content.Context;
import android.graphics.Point;

public class DisplayRatio {

    public static float get(Context c) {
        Point p =  DeprecatedValue.displaySize(c);
        int width = p.x;
        int height = p.y;

        return (float) height / (float) width;
    }

}
