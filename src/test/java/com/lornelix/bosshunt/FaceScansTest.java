package com.lornelix.bosshunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.sydalio.lib.BitmapInSampleSize;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import host.Device;

/** Job 13, face scans, and the rules it rests on: ScanPicture's slots and BitmapInSampleSize. */
@RunWith(RobolectricTestRunner.class)
public class FaceScansTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Device device = new Device();

	@After
	public void tearDown() {
		device.shutDown();
	}

	@Test
	public void faceFromPickedPictureIsSavedListedReadByTheGameAndRemoved() throws Exception {
		// A picture whose red grows to the right and green downwards, in the gallery.
		int[] pixels = new int[640 * 800];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = Color.rgb(i % 640 * 255 / 639, i / 640 * 255 / 799, 128);
		}
		Bitmap picture = Bitmap.createBitmap(pixels, 640, 800, Bitmap.Config.ARGB_8888);
		File file = new File(app.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// From the select screen open face scans, and load a picture: the screen asks the gallery
		// for one. With none there the user backs out, and Load works again.
		device.launch();
		device.run(3000).findViewById(R.id.linktextview_settings).performClick();
		Activity settings = device.run(100);
		assertTrue(settings instanceof SettingsActivity);
		settings.findViewById(R.id.button_load_image).performClick();
		device.run(50);
		assertEquals(View.GONE, settings.findViewById(R.id.loading).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.linear_edit).getVisibility());
		device.putInGallery(file);
		settings.findViewById(R.id.button_load_image).performClick();
		device.run(100);
		Intent chooser = device.others.get(device.others.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());

		ViewGroup face = settings.findViewById(R.id.linear_face);
		View zoom = face.getChildAt(0);
		assertTrue(zoom instanceof FaceZoomImageView);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.linear_edit).getVisibility());

		// Drag the picture left and up, then pinch it open about twice around (170, 170).
		touch(zoom, MotionEvent.ACTION_DOWN, 200, 250);
		touch(zoom, MotionEvent.ACTION_MOVE, 170, 230);
		touch(zoom, MotionEvent.ACTION_MOVE, 140, 210);
		touch(zoom, MotionEvent.ACTION_UP, 140, 210);
		touch(zoom, MotionEvent.ACTION_DOWN, 100, 100);
		touch(zoom, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 240, 240);
		for (int d = 150; d <= 360; d += 10) {
			touch(zoom, MotionEvent.ACTION_MOVE, 170 - d / 2, 170 - d / 2, 170 + d / 2, 170 + d / 2);
		}
		touch(zoom, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, -10, -10, 350, 350);
		touch(zoom, MotionEvent.ACTION_UP, -10, -10);
		device.run(50);

		// The screen now shows, under the guide (an oval half the view high, 0.8 as wide, in its
		// middle), a part right of and below the picture's middle, zoomed in.
		Bitmap screen = Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888);
		zoom.draw(new Canvas(screen));
		int w = zoom.getWidth(), h = zoom.getHeight(), faceH = h / 2, faceW = faceH * 8 / 10;
		int middle = screen.getPixel(w / 2, h / 2);
		assertTrue(Color.red(middle) > 165 && Color.green(middle) > 138);
		int spread = Color.red(screen.getPixel(w / 2 + faceW / 2, h / 2)) - Color.red(screen.getPixel(w / 2 - faceW / 2, h / 2));
		assertTrue("zoomed about twice: " + spread, spread > 45 && spread < 70);

		// Save: the face is confirmed, stored in the first slot, the editor closes.
		settings.findViewById(R.id.button_save_edit).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.settings_dialog_title), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.run(50);
		assertEquals(View.GONE, settings.findViewById(R.id.linear_edit).getVisibility());
		assertEquals(0, face.getChildCount());

		// The game reads the face through ScanPicture: its pixels are those under the guide, and
		// outside the oval it is clear.
		String key = new ScanPicture(app, false).getRandomScanNumberKey();
		assertEquals("scan_0", key);
		Bitmap saved = BitmapFactory.decodeFile(app.getFilesDir().getPath() + "/" + key);
		assertEquals(100, saved.getWidth());
		assertEquals(100, saved.getHeight());
		for (float[] f : new float[][] {{0.5f, 0.5f}, {0.5f, 0.15f}, {0.15f, 0.5f}, {0.85f, 0.4f}, {0.3f, 0.8f}}) {
			int onScreen = screen.getPixel((int) (w / 2 + (f[0] - 0.5f) * faceW), (int) (h / 2 + (f[1] - 0.5f) * faceH));
			int inFace = saved.getPixel((int) (f[0] * 80), (int) (f[1] * 100));
			assertEquals(Color.red(onScreen), Color.red(inFace), 3);
			assertEquals(Color.green(onScreen), Color.green(inFace), 3);
		}
		assertEquals(0, Color.alpha(saved.getPixel(2, 2)));
		assertEquals(0, Color.alpha(saved.getPixel(90, 50)));

		// The grid lists the ten slots: the saved face first, then empty ones.
		GridView grid = settings.findViewById(R.id.gridview_someone);
		ListAdapter slots = grid.getAdapter();
		assertEquals(10, slots.getCount());
		assertTrue(saved.sameAs((Bitmap) slots.getItem(0)));
		for (int i = 1; i < 10; i++) {
			assertEquals(R.drawable.someone, slots.getItem(i));
		}

		// Remove it from the grid after confirming.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.settings_remove), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.run(50);
		assertEquals(R.drawable.someone, grid.getAdapter().getItem(0));
		assertEquals(0, new ScanPicture(app, false).getScanNumbersSize());
		assertTrue(!new File(app.getFilesDir(), key).exists());

		// The link to the advanced app opens its store page.
		settings.findViewById(R.id.settings_link_advanced).performClick();
		device.run(50);
		assertEquals("market://details?id=com.lornelix.bosshuntadvanced", device.others.get(device.others.size() - 1).getDataString());
	}

	@Test
	public void turnedPhotoIsShownUprightInItsProportions() throws Exception {
		// A photo 100 wide and 200 high whose EXIF says it is to be turned a quarter clockwise.
		File file = new File(app.getCacheDir(), "turned.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		device.putInGallery(file);
		Activity settings = device.start(new Intent(app, SettingsActivity.class));
		settings.findViewById(R.id.button_load_image).performClick();
		device.run(100);
		// Turned, it is twice as wide as high.
		ImageView zoom = (ImageView) ((ViewGroup) settings.findViewById(R.id.linear_face)).getChildAt(0);
		Bitmap shown = ((BitmapDrawable) zoom.getDrawable()).getBitmap();
		assertEquals(2 * shown.getHeight(), shown.getWidth());
	}

	@Test
	public void pictureWithoutFilePathIsNotShown() throws Exception {
		// The user picks, through the chooser, a picture of a cloud app whose provider answers no
		// file path for it.
		Activity settings = device.start(new Intent(app, SettingsActivity.class));
		settings.findViewById(R.id.button_load_image).performClick();
		shadowOf(settings).callOnActivityResult(1, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.example.cloud/pictures/1")));
		assertEquals(View.GONE, settings.findViewById(R.id.loading).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.linear_edit).getVisibility());
		assertEquals(0, ((ViewGroup) settings.findViewById(R.id.linear_face)).getChildCount());
	}

	@Test
	public void fullSetRefusesAnotherPicture() throws Exception {
		ScanPicture scans = new ScanPicture(app, false);
		Bitmap someone = BitmapFactory.decodeResource(app.getResources(), R.drawable.someone);
		for (int i = 0; i < 10; i++) {
			assertTrue(scans.saveScanPicture(someone));
		}
		Activity settings = device.start(new Intent(app, SettingsActivity.class));
		device.run(50);
		ListAdapter slots = ((GridView) settings.findViewById(R.id.gridview_someone)).getAdapter();
		for (int i = 0; i < 10; i++) {
			assertTrue(slots.getItem(i) instanceof Bitmap);
		}
		settings.findViewById(R.id.button_load_image).performClick();
		device.run(50);
		assertTrue(device.others.isEmpty());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.settings_excessive_save), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void slotsTakeTheLowestFreeNumberAndAreRemovedByListPosition() throws Exception {
		ScanPicture scans = new ScanPicture(app, false);
		for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW}) {
			assertTrue(scans.saveScanPicture(solid(color)));
		}
		assertEquals(Arrays.asList(0, 1, 2, 3), new ScanPicture(app, false).getScanNumbers());

		// Position 1 is slot 1; the list then shifts, so position 1 is slot 2.
		scans.remove(1);
		scans.remove(1);
		assertEquals(Arrays.asList(0, 3), scans.getScanNumbers());
		assertTrue(!new File(app.getFilesDir(), "scan_1").exists());
		assertTrue(!new File(app.getFilesDir(), "scan_2").exists());
		assertEquals(Color.YELLOW, stored("scan_3"));

		// The next face goes into the lowest free slot, and the set is full at ten.
		assertTrue(scans.saveScanPicture(solid(Color.CYAN)));
		assertEquals(Arrays.asList(0, 1, 3), new ScanPicture(app, false).getScanNumbers());
		assertEquals(Color.CYAN, stored("scan_1"));
		while (scans.getScanNumbersSize() < scans.getMaxScanCount()) {
			assertTrue(scans.saveScanPicture(solid(Color.MAGENTA)));
		}
		ScanPicture full = new ScanPicture(app, false);
		assertEquals(10, full.getScanNumbersSize());
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), full.getScanNumbers());
		assertEquals(Color.MAGENTA, stored("scan_2"));
		assertEquals(Color.YELLOW, stored("scan_3"));
		// One more is refused, and the first slot keeps its face.
		assertFalse(scans.saveScanPicture(solid(Color.BLACK)));
		assertEquals(10, scans.getScanNumbersSize());
		assertEquals(Color.RED, stored("scan_0"));
	}

	@Test
	public void savingClosesThePictureFile() throws Exception {
		final ArrayList<String> open = new ArrayList<>();
		ScanPicture scans = new ScanPicture(new ContextWrapper(app) {
			@Override
			public FileOutputStream openFileOutput(final String name, int mode) throws FileNotFoundException {
				open.add(name);
				return new FileOutputStream(new File(getFilesDir(), name)) {
					@Override
					public void close() throws IOException {
						open.remove(name);
						super.close();
					}
				};
			}
		}, false);
		assertTrue(scans.saveScanPicture(solid(Color.RED)));
		assertEquals(Color.RED, stored("scan_0"));
		assertTrue(open.isEmpty());
	}

	@Test
	public void sampleSizeFitsThePictureIntoItsBounds() throws Exception {
		String landscape = png(1000, 600), portrait = png(600, 1000), small = png(200, 100);
		// One decoder for picture after picture, as the face guide uses it.
		BitmapInSampleSize decoder = new BitmapInSampleSize(app);
		decoder.setFilePath(landscape);
		assertSize(333, 200, decoder.get(300, 300));
		decoder.setFilePath(portrait);
		assertSize(200, 333, decoder.get(300, 300));
		decoder.setFilePath(small);
		assertSize(200, 100, decoder.get(300, 300));
		// Only the height is over its bound, and the factor follows it.
		decoder.setFilePath(landscape);
		assertSize(500, 300, decoder.get(2000, 300));
		// A picture from a stream is measured and decoded from that one stream.
		try (FileInputStream in = new FileInputStream(landscape)) {
			decoder.setInputStream(in);
			assertSize(333, 200, decoder.get(300, 300));
		}
		// A zero bound is derived from the other one in the picture's proportions.
		decoder.setFilePath(landscape);
		assertSize(250, 150, decoder.get(0, 150));
		assertEquals(250, decoder.getMissingWidth());
		decoder.setFilePath(portrait);
		assertSize(200, 333, decoder.get(200, 0));
		assertEquals(333, decoder.getMissingHeight());
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	private String png(int width, int height) throws Exception {
		File file = new File(app.getCacheDir(), width + "x" + height + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	private static Bitmap solid(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private int stored(String key) {
		return BitmapFactory.decodeFile(app.getFilesDir().getPath() + "/" + key).getPixel(4, 4);
	}

	private static void touch(View view, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
