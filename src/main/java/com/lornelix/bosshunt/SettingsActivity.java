/*
 * Manages the saved face pictures: a grid shows each saved picture followed by placeholders up to
 * the limit from ScanPicture, and tapping a saved one offers to remove it. Loading goes through a
 * system image chooser; onActivityResult resolves the returned Uri to a file, rotates the decoded
 * bitmap by its EXIF angle and opens an editor holding a FaceZoomImageView. Saving cuts an oval
 * from the visible part of that picture, draws an overlay on it, shrinks it to 100 by 100 and,
 * once confirmed, stores it through ScanPicture and rebuilds the grid. closeEdit must only follow
 * an opened editor, since it removes the first child of the face layout.
 */
package com.lornelix.bosshunt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.sydalio.lib.AmazonInfo;
import com.sydalio.lib.BitmapInSampleSize;
import com.sydalio.lib.BitmapTrim;
import com.sydalio.lib.DeprecatedValue;
import com.sydalio.lib.GalleryAdapter;
import com.sydalio.lib.LinkTextView;
import com.sydalio.lib.OpenGooglePlay;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SettingsActivity extends Activity {

    private GridView gridView;
    private GalleryAdapter galleryAdapter;
    private ScanPicture scanPicture;
    /**
     * scannedImageBitmap holds the last cropped result and is read later by the confirm callback,
     * so a second save before confirming replaces what gets stored; selectedImageBitmap is the
     * decoded, rotated picture the editor shows and the save step crops from.
     */
    private Bitmap scannedImageBitmap, selectedImageBitmap;
    private final static int SELECT_PICTURE = 1;
    private LinearLayout linearLayoutFace, editLinearLayout, editButtonLinearLayout;
    private FaceZoomImageView faceZoomImageView;
    /**
     * Read once in onCreate from ScanPicture; it caps both the number of grid cells and how many
     * pictures can be loaded.
     */
    private int max_scan_count;
    private String selectedFilePath;
    /**
     * True while the chooser is open, so repeated taps on the load button start only one chooser
     * until onActivityResult clears it.
     */
    private boolean loadingFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        LinkTextView linkTextView = (LinkTextView) findViewById(R.id.settings_link_advanced);
        boolean advancedFlag = false;
        // Created before max_scan_count is read and before setGalleryAdapter runs, since both
        // depend on it.
        scanPicture = new ScanPicture(this, advancedFlag);
        max_scan_count = scanPicture.getMaxScanCount();

        // With advancedFlag fixed at false here, only the platform check decides whether the link
        // opens the advanced package's store page or is hidden.
        if(!advancedFlag && !AmazonInfo.isAmazon()) {
            linkTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenGooglePlay.open(SettingsActivity.this, AppInfo.ADVANCED_PACKAGE_NAME);
                }
            });
        } else {
            linkTextView.setVisibility(View.GONE);
        }

        linearLayoutFace = (LinearLayout) findViewById(R.id.linear_face);

        // The adapter must exist before setGalleryAdapter fills it and before the grid is given
        // it.
        galleryAdapter = new GalleryAdapter(this);
        galleryAdapter.setProgressBarStyle(1);
        setGalleryAdapter();
        gridView = (GridView) findViewById(R.id.gridview_someone);
        gridView.setAdapter(galleryAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Saved pictures take the first positions, so only those cells prompt for removal;
                // taps on placeholder cells do nothing.
                if(position < scanPicture.getScanNumbersSize()) {
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(getString(R.string.congrats_7))
                            .setMessage(getString(R.string.settings_remove))
                            .setIcon(R.drawable.c_dash_girl20)
                            .setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // After removal the adapter is rebuilt from storage
                                            // and the grid redrawn, so later pictures move up one
                                            // position.
                                            scanPicture.remove(position);
                                            setGalleryAdapter();
                                            gridView.invalidateViews();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.no), null)
                            .show();
                }
            }
        });

        editLinearLayout = (LinearLayout) findViewById(R.id.linear_edit);
        editButtonLinearLayout = (LinearLayout) findViewById(R.id.linear_edit_button);

        Button editCloseButton = (Button) findViewById(R.id.button_close_edit);
        editCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEdit();
            }
        });

        Button editSaveButton = (Button) findViewById(R.id.button_save_edit);
        editSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The oval face area is half the view height tall and 80% of that wide, and the
                // picture is offset so the view's centre lands on the oval's centre, plus the
                // image rect's left and top. For a 1000 by 1600 view at scale 1 with the rect at
                // 0,0: face 640 by 800, faceLeft 320 - 500 = -180, faceTop 400 - 800 = -400.
                Rect rect = faceZoomImageView.getImageRect();
                float scale = faceZoomImageView.getImageScale();
                int viewWidth = faceZoomImageView.getWidth();
                int viewHeight = faceZoomImageView.getHeight();
                int viewPictureHeight = (int) (viewHeight * scale);
                int viewPictureWidth  = (int) (viewWidth  * scale);
                int viewFaceHeight = viewHeight / 2;
                int viewFaceWidth  = (int) (viewFaceHeight * 0.80d);
                int faceLeft = viewFaceWidth  / 2 - viewWidth  / 2 + rect.left;
                int faceTop  = viewFaceHeight / 2 - viewHeight / 2 + rect.top;

                // Above scale 1 every size and offset is divided by the whole part of the scale,
                // so 2.7 divides by 2 and 1.5 by 1; scales of 1 or less leave them as computed.
                if(scale > 1f) {
                    int adjustNumber = (int) scale;
                    viewWidth  /= adjustNumber;
                    viewHeight /= adjustNumber;
                    viewPictureHeight /= adjustNumber;
                    viewPictureWidth  /= adjustNumber;
                    viewFaceHeight /= adjustNumber;
                    viewFaceWidth  /= adjustNumber;
                    faceLeft /= adjustNumber;
                    faceTop  /= adjustNumber;
                }

                // Works on a mutable copy scaled to the zoomed size, so selectedImageBitmap itself
                // stays as loaded for further saves.
                Bitmap bitmap = selectedImageBitmap.copy(Bitmap.Config.ARGB_8888, true);
                bitmap = Bitmap.createScaledBitmap(bitmap, viewPictureWidth, viewPictureHeight, false);
                Bitmap bloodBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.scan_blood);
                bloodBitmap = Bitmap.createScaledBitmap(bloodBitmap, viewFaceWidth, viewFaceHeight, false);

                // The trim canvas is a square with the face height as its side and the oval spans
                // faceWidth by faceHeight from its corner; the picture is drawn at the negative
                // offsets before the overlay at the origin.
                BitmapTrim bitmapTrim = new BitmapTrim(viewFaceHeight, viewFaceHeight);
                bitmapTrim.setAntiAlias(true);
                bitmapTrim.setTrimOval(new RectF(0, 0, viewFaceWidth, viewFaceHeight));
                bitmapTrim.drawBitmap(bitmap, faceLeft, faceTop);
                bitmapTrim.drawBitmap(bloodBitmap, 0.0F, 0.0F);

                // The trimmed result, resized to 100 by 100, is both the dialog icon and what gets
                // stored if the user confirms.
                scannedImageBitmap = bitmapTrim.getBitmap();
                scannedImageBitmap = Bitmap.createScaledBitmap(scannedImageBitmap, 100, 100, true);
                BitmapDrawable icon = new BitmapDrawable(getResources(), scannedImageBitmap);

                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(getString(R.string.congrats_7))
                        .setMessage(getString(R.string.settings_dialog_title))
                        .setIcon(icon)
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only a successful save refreshes the grid and closes the
                                        // editor; otherwise the editor stays open.
                                        if(scanPicture.saveScanPicture(scannedImageBitmap)) {
                                            setGalleryAdapter();
                                            closeEdit();
                                            gridView.invalidateViews();
                                        }
                                    }
                                })
                        .setNegativeButton(getString(R.string.no), null)
                        .show();

                // The overlay bitmap is not referenced after trimming, so it is released here; the
                // dialog icon draws from scannedImageBitmap.
                bloodBitmap.recycle();
            }
        });

        Button loadImageButton = (Button) findViewById(R.id.button_load_image);
        loadImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refuses to open the chooser once the saved count has reached the limit.
                if(scanPicture.getScanNumbersSize() >= max_scan_count) {
                    new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessage(getString(R.string.settings_excessive_save))
                            .setIcon(R.drawable.c_dash_rabbit20)
                            .setPositiveButton(getString(R.string.ok), null)
                            .show();
                }else {
                    // loadingFlag and the loading layout stay set until onActivityResult, which
                    // also runs when the user cancels the chooser.
                    if(!loadingFlag) {
                        loadingFlag = true;
                        LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.loading);
                        loadingLayout.setVisibility(View.VISIBLE);
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(
                                Intent.createChooser(intent, getString(R.string.select_picture)),
                                SELECT_PICTURE);
                    }
                }
            }
        });

        Button closeButton = (Button) findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the intent that started this activity back with RESULT_OK.
                Intent intent = getIntent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private int getRotateDegrees(String filePath) {
        // Returns 90, 180 or 270 for those orientation tags, 0 for any other tag, and -1 when the
        // file cannot be read; the caller rotates only for values above 0, so 0 and -1 both leave
        // the picture as decoded.
        int degreeReturn = -1, degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
            degreeReturn = degree;
            // Writes the orientation tag back into the file once the angle has been read, so the
            // rotation is applied by this code rather than again by EXIF readers. A file that
            // cannot be written keeps its tag, and the angle read is still returned.
            if(degree != 0) {
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
                exifInterface.saveAttributes();
            }

        } catch (IOException e){
            e.printStackTrace();
        }
        return degreeReturn;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The loading state is cleared before the result is checked, so a cancelled or failed pick
        // also re-enables the load button.
        LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);
        loadingFlag = false;

        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();
                // The Uri is turned into a file path because the EXIF read and the decoder both
                // work on a path.
                String selectedImagePath = getPath(selectedImageUri);

                File imgFile = selectedImagePath != null ? new File(selectedImagePath) : null;
                // If no path is resolved, or it does not point to an existing file, nothing is shown.
                if (imgFile != null && imgFile.exists()) {
                    selectedFilePath = imgFile.getAbsolutePath();
                    int rotateDegrees = getRotateDegrees(selectedFilePath);

                    Point windowSize = DeprecatedValue.displaySize(this);
                    BitmapInSampleSize bitmapInSampleSize = new BitmapInSampleSize(this);
                    bitmapInSampleSize.setFilePath(selectedFilePath);
                    // The screen width is passed for both bounds of the decode.
                    selectedImageBitmap = bitmapInSampleSize.get(windowSize.x, windowSize.x);

                    if(selectedImageBitmap != null) {
                        int selectedImageBitmapWidth  = selectedImageBitmap.getWidth();
                        int selectedImageBitmapHeight = selectedImageBitmap.getHeight();

                        // The width and height read before rotating are the source bounds, so the
                        // rotation covers the whole decoded bitmap. They are read again after it,
                        // as 90 and 270 degrees swap them.
                        if(rotateDegrees > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotateDegrees);
                            selectedImageBitmap = Bitmap.createBitmap(selectedImageBitmap,
                                    0,
                                    0,
                                    selectedImageBitmapWidth,
                                    selectedImageBitmapHeight,
                                    matrix,
                                    true);
                            selectedImageBitmapWidth  = selectedImageBitmap.getWidth();
                            selectedImageBitmapHeight = selectedImageBitmap.getHeight();
                        }

                        // A picture narrower than the screen is scaled so its height equals the
                        // screen width, keeping its aspect ratio: on a 1080-wide screen, 800 by
                        // 1200 gives per 0.9 and becomes 720 by 1080.
                        if(selectedImageBitmapWidth < windowSize.x) {
                            float per = windowSize.x / (float) selectedImageBitmapHeight;
                            int newWidth = (int) (per * selectedImageBitmapWidth);
                            selectedImageBitmap = Bitmap.createScaledBitmap(selectedImageBitmap, newWidth, windowSize.x, false);
                        }

                        // A new zoom view is made for each loaded picture and added to the face
                        // layout; closeEdit removes it again as child 0.
                        faceZoomImageView = new FaceZoomImageView(this);
                        faceZoomImageView.setImageBitmap(selectedImageBitmap);

                        linearLayoutFace.addView(faceZoomImageView);
                        editLinearLayout.setVisibility(View.VISIBLE);
                        editButtonLinearLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Reached when the file exists but decoding gave no bitmap.
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.error))
                                .setMessage(getString(R.string.settings_failed_open))
                                .setIcon(R.drawable.c_dash_rabbit22)
                                .setPositiveButton(getString(R.string.ok), null)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Always fills max_scan_count entries. Saved slots become bitmaps and every other slot gets
     * the placeholder drawable, so 2 saved out of 6 gives 2 bitmaps and 4 placeholders. A saved
     * file that can no longer be opened shows the placeholder image in its own position.
     */
    private void setGalleryAdapter() {
        galleryAdapter.removeAll();

        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        ArrayList<Integer> resourceIds = new ArrayList<Integer>();
        for(int p=0; p<max_scan_count; p++) {
            if(p < scanPicture.getScanNumbersSize()) {
                try {
                    // Each saved picture is a private app file whose name is the key ScanPicture
                    // returns for that position.
                    FileInputStream stream = openFileInput(scanPicture.getScanNumbersKeyUsingPosition(p));
                    bitmaps.add(BitmapFactory.decodeStream(stream));
                    stream.close();
                } catch (IOException e) {
                    bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.someone));
                }
            }else {
                resourceIds.add(R.drawable.someone);
            }
        }

        // Bitmaps are handed over before the placeholder ids, matching the click handler's rule
        // that positions below the saved count are saved pictures.
        galleryAdapter.addImageBitmaps(bitmaps);
        galleryAdapter.addImageResourceIds(resourceIds);
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column of the first row.
     * Returns null when the provider answers no cursor, no such column or no row.
     */
    private String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return path;
    }

    /**
     * Hides the editor and removes the zoom view added in onActivityResult, so it relies on that
     * view being the face layout's first child.
     */
    private void closeEdit() {
        editLinearLayout.setVisibility(View.GONE);
        editButtonLinearLayout.setVisibility(View.GONE);
        linearLayoutFace.removeViewAt(0);
    }

}
