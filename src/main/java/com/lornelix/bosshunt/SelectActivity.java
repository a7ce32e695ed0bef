/*
 * Runs the character-selection screen. Tapping one of three portraits (index 0, 1, 2) moves a
 * blinking arrow above it, shows that character's stats and adds the index to a hidden tap
 * sequence that reveals a stage spinner. The start button, a spinner pick and the saved-game line
 * all go through openMain, which one second later launches MainActivity with the gender, stage
 * number and seek-bar difficulty. loadingFlag is shared by openMain and the settings and about
 * links, so no second action starts while one is pending. onActivityResult clears it when settings
 * or about returns. Portrait 0 stays locked until the game is completed.
 */
package com.lornelix.bosshunt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydalio.lib.AnimationImageView;
import com.sydalio.lib.DeprecatedValue;
import com.sydalio.lib.DisplayRatio;
import com.sydalio.lib.LinkTextView;
import com.sydalio.lib.ResourceIdByName;
import com.sydalio.lib.ScreenLight;
import com.sydalio.lib.SoundManager;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SelectActivity extends Activity {

	private UserStatus US;
	private ResourceIdByName RI;

	private SoundManager soundManager;
	private AnimationImageView animationImageView;

	/**
	 * Starts at 2, the same portrait that onWindowFocusChanged selects first.
	 */
	private int currentGender = 2;
	/**
	 * Portrait view ids indexed by gender 0, 1 and 2; the string arrays in changeGender and
	 * getPlayerName use the same order.
	 */
	private final int[] selectImageResourceIds = new int[] {
			R.id.image_select_rabbit,
			R.id.image_select_boy,
			R.id.image_select_girl
    };

	/**
	 * Stays 0 unless a stage is picked from the hidden spinner; it is passed to MainActivity as
	 * stage_number.
	 */
	private int stageNumber = 0;
	private String secretTrickKey = ""; // gender sequence 2,2,1,0,2,0,1,0 reveals the stage spinner

	/**
	 * True until the first changeGender call, which builds the arrow view and plays no selection
	 * sound.
	 */
	private boolean initialFlag = true;
	private boolean loadingFlag = false;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		soundManager = new SoundManager(this, AppInfo.MINIMUM_MEMORY_SIZE_FOR_SOUND);

		float ratio = DisplayRatio.get(this);
		int windowWidth = DeprecatedValue.displaySize(this).x;
		int contentsViewId = R.layout.activity_select_mini;
		// The full layout needs a width of at least 500 and a ratio above 1.5; a width of 720 with
		// a ratio of 1.5 still gets the mini layout.
		if (windowWidth >= 500 && !(ratio <= 1.5)) {
			contentsViewId = R.layout.activity_select;
		}

		setContentView(contentsViewId);

		ScreenLight.keepOn(this);

		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Spinner entries are the stage numbers 1 to 25.
		for (int i = 1; i <= 25; i++) {
			adapter.add(i);
		}

		Spinner spinner = (Spinner)findViewById(R.id.spinner_stage_number);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// ArrayAdapter item ids equal positions, so position 0 is ignored, including the
				// selection the spinner reports when first laid out; picking stages 2 to 25 opens
				// the game at once.
				if (id > 0) {
					Spinner spinner = (Spinner)parent;
					stageNumber = (Integer)spinner.getSelectedItem();

					openMain();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Hides the spinner again when its selection is cleared.
				Spinner spinner = (Spinner)findViewById(R.id.spinner_stage_number);
				spinner.setVisibility(View.GONE);
			}
		});

		US = new UserStatus(this, UserStatus.GENDER_SELECTION);
		RI = new ResourceIdByName(this);

		ImageView selectImageViewGirl = (ImageView)findViewById(selectImageResourceIds[2]);
		selectImageViewGirl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeGender(2);
			}
		});

		ImageView selectImageViewBoy = (ImageView)findViewById(selectImageResourceIds[1]);
		selectImageViewBoy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeGender(1);
			}
		});

		ImageView selectImageViewRabbit = (ImageView)findViewById(selectImageResourceIds[0]);
		selectImageViewRabbit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeGender(0);
			}
		});
		// Portrait 0 gets its unlocked image only after the game is completed; otherwise it keeps
		// the layout's image.
		if (US.isGameCompleted()) {
			selectImageViewRabbit.setImageResource(UserStatus.getSelectResourceId(0));
		}

		Button startButton = (Button)findViewById(R.id.button_start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMain();
			}
		});

		TextView saveDetailTextView = (TextView)findViewById(R.id.textview_save_detail);

		long saveDate = US.getLong("save_date");

		// A positive save_date means a save exists. Its date and time are shown with the mission
		// number, and tapping the line resumes that save.
		if (saveDate > 0) {

			int saveGender = US.getInt("gender");
			DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);

			String missionString = getString(R.string.selection_mission_number, US.getInt("stage_number"));
			Date date = new Date(saveDate);
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			String saveDataDetailString = dateFormat.format(saveDate) + " " + timeFormat.format(date) + "(" + missionString + ")";

			String genderName = "";
			// Maps the saved gender to the name part of the dash drawables; any other value leaves
			// it empty, giving names such as c_dash_20.
			switch (saveGender) {
			case 0:
				genderName = "rabbit";
				break;

			case 1:
				genderName = "boy";
				break;

			case 2:
				genderName = "girl";
				break;

			default:
				break;
			}

			// This local variable shadows the arrow field of the same name.
			AnimationImageView animationImageView = (AnimationImageView)findViewById(R.id.animationview_save_detail);

			ArrayList<Integer> resourceList = new ArrayList<Integer>();
			// Frames 20, 21, 22, 21 cycle every 200 ms, so the run plays back and forth without a
			// jump from 22 to 20.
			resourceList.add(RI.drawable("c_dash_" + genderName + "20"));
			resourceList.add(RI.drawable("c_dash_" + genderName + "21"));
			resourceList.add(RI.drawable("c_dash_" + genderName + "22"));
			resourceList.add(RI.drawable("c_dash_" + genderName + "21"));

			animationImageView.setInterval(200);
			animationImageView.setArrayImageResources(resourceList);

			SpannableString saveDataDetail = new SpannableString(saveDataDetailString);
			saveDataDetail.setSpan(new StyleSpan(Typeface.BOLD), 0, saveDataDetail.length(), 0);
			saveDataDetail.setSpan(new UnderlineSpan(), 0, saveDataDetail.length(), 0);
			saveDetailTextView.setText(saveDataDetail);

			saveDetailTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends UserStatus.GENDER_SAVE instead of a portrait index; openMain passes it
					// on as the gender extra.
					currentGender = UserStatus.GENDER_SAVE;
					openMain();
				}
			});

		} else {

			saveDetailTextView.setText(getString(R.string.selection_not_found));

		}

		LinkTextView settingsLinkTextView = (LinkTextView)findViewById(R.id.linktextview_settings);
		settingsLinkTextView.setText(getString(R.string.selection_settings));
		settingsLinkTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the guard with openMain; onActivityResult resets it and hides the overlay
				// when the settings screen returns.
				if (!loadingFlag) {
					LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.loading);
					loadingLayout.setVisibility(View.VISIBLE);
					loadingFlag = true;
					Intent intent = new Intent(SelectActivity.this, SettingsActivity.class);
					startActivityForResult(intent, 100);
				}
			}
		});

		LinkTextView aboutLinkTextView = (LinkTextView)findViewById(R.id.linktextview_about);
		aboutLinkTextView.setText(getString(R.string.selection_about));
		aboutLinkTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loadingFlag) {
					LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.loading);
					loadingLayout.setVisibility(View.VISIBLE);
					loadingFlag = true;
					Intent intent = new Intent(SelectActivity.this, AboutActivity.class);
					// onActivityResult handles request codes 100 and 200 the same way.
					startActivityForResult(intent, 200);
				}
			}
		});
	}

	/**
	 * Moves the arrow over the given portrait, fills in its stats and appends the index to
	 * secretTrickKey. The views must already be laid out, since it reads their width and screen
	 * position. gender must be 0 to 2 because it indexes the id and string arrays.
	 */
	private void changeGender(int gender) {
		ImageView selectionImageView = (ImageView)findViewById(selectImageResourceIds[gender]);

		int[] imageLocations = new int[2];
		selectionImageView.getLocationOnScreen(imageLocations);

		// The arrow side is a third of the portrait width; a width of 300 gives a 100-pixel
		// square.
		int arrowLength = selectionImageView.getWidth() / 3;

		// Only on the first call does it build the arrow view, which alternates the scaled arrow
		// with a transparent frame every 400 ms so it blinks, and add it to the layout. Later
		// calls come from taps and play the select sound instead.
		if (initialFlag) {
			animationImageView = new AnimationImageView(this);

			Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.selection_arrow);
			arrowBitmap = Bitmap.createScaledBitmap(arrowBitmap, arrowLength, arrowLength, false);
			Bitmap transparentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.c_transparent);

			ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
			bitmaps.add(arrowBitmap);
			bitmaps.add(transparentBitmap);

			animationImageView.setInterval(400);
			animationImageView.setArrayImageBitmaps(bitmaps);

			animationImageView.setVisibility(View.VISIBLE);
			initialFlag = false;
			RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.relative_layout);
            relativeLayout.addView(animationImageView);

		} else {
			soundManager.playSoundPool(R.raw.se_select);
		}

		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// getLocationOnScreen counts from the top of the screen, so this top offset is subtracted
		// below to turn the screen position into a layout margin.
		int statusBarHeight = rect.top;

		int viewLeft = imageLocations[0];
		int viewTop = imageLocations[1] ;

		int viewWidth = selectionImageView.getWidth();

		int hornTop = viewTop - 15;
		// Puts the arrow's top 15 pixels above the portrait's top, centred horizontally: a
		// portrait at x 100 with width 300 and arrow 100 gives a left of 100 + 150 - 50 = 200.
		int hornLeft = viewLeft + viewWidth / 2 - arrowLength / 2;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(arrowLength, arrowLength);
		params.setMargins(hornLeft, hornTop - statusBarHeight, 0, 0);
		animationImageView.setLayoutParams(params);

		currentGender = gender;

		int initialBulletCounts = UserStatus.getInitialBulletCount(gender);
		int maxBulletCounts = UserStatus.getMaxBulletCount(gender);
		int lockonTime = UserStatus.getLockonTime(gender);
		String[] sighterSizes = new String[] { getString(R.string.selection_sighter_size_big), getString(R.string.selection_sighter_size_midium), getString(R.string.selection_sighter_size_small) };
		String[] favoritePhrases = new String[] { getString(R.string.selection_favorite_phrase_no_no_no), getString(R.string.selection_favorite_phrase_really), getString(R.string.selection_favorite_phrase_great) };
		String playerName = getPlayerName(gender);

		int okVisibility = View.VISIBLE;

		// Portrait 0 stays locked until the game is completed: its name shows as ??? and the start
		// button is hidden; openMain checks the same condition.
		if (gender == 0 && !US.isGameCompleted()) {
			playerName = "???";
			okVisibility = View.GONE;
		}

		Button startButton = (Button)findViewById(R.id.button_start);
		startButton.setVisibility(okVisibility);

		TextView nameTextView = (TextView)findViewById(R.id.selection_name);
		nameTextView.setText(playerName);

		TextView bulletsTextView = (TextView)findViewById(R.id.selection_bullets);
		bulletsTextView.setText(getString(R.string.selection_bullet, initialBulletCounts, maxBulletCounts));

		TextView sighterTextView = (TextView)findViewById(R.id.selection_sighter);
		sighterTextView.setText(getString(R.string.selection_sighter, sighterSizes[gender], lockonTime));

		TextView favoritePhraseTextView = (TextView)findViewById(R.id.selection_favorite_phrase);
		favoritePhraseTextView.setText(getString(R.string.selection_favorite_phrase, favoritePhrases[gender]));

		// The key is never cleared, so only the first eight selections can match. The first is the
		// automatic pick of 2 from onWindowFocusChanged, so the user taps 2, 1, 0, 2, 0, 1, 0
		// after it.
		this.secretTrickKey += gender;
		if (this.secretTrickKey.equals("22102010")) {
			Spinner spinner = (Spinner)findViewById(R.id.spinner_stage_number);
			spinner.setVisibility(View.VISIBLE);

			// Re-selects portrait 2 once the spinner shows; this appends a ninth digit, so the key
			// cannot match again.
			changeGender(2);
		}
	}

	private String getPlayerName(int gender) {
        String[] playerNames = { getString(R.string.name_kits), getString(R.string.name_lano), getString(R.string.name_capi) };
		return playerNames[gender];
	}

	private void openMain() {

		// Proceeds only while loadingFlag is clear and, for gender 0, only after game completion.
		// Difficulty is read now, and the launch comes one second after the shoot sound.
		if (!loadingFlag && (currentGender != 0 || US.isGameCompleted())) {

			LinearLayout loadingLayout = (LinearLayout)findViewById(R.id.loading);
			loadingLayout.setVisibility(View.VISIBLE);

			SeekBar seekBar = (SeekBar)findViewById(R.id.difficulty_seekBar);
			final int difficulty = seekBar.getProgress();

			loadingFlag = true;

			soundManager.playSoundPool(R.raw.se_shoot);

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					Intent intent = new Intent(SelectActivity.this, MainActivity.class);
					intent.putExtra("gender", currentGender);
					intent.putExtra("stage_number", stageNumber);
					intent.putExtra("difficulty", difficulty);

					startActivity(intent);

					finish();
					// loadingFlag stays set, so no further launch follows once the handler is
					// cleared.
					handler = null;

				}
			}, 1000);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Runs here rather than in onCreate because changeGender needs measured views; initialFlag
		// limits it to the first focus change.
		if (initialFlag) {
			changeGender(2);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clears the overlay and the flag for every request code and result.
		LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.loading);
		loadingLayout.setVisibility(View.GONE);
		loadingFlag = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ArrayList<Integer> resourceIds = new ArrayList<Integer>();
		resourceIds.add(R.raw.se_shoot);
		resourceIds.add(R.raw.se_select);

		// The sound pool and music are set up on each resume and ended in onPause, so returning
		// from settings or about sets them up again.
		soundManager.setSoundPool(resourceIds);
		soundManager.setMediaPlayer(R.raw.bgm_selection, true);
		soundManager.playMediaPlayer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		soundManager.endSoundPool();
		soundManager.endMediaPlayer();
	}
}
