package com.sydalio.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Adapter of an image grid: one ImageView a cell, the added bitmaps first and the added resource
 * ids after them, each in the order added.
 */
public class GalleryAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Bitmap> imageBitmaps = new ArrayList<Bitmap>();
    private ArrayList<Integer> imageResourceIds = new ArrayList<Integer>();

    public GalleryAdapter(Context c) {
        context = c;
    }

    public void addImageBitmaps(ArrayList<Bitmap> bitmaps) {
        imageBitmaps.addAll(bitmaps);
        notifyDataSetChanged();
    }

    public void addImageResourceIds(ArrayList<Integer> resourceIds) {
        imageResourceIds.addAll(resourceIds);
        notifyDataSetChanged();
    }

    public void removeAll() {
        imageBitmaps.clear();
        imageResourceIds.clear();
        notifyDataSetChanged();
    }

    /**
     * The cells are given their images at once, so no progress bar shows and the style is unused.
     */
    public void setProgressBarStyle(int style) {
    }

    @Override
    public int getCount() {
        return imageBitmaps.size() + imageResourceIds.size();
    }

    /**
     * A Bitmap for the bitmap cells, an Integer resource id for the others.
     */
    @Override
    public Object getItem(int position) {
        int bitmapCount = imageBitmaps.size();
        return (position < bitmapCount) ? imageBitmaps.get(position) : imageResourceIds.get(position - bitmapCount);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // The picture fits the column width and keeps its shape.
            imageView.setAdjustViewBounds(true);
        }
        int bitmapCount = imageBitmaps.size();
        if (position < bitmapCount) {
            imageView.setImageBitmap(imageBitmaps.get(position));
        } else {
            imageView.setImageResource(imageResourceIds.get(position - bitmapCount));
        }
        return imageView;
    }
}
