/*
 * Shows a failure screen whose picture depends on the "gender" extra and offers two exits, each
 * taking effect one second later through the main-thread handler. The end button restarts the app
 * from its launch activity. The continue button finishes with RESULT_OK and close_mode 1 added to
 * the starting intent. Both paths share loadingFlag, so at most one of the two exits takes effect.
 * The sound manager is set up in onResume and ended in onPause.
 */
package com.lornelix.bosshunt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sydalio.lib.BitmapInSampleSize;
import com.sydalio.lib.DeprecatedValue;
import com.sydalio.lib.ResourceIdByName;
import com.sydalio.lib.ScreenLight;
import com.sydalio.lib.SoundManager;

import java.util.ArrayList;

public class FailActivity extends Activity {

	private Intent intent;
	private SoundManager soundManager;
	private final int CLOSE_MODE_CONTINUE = 1;

	private boolean loadingFlag = false;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fail);

		ScreenLight.keepOn(this);
		soundManager = new SoundManager(this, AppInfo.MINIMUM_MEMORY_SIZE_FOR_SOUND);

		ResourceIdByName RI = new ResourceIdByName(this);

		intent = getIntent();

		// Defaults to 1 when the extra is missing; the value picks the drawable named
		// failed_<gender>, so 2 gives failed_2.
		int gender = intent.getIntExtra("gender", 1);

		Point size = DeprecatedValue.displaySize(this);
		int resourceId = RI.drawable("failed_" + gender);
		BitmapInSampleSize bitmapInSampleSize = new BitmapInSampleSize(this);
		bitmapInSampleSize.setResourceId(resourceId);
		Bitmap bitmap = bitmapInSampleSize.get(size.x, 0);

		ImageView imageFail = (ImageView)findViewById(R.id.image_fail);
		imageFail.setImageBitmap(bitmap);

		ImageView imageEnd = (ImageView)findViewById(R.id.button_end);
		imageEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting loadingFlag here blocks repeated end taps and also turns any later
				// close() call into a no-op, so a pending continue cannot also finish the
				// activity.
				if (!loadingFlag) {
					loadingFlag = true;
					soundManager.playSoundPool(R.raw.se_select);
					doLoading();
					// handler is set to null once a delayed task has run, so a tap arriving after
					// that posts nothing.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {

								// restart the app from its launcher activity
								Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
								// With CLEAR_TOP, if the launch activity is already in the task,
								// the activities above it are closed; finish() then removes this
								// screen as well.
								mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								FailActivity.this.startActivity(mStartActivity);
								finish();
								handler = null;

							}
						},1000);
					}
				}
			}
		});

		ImageView imageContinue = (ImageView)findViewById(R.id.button_continue);
		imageContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This path does not set loadingFlag itself, so each tap posts another delayed
				// close(); close() lets only the first call through.
				soundManager.playSoundPool(R.raw.se_select);
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							close(CLOSE_MODE_CONTINUE);
							handler = null;
						}
					},1000);
				}
			}
		});

	}

	private void doLoading() {
		LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.loading);
		loadingLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Acts only while loadingFlag is clear. It shows the loading overlay and returns the starting
	 * intent itself, so the caller receives the original extras such as gender together with
	 * close_mode.
	 */
	private void close(int closeMode) {
		if (!loadingFlag) {
			loadingFlag = true;

			doLoading();

			Bundle bundle = new Bundle();
			bundle.putInt("close_mode", closeMode);
			intent.putExtras(bundle);

			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ArrayList<Integer> resourceIds = new ArrayList<Integer>();
		resourceIds.add(R.raw.se_select);

		// The pool and music are set up on every resume and ended in onPause, so each visible
		// period gets a fresh pair.
		soundManager.setSoundPool(resourceIds);
		soundManager.setMediaPlayer(R.raw.bgm_failed, true);
		soundManager.playMediaPlayer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		soundManager.endSoundPool();
		soundManager.endMediaPlayer();
	}

}
