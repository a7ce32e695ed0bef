/*
 * Draws on top of its parent zoom view a face image centered in the canvas and a pinch-hand image
 * in the bottom-right corner. Both bitmaps are decoded and scaled again on every onDraw, sized
 * from the canvas's current dimensions.
 */
package com.lornelix.bosshunt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.sydalio.lib.BitmapInSampleSize;
import com.sydalio.lib.SimilarFigureLength;
import com.sydalio.lib.ZoomImageView;

@SuppressWarnings("deprecation")
public class FaceZoomImageView extends ZoomImageView {

    private Context context;
    private Rect rect = new Rect();
    private BitmapInSampleSize bitmapInSampleSize;

    public FaceZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public FaceZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        bitmapInSampleSize = new BitmapInSampleSize(context);
    }

    /**
     * Decodes subsampled toward a box 0.8·H wide and H tall, then scales to exactly H tall,
     * keeping the source proportions. For example, H=400 and a 300x500 decode give 240x400.
     */
    private Bitmap getFaceBitmap(final int HEIGHT) {

        bitmapInSampleSize.setResourceId(R.drawable.face_sample);
        Bitmap bitmap = bitmapInSampleSize.get((int)(HEIGHT * 0.8), HEIGHT);
        int width = (int) (HEIGHT * (float) bitmap.getWidth() / (float) bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, HEIGHT, false);

    }

    /**
     * The height is fixed at H, and the width comes from the decoded bitmap's proportions through
     * SimilarFigureLength.
     */
    private Bitmap getHandBitmap(final int HEIGHT) {

        bitmapInSampleSize.setResourceId(R.drawable.hand_pinch);
        Bitmap bitmap = bitmapInSampleSize.get(0, HEIGHT);
        int width = SimilarFigureLength.getLength(0, HEIGHT, bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, HEIGHT, false);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 顔画像
        Bitmap faceBitmap = getFaceBitmap(canvas.getHeight() / 2);
        // Centers the face both ways. For example, an 800x1000 canvas asks for a face 500 tall; if
        // it comes back 300 wide, it lands at left 250 and top 250.
        int left = canvas.getWidth() / 2 - faceBitmap.getWidth() / 2;
        int top = canvas.getHeight() / 2 - faceBitmap.getHeight() / 2;
        int right = left + faceBitmap.getWidth();
        int bottom = top + faceBitmap.getHeight();
        rect.set(left, top, right, bottom);
        canvas.drawBitmap(faceBitmap, null, rect, null);

        // 手先
        Bitmap handBitmap = getHandBitmap(canvas.getWidth() / 4);
        left = canvas.getWidth() - handBitmap.getWidth();
        top = canvas.getHeight() - handBitmap.getHeight();
        right = left + handBitmap.getWidth();
        bottom = top + handBitmap.getHeight();
        rect.set(left, top, right, bottom);
        canvas.drawBitmap(handBitmap, null, rect, null);

    }

}
