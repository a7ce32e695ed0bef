package com.sydalio.lib;

import android.graphics.RectF;

/**
 * Says whether the point set by setCheckXY lies inside a rectangle or the ellipse inscribed in it.
 */
public class CoodinateInRange {
    private float x;
    private float y;

    public void setCheckXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public boolean inRangeRectangle(RectF rectF) {
        return rectF.contains(x, y);
    }

    public boolean inRangeOval(RectF rectF) {
        float radiusX = rectF.width() / 2;
        float radiusY = rectF.height() / 2;
        float dx = (x - rectF.centerX()) / radiusX;
        float dy = (y - rectF.centerY()) / radiusY;
        return dx * dx + dy * dy <= 1;
    }
}
