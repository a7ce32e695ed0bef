package com.sydalio.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture is moved by a drag and zoomed by a pinch. The picture is drawn at the
 * view's size times getImageScale(), with its top left at getImageRect()'s left and top; at rest
 * it fills the view.
 */
public class ZoomImageView extends ImageView {
    private ScaleGestureDetector scaleGestureDetector;
    private float imageLeft = 0f;
    private float imageTop = 0f;
    private float imageScale = 1f;
    private float lastX, lastY;
    private int lastPointerCount = 0;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The picture is stretched over the view; onDraw then moves and zooms the whole of it.
        setScaleType(ScaleType.FIT_XY);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zooms around the middle of the fingers, so the point under them stays there.
                float factor = detector.getScaleFactor();
                imageLeft = detector.getFocusX() - (detector.getFocusX() - imageLeft) * factor;
                imageTop = detector.getFocusY() - (detector.getFocusY() - imageTop) * factor;
                imageScale *= factor;
                invalidate();
                return true;
            }
        });
    }

    /**
     * The drag follows the middle of the fingers. It starts again whenever a finger is added or
     * lifted, so the picture does not jump.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        float x = 0f, y = 0f;
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= pointerCount;
        y /= pointerCount;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pointerCount == lastPointerCount) {
            imageLeft += x - lastX;
            imageTop += y - lastY;
            invalidate();
        }
        lastX = x;
        lastY = y;
        lastPointerCount = pointerCount;
        scaleGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(imageLeft, imageTop);
        canvas.scale(imageScale, imageScale);
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * Where the picture is drawn in the view.
     */
    public Rect getImageRect() {
        return new Rect((int) imageLeft, (int) imageTop,
                (int) (imageLeft + getWidth() * imageScale), (int) (imageTop + getHeight() * imageScale));
    }

    /**
     * 1 at rest, 2 when the picture is drawn twice the view's size.
     */
    public float getImageScale() {
        return imageScale;
    }
}
