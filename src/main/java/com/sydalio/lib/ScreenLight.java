/*
 * Keeps the screen from turning off while the activity's window shows.
 */
package com.sydalio.lib;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenLight {
	public static void keepOn(Activity a) {
		a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
