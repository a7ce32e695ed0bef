package com.sydalio.lib;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that looks like a link: underlined, in the theme's link colour. What a click opens
 * is the caller's listener.
 */
public class LinkTextView extends TextView {

    public LinkTextView(Context context) {
        super(context);
        init();
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        setTextColor(getLinkTextColors());
    }
}
