/*
 * The device's part of running the app, which Robolectric leaves out: it starts the activity that
 * the package's launch intent names, and each app activity that the running one starts, while it
 * moves Robolectric's clock and lets the app's background work finish.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class Device {

	/** Starts the stand-in servers and the launcher activity. */
	public static Activity launch() throws Exception {
		Servers.start();
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/**
	 * Moves the clock by the given milliseconds in steps of 50, giving background threads real time
	 * between steps, and starts each app activity started meanwhile; returns the newest one started,
	 * or front if none was.
	 */
	public static Activity run(Activity front, long milliseconds) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (long t = 0; t < milliseconds; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
			Intent next = shadowOf(app).peekNextStartedActivity();
			if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
				shadowOf(app).getNextStartedActivity();
				front = start(next);
			}
		}
		return front;
	}
}
