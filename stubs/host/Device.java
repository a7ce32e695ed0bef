/*
 * The device's part of running the app, which Robolectric leaves out: it starts the activity that
 * the package's launch intent names and each app activity that a running one starts, keeps them
 * in a stack with their lifecycle, and hands a finished activity's result to the one that started
 * it for a result, while it moves Robolectric's clock and lets the app's background work finish.
 * It also stands in for the phone's gallery, its media provider (MediaProvider) and its
 * accelerometer.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;

public class Device {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ArrayList<Entry> stack = new ArrayList<>();
	/** Intents for other apps (a browser, the store, the gallery), which are not started here. */
	public final ArrayList<Intent> others = new ArrayList<>();
	private final MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	/** Pictures put in the gallery and not yet picked. */
	private final ArrayDeque<Uri> gallery = new ArrayDeque<>();

	/** A device's clock reads today's date; Robolectric's starts at 1970. A phone has an accelerometer. */
	public Device() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** Puts a picture file in the phone's gallery, for the next pick an app asks the gallery for. */
	public void putInGallery(File picture) {
		gallery.add(media.add(picture));
	}

	private static class Entry {
		ActivityController<? extends Activity> controller;
		Entry caller;
		int requestCode;
		boolean stopped;
	}

	/** Starts the stand-in servers and the launcher activity. */
	public Activity launch() throws Exception {
		Servers.start();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity the intent names on top of the stack, as if the front one started it. */
	public Activity start(Intent intent) throws Exception {
		return start(new ShadowActivity.IntentForResult(intent, -1), null);
	}

	public Activity front() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/**
	 * Moves the clock by the given milliseconds in steps of 50, giving background threads real time
	 * between steps; starts each app activity started meanwhile and closes each finished one.
	 * Returns the activity in front.
	 */
	public Activity run(long milliseconds) throws Exception {
		for (long t = 0; t < milliseconds; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
			ShadowActivity.IntentForResult next = stack.isEmpty() || shadowOf(app).peekNextStartedActivity() == null ? null
					: shadowOf(front()).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null
					&& app.getPackageName().equals(next.intent.getComponent().getPackageName())) {
				start(next, stack.isEmpty() ? null : stack.get(stack.size() - 1));
			} else if (next != null) {
				others.add(next.intent);
				Intent request = next.intent.getParcelableExtra(Intent.EXTRA_INTENT);
				if (next.requestCode >= 0 && Intent.ACTION_GET_CONTENT.equals((request != null ? request : next.intent).getAction())) {
					pick(stack.get(stack.size() - 1), next.requestCode);
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().isFinishing()) {
					close(stack.remove(i), i == stack.size());
				}
			}
		}
		return front();
	}

	/** Closes every activity, the front one first, as when the app's task is removed. */
	public void shutDown() {
		while (!stack.isEmpty()) {
			Entry entry = stack.remove(stack.size() - 1);
			if (!entry.stopped) {
				entry.controller.pause().stop();
			}
			entry.controller.destroy();
		}
	}

	private Activity start(ShadowActivity.IntentForResult next, Entry caller) throws Exception {
		boolean callerStops = caller != null && !caller.stopped && !caller.controller.get().isFinishing();
		if (callerStops) {
			caller.controller.pause();
		}
		Entry entry = new Entry();
		entry.caller = caller;
		entry.requestCode = next.requestCode;
		Class<? extends Activity> activityClass = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
		// A device gives the shown activity's window the focus (onWindowFocusChanged).
		entry.controller = Robolectric.buildActivity(activityClass, next.intent).setup().windowFocusChanged(true);
		if (callerStops) {
			caller.controller.stop();
			caller.stopped = true;
		}
		stack.add(entry);
		return entry.controller.get();
	}

	/**
	 * The gallery, shown over the caller, answers with the first picture waiting in it; with none,
	 * the user backs out of it.
	 */
	private void pick(Entry caller, int requestCode) {
		Uri picture = gallery.poll();
		caller.controller.pause().stop().restart();
		shadowOf(caller.controller.get()).callOnActivityResult(requestCode,
				picture != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picture != null ? new Intent().setData(picture) : null);
		caller.controller.resume().windowFocusChanged(true);
	}

	private void close(Entry entry, boolean wasFront) {
		Activity activity = entry.controller.get();
		Entry caller = stack.contains(entry.caller) ? entry.caller : null;
		boolean callerReturns = wasFront && caller != null && caller == stack.get(stack.size() - 1) && caller.stopped;
		if (!entry.stopped) {
			entry.controller.pause().stop();
		}
		if (callerReturns) {
			caller.controller.restart();
			caller.stopped = false;
		}
		if (caller != null && entry.requestCode >= 0) {
			shadowOf(caller.controller.get()).callOnActivityResult(entry.requestCode,
					shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
		if (callerReturns) {
			caller.controller.resume().windowFocusChanged(true);
		}
		entry.controller.destroy();
	}
}
