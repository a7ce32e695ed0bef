/*
 * Starts AboutActivity on the simulated device and checks, in turn, the credit links, the round
 * portrait, the hidden clue and closing the screen. Each click on a link must add exactly one
 * intent to device.others, and the intents are compared by position with names and URLs built from
 * Staff. The portrait is compared pixel by pixel with the sydalio drawable.
 */
package com.lornelix.bosshunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalio.lib.LinkTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.Device;

/** Job 14: the About screen as the select screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	private final Device device = new Device();

	@After
	public void tearDown() {
		device.shutDown();
	}

	@Test
	public void creditsOpenTheirPagesPortraitIsRoundLongPressShowsClueCloseFinishes() throws Exception {
		Activity about = device.start(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
		device.run(100);

		// Every credit is a link that opens its own page, in the order of the lists.
		Staff staff = new Staff();
		// Builds the lists in the order contributors, designers, musicians and then the
		// representative, the same order in which the layouts' children are gathered below.
		List<String> names = new ArrayList<>(), urls = new ArrayList<>();
		for (int i = 0; i < staff.getContributorsCount(); i++) {
			names.add(staff.getContributorName(i));
			urls.add(staff.getContributorUrl(i));
		}
		for (int i = 0; i < staff.getDesignersCount(); i++) {
			names.add(staff.getDesignerName(i));
			urls.add(staff.getDesignerUrl(i));
		}
		for (int i = 0; i < staff.getMusiciansCount(); i++) {
			names.add(staff.getMusicianName(i));
			urls.add(staff.getMusicianUrl(i));
		}
		List<TextView> links = new ArrayList<>();
		for (int id : new int[] {R.id.linear_contributors, R.id.linear_designers, R.id.linear_music}) {
			LinearLayout list = about.findViewById(id);
			for (int i = 0; i < list.getChildCount(); i++) {
				links.add((TextView) list.getChildAt(i));
			}
		}
		links.add(about.findViewById(R.id.linktextview_representative));
		names.add(about.getString(R.string.about_representative));
		urls.add(staff.getRepresentativeUrl());
		// Matching counts catch a missing or extra link before the pairwise checks start.
		assertEquals(names.size(), links.size());
		for (int i = 0; i < links.size(); i++) {
			assertTrue(links.get(i) instanceof LinkTextView);
			assertEquals(names.get(i), links.get(i).getText().toString());
			assertTrue(links.get(i).performClick());
			device.run(50);
			// The count i + 1 fails if a click opened nothing or opened more than one page.
			assertEquals(i + 1, device.others.size());
			assertEquals(Intent.ACTION_VIEW, device.others.get(i).getAction());
			assertEquals(urls.get(i), device.others.get(i).getDataString());
		}

		// The portrait is the picture cut round: kept inside the circle, clear outside it.
		ImageView portrait = about.findViewById(R.id.imageview_representative);
		Bitmap round = ((BitmapDrawable) portrait.getDrawable()).getBitmap();
		Bitmap picture = BitmapFactory.decodeResource(about.getResources(), R.drawable.sydalio);
		int w = round.getWidth(), h = round.getHeight();
		// Compares the sizes as one string, so a failure shows both dimensions.
		assertEquals(picture.getWidth() + "x" + picture.getHeight(), w + "x" + h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Measures the distance from the pixel's centre, hence the 0.5, to the image
				// centre, taking half the width as the circle's radius.
				double r = Math.hypot(x + 0.5 - w / 2.0, y + 0.5 - h / 2.0);
				// Skips a two-pixel band around the edge, where antialiased pixels are partly
				// covered: with w = 100, pixels nearer than 49 must match and those beyond 51 must
				// be clear.
				if (r < w / 2.0 - 1) {
					assertEquals(picture.getPixel(x, y), round.getPixel(x, y));
				} else if (r > w / 2.0 + 1) {
					assertEquals(0, Color.alpha(round.getPixel(x, y)));
				}
			}
		}

		// The hidden clue shows on a long press on the portrait and goes on a tap.
		View clue = about.findViewById(R.id.imageview_gods_eye_clue);
		assertEquals(View.GONE, clue.getVisibility());
		portrait.performLongClick();
		assertEquals(View.VISIBLE, clue.getVisibility());
		clue.performClick();
		assertEquals(View.GONE, clue.getVisibility());

		// Close finishes the screen with RESULT_OK, and the device closes it.
		about.findViewById(R.id.button_close).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
		// As in the other tests, device.run returns the screen then in front; null means none is
		// left once About has finished.
		assertEquals(null, device.run(100));
	}
}
