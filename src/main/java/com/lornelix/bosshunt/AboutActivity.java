/*
 * Builds the credits screen, picking a compact or full layout from the display width and ratio. It
 * fills three lists of names (contributors, designers and musicians) from a Staff instance, and
 * makes each name open its web page when tapped. It also hooks the representative's link and shows
 * that person's picture cropped to a circle. A long press on the picture reveals a hidden image,
 * and tapping that image hides it again. The close button returns the launching intent with
 * RESULT_OK.
 */
package com.lornelix.bosshunt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalio.lib.BitmapTrim;
import com.sydalio.lib.DeprecatedValue;
import com.sydalio.lib.DisplayRatio;
import com.sydalio.lib.LinkTextView;
import com.sydalio.lib.ScreenLight;

public class AboutActivity extends Activity {

    /**
     * Text size for every name row built in code; TextView.setTextSize(float) reads it as scaled
     * pixels, so it follows the user's font scale.
     */
    private final int LINK_SIZE = 14;
    /**
     * Single source of the names and URLs for all three lists and for the representative link.
     */
    private Staff staff = new Staff();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutInt;
        float ratio = DisplayRatio.get(this);
        // A width under 500 px picks the compact layout whatever the ratio, and so does a ratio of
        // 1.5 or less. For example, 480 px wide gives the mini layout, and 1080 px wide with ratio
        // 1.8 gives the full one.
        if(DeprecatedValue.displaySize(this).x < 500 || ratio <= 1.5) {
            layoutInt = R.layout.activity_about_mini;
        } else {
            layoutInt = R.layout.activity_about;
        }
        setContentView(layoutInt);
        // Keeps the screen from dimming while the credits are open.
        ScreenLight.keepOn(this);

        /* 決定 */
        Button closeButton = (Button)findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the unchanged launching intent back as the result, so the caller only sees
                // RESULT_OK.
                Intent intent = getIntent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        /* 貢献者 */
        LinearLayout contributorsLinearLayout = (LinearLayout)findViewById(R.id.linear_contributors);
        // A contributor with an empty URL becomes a plain black TextView that has no click
        // handler; any other contributor becomes a tappable link.
        for(int i = 0; i < staff.getContributorsCount(); i++) {
            // Declared final so the anonymous click listener can capture this entry's URL; each
            // loop pass gets its own copy.
            final String contributorName = staff.getContributorName(i);
            final String contributorUrl = staff.getContributorUrl(i);
            if(!contributorUrl.equals("")) {
                LinkTextView linkTextView = new LinkTextView(AboutActivity.this);
                linkTextView.setText(contributorName);
                linkTextView.setTextSize(LINK_SIZE);
                linkTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrl(contributorUrl);
                    }
                });
                contributorsLinearLayout.addView(linkTextView);
            } else {
                TextView textView = new TextView(this);
                textView.setText(contributorName);
                textView.setTextSize(LINK_SIZE);
                textView.setTextColor(Color.BLACK);
                contributorsLinearLayout.addView(textView);
            }
        }

        /* デザイナー */
        LinearLayout designersLinearLayout = (LinearLayout)findViewById(R.id.linear_designers);
        // Designers always get a link row, whatever their URL is, unlike contributors.
        for(int i = 0; i < staff.getDesignersCount(); i++) {
            final String designerName = staff.getDesignerName(i);
            final String designerUrl = staff.getDesignerUrl(i);
            LinkTextView linkTextView = new LinkTextView(AboutActivity.this);
            linkTextView.setText(designerName);
            linkTextView.setTextSize(LINK_SIZE);
            linkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(designerUrl);
                }
            });
            designersLinearLayout.addView(linkTextView);
        }

        /* 音楽家 */
        LinearLayout musiciansLinearLayout = (LinearLayout)findViewById(R.id.linear_music);
        // Musicians follow the same pattern as designers: one link row per entry, each opening its
        // own captured URL.
        for(int i = 0; i < staff.getMusiciansCount(); i++) {
            final String musicianName = staff.getMusicianName(i);
            final String musicianUrl = staff.getMusicianUrl(i);
            LinkTextView linkTextView = new LinkTextView(AboutActivity.this);
            linkTextView.setText(musicianName);
            linkTextView.setTextSize(LINK_SIZE);
            linkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(musicianUrl);
                }
            });
            musiciansLinearLayout.addView(linkTextView);
        }

        /* 責任者 */
        LinkTextView linkTextView = (LinkTextView)findViewById(R.id.linktextview_representative);
        // The representative's link view comes from the layout with its text already set; only its
        // click action is attached here.
        linkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(staff.getRepresentativeUrl());
            }
        });

        /* 真ん丸にトリミング */
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sydalio);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        BitmapTrim bitmapTrim = new BitmapTrim(bitmapWidth, bitmapHeight);
        bitmapTrim.setAntiAlias(true);
        // The circle is centered in the bitmap with a radius of half the width. For example, a
        // 240x240 image gives center (120,120) and radius 120, so the circle touches all four
        // edges.
        bitmapTrim.setTrimCircle(bitmapWidth / 2, bitmapHeight / 2, bitmapWidth / 2);
        bitmapTrim.drawBitmap(bitmap, 0F, 0F);
        bitmap = bitmapTrim.getBitmap();
        ImageView imageView = (ImageView)findViewById(R.id.imageview_representative);
        imageView.setImageBitmap(bitmap);
        // Returning false leaves the long press unconsumed, and the handler only makes the hidden
        // image visible.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ImageView godsEyeClueImageView = (ImageView)findViewById(R.id.imageview_gods_eye_clue);
                godsEyeClueImageView.setVisibility(View.VISIBLE);
                return false;
            }
        });
        /* 隠し画像 クリックで閉じる */
        ImageView imageViewClue = (ImageView)findViewById(R.id.imageview_gods_eye_clue);
        // Tapping the revealed image sets it to GONE, so it also stops taking layout space until
        // the next long press.
        imageViewClue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView godsEyeClueImageView = (ImageView)findViewById(R.id.imageview_gods_eye_clue);
                godsEyeClueImageView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for that URI.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

}
