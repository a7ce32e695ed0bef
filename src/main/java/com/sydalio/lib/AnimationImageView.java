package com.sydalio.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * An ImageView that shows its images in turn, one every interval, over and over. Setting the
 * images starts again from the first one.
 */
public class AnimationImageView extends ImageView {
    private ArrayList<Drawable> drawables = new ArrayList<Drawable>();
    private int interval = 1000;
    private int imageIndex = 0;
    private Runnable nextImage = new Runnable() {
        @Override
        public void run() {
            imageIndex = (imageIndex + 1) % drawables.size();
            setImageDrawable(drawables.get(imageIndex));
            postDelayed(this, interval);
        }
    };

    public AnimationImageView(Context context) {
        super(context);
    }

    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Milliseconds each image stays; set it before the images.
     */
    public void setInterval(int milliseconds) {
        interval = milliseconds;
    }

    public void setArrayImageResources(ArrayList<Integer> resourceIds) {
        drawables.clear();
        for (int resourceId : resourceIds) {
            drawables.add(getContext().getDrawable(resourceId));
        }
        start();
    }

    public void setArrayImageBitmaps(ArrayList<Bitmap> bitmaps) {
        drawables.clear();
        for (Bitmap bitmap : bitmaps) {
            drawables.add(new BitmapDrawable(getResources(), bitmap));
        }
        start();
    }

    /**
     * Posted before the view is attached, the change waits for the attachment; after it is
     * detached, the changes stop.
     */
    private void start() {
        removeCallbacks(nextImage);
        imageIndex = 0;
        setImageDrawable(drawables.get(0));
        postDelayed(nextImage, interval);
    }
}
