package com.sydalio.lib;

import android.graphics.PointF;

public class CoordinatesOnCircle {
    /**
     * The point on the circle around (centerX, centerY) at the angle given in degrees.
     */
    public static PointF get(float centerX, float centerY, float radius, float angle) {
        double radian = Math.toRadians(angle);
        return new PointF(
                centerX + (float) (radius * Math.cos(radian)),
                centerY + (float) (radius * Math.sin(radian))
        );
    }
}
