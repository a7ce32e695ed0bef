/*
 * Loads a bitmap from a resource, stream or file, scaled down to fit within given bounds. A setter
 * selects the source; get then reads only the picture's dimensions, works out a whole-number
 * sample factor and decodes again with that factor. When one bound is 0, it is derived from the
 * other by keeping the picture's proportions and reported through the missing-size getters.
 */
package com.sydalio.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapInSampleSize {
    private final int MODE_RESOURCE_ID = 0;
    private final int MODE_INPUT_STREAM = 1;
    private final int MODE_FILE_PATH = 2;

    private int resourceId;
    private InputStream inputStream;
    private String filePath;
    private int mode;
    private Context context;
    private BitmapFactory.Options options;
    private int missingWidth;
    private int missingHeight;

    public BitmapInSampleSize(Context c) {
        this.context = c;
        this.options = new BitmapFactory.Options();
    }
    public void setResourceId(int resId) {
        this.mode = MODE_RESOURCE_ID;
        this.resourceId = resId;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
    }
    public void setInputStream(InputStream is) {
        this.mode = MODE_INPUT_STREAM;
        // Marked at its start, so each pass of get() reads the picture again from there.
        this.inputStream = new BufferedInputStream(is);
        this.inputStream.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(inputStream, null, options);
    }
    public void setFilePath(String path) {
        this.mode = MODE_FILE_PATH;
        this.filePath = path;
        BitmapFactory.decodeFile(path);
    }
    public Bitmap get(int maxWidth, int maxHeight) {
        // The bounds-only pass fills outWidth and outHeight without allocating pixels;
        // inSampleSize is reset so the measured size is the full size, not one reduced by an
        // earlier call's factor.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        options.inPurgeable = true;
        Bitmap bitmap;
        switch (mode) {
            case MODE_RESOURCE_ID:
                BitmapFactory.decodeResource(context.getResources(), resourceId, options);
                break;
            case MODE_INPUT_STREAM:
                // The stream must go back to its mark before each pass, since each decode consumes
                // it.
                rewind();
                BitmapFactory.decodeStream(inputStream, null, options);
                break;
            case MODE_FILE_PATH:
                BitmapFactory.decodeFile(filePath, options);
                break;
        }
        int width = options.outWidth;
        int height = options.outHeight;
        int sampleSize = 1;
        // A picture already within both bounds keeps factor 1.
        if (width > maxWidth || height > maxHeight) {
            // A zero bound is replaced by the length that keeps the picture's proportions, and is
            // remembered for getMissingWidth or getMissingHeight.
            if (maxWidth == 0) {
                maxWidth = SimilarFigureLength.getLength(0, maxHeight, width, height);
                missingWidth = maxWidth;
            }
            if (maxHeight == 0) {
                maxHeight = SimilarFigureLength.getLength(maxWidth, 0, width, height);
                missingHeight = maxHeight;
            }
            // The factor follows the side furthest over its maximum and rounds down, e.g. 1000x600
            // with maxWidth 300 gives 3; BitmapFactory may round it further to a power of two.
            if ((float) width / maxWidth > (float) height / maxHeight) {
                sampleSize = (int) Math.floor((float) width / (float) maxWidth);
            } else {
                sampleSize = (int) Math.floor((float) height / (float) maxHeight);
            }
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        bitmap = null;
        switch (mode) {
            case MODE_RESOURCE_ID:
                bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
                break;
            case MODE_INPUT_STREAM:
                rewind();
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                break;
            case MODE_FILE_PATH:
                bitmap = BitmapFactory.decodeFile(filePath, options);
                break;
        }
        return bitmap;
    }
    /**
     * Returns the stream to the mark set in setInputStream; a failed reset is ignored and leaves
     * the stream where it is.
     */
    private void rewind() {
        try {
            inputStream.reset();
        } catch (IOException e) {
        }
    }
    /**
     * Keeps the value from the last get that derived a width, or 0 if none did.
     */
    public int getMissingWidth() {
        return missingWidth;
    }
    public int getMissingHeight() {
        return missingHeight;
    }

}
