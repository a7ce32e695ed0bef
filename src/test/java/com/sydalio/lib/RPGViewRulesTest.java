/*
 * Checks RPGView's movement rules on a 5 by 5 map. The view draws on its own thread in real time,
 * while the tests move Robolectric's clock through Device.run. runUntil and settle keep the two in
 * step by polling the view's private lastDrawTime field. The tip helper builds each tip, and adds
 * the moving ones at once. Blocking tips are returned unadded, so their crossings can be set
 * before addTip, and they are all given layer 100.
 */
package com.sydalio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Pair;
import android.view.ViewGroup;

import com.lornelix.bosshunt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Device;

/** RPGView's map rules, on its own drawing thread: how tips step, and which sides let them in. */
@RunWith(RobolectricTestRunner.class)
public class RPGViewRulesTest {
	private final Device device = new Device();
	private RPGView view;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new RPGView(activity, false, true);
		view.setColumnCount(5);
		view.setRowCount(5);
		// A size is set because the surface holder reports surfaceCreated only once the view is
		// laid out wider and taller than zero.
		activity.setContentView(view, new ViewGroup.LayoutParams(500, 500));
	}

	@After
	public void tearDown() {
		view.end();
	}

	@Test
	public void stepsEnterOnlyThroughOpenSidesAndStayOnTheMap() throws Exception {
		// The wall at 1,0 is closed on its left side only.
		RPGView.RPGViewTip wall = tip("wall", "1,0", 0);
		wall.setCrossings(true, true, true, false);
		view.addTip(wall);
		tip("fromLeft", "0,0", 100);
		tip("fromBelow", "1,1", 100);
		tip("atEdge", "4,4", 100);
		tip("leaving", "4,3", 100).setOutofScreenFlag(true);
		RPGView.RPGViewTip closed = tip("closed", "3,2", 0);
		closed.setCrossings(false, false, false, false);
		view.addTip(closed);
		tip("free", "2,2", 100).setMoveFreeFlag(true);
		tip("stopped", "0,4", 100).setStopFlag(true);
		// Lets the view draw the added tips before any move is asked for.
		settle(100);
		view.moveTipRight("fromLeft");
		view.moveTipUp("fromBelow");
		view.moveTipRight("atEdge");
		view.moveTipRight("leaving");
		view.moveTipRight("free");
		view.moveTipUp("stopped");
		settle(400);
		// fromLeft would enter the wall through its closed left side, so it stays put.
		assertAt("fromLeft", 0, 0);
		// fromBelow comes in through the wall's open bottom and ends up sharing cell 1,0 with it.
		assertAt("fromBelow", 1, 0);
		// Column 4 is the last of five, so a step right from 4,4 is refused.
		assertAt("atEdge", 4, 4);
		// With the out-of-screen flag set, leaving may step to column 5, off the map.
		assertAt("leaving", 5, 3);
		// With the move-free flag set, free enters cell 3,2 even though the tip there has every
		// side closed.
		assertAt("free", 3, 2);
		// The stop flag keeps the tip from moving at all.
		assertAt("stopped", 0, 4);
		assertTrue(names(new Point(1, 0)).containsAll(Arrays.asList("wall", "fromBelow")));

		// A cleared tip no longer blocks its cell.
		view.clearTip("fromBelow");
		view.clearTip("wall");
		settle(100);
		assertFalse(names(new Point(1, 0)).contains("wall"));
		view.moveTipRight("fromLeft");
		settle(400);
		assertAt("fromLeft", 1, 0);
	}

	@Test
	public void aTipWalksItsPointsInOrderListedInBothCellsOnTheWay() throws Exception {
		// Speed 1000 makes each step last long enough for the walker to be caught midway further
		// down.
		RPGView.RPGViewTip walker = tip("walker", "0,0", 1000);
		// Asked for its next point at each cell it reaches; the last time there is none.
		List<Point> reached = new ArrayList<>();
		walker.setEveryMovePointsCallback(new RPGView.RPGViewTipCallback() {
			@Override
			public void result(RPGView.RPGViewTip tip) {
				// Copied so that the list keeps the cell reached at call time, even if the tip
				// later changes the same Point object.
				reached.add(new Point(tip.getDeparturePoint()));
			}
		});
		walker.setMovePoints(new ArrayList<>(Arrays.asList(new Point(1, 0), new Point(1, 1), new Point(2, 1))));
		int[] arrivals = new int[1];
		view.addTipArrivalPointCallback(new RPGView.RPGViewTipCallback() {
			@Override
			public void result(RPGView.RPGViewTip tip) {
				arrivals[0]++;
			}
		}, new Point(1, 1));

		assertTrue(runUntil(() -> walker.isMoving()));
		// On the way, the walker is listed in the cell it left and the one it enters, and drawn between.
		assertEquals(new Point(0, 0), walker.getDeparturePoint());
		assertEquals(new Point(1, 0), walker.getArrivalPoint());
		assertTrue(names(new Point(0, 0)).contains("walker") && names(new Point(1, 0)).contains("walker"));
		assertTrue(runUntil(() -> walker.getCurrentRectF().left > 0));
		// Midway through the step, the drawn left edge lies between the two cells, that is, more
		// than 0 and less than one tip length.
		assertTrue(walker.getCurrentRectF().left < view.getTipLength());

		// Four calls means three for the listed points and a last call when none are left.
		assertTrue(runUntil(() -> reached.size() == 4));
		assertAt("walker", 2, 1);
		assertEquals(Arrays.asList(new Point(0, 0), new Point(1, 0), new Point(1, 1), new Point(2, 1)), reached);
		assertEquals(1, arrivals[0]);
		assertFalse(names(new Point(1, 0)).contains("walker"));
		// Another 1500 ms brings no further step or callback once the points have run out.
		settle(1500);
		assertAt("walker", 2, 1);
		assertEquals(4, reached.size());
	}

	@Test
	public void aTipTurningToADirectionWithoutImagesStillWalks() throws Exception {
		// Its one image faces down, animated by a pattern.
		RPGView.RPGViewTip climber = tip("climber", "2,2", 100);
		climber.getTipImage().setImagePattern("0");
		climber.setMovePoints(new ArrayList<>(Arrays.asList(new Point(2, 1))));
		// The climber moves up to 2,1 and stops, even though it has only a downward-facing image.
		assertTrue(runUntil(() -> !climber.isMoving() && climber.getDeparturePoint().equals(new Point(2, 1))));
	}

	@Test
	public void aTextAtOnePositionEndsOnceAfterItsFirstFrame() throws Exception {
		int[] ends = new int[1];
		RPGView.RPGViewDrawText text = new RPGView.RPGViewDrawText("note");
		text.setText("Hi");
		text.setPaint(new Paint());
		text.setPointRatios(new Pair<>(0f, 0f));
		text.setCallback(new RPGView.RPGViewDrawTextCallback() {
			@Override
			public void result(RPGView.RPGViewDrawText drawText) {
				ends[0]++;
			}
		});
		view.addDrawText(text);
		settle(200);
		// Frames keep being drawn for 200 ms, but the callback of a text with one position still
		// runs only once.
		assertEquals(1, ends[0]);
	}

	private RPGView.RPGViewTip tip(String name, String cell, int speed) {
		RPGView.RPGViewTipImage image = new RPGView.RPGViewTipImage();
		image.addResourceId(R.drawable.m_base0);
		RPGView.RPGViewTip tip = new RPGView.RPGViewTip(name);
		tip.setTipImage(image);
		tip.setMatrixPattern(cell);
		tip.setMoveSpeed(speed);
		tip.setLayerNumber(speed == 0 ? 100 : 200);
		// Tips with speed 0 are left for the caller to add, after setting their crossings.
		if (speed > 0) {
			view.addTip(tip);
		}
		return tip;
	}

	private void assertAt(String name, int x, int y) {
		RPGView.RPGViewTip tip = view.getTip(name);
		assertEquals(name, new Point(x, y), tip.getDeparturePoint());
		// Checking both points makes sure the tip is resting in the cell and not midway through a
		// step.
		assertEquals(name, new Point(x, y), tip.getArrivalPoint());
	}

	private List<String> names(Point cell) {
		List<String> names = new ArrayList<>();
		for (RPGView.RPGViewTip tip : view.getTipsUsingPoint(cell)) {
			names.add(tip.getName());
		}
		return names;
	}

	/** Moves the clock until the view has drawn a frame the given milliseconds from now. */
	private void settle(long milliseconds) throws Exception {
		// settle passes only once a frame has been drawn at or after the target uptime.
		Field last = RPGView.class.getDeclaredField("lastDrawTime");
		last.setAccessible(true);
		long until = SystemClock.uptimeMillis() + milliseconds;
		assertTrue(runUntil(() -> {
			try {
				return (Long) last.get(view) >= until;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}));
	}

	private boolean runUntil(BooleanSupplier condition) throws Exception {
		Field last = RPGView.class.getDeclaredField("lastDrawTime");
		last.setAccessible(true);
		// Simulates at most 10000 ms, in 200 steps of 50 ms, and stops early once the condition
		// holds.
		for (int t = 0; t < 10000 && !condition.getAsBoolean(); t += 50) {
			device.run(50);
			// The view draws on its own thread in real time; each moment gets its frame.
			for (int wait = 0; wait < 1000 && (Long) last.get(view) < SystemClock.uptimeMillis(); wait++) {
				Thread.sleep(2);
			}
		}
		return condition.getAsBoolean();
	}
}
