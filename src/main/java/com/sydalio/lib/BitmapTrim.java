package com.sydalio.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Draws pictures into a transparent bitmap, keeping only what falls inside a circle or an oval.
 */
public class BitmapTrim {
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint = new Paint();
    private Path trimPath = new Path();

    public BitmapTrim(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    /**
     * Smooths the edge of the shape.
     */
    public void setAntiAlias(boolean flag) {
        paint.setAntiAlias(flag);
    }

    public void setTrimCircle(float cx, float cy, float radius) {
        trimPath.reset();
        trimPath.addCircle(cx, cy, radius, Path.Direction.CW);
    }

    public void setTrimOval(RectF rectF) {
        trimPath.reset();
        trimPath.addOval(rectF, Path.Direction.CW);
    }

    /**
     * Each picture is cut out on a layer of its own, as large as the picture (the shape first,
     * then the picture kept where the shape is), and laid over what is already drawn, so a later
     * picture covers an earlier one only where it is not transparent.
     */
    public void drawBitmap(Bitmap picture, float left, float top) {
        int layer = canvas.saveLayer(left, top, left + picture.getWidth(), top + picture.getHeight(), null);
        canvas.drawPath(trimPath, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(picture, left, top, paint);
        paint.setXfermode(null);
        canvas.restoreToCount(layer);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
