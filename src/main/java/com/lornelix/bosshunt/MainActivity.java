/*
 * Runs one stage of a touch shooting game drawn on an RPGView. onCreate picks a layout and reads
 * gender, difficulty and stage number from the intent. init then builds the view, stage, wind and
 * sound, and openCommand shows a briefing panel whose start button leads through closeCommand to
 * start. During play a regular calls doTimer each tick, which counts the timer down and runs the
 * stage's enemy-type effects. The touch handlers switch between search and lock-on, and shoot
 * resolves each shot against the tips in the cell it lands on. Killing every enemy leads through
 * openEscape to a tap-to-flee sequence that ends in openCongrats, or in doEnding for the final
 * rocket escape; running out of time or bullets, or other stage traps, lead to openFail. Both
 * result screens come back through onActivityResult, which either finishes the activity or runs
 * init and openCommand again, so per-stage state must be reset there.
 */
package com.lornelix.bosshunt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.sydalio.lib.BitmapInSampleSize;
import com.sydalio.lib.CoodinateInRange;
import com.sydalio.lib.CoordinatesOnCircle;
import com.sydalio.lib.DeprecatedValue;
import com.sydalio.lib.DisplayRatio;
import com.sydalio.lib.LocaleDefault;
import com.sydalio.lib.RPGView;
import com.sydalio.lib.RPGView.RPGViewDrawColor;
import com.sydalio.lib.RPGView.RPGViewDrawColorCallback;
import com.sydalio.lib.RPGView.RPGViewDrawPath;
import com.sydalio.lib.RPGView.RPGViewDrawText;
import com.sydalio.lib.RPGView.RPGViewDrawTextCallback;
import com.sydalio.lib.RPGView.RPGViewExtraTip;
import com.sydalio.lib.RPGView.RPGViewImageCallback;
import com.sydalio.lib.RPGView.RPGViewRegular;
import com.sydalio.lib.RPGView.RPGViewRegularCallback;
import com.sydalio.lib.RPGView.RPGViewSurface;
import com.sydalio.lib.RPGView.RPGViewTip;
import com.sydalio.lib.RPGView.RPGViewTipCallback;
import com.sydalio.lib.RPGView.RPGViewTipImage;
import com.sydalio.lib.RandomNumber;
import com.sydalio.lib.ResourceIdByName;
import com.sydalio.lib.ScreenLight;
import com.sydalio.lib.SoundManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * This is the game activity. It drives stage tricks, effects and the ending sequence on an
 * RPGView, and it plays sounds through one SoundManager.
 *
 * Every overlay is registered under a string tag and removed by that same tag, so the tags in each
 * display and clear pair must stay identical.
 */
public class MainActivity extends Activity {

	/*
	 * Definition
	 */
	private final int ACTIVITY_FAIL = 100;
	/**
	 * Request codes given to startActivityForResult for the fail and congrats screens.
	 * onActivityResult switches on them, so the two values must stay different.
	 */
	private final int ACTIVITY_CONGRATS = 200;

	// Layer Number
	public static final int LAYER_MAP_TIP = 100;
	/**
	 * Layer numbers passed to setLayerNumber. Other code also uses raw numbers between these, such
	 * as 599, 600, 601 and 605 for escape overlays and 1101 for tutorial text. Renumbering a
	 * constant here changes its order relative to those literals.
	 */
	public static final int LAYER_CHARACTER_TIP = 200;
	public static final int LAYER_EXTRA_TIP = 300;
	public static final int LAYER_MAP_OVER_TIP = 400;
	public static final int LAYER_FLYING_TIP = 500;
	public static final int LAYER_SHOT_POINT = 600;
	public static final int LAYER_INFORMATION = 700;
	public static final int LAYER_RIFLE_LOCKON = 800;
	public static final int LAYER_SHOT_LIGHT = 900;
	public static final int LAYER_IMAGE_ACTION = 1000;
	public static final int LAYER_TUTORIAL = 1100;

	/**
	 * Tag of the floating +N or -N text. clearTimer removes it through this constant, while
	 * addTimerLeft and the end-roll callback spell out the same literal, so all three must stay
	 * identical.
	 */
	private static final String ADD_TIMER_TEXT = "add_timer_text";

    /**
     * Used only when a shot triggers nothing at all. Hitting a bystander costs a fixed 15 seconds
     * instead.
     */
    private static final int SHOOT_MISTAKE_MINUS = 5; // 外しのマイナス秒数

	/*
	 * Parameter (Instance)
	 */
	private RPGView RPGView;										// Screen View
	private Intent intent;											// Passed Intent
	private TipImage TI;											// Tip Image Manager
	private ResourceIdByName RI;									// Custom Res ID Getter
	private UserStatus US;											// Game Data Manager
	private SensorManager sensorManager;							// Sensor
	private AudioRecord audioRecord;								// Audio Recorder
	private int bufferSize;											// Audio Buffer Size
	private Stage stage;											// Info by Data Config
	private ScanPicture scanPicture;								// ScanPicture
	private SoundManager soundManager;								// Music/SE Playback
	private Paint reticulePaint;									// Reticule(Paint)
	private ImageView imageFire;									// Fire Button
	private String[] enemyNames;									// Enemy Names
	private String[] characterNames;								// Character Names
	private float sighterScale;										// Sighter Scale
	private int sighterLevel;										// Sighter Level
	private int bulletCount;										// Ammo Count
	/**
	 * Number of bullets the escape regular has fired. Each bullet is tagged escape_bullet_surface_
	 * plus the regular's call number, and the collision regular scans tags 0 up to this count.
	 * init does not reset it.
	 */
	private int escapeBulletCount;
	/**
	 * True while a normal shot is being resolved. While it is set, shoot does nothing beyond
	 * returning to search mode, and the lock-on button is ignored. It is cleared by the action
	 * image callback, by a special event, or at once on the meteor path. doLockonTimer also reads
	 * it when a lock-on runs out.
	 */
	private boolean shootingFlag;									// Shoot Flag
	/**
	 * Set when a shot jams. While set, drags add to jamDistances instead of moving the reticle,
	 * and the lock-on button is ignored until enough rubbing clears it.
	 */
	private boolean jammingFlag;									// Jam Flag
	/**
	 * Wall-clock time of the last jam roll. isJammingBullet rolls again only after 15 seconds have
	 * passed, whether or not the last roll jammed.
	 */
	private long lastJammingTime;
	private int shotCount;											// Total Shot Count
	private int misshotCount;										// Total Miss Shot Count
	private int comboCount;											// Combo Count
	private boolean lockonFlag;										// Lock-on Flag
	/**
	 * Seconds left in the current lock-on. It is set to -1 when switchMode leaves lock-on; the
	 * countdown treats that as cancelled, and treats 0 as expired.
	 */
	private int lockonTimeLeft;										// Lock-on Time Left
	private int miracleShotCount;									// Miracle Shot Count
	/**
	 * Escape taps counted so far. The tap button moves when this is 0, 3, 6 and so on, which is
	 * the first tap and then every third tap after it.
	 */
	private int tapCount;											// Repeat Count on Escape
	/**
	 * Seconds shown on the stage timer. It is kept at 99 or less by addTimerLeft and displayTimer
	 * but is not held above zero. doTimer fails the stage once it reaches 0 or below.
	 */
	private int timerLeft;											// Timer Number
	/**
	 * Game ticks elapsed this stage, one per doTimer call. It sets the congrats bullet reward, is
	 * added to total_time, and gates time-based events such as the phone call and the shark
	 * reflection.
	 */
	private int timerAddition;										// Timer Addition Time
	/**
	 * Stops doEarthquake from starting again until the regular_earthquake callback clears it.
	 */
	private boolean doingEarthquake;								// Do-Earthquake Flag
	/**
	 * Enemies killed this stage. Every stage-clear check compares it with stage.getEnemyCount(),
	 * so it must rise exactly once per enemy.
	 */
	private int enemyDeadCount;										// Enemy Dead Count
	private ArrayList<String> enemyDeadNames = new ArrayList<String>();
																	// Enemy Dead Character Names
	private ArrayList<String> characterDeadNames = new ArrayList<String>();
																	// Character Dead Names
	private boolean endingDoneFlag;									// Ending-Done Flag
	private boolean failFlag;										// Game over flag
	private boolean congratsFlag;									// Congrats Flag
	/**
	 * Volatile because the microphone thread started by doBlow reads it to stop. openEscape sets
	 * it and init clears it.
	 */
	private volatile boolean escapeFlag;							// Escape Flag
	private RPGView.RPGViewRegular escapeRegular;					// Escape Regular
	private RPGView.RPGViewRegular meteorRegular;					// Meteor Regular
	/**
	 * Direction of the next doMoveFire push: 0 up, 1 right, 2 down, 3 left. init restores the
	 * start value of 2.
	 */
	private int moveFireDirection = 2;								// Move Fire Direction
	/**
	 * Toggled every 300 ms while the information icon blinks on an initial open.
	 */
	private boolean initOpenImageBlinkFlag = false;					// Init-Open-Image Blink Flag
	/**
	 * Reticle center in canvas pixels. It is null until displaySighter centers it. Bird flights
	 * and the invisible-enemy jumps only run while it is non-null.
	 */
	private PointF lockonPointF;									// Reticule Point
	/**
	 * Blocks repeated taps on the start button until closeCommand clears it.
	 */
	private boolean loadingFlag;									// Loading Flag
	private ArrayList<String> endrollMessages = new ArrayList<String>();
																	// Endroll Message
	private int endrollMessageNumber;								// Endroll Message Number
	/**
	 * Cannon tip numbers that may still be in flight. x is the number of the latest tip to land,
	 * and y the latest launched. (-1, -1) means no cannon has been launched yet.
	 */
	private Point cannonRange = new Point(-1, -1);					// Cannon Range
	/**
	 * Serial number for cannon_surface_ tags, so each falling burn image gets its own tag.
	 */
	private int cannonDownCount;									// Cannon Down Count	
	/**
	 * Shots that hit the prison hole tile. The bell sounds on hits 1 and 2, and the jailbreak
	 * starts on hit 3.
	 */
	private int prisonHoleHitCount;									// Prison Hole Hit Count	
	/**
	 * Phoenixes hatched from eggs. At 0, addPhoenix gives the new phoenix a scripted loop; above
	 * 0, it roams at random.
	 */
	private int phoenixCount;										// Phoenix Count	
	/**
	 * Created with the activity, so its runnables run on the activity's main thread.
	 */
	private Handler handler = new Handler();						// Handler
	/**
	 * Time of the last reticle redraw during a drag, used to limit redraws to one every 42 ms.
	 */
	private long lastReticuleMoveTime = 0;							// Last Reticule Move Time(SystemTime)
	private Runnable initialOpenRunnable;							// Init-OpenRunnnable
	private Runnable timerRunnable;									// Timer Runnable
	private Runnable blowRunnable;									// Blow Runnable
	private Path sighterPath;										// Sighter Path
	/**
	 * Loop condition of the microphone thread. Volatile because endStage and endApp clear it from
	 * the main thread.
	 */
	private volatile boolean blowSensoringFlag;						// Blow Senso flag
	/**
	 * Prevents a second pants image while one is flying. It is set on the microphone thread and
	 * cleared by the surface callback.
	 */
	private volatile boolean blowingFlag;
	/**
	 * Whether the tutorial overlay is showing. openTutorial flips it on every call.
	 */
	private boolean tutorialFlag;									// Tutorial flag
	/**
	 * Set once the fake sea reflection has been placed, so doTimer adds it only one time.
	 */
	private boolean sharkFlag;										// Shark Flag
	/**
	 * Whether the sun stage's dark cloud overlay is showing. doTimer flips it every fifth second.
	 */
	private boolean sunCloudFlag = true;							// Sun/Cloud Flag
	/**
	 * Built in init with the maximum strength from getMaxWindStrength. It supplies the aim offset
	 * in shoot and the sign shown on screen.
	 */
	private Wind wind;												// Wind
	
	/**
	 * Countdown tick of the current lock-on. It is non-null while a countdown is running, which is
	 * how doLockonTimer avoids starting a second one.
	 */
	private Runnable lockonRunnable;
	/**
	 * Blinks the wipeout text on the briefing panel, reposting itself every 300 ms.
	 */
	private Runnable wipeoutRunnable;
	
	/**
	 * Number of shots that have already sped up every tip. Once it passes 7, shots stop doing so.
	 */
	private int addSpeedCount;
	/**
	 * Shots that hit the secret station cell. The reward is given only when this reaches exactly
	 * 7.
	 */
	private int stationSecretTrickHitCount;
	/**
	 * Shots that hit the secret attic cell. The photo appears only when this reaches exactly 10.
	 */
	private int atticSecretTrickHitCount;

	
	/**
	 * Number of briefing ticks. setWindText changes the wind on the first tick and on every
	 * multiple of 3.
	 */
	private int windTimer;
	
	// Jam Distances
	private float jamDistances;
	
	/**
	 * Makes the ringtone event for enemy type 13 happen once per stage. init clears it.
	 */
	private boolean mobileCallFlag;

	// Accelerometer: a sharp shake on an earthquake stage triggers the earthquake
	private final SensorEventListener sensorListener = new SensorEventListener() {

		// Previous accelerometer reading on each axis. Both start at 0, so the first reading of a
		// stage is compared against zero.
		float prevX;
		float prevY;
		float prevZ;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && isEarthquake()) {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				// Absolute change on each axis since the last event; max minus min equals
				// Math.abs(x - prevX). For example, a previous value of 2 and a new one of -14
				// give 16, which is over 15 and starts an earthquake.
				float differentX = Math.max(x, prevX) - Math.min(x, prevX);
				float differentY = Math.max(y, prevY) - Math.min(y, prevY);
				float differentZ = Math.max(z, prevZ) - Math.min(z, prevZ);
				int baseValue = 15;
				if (differentX > baseValue || differentY > baseValue || differentZ > baseValue) {
					doEarthquake();
				}
				// The stored values update only for accelerometer events on earthquake stages, and
				// only after the comparison.
				prevX = x;
				prevY = y;
				prevZ = z;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int layoutResourceId;
		// Layout choice: a width under 500 px or a ratio of 1.5 or less picks the mini layout. The
		// tablet branch can then only match ratios above 1.5 and up to 1.6, and anything wider
		// uses the normal layout. For example, width 800 at ratio 1.55 gives the tablet layout,
		// and width 1080 at ratio 1.78 gives the normal one.
		float displayRatio = DisplayRatio.get(this);
		Point displaySize = DeprecatedValue.displaySize(this);
		if (displaySize.x < 500 || displayRatio <= 1.5) {
			// Mini
			layoutResourceId = R.layout.activity_main_mini;
		} else if (displayRatio > 0 && displayRatio <= 1.6) {
			// Tablet
			layoutResourceId = R.layout.activity_main_tablet;
		} else {
			// Normal
			layoutResourceId = R.layout.activity_main;
		}
		setContentView(layoutResourceId);		
		
		ScreenLight.keepOn(this);

		// Get Extra-Data
		intent = getIntent();
		// The defaults 2, 7 and 2 apply when the starting intent has no such extras.
		int gender = intent.getIntExtra("gender", 2);
		int difficulty = intent.getIntExtra("difficulty", 7);
		int stageNumber = intent.getIntExtra("stage_number", 2);
			
		// Initialize UserStatus
		US = new UserStatus(this, gender);
		// A stage number of 0 or below keeps the stage_number already held by US.
		if (stageNumber > 0) {
			US.set("stage_number", stageNumber);
		}
		// Difficulty is written for every gender value except 3.
		if (gender != 3) {
			US.set("difficulty", difficulty);
		}
		
		// AudioRecord
		audioInit();
		
		// Initialize
		init();

		// Open Command
		openCommand();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK closes everything down and finishes the activity,
		// whichever screen returned it.
		if (resultCode != RESULT_OK) {
			endApp();
			finish();
			return;
		}
		
		// RequestCode
		Bundle bundle = null;
		// The extras bundle is read only when result data is present.
		if (data != null) {
			bundle = data.getExtras();
		}
		switch (requestCode) {
		case ACTIVITY_FAIL:
			switch (bundle.getInt("close_mode")) {
			// close_mode 0 from the fail screen quits the game.
			case 0:
				endApp();
				finish();
				break;
			// close_mode 1 continues the game: the continue count rises, the temp_start snapshot
			// is reloaded, and the stage is rebuilt and briefed again. Other close_mode values do
			// nothing.
			case 1:
				// Count up
				US.addInt("total_continue_count", 1);
				// Written under temp_start before that snapshot is loaded, so the reload keeps the
				// new total_continue_count.
				US.saveSpecific("total_continue_count", "temp_start", US.getInt("total_continue_count"));
	
				// Load Temp-Start
				US.load("temp_start");
	
				// Reset
				init();
	
				// Open Command
				openCommand();
				break;
			default:
				break;
			}
			break;
		case ACTIVITY_CONGRATS:
			// After congrats, next_flag false reloads temp_start, which undoes the stage advance
			// and totals applied by openCongrats. True keeps them. Either way the stage is rebuilt
			// and briefed.
			boolean nextFlag = bundle.getBoolean("next_flag");
			if (!nextFlag) {
				// Load Temp-Start
				US.load("temp_start");
			}

			// Reset
			init();

			// Open Command
			openCommand();
			break;
		}
		
	}

	/*
	 * Parts Init/Starter
	 */

	/**
	 * Initialize
	 * 
	 * 
	 */
	@SuppressWarnings("deprecation")
	private void init() {

		// Create Instance
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relative_layout);
		// On a retry init runs again. The old view is refreshed and removed from the layout before
		// a new one is built, so two views never stack.
		if (RPGView != null) {
			RPGView.refresh();
			relativeLayout.removeView(RPGView);
		}
		// Kept unfocusable until start() makes it focusable.
		RPGView = new RPGView(this, false, true);
		RPGView.setFocusable(false);
		TI = new TipImage(this);
		RI = new ResourceIdByName(this); 
		// The wind's maximum is 50 with item 2 and 99 without it.
		wind = new Wind(getMaxWindStrength());
				
		// Sensor
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// The stage receives the sensor manager and the recorder, so audioInit must run before
		// init, as onCreate does.
		stage = new Stage(this, RPGView, TI, US, sensorManager, audioRecord);
		scanPicture = new ScanPicture(this, false);
		soundManager = new SoundManager(this, AppInfo.MINIMUM_MEMORY_SIZE_FOR_SOUND);

		// Enemy names are read once per init and shared by every effect. Several effects re-read
		// the character names instead.
		enemyNames = stage.getEnemyNames();
		characterNames = stage.getCharacterNames();

		// Reticle size, reticle style level and bullet count come from US for this stage. Items 6
		// and 7 later update the sighter level.
		sighterScale = US.getFloat("sighter_scale");
		sighterLevel = US.getInt("sighter_level");
		bulletCount = US.getInt("bullet_count");

		// Save Temp Start
		US.save("temp_start");

		// addBullet(0) re-applies the stored count: it caps it at bullet_max_count, writes it
		// back, and plays the drop-in animation, which ends by drawing the counter.
		addBullet(0);

		// Each stage plays its own background music.
		soundManager.setMediaPlayer(stage.getBGMResourceId(), true);
		soundManager.playMediaPlayer();

		// Has God's Eye?
		if (US.getItemStatus(8) == 1
				&& !stage.getStageName().equals(getString(R.string.place_space))) {
			// Item 8 marks every enemy at the start of the stage, except on the space stage.
			doGodsEye();
		}

		// Stage-specific setup. Only the first matching branch runs, so a stage that matches more
		// than one test gets only the earliest.
		if (stage.isBird()) {
			doBird();
		} else if (isPrison()) {
			// Hole hits restart from zero on every init, including retries.
			prisonHoleHitCount = 0;
		} else if (isPhoenix()) {
			phoenixCount = 0;
			// With the count at 0, addPhoenix gives the phoenix created at (6, 4) its scripted
			// loop.
			addPhoenix(new Point(6, 4));
		} else if (isAncientRuins()) {
			// Ancient ruins need the moving holy light, which doDragonBeam reads, and the magic
			// marks that teleport tips.
			doHolyLight();
			doMagicalTransport();
		} else if (isCannon()) {
			// On a retry, cannon tips numbered in the last recorded range are removed by tag, and
			// the range is reset to none before new cannons start.
			if (cannonRange.x != -1 || cannonRange.y != -1) {
				for (int i = cannonRange.x; i <= cannonRange.y; i++) {
					RPGView.clearTip("cannon_tip_" + i);
				}
				cannonRange.set(-1, -1);
			}
			cannonDownCount = 0;
			// Cannon holes are numbered again from 1.
			doCannon();
		} else if (isInvisible()) {
			doInvisible();
		} else if (isSun()) {
			// Any earlier cloud overlay is removed before a new one is added.
			clearSunCloud();
			doSunCloud();
		} else if (isMoveFire()) {
			// Every try starts pushing the soul downward.
			moveFireDirection = 2;
		}

		// Play Start
		relativeLayout.addView(RPGView, 0, new LinearLayout.LayoutParams(
				DeprecatedValue.layoutMatchParent(), DeprecatedValue.layoutMatchParent()));

		// The item row and the player face are drawn before play starts, so the briefing reveal
		// shows them.
		displayItem();

		displayPlayerFace();

		// Per-stage counters and flags are reset for a new try. timerLeft is set later by
		// openCommand.
		tapCount = 0;
		comboCount = 0;
		miracleShotCount = 0;
		misshotCount = 0;
		shotCount = 0;
		timerAddition = 0;
		enemyDeadCount = 0;
		endingDoneFlag = false;
		failFlag = false;
		mobileCallFlag = false;
		congratsFlag = false;
		escapeFlag = false;
		shootingFlag = false;
		lockonPointF = null;
		
		// Escape-sequence surfaces from a previous run are removed by tag. These tags must match
		// the ones used by openEscape, setRandomTapButtonRatios and displayEscapeMessage.
		String[] surfaceNames = {
				"escape", "escape_tap_surface", "escape_character_image", 
				"text_mission_accomplished_0", "text_mission_accomplished_1",
				"escape_arrow_image"
				};
		for (String surfaceName : surfaceNames) {
			RPGView.clearSurface(surfaceName);
		}
		
		// The reticle is a 3 px stroke in the stage's sighter color.
		int color = stage.getSighterColor();
		reticulePaint = getPaint(color, 0);
		reticulePaint.setStyle(Paint.Style.STROKE);
		reticulePaint.setStrokeWidth(3f);
		
		// Listeners are registered again on every init, which also attaches the drag listener to
		// the new view.
		setController();
		
		// displaySighter is called only to center lockonPointF and build the path. The path is
		// removed at once and the point reset to null, so search mode starts with no reticle.
		displaySighter();
		clearSighter();
		lockonPointF = null;
	}

	/**
	 * Start
	 * 
	 * 
	 */
	private void start() {

		// Set Touchable
		RPGView.setFocusable(true);

		// Start
		RPGView.start();

		// Timer
		RPGView.RPGViewRegular timerRegular = new RPGView.RPGViewRegular("regular_timer");
		// The game timer calls doTimer every 1500 ms, so one timer second lasts 1.5 real seconds.
		// openFail and the escape clear remove it by its tag, regular_timer.
		timerRegular.setDuration(1500);
		timerRegular.setFirstFlag(false);
		RPGView.addRegular(timerRegular, new RPGView.RPGViewRegularCallback() {
			@Override
			public void result(RPGView.RPGViewRegular regular, int calledNumber) {
				doTimer();
			}
		});
		
		// Earthquake
		if (!escapeFlag) {
			// The accelerometer listener is registered only on earthquake stages and only here;
			// endStage unregisters it. Blow stages start the microphone thread instead.
			if (isEarthquake()) {
				Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); 
				sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			} else if (isBlow()) {
				doBlow();
			}
		}
		
		// Wind
		doWind();

		// Initial Open Image
		if (US.isInitialOpen()) {
			// On an initial open the information icon alternates between two images every 300 ms.
			// Any earlier blinker is removed first, and touching the icon stops it.
			handler.removeCallbacks(initialOpenRunnable);
			initialOpenRunnable = new Runnable() {
				@Override
				public void run() {
					int imageResourceId;
					initOpenImageBlinkFlag = !initOpenImageBlinkFlag;
					if (initOpenImageBlinkFlag) {
						imageResourceId = R.drawable.information_blink;
					} else {
						imageResourceId = R.drawable.information;
					}
					ImageView infoImageView = (ImageView) findViewById(R.id.image_information);
					infoImageView.setImageResource(imageResourceId);
					handler.postDelayed(initialOpenRunnable, 300);
				}
			};
			handler.postDelayed(initialOpenRunnable, 300);
		}
	}
	
	/**
	 * Sets up 8 kHz mono 16-bit microphone input using the platform's minimum buffer size. doBlow
	 * sizes its read buffer with the same bufferSize. The recorder is built once in onCreate and
	 * released in endApp.
	 */
	private void audioInit() {
		
		int audioSource = MediaRecorder.AudioSource.MIC;
		int sampleRate = 8000;
		int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);

	}

	/**
	 * Set Controller
	 * 
	 */
	private void setController() {

		// Search Mode
		ImageView imageModeSearch = (ImageView) findViewById(R.id.image_mode_search);
		// The search button always returns to the search HUD, except while fleeing, where
		// switchMode ignores it.
		imageModeSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				switchMode("search");
			}
		});

		// Lock-on Mode
		ImageView imageModeLockon = (ImageView) findViewById(R.id.image_mode_lockon);
		// Lock-on is refused while a shot is resolving or the gun is jammed.
		imageModeLockon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!shootingFlag && !jammingFlag) {
					switchMode("lockon");
				}
			}
		});

		// Fire
		imageFire = (ImageView) findViewById(R.id.image_fire);
		// Fire works only in lock-on mode and shoots at the reticle center.
		imageFire.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (lockonFlag) {
					shoot(lockonPointF);
				}
			}
		});

		// Draging Reticule
		RPGView.setOnTouchListener(new View.OnTouchListener() {

			// Position of the previous event after scaling. Every event, including a press, ends
			// by storing its position, so a drag's delta is always measured from the previous
			// event.
			private float oldX = 0f;
			private float oldY = 0f;

			public boolean onTouch(View v, MotionEvent event) {

				// Raw screen coordinates are multiplied by a gender-dependent factor, so the
				// reticle moves at a different rate than the finger. The escape hit test below
				// uses the unscaled raw values.
				float sighterAcceleration = UserStatus.getSighterAcceleration(US.getInt("gender"));
				float x = event.getRawX() * sighterAcceleration;
				float y = event.getRawY() * sighterAcceleration;

				// (0, 0) means no earlier event, so the very first event gives a zero delta.
				if (oldX == 0f && oldY == 0f) {
					oldX = x;
					oldY = y;
				}

				RPGView.RPGViewSurface surface;

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// Escape taps count only while fleeing and before the escape is cleared. Each
					// early return below still consumes the touch.
					if (escapeFlag && !congratsFlag) {

						// Valid Tap Surface?
						surface = RPGView.getSurface("escape_tap_surface");
						// The tap must land inside the tap button's current rectangle. Without a
						// button or a rectangle, the tap does nothing.
						if (surface == null) {
							return true;
						}
						RectF rectF = surface.getCurrentRectF();
						if (rectF == null) {
							return true;
						}
						CoodinateInRange coordiRange = new CoodinateInRange();
						coordiRange.setCheckXY(event.getRawX(), event.getRawY());
						if (!coordiRange.inRangeRectangle(rectF)) {
							return true;
						}

						Pair<Float, Float> prevPointRatio;
						Pair<Float, Float> nextPointRatio = null;
						final int escapeType = stage.getEscapeType();
						
						// Target Character
						surface = RPGView.getSurface("escape_character_image");
						// The fleeing character is found by its tag. On the final escape this tag
						// holds the rocket.
						if (surface == null) {
							return true;
						}
						// Uses the character's last queued target, or its end ratio if none was
						// queued.
						prevPointRatio = surface.getLastEndRatioXY();
						if (prevPointRatio == null) {
							prevPointRatio = surface.getEndRatioXY();
						}
						// A step is queued only when the surface's ratio index is on its last
						// queued segment. Taps made while it is still moving do not move it
						// further.
						if (surface.getRatioIndex() == surface.getStartRatioXYCount() - 1) {
							// Each counted tap moves the character 0.08 along the escape axis:
							// type 0 down (+y), 1 up (−y), 2 right (+x), 3 left (−x). The other
							// axis is set to 0.
							float ratio = 0.08f;
							switch (escapeType) {
							case 0:
								nextPointRatio = new Pair<Float, Float>(
										0f, prevPointRatio.second + ratio);
								surface.addPointRatios(prevPointRatio, nextPointRatio);
								break;
							case 1:
								nextPointRatio = new Pair<Float, Float>(
										0f, prevPointRatio.second - ratio);
								surface.addPointRatios(prevPointRatio, nextPointRatio);
								break;
							case 2:
								nextPointRatio = new Pair<Float, Float>(
										prevPointRatio.first + ratio, 0f);
								surface.addPointRatios(prevPointRatio, nextPointRatio);
								break;
							case 3:
								nextPointRatio = new Pair<Float, Float>(
										prevPointRatio.first - ratio, 0f);
								surface.addPointRatios(prevPointRatio, nextPointRatio);
								break;
							case 4:
								// The rocket moves diagonally and its step depends on x: 0.02 for
								// x from 0 up to 0.2, 0.01 up to 0.3, 0.007 up to 0.5, and 0.25
								// beyond. From the rocket's start at -0.44 the first test fails
								// because x is negative, so the rocket steps by 0.01 until x
								// reaches 0.
								if (prevPointRatio.first >= 0 && prevPointRatio.first < 0.2) {
									ratio = 0.02f;
								} else if (prevPointRatio.first < 0.3) {
									ratio = 0.01f;
								} else if (prevPointRatio.first < 0.5) {
									ratio = 0.007f;
								} else{
									ratio = 0.25f;
								}
								nextPointRatio = new Pair<Float, Float>(
										prevPointRatio.first + ratio,
										prevPointRatio.second + ratio);

								surface.addPointRatios(prevPointRatio, nextPointRatio);
								// The rocket shrinks as it flies away: x at 0.2 gives scale 0.06,
								// and x at 0.4 gives 0.02.
								if (nextPointRatio.first > 0 && nextPointRatio.second > 0) {
									float imageScale = 0.1f -
											nextPointRatio.first * 0.2f;
									surface.setImageScale(imageScale);
								}
								break;
							}

							// Clear
							if (escapeType < 2 && Math.abs(nextPointRatio.second) > 0.55
								|| escapeType < 4 && Math.abs(nextPointRatio.first) > 0.55
								|| escapeType == 4 && Math.abs(nextPointRatio.first) > 0.45
									&& Math.abs(nextPointRatio.second) > 0.45) {
								// Congrats
								congratsFlag = true;
								// Reached when the clear test passes. Vertical escapes need |y|
								// above 0.55, horizontal ones need |x| above 0.55, and the rocket
								// needs both coordinates above 0.45. For example, type 0 starts at
								// y -0.44 and needs 13 taps of 0.08 to reach 0.6. The timer and
								// both escape regulars then stop, and congrats opens unless the
								// stage has already failed.
								RPGView.clearRegular("regular_timer");
								RPGView.clearRegular("escape_regular");
								RPGView.clearRegular("escape_regular_collision");
								if (!failFlag) {
									openCongrats(escapeType);
								}
							} else {
								// Not cleared yet: a step sound plays, a 50 ms stay at the new
								// point is queued, and a sweat mark appears.
								soundManager.playSoundPool(R.raw.se_escape);
								surface.addPointRatios(nextPointRatio, nextPointRatio, 50);

								// Sweat Mark
								RectF currentRectF = surface.getCurrentRectF();
								// The sweat mark is placed a quarter of the width right of center,
								// on the top edge of the character's rectangle, and converted to
								// view ratios.
								if (currentRectF != null) {
									PointF coordinate = new PointF(currentRectF.centerX() + currentRectF.width() / 4f,
													currentRectF.centerY() - currentRectF.height() / 2f);
									Pair<Float, Float> ratioXY = RPGView.getRatiosUsingCoordinate(coordinate);
									RPGView.RPGViewSurface sweatSurface = new RPGView.RPGViewSurface("escape_sweat_surface");
									sweatSurface.addResourceId(R.drawable.e_upset);
									sweatSurface.addPointRatios(ratioXY, 100);
									sweatSurface.setRepeat(false);
									sweatSurface.setImageScale(0.1f);
									sweatSurface.setLayerNumber(LAYER_INFORMATION);
									RPGView.addSurface(sweatSurface);
								}
							}

							// Reset Button Ratio
							if (tapCount % 3 == 0) {
								// On the first tap and every third after it, the button moves to a
								// new random spot along the same axis.
								setRandomTapButtonRatios(escapeType);
							}
							tapCount++;
						}
					} else if (endingDoneFlag) {
						// Once the ending has finished, any press opens an external store page in
						// the browser. The page is chosen by whether the locale is Japan.
						String adItemUrl;
						Locale locale = LocaleDefault.get(MainActivity.this);
						if (Locale.JAPAN.equals(locale)) {
							adItemUrl = "http://shop.example/myshop/item.html";
						} else {
							adItemUrl = "http://store.example/shop";
						}
						Uri uri = Uri.parse(adItemUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
					break;

				case MotionEvent.ACTION_MOVE:
					// In lock-on, a drag moves the reticle by the scaled finger delta.
					// lockonPointF updates on every event, but the reticle is redrawn at most once
					// every 42 ms, about 24 times a second.
					if (lockonFlag) {

						float newX = lockonPointF.x + (x - oldX);
						float newY = lockonPointF.y + (y - oldY);

						lockonPointF = new PointF(newX, newY);

						long currentTime = System.currentTimeMillis();
						if (currentTime - lastReticuleMoveTime > 42) {
							lastReticuleMoveTime = currentTime;
							displaySighter();
						}
 
					} else if (jammingFlag) {
						// A jam is cleared by rubbing: each move adds twice the scaled distance,
						// and the jam ends above 15000. With a scale factor of 1, that is 7500 px
						// of finger travel.
						jamDistances += (float)Math.sqrt((oldX - x) * (oldX - x)
								+ (oldY - y) * (oldY - y)) * 2f;
						if (jamDistances > 15000f) {
							// Cancel Jammed Mode
							soundManager.playSoundPool(R.raw.se_itemget);
							RPGView.clearSurface("surface_jam");
							RPGView.clearDrawText("text_jam_warning_0");
							RPGView.clearDrawText("text_jam_warning_1");
							jammingFlag = false;
						}
					}
					break;
				}
				// Stored for every action, including ones that return early only for a press, so
				// the next delta starts here.
				oldX = x;
				oldY = y;
				return true;
			}
		});

		// Information Icon
		ImageView infoImageView = (ImageView) findViewById(R.id.image_information);
		// Stops the initial-open blinker for good and resets the icon before toggling the
		// tutorial. Returning false leaves the touch unconsumed.
		infoImageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (US.isInitialOpen()) {
					handler.removeCallbacks(initialOpenRunnable);
					initialOpenRunnable = null;
					((ImageView) findViewById(R.id.image_information))
						.setImageResource(R.drawable.information);							
				}
				openTutorial();
				return false;
			}
		});
	}

	/**
	 * 失敗処理
	 */
	private void openFail() {

		soundManager.playSoundPool(R.raw.se_beat);

		// タップとか無効に
		RPGView.setFocusable(false);

		// Set at once so that an escape tap arriving during the red flash does not also open
		// congrats.
		failFlag = true;

		// 赤フェード
		RPGViewDrawColor drawColor = new RPGViewDrawColor("color_fail");
		drawColor.setColor(Color.RED);
		drawColor.setDuration(350);
		drawColor.setLayerNumber(1100);
		// Teardown happens when the 350 ms red flash ends: the timer and escape regulars stop,
		// this stage's elapsed ticks are added to total_time, the stage ends, and the fail screen
		// opens with the gender.
		drawColor.setCallback(new RPGViewDrawColorCallback() {
			@Override
			public void result(RPGViewDrawColor drawColor) {

				RPGView.clearRegular("regular_timer");

				RPGView.clearRegular("escape_regular");

				US.addInt("total_time", timerAddition);

				// 残りの部分はリトライに引き継ぎ
				US.saveSpecific("total_time", "temp_start",
						US.getInt("total_time"));

				endStage();

				// Dropped so the next stage's lock-on builds a fresh countdown.
				lockonRunnable = null;

				RPGView.end();

				// The shared intent field is reused for the fail screen.
				intent = new Intent(MainActivity.this, FailActivity.class);
				intent.putExtra("gender", US.getInt("gender"));
				startActivityForResult(intent, ACTIVITY_FAIL);
			}
		});

		RPGView.addDrawColor(drawColor);
	}

	/**
	 * 逃げる！
	 */
	private void openEscape() {

		if (escapeFlag) {//すでに逃げ中なら無視
			return;
		}

		// The escape type decides the direction, the images, and whether this is the final rocket
		// escape (type 4).
		int escapeType = stage.getEscapeType();

		// Set before any teardown, so everything that checks escapeFlag stops at once: addBullet's
		// counter redraw, the microphone loop, earthquakes, magic-mark teleports, switchMode and
		// the tutorial.
		escapeFlag = true;

		// The item row, bullet counter and wind are removed, and the wind stops changing.
		clearItem();

		clearBullet();

		RPGView.clearRegular("wind_regular");

		clearWind();

		// 敵の逃げ
		if (escapeType != 4) {

			// Names are read again and every character tip is removed, so only the escape scene
			// remains.
			characterNames = stage.getCharacterNames();

			for (int i = 0; i < characterNames.length; i++) {
				RPGView.clearTip(characterNames[i]);
			}

			// 逃げ描画サーフェス
			RPGView.RPGViewSurface escapeSurface = new RPGViewSurface("escape");

			// プレイヤーキャラ設定
			String genderImageLabel = "";

			// Gender 0, 1 or 2 picks the sprite name. Any other value leaves the name empty.
			switch (US.getInt("gender")) {
			case 0:
				genderImageLabel = "rabbit";
				break;

			case 1:
				genderImageLabel = "boy";
				break;

			case 2:
				genderImageLabel = "girl";
				break;
			}

			// 背景を薄く白くする
			RPGViewDrawColor drawColor = new RPGViewDrawColor(
					"color_escape_background");
			// A translucent white veil at layer 599, directly beneath the escape background at
			// 600.
			drawColor.setColor(Color.argb(150, 255, 255, 255));
			drawColor.setDuration(0);
			drawColor.setLayerNumber(599);
			RPGView.addDrawColor(drawColor);

			// ボタンの表示
			setRandomTapButtonRatios(escapeType);

			// キャラ画像
			RPGView.RPGViewSurface escapeCharacterSurface = new RPGViewSurface(
					"escape_character_image");

			// The character stays on screen after its path ends and is drawn at 700, above the
			// background and the tap button.
			escapeCharacterSurface.setRemain(true);
			escapeCharacterSurface.setChangeDuration(100);
			escapeCharacterSurface.setLayerNumber(700);

			// 逃げる背景グラ
			String[] clearImageResourceIds = new String[] { "clear_clif",
					"clear_clif2", "clear_bridge", "clear_train" };

			// Both are set in every branch below. The arrow points in the direction the player
			// must flee.
			int clearImageResourceId = 0, arrowResourceId = 0;

			Pair<Float, Float> characterStartPointRatios = null;

			// Vertical escapes pick background index 0 or 1, and horizontal ones index 2 or 3.
			if (escapeType < 2) {// 上下に逃げる時

				clearImageResourceId = RI.drawable(clearImageResourceIds[RandomNumber
						.get(0, 1)]);

				// Type 0 starts near the top edge and flees downward.
				if (escapeType == 0) {// 下に

					characterStartPointRatios = new Pair<>(0f, -0.44f);

					arrowResourceId = R.drawable.arrow_down;

				} else {// 1:上に

					characterStartPointRatios = new Pair<>(0f, 0.44f);

					arrowResourceId = R.drawable.arrow_up;
				}

				// Four frames using patterns 0, 1, 2 and 2. Vertical escapes use direction digit
				// 0, so a boy fleeing down uses c_dash_boy00, c_dash_boy01, c_dash_boy02 and
				// c_dash_boy02.
				for (int i = 0; i < 4; i++) {

					int patternNumber = i;

					if (i == 3) {// 3 -> 2
						patternNumber = 2;
					}

					escapeCharacterSurface.addResourceId(RI
							.drawable("c_dash_" + genderImageLabel + "0"
									+ patternNumber));
				}

				escapeCharacterSurface.setImageScale(0.13f);

			} else {// 左右に逃げる時

				clearImageResourceId = RI.drawable(clearImageResourceIds[RandomNumber
						.get(2, 3)]);

				int direction = 0;

				// Direction digit 1 is used for running right and 3 for running left. For example,
				// a girl running right uses c_dash_girl10 through c_dash_girl12, with the last
				// frame repeated.
				if (escapeType == 2) {// 右に

					direction = 1;

					characterStartPointRatios = new Pair<>(-0.44f, -0f);

					arrowResourceId = R.drawable.arrow_right;

				} else {// 3:左に

					direction = 3;

					characterStartPointRatios = new Pair<>(0.44f, -0f);

					arrowResourceId = R.drawable.arrow_left;
				}

				for (int i = 0; i < 4; i++) {

					int patternNumber = i;

					if (i == 3) {// 3 -> 2
						patternNumber = 2;
					}

					escapeCharacterSurface.addResourceId(RI
							.drawable("c_dash_" + genderImageLabel + direction
									+ patternNumber));
				}

				// Horizontal runners are drawn slightly smaller than vertical ones (0.1 against
				// 0.13).
				escapeCharacterSurface.setImageScale(0.1f);
			}

			// A single point with no duration: the character waits here until the first counted
			// tap.
			escapeCharacterSurface.addPointRatios(characterStartPointRatios);

			RPGView.addSurface(escapeCharacterSurface);

			// 逃げ背景設定
			escapeSurface.addResourceId(clearImageResourceId);
			// The background fills the screen at its center, one layer above the veil.
			escapeSurface.addPointRatios(new Pair<Float, Float>(0f, 0f));
			escapeSurface.setImageScale(1f);
			escapeSurface.setRepeat(true);
			escapeSurface.setChangeDuration(10000);
			escapeSurface.setLayerNumber(600);
			escapeSurface.setRecycle(false);
			RPGView.addSurface(escapeSurface);

			// メッセージ表示
			displayEscapeMessage(arrowResourceId, escapeType);

			// 弾発射リピーター
			escapeRegular = new RPGViewRegular("escape_regular");
			// Every 2500 ms a bullet crosses at right angles to the escape direction. Vertical
			// escapes get bullets from the left or right at a random height, and horizontal ones
			// get them from above or below at a random x.
			escapeRegular.setFirstFlag(true);
			escapeRegular.setDuration(2500);
			RPGView.addRegular(escapeRegular, new RPGViewRegularCallback() {
				@Override
				public void result(RPGViewRegular regular, int calledNumber) {

					// 飛んでくる弾サーフェス設定

					// - | +
					float plusMinus = RandomNumber.get(0, 1) == 1 ? 1f : -1f;

					// 位置もランダム
					float randomNumberPosition = RandomNumber.get(0, 44)
							* plusMinus * 0.01f;

					// The offset is RandomNumber.get(0, 44) × ±1 × 0.01, so it ranges from -0.44
					// to 0.44 in steps of 0.01. The side roll picks which edge the bullet comes
					// from.
					int randomNumberSide = RandomNumber.get(0, 1);

					float x1, x2, y1, y2, scale;

					int resourceId;

					// A vertical escape gets horizontal bullets, which are drawn larger than the
					// vertical ones (0.1 against 0.03).
					if (escapeType < 2) {// 左右から

						if (randomNumberSide == 0) {

							x1 = 0.6f;
							x2 = -0.6f;

							resourceId = R.drawable.bullet_mini_left;

						} else {

							x1 = -0.6f;
							x2 = 0.6f;

							resourceId = R.drawable.bullet_mini_right;
						}

						y1 = y2 = randomNumberPosition;

						scale = 0.1f;

					} else {// 上下から

						if (randomNumberSide == 0) {

							y1 = 0.6f;
							y2 = -0.6f;

							resourceId = R.drawable.bullet_mini_up;

						} else {

							y1 = -0.6f;
							y2 = 0.6f;

							resourceId = R.drawable.bullet_mini_down;
						}

						x1 = x2 = randomNumberPosition;

						scale = 0.03f;
					}

					// 速度
					int bulletMilliseconds;

					// Flight time is 4500 ms before stage 8, 4000 before stage 16, and 3500 after
					// that, each scaled by the stage speed ratio.
					int currentStageNumber = US.getInt("stage_number");

					if (currentStageNumber < 8) {
						bulletMilliseconds = 4500;
					} else if (currentStageNumber < 16) {
						bulletMilliseconds = 4000;
					} else {
						bulletMilliseconds = 3500;
					}

					// サーフェス設定
					RPGViewSurface escapeBulletSurface = new RPGViewSurface(
							"escape_bullet_surface_" + calledNumber);
					// The call number keeps each bullet's tag unique within this regular, and the
					// collision scan rebuilds the same tags.
					escapeBulletSurface.addResourceId(resourceId);
					escapeBulletSurface.addPointRatios(new Pair<Float, Float>(
							x1, y1), new Pair<Float, Float>(x2, y2),
							(int) (bulletMilliseconds * stage.getSpeedRatio()));
					escapeBulletSurface.setImageScale(scale);
					escapeBulletSurface.setLayerNumber(601);
					RPGView.addSurface(escapeBulletSurface);

					// 画面点灯と発射音
					RPGViewDrawColor drawColor = new RPGViewDrawColor(
							"color_thunder");
					drawColor.setColor(Color.YELLOW);
					drawColor.setDuration(100);
					drawColor.setLayerNumber(610);
					RPGView.addDrawColor(drawColor);

					soundManager.playSoundPool(R.raw.se_shoot);

					// Raising the count makes the collision regular check the new bullet too.
					escapeBulletCount++;
				}
			});

			// 弾との衝突判定を行うリピーター
			RPGView.RPGViewRegular collisionRegular = new RPGViewRegular(
					"escape_regular_collision");
			// Every 500 ms, each fired bullet's current rectangle is tested against the
			// character's. The first overlap fails the stage unless the escape is already cleared.
			collisionRegular.setFirstFlag(true);
			collisionRegular.setDuration(500);
			RPGView.addRegular(collisionRegular, new RPGViewRegularCallback() {
				@Override
				public void result(RPGViewRegular regular, int calledNumber) {

					// Before the character surface exists, the check does nothing.
					RectF playerCharacterRectF = RPGView
							.getSurfaceCurrentRectF("escape_character_image");

					if (playerCharacterRectF == null) {
						return;
					}

					for (int i = 0; i < escapeBulletCount; i++) {

						RectF bulletRectF = RPGView
								.getSurfaceCurrentRectF("escape_bullet_surface_"
										+ i);

						if (!congratsFlag && bulletRectF != null
								&& RectF.intersects(playerCharacterRectF, bulletRectF)) {
							openFail();
							break;
						}
					}
				}
			});

			// The escape gets 10 timer seconds. The game timer keeps running, so failing to finish
			// in time fails the stage through doTimer.
			timerLeft = 10;

		} else {// 最後の逃げ

			openLastEscape();
		}
	}

	/**
	 * ランダムな位置にタップボタンの画像をセット
	 */
	private void setRandomTapButtonRatios(int escapeType) {

		// Candidate spots lie off the escape axis: a column at x 0.35 for vertical escapes, a row
		// at y 0.35 for horizontal ones, and one fixed spot below center for the rocket. One is
		// chosen at random on each call.
		ArrayList<PointF> randomRatios = new ArrayList<>();

		if (escapeType < 2) {// |
			randomRatios.add(new PointF(0.35f, 0.35f));
			randomRatios.add(new PointF(0.35f, 0.0f));
			randomRatios.add(new PointF(0.35f, -0.35f));
		} else if (escapeType < 4) {// -
			randomRatios.add(new PointF(0.35f, 0.35f));
			randomRatios.add(new PointF(0.0f, 0.35f));
			randomRatios.add(new PointF(-0.35f, 0.35f));
		} else {
			randomRatios.add(new PointF(0.0f, 0.35f));
		}

		PointF randomButtonRatios = randomRatios.get(RandomNumber.get(0,
				randomRatios.size() - 1));

		// Added under the same tag every time. The tap handler finds the button by this tag, and
		// the end of the game removes it by the same tag.
		RPGView.RPGViewSurface tapSurface = new RPGViewSurface(
				"escape_tap_surface");
		// Two frames alternate every 100 ms, so the button pulses.
		tapSurface.addResourceId(R.drawable.tap_button0);
		tapSurface.addResourceId(R.drawable.tap_button1);
		tapSurface.addPointRatios(new Pair<Float, Float>(
				randomButtonRatios.x, randomButtonRatios.y));
		tapSurface.setImageScale(0.3f);
		tapSurface.setRepeat(true);
		tapSurface.setChangeDuration(100);
		tapSurface.setLayerNumber(605);
		tapSurface.setRecycle(true);
		RPGView.addSurface(tapSurface);
	}

	/**
	 * Starts the final rocket escape. It stops the music, invisibility and lock-on, hides the face
	 * and timer, then runs a script on a one-second regular. timerLeft starts at 99 so the
	 * still-running game timer cannot reach zero during the script's roughly 19 seconds. At tick
	 * 19 the timer drops to 30 for the rocket run.
	 */
	private void openLastEscape() {

		soundManager.endMediaPlayer();

		RPGView.clearRegular("regular_invisible");

		lockonFlag = false;

		clearPlayerFace();

		clearTimer();

		timerLeft = 99;

		// 最後の逃げの演出リピーター
		RPGView.RPGViewRegular lastEscapeRegular = new RPGViewRegular(
				"regular_last_escape");
		lastEscapeRegular.setDuration(1000);
		lastEscapeRegular.setFirstFlag(false);
		RPGView.addRegular(lastEscapeRegular, new RPGViewRegularCallback() {

			@Override
			public void result(RPGViewRegular regular, int calledNumber) {

				// Ticks 0, 2, 4, 6 and 8 each play an explosion and a 200 ms white flash.
				if (calledNumber < 10) {

					if (calledNumber == 0 || calledNumber % 2 == 0) {

						soundManager.playSoundPool(R.raw.se_explosion);

						RPGViewDrawColor drawColor = new RPGViewDrawColor(
								"color_last_escapce" + calledNumber);

						drawColor.setColor(Color.WHITE);

						drawColor.setDuration(200);

						drawColor.setLayerNumber(1100);

						RPGView.addDrawColor(drawColor);
					}

				} else if (calledNumber < 15) {

					if (calledNumber == 10) {
						soundManager.playSoundPool(R.raw.se_wind);
					}

					// Alpha rises with the tick: 10 gives 90, 11 gives 125, 12 gives 160, 13 gives
					// 195 and 14 gives 230, so the 255 cap is never reached. Each veil lasts 10
					// seconds under its own tag.
					int transparent = (calledNumber - 9) * 35 + 55;

					if (transparent > 255) {
						transparent = 255;
					}

					RPGViewDrawColor drawColor = new RPGViewDrawColor(
							"color_last_escapce" + calledNumber);
					drawColor.setColor(Color.argb(transparent, 255, 255, 255));
					drawColor.setDuration(10000);
					drawColor.setLayerNumber(1100);
					RPGView.addDrawColor(drawColor);

				} else if (calledNumber == 19) {

					// Ticks 15 to 18 match no branch and just wait. At tick 19 the music switches,
					// the rocket's tap button appears, and every flash and veil tag from ticks 0
					// to 18 is removed; only ticks created earlier actually exist.
					soundManager.setMediaPlayer(R.raw.bgm_basic2, true);
					soundManager.playMediaPlayer();

					setRandomTapButtonRatios(4);

					// Clears every index below 19, including odd ticks under 10 that never added
					// an overlay.
					for (int i = 0; i < calledNumber; i++) {
						RPGView.clearDrawColor("color_last_escapce" + i);
					}

					// 地球登場
					RPGViewSurface surface = new RPGViewSurface("surface_earth");
					// The earth moves from (0.5, 0.5) to (0.45, 0.45) over 3 s, then stays.
					surface.addResourceId(R.drawable.earth);
					surface.addPointRatios(new Pair<Float, Float>(0.5f, 0.5f),
							new Pair<Float, Float>(0.45f, 0.45f), 3000);
					surface.addPointRatios(new Pair<Float, Float>(0.45f, 0.45f),
							10000);
					surface.setRemain(true);
					surface.setChangeDuration(10000);
					surface.setImageScale(0.3f);
					surface.setLayerNumber(300);
					RPGView.addSurface(surface);

					// ロケット登場
					RPGViewSurface escapeRocketSurface = new RPGViewSurface(
							"escape_character_image");

					// Reuses the escape_character_image tag, so the tap handler's type-4 branch
					// steers this rocket. It starts at (-0.44, -0.44).
					escapeRocketSurface.setRemain(true);
					escapeRocketSurface.setChangeDuration(100);
					escapeRocketSurface.setLayerNumber(700);

					escapeRocketSurface.addResourceId(R.drawable.m_rocket0);
					escapeRocketSurface.addResourceId(R.drawable.m_rocket1);

					escapeRocketSurface.setImageScale(0.1f);

					escapeRocketSurface.addPointRatios(new Pair<Float, Float>(
							-0.44f, -0.44f));

					RPGView.addSurface(escapeRocketSurface);

					// 流星登場
					doLastMeteor();

					// 右下向き矢印表示
					displayEscapeMessage(R.drawable.arrow_down_right, 4);

					// The rocket run gets 30 timer seconds.
					timerLeft = 30;
				}
			}
		});
	}

	/**
	 * 敵の特徴
	 */
	private String getEnemyFeature() {

		// The feature text is looked up by key name. Black-death stages add a hole warning,
		// otherwise stages with fast-changing wind add a wind warning, each on a new line. The
		// tutorial removes the line breaks; the briefing keeps them.
		String enemyFeature = RI.string(stage.getEnemyFeatureKey());

		if (stage.isBlackDeath()) {
			enemyFeature += "\n" + getString(R.string.take_care_hole);
		} else if (stage.isWindChangingSooner()) {
			enemyFeature += "\n" + getString(R.string.take_care_wind);
		}

		return enemyFeature;
	}

	/**
	 * クリア処理
	 */
	private void openCongrats(int escapeType) {

		// タップとか無効に
		RPGView.setFocusable(false);

		// The bullet reward falls with elapsed ticks: under 10 gives 5, under 20 gives 4, under 30
		// gives 2, under 45 gives 1, and 45 or more gives 0. For example, a timerAddition of 27
		// earns 2 bullets.
		int newBulletCount = 0;

		if (timerAddition < 10) {
			newBulletCount = 5;
		} else if (timerAddition < 20) {
			newBulletCount = 4;
		} else if (timerAddition < 30) {
			newBulletCount = 2;
		} else if (timerAddition < 45) {
			newBulletCount = 1;
		}

		// The stage's results are added to the running totals, stage_number advances, and
		// everything is saved as temp_end before the congrats screen. onActivityResult reloads
		// temp_start if the player does not move on.
		US.addInt("bullet_count", newBulletCount);

		US.addInt("total_time", timerAddition);

		US.addInt("stage_number", 1);

		US.addInt("total_shot_count", shotCount);

		US.addInt("total_misshot_count", misshotCount);

		US.addInt("total_miracleshot_count", miracleShotCount);

		US.save("temp_end");

		intent = new Intent(MainActivity.this, CongratsActivity.class);
		intent.putExtra("timer_addition", timerAddition);
		intent.putExtra("miracle_shot_count", miracleShotCount);
		intent.putExtra("new_bullet_count", newBulletCount);
		// The hit rate is passed as text, for example "71.43".
		intent.putExtra("hit_rate", "" + getHitRate(shotCount, misshotCount));

		// エンディング
		if (escapeType == 4) {

			// Type 4 is the final escape. The tap button is removed and the music stops, then the
			// ending plays in this activity and the congrats screen is never started.
			RPGView.clearSurface("escape_tap_surface");

			soundManager.endMediaPlayer();

			doEnding();

		} else {

			// On other escapes, after a one-second delay the stage ends and the congrats screen
			// opens with the extras above.
			soundManager.playSoundPool(R.raw.se_itemget);

			// 次ステージへ
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					endStage();
					startActivityForResult(intent, ACTIVITY_CONGRATS);
				}
			}, 1000);
		}
	}

	/**
	 * はじまる前のチュートリアル
	 */
	private void openTutorial() {

		// The tutorial cannot be opened while fleeing.
		if (escapeFlag) {
			return;
		}

		// Each call toggles the overlay: the first builds it and the next removes it.
		if (!tutorialFlag) {

			tutorialFlag = true;

			// Lock-on is dropped first, so the full HUD is showing under the overlay.
			switchMode("search");

			// フィルター
			RPGViewDrawColor drawColor = new RPGViewDrawColor("color_tutorial");
			// A translucent black filter at LAYER_TUTORIAL, with the text one layer above it at
			// 1101.
			drawColor.setColor(Color.argb(130, 0, 0, 0));
			drawColor.setDuration(0);
			drawColor.setLayerNumber(LAYER_TUTORIAL);
			RPGView.addDrawColor(drawColor);

			// テキスト表示
			Paint paintWhite = getPaint(Color.WHITE, 30);
			Paint paintYellow = getPaint(Color.YELLOW, 30);

			// Five labelled hints. ratios, arrows and arrowsPositions are parallel by index, and
			// the clear branch assumes exactly five. Hints 0 to 2 are yellow and 3 to 4 white. An
			// "r" puts the arrow after the text and an "l" puts it before.
			SparseArray<PointF> ratios = new SparseArray<>();
			ratios.put(0, new PointF(0f, -0.45f));
			ratios.put(1, new PointF(0f, 0.4f));
			ratios.put(2, new PointF(0f, 0.45f));
			ratios.put(3, new PointF(0.3f, 0.3f));
			ratios.put(4, new PointF(-0.35f, 0.2f));

			String[] arrows = new String[] { "→", "↓", "↓", "↓", "↓" };

			String[] arrowsPositions = new String[] { "r", "r", "l", "r", "l" };

			// Reading with get(i) works because the keys are exactly 0 to 4.
			for (int i = 0, length = ratios.size(); i < length; i++) {

				PointF ratio = ratios.get(i);

				RPGViewDrawText tutorialText = new RPGViewDrawText(
						"tutorial_text_" + i);

				String tutorialSetText = RI.string("tutorial_" + i);

				String arrow = arrows[i];

				if (arrowsPositions[i].equals("r")) {
					tutorialSetText += arrow;
				} else {
					tutorialSetText = arrow + tutorialSetText;
				}

				Paint paint = i < 3 ? paintYellow : paintWhite;

				tutorialText.setText(tutorialSetText);
				tutorialText.setPointRatios(new Pair<>(ratio.x,
						ratio.y));
				tutorialText.setPaint(paint);
				tutorialText.setLayerNumber(1101);
				tutorialText.setRepeat(true);
				RPGView.addDrawText(tutorialText);
			}

			// 敵の特徴
			String enemyFeature = getEnemyFeature().replace("\n", "");

			// The enemy feature scrolls across, from x 1.5 to -1.5 over 15 s, and repeats.
			RPGView.RPGViewDrawText drawText = new RPGViewDrawText(
					"tutorial_enemy_feature");
			drawText.setText(getString(R.string.feature) + enemyFeature);
			drawText.setPaint(paintWhite);
			drawText.setRepeat(true);
			drawText.setLayerNumber(1101);
			drawText.addPointRatios(new Pair<Float, Float>(1.5f, -0.1f),
					new Pair<Float, Float>(-1.5f, -0.1f), 15000);
			RPGView.addDrawText(drawText);

		} else {// tutorial中に2回目タップ

			tutorialFlag = false;

			RPGView.clearDrawColor("color_tutorial");

			// Must match the number of hints created above.
			int length = 5;

			RPGView.clearDrawText("tutorial_enemy_feature");

			for (int i = 0; i < length; i++) {
				RPGView.clearDrawText("tutorial_text_" + i);
			}
		}
	}

	/**
	 * 風処理
	 */
	private void doWind() {

		// Every 5 s the wind either resets fully, on stages where it changes sooner, or moves to
		// its next state, and is then drawn again. displayWind skips drawing during lock-on.
		// openEscape removes this regular by its tag.
		RPGViewRegular windRegular = new RPGViewRegular("wind_regular");
		windRegular.setDuration(5000);
		RPGView.addRegular(windRegular, new RPGViewRegularCallback() {
			@Override
			public void result(RPGViewRegular regular, int calledNumber) {

				if (stage.isWindChangingSooner()) {
					wind.refresh();
				} else {
					wind.changeState();
				}

				wind.setChangeFlag(true);

				displayWind();
			}
		});
	}

	/**
	 * 風強さ最大値を返す
	 */
	private int getMaxWindStrength() {

		// Item 2 lowers the wind's maximum strength from 99 to 50.
		if (US.getItemStatus(2) == 1) {
			return 50;
		} else {
			return 99;
		}
	}

	/**
	 * 残り弾表示を消す
	 */
	private void clearBullet() {

		// Removes both parts of the bullet counter by the tags displayBullet uses.
		RPGView.clearSurface("bullet_left_surface");
		RPGView.clearDrawText("bullet_left_text");
	}

	/**
	 * Draws the bullet counter near the bottom right (0.44, 0.44). The text is green at exactly
	 * the maximum, red and larger at exactly one bullet, and white otherwise. Re-adding under the
	 * same tags is how it updates.
	 */
	private void displayBullet() {
		int textColor = Color.WHITE;
		int fontSize = 25;
		if (bulletCount == US.getInt("bullet_max_count")) {
			textColor = Color.GREEN;
		} else {
			if (bulletCount == 1) {
				textColor = Color.RED;
				fontSize = 32;
			}
		}

		RPGViewSurface bulletSurface = new RPGViewSurface("bullet_left_surface");
		bulletSurface.addResourceId(R.drawable.bullet);
		bulletSurface.addPointRatios(new Pair<Float, Float>(0.44f, 0.44f));
		bulletSurface.setRepeat(true);
		bulletSurface.setImageScale(0.1f);
		bulletSurface.setLayerNumber(LAYER_INFORMATION);
		RPGView.addSurface(bulletSurface);

		Paint paint = new Paint();
		paint.setColor(textColor);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		RPGViewDrawText bulletText = new RPGViewDrawText("bullet_left_text");
		bulletText.setText("x " + bulletCount);
		bulletText.setPointRatios(new Pair<Float, Float>(0.44f, 0.48f));
		bulletText.setPaint(paint);
		bulletText.setLayerNumber(LAYER_INFORMATION);
		bulletText.setRepeat(true);
		RPGView.addDrawText(bulletText);
	}

	/**
	 * Adds addInt bullets; negative values spend them. The result is capped at bullet_max_count
	 * and written back, but nothing stops it going below zero, which isBulletEmptyDeath treats as
	 * empty. For example, 3 bullets with a maximum of 5 plus 4 gives 7, capped to 5.
	 */
	private void addBullet(int addInt) {
		// addInt 0 means "re-apply the current count": the count moves into addInt so the
		// animation drops in. With 0 bullets it stays 0 and takes the falling path instead.
		if (addInt == 0) {
			addInt = bulletCount;
			bulletCount = 0;
		}

		bulletCount += addInt;
		if (bulletCount > US.getInt("bullet_max_count")) {
			bulletCount = US.getInt("bullet_max_count");
		}
		US.set("bullet_count", bulletCount);

		Pair<Float, Float> from, to;
		// Gained bullets fall from the top edge to the counter. Spent or zero ones drop from the
		// counter off the bottom, over 700 ms.
		if (addInt > 0) {
			from = new Pair<Float, Float>(0.44f, -0.5f);
			to = new Pair<Float, Float>(0.44f, 0.44f);
		} else {
			from = new Pair<Float, Float>(0.44f, 0.44f);
			to = new Pair<Float, Float>(0.44f, 0.5f);
		}

		RPGViewSurface bulletSurface = new RPGViewSurface("bullet_add_bullet");
		bulletSurface.addResourceId(R.drawable.bullet);
		bulletSurface.addPointRatios(from, to, 700);
		bulletSurface.setRepeat(false);
		bulletSurface.setRecycle(false);
		bulletSurface.setImageScale(0.1f);
		bulletSurface.setLayerNumber(LAYER_INFORMATION);
		// When the animation ends the counter is redrawn, except while fleeing, when the HUD must
		// stay hidden.
		bulletSurface.setCallback(new RPGViewImageCallback() {
			@Override
			public void result(RPGViewSurface surface, int resId) {
				if (!escapeFlag) {
					displayBullet();
				}
			}
		});
		RPGView.addSurface(bulletSurface);
	}

	/**
	 * Caps timerLeft at 99 only on the way up. Negative amounts can take it to zero or below,
	 * which doTimer turns into a fail on its next tick. For example, 95 + 10 gives 99, and 8 − 15
	 * gives −7.
	 */
	private void addTimerLeft(int addInt, boolean isDisplay) {

		int maxTimerLeft = 99;

		if (timerLeft + addInt > maxTimerLeft) {
			timerLeft = maxTimerLeft;
		} else {
			timerLeft += addInt;
		}

		// When shown, the change floats near the top center: green "+10" or red "-15". It slides
		// in for 500 ms, holds for 1 s and slides out.
		if (isDisplay) {
			String printInt;
			int color;
			if (addInt > 0) {
				printInt = "+" + addInt;
				color = Color.GREEN;
			} else {
				printInt = "" + addInt;
				color = Color.RED;
			}

			Paint paint = new Paint();
			paint.setColor(color);
			paint.setTextSize(30);

			RPGViewDrawText text = new RPGViewDrawText("add_timer_text");
			text.setText(printInt);
			text.addPointRatios(new Pair<Float, Float>(0.15f, -0.50f), new Pair<Float, Float>(0.15f, -0.44f), 500);
			text.addPointRatios(new Pair<Float, Float>(0.15f, -0.44f), 1000);
			text.addPointRatios(new Pair<Float, Float>(0.15f, -0.44f), new Pair<Float, Float>(0.15f, -0.50f), 500);
			text.setPaint(paint);
			text.setLayerNumber(LAYER_INFORMATION);
			text.setDuration(2000);
			RPGView.addDrawText(text);
		}
	}

	/**
	 * Switches between three HUD states and ignores every call while fleeing. "lockon" hides the
	 * HUD and shows the reticle and countdown. "escape" shows only the timer and face. Any other
	 * string, in practice "search", shows the full HUD. Callers request "escape" before openEscape
	 * sets escapeFlag, otherwise this guard would skip it.
	 */
	private void switchMode(String scene) {
		if (!escapeFlag) {
			if (scene.equals("lockon")) {
				clearItem();
				clearWind();
				clearTimer();
				clearBullet();
				clearPlayerFace();
				imageFire.setImageResource(R.drawable.fire);
				lockonFlag = true;
				displaySighter();
				doLockonTimer();
			} else if (scene.equals("escape")) {
				clearItem();
				clearBullet();
				clearWind();
				displayTimer();
				displayPlayerFace();
				lockonFlag = false;
				clearSighter();
				// -1 tells a countdown tick that is still pending that lock-on was left, not
				// expired, so no bullet is charged.
				lockonTimeLeft = -1;
			} else {
				displayItem();
				displayWind();
				displayTimer();
				displayBullet();
				displayPlayerFace();
				imageFire.setImageResource(R.drawable.fire_unavailable);
				lockonFlag = false;
				clearSighter();
				lockonTimeLeft = -1;
			}
		}
	}

	/**
	 * Starts the lock-on countdown. lockonRunnable is built once per countdown. Each tick either
	 * stops (0 means expired, -1 means left) or redraws and posts the next tick. On expiry a
	 * bullet is spent if a shot is resolving or item 1 is not held, and an empty magazine fails
	 * the stage.
	 */
	private void doLockonTimer() {
		if (null == lockonRunnable) {
			lockonRunnable = new Runnable() {
				@Override
				public void run() {

					boolean isStop = false;

					// The non-short-circuit | gives the same result as || here, since both sides
					// are plain comparisons.
					if ((lockonTimeLeft == 0) | (lockonTimeLeft == -1)) {
						isStop = true;
					}

					if (isStop) {
						// Bullet handling when the lock-on runs out

						if (lockonTimeLeft == 0 && (shootingFlag || US.getItemStatus(1) == 0)) {
							// Spending here can empty the magazine, which ends the stage at once.
							addBullet(-1);
							if (isBulletEmptyDeath()) {
								openFail();
							}
						}

						RPGView.clearSurface("sighter_timer");
						switchMode("search");
						// Cleared after switchMode so the next doLockonTimer builds a fresh
						// runnable. While one counts, a second call posts nothing, so two
						// countdowns never run at once.
						lockonRunnable = null;
					} else {
						displayLockonTimer();
					}
				}
			};
			displayLockonTimer();
		} else if (lockonTimeLeft == -1) {
			// The tick of a lock-on left within the last second is still pending: it is dropped
			// and this lock-on counts from full.
			handler.removeCallbacks(lockonRunnable);
			displayLockonTimer();
		}
	}

	/**
	 * Refills from lockon_limit_time when the value is 0 or below, shows a gray digit only for
	 * values 0 to 9, posts the next tick after one second, then decrements. With a limit of 5, the
	 * digits 5, 4, 3, 2 and 1 show a second apart, and the tick after the 1 finds 0 and expires.
	 */
	private void displayLockonTimer() {
		if (lockonTimeLeft <= 0) {
			lockonTimeLeft = US.getInt("lockon_limit_time");
		}
		if (lockonTimeLeft < 10) {
			int numberId = RI.drawable("number_gray_" + lockonTimeLeft);

			RPGViewSurface surface = new RPGViewSurface("sighter_timer");
			surface.addResourceId(numberId);
			surface.addPointRatios(new Pair<Float, Float>(-0.45f, -0.45f));
			surface.setRepeat(true);
			surface.setImageScale(0.08f);
			surface.setLayerNumber(LAYER_INFORMATION);
			RPGView.addSurface(surface);
		}
		handler.postDelayed(lockonRunnable, 1000);
		lockonTimeLeft--;
	}

	/**
	 * Shows the two mission lines for 7 s and a blinking arrow at the center; the arrow alternates
	 * with a transparent frame every 300 ms. continuous is the escape type: below 2 the text is
	 * white, otherwise dark red. The paint's size 30 is replaced by 40.
	 */
	private void displayEscapeMessage(int resId, int continuous) {
		int textColor;
		if (continuous < 2) {
			textColor = Color.WHITE;
		} else {
			textColor = Color.rgb(209, 0, 0);
		}

		Paint paint = getPaint(textColor, 30);
		paint.setTextSize(40);

		for (int i = 0; i < 2; i++) {
			float y = -0.25f + i * 0.05f;
			String idName = "text_mission_accomplished_" + i;
			RPGViewDrawText failText = new RPGViewDrawText(idName);
			failText.setText(RI.string("alert_mission_accomplished_" + i));
			failText.setDuration(7000);
			failText.setPointRatios(new Pair<Float, Float>(0f, y));
			failText.setPaint(paint);
			failText.setLayerNumber(1000);
			RPGView.addDrawText(failText);
		}

		RPGViewSurface surface = new RPGViewSurface("escape_arrow_image");
		surface.addResourceId(resId);
		surface.addResourceId(R.drawable.c_transparent);
		surface.addPointRatios(new Pair<Float, Float>(0f, 0f));
		surface.setRepeat(true);
		surface.setImageScale(0.13f);
		surface.setChangeDuration(300);
		surface.setLayerNumber(705);
		RPGView.addSurface(surface);
	}

	/**
	 * Centers lockonPointF on first use, then re-adds the reticle under sighter_path. Drag redraws
	 * call this again with the moved point.
	 */
	private void displaySighter() {

		if (null == lockonPointF) {
			lockonPointF = new PointF(RPGView.getCanvasWidth() / 2, RPGView.getCanvasHeight() / 2);
		}

		Path path = getSighterPath();

		RPGViewDrawPath drawPath = new RPGViewDrawPath("sighter_path");
		drawPath.setPath(path);
		drawPath.setPaint(reticulePaint);
		drawPath.setDuration(UserStatus.getLockonTime(0) * 1000);
		drawPath.setLayerNumber(LAYER_RIFLE_LOCKON);
		RPGView.addDrawPath(drawPath);
	}

	private void clearSighter() {
		RPGView.clearDrawPath("sighter_path");
	}

	/**
	 * The radius is sighterScale × canvas width, for example 0.1 × 1080 px = 108 px. Level 0 draws
	 * a circle with crosshair arms that stop a quarter-radius short of the center. Level 1 draws
	 * full crosshairs. Level 2 adds inner circles of radius/10 and radius/1.5. Any other level
	 * gives just the circle.
	 */
	private Path getSighterPath() {

		float canvasWidth = RPGView.getCanvasWidth();
		float radius = sighterScale * canvasWidth;
		sighterPath = new Path();

		sighterPath.addCircle(lockonPointF.x, lockonPointF.y, radius, Path.Direction.CW);

		float gap;
		switch (sighterLevel) {
			case 0:
				gap = radius * 0.25f;
				sighterPath.moveTo(lockonPointF.x - radius, lockonPointF.y);
				sighterPath.lineTo(lockonPointF.x - gap, lockonPointF.y);
				sighterPath.moveTo(lockonPointF.x + gap, lockonPointF.y);
				sighterPath.lineTo(lockonPointF.x + radius, lockonPointF.y);
				sighterPath.moveTo(lockonPointF.x, lockonPointF.y - radius);
				sighterPath.lineTo(lockonPointF.x, lockonPointF.y - gap);
				sighterPath.moveTo(lockonPointF.x, lockonPointF.y + gap);
				sighterPath.lineTo(lockonPointF.x, lockonPointF.y + radius);
				break;
			case 1:
				sighterPath.moveTo(lockonPointF.x - radius, lockonPointF.y);
				sighterPath.lineTo(lockonPointF.x + radius, lockonPointF.y);
				sighterPath.moveTo(lockonPointF.x, lockonPointF.y - radius);
				sighterPath.lineTo(lockonPointF.x, lockonPointF.y + radius);
				break;
			case 2:
				sighterPath.addCircle(lockonPointF.x, lockonPointF.y, radius / 10, Path.Direction.CW);
				sighterPath.addCircle(lockonPointF.x, lockonPointF.y, radius / 1.5f, Path.Direction.CW);
				sighterPath.moveTo(lockonPointF.x - radius, lockonPointF.y);
				sighterPath.lineTo(lockonPointF.x + radius, lockonPointF.y);
				sighterPath.moveTo(lockonPointF.x, lockonPointF.y - radius);
				sighterPath.lineTo(lockonPointF.x, lockonPointF.y + radius);
				break;
		}

		return sighterPath;
	}

	/**
	 * Percentage of hits, rounded to two decimals. For example, 7 shots with 2 misses give 5/7 =
	 * 0.714285…, times 10000 is 7142.857, which rounds to 7143 and divides to 71.43. No shots, or
	 * no hits, give 0.0.
	 */
	private double getHitRate(int shootCount, int misShootCount) {
		double hitRate = 0.0;

		int successCount = shootCount - misShootCount;
		if (shootCount > 0 && successCount > 0) {
			hitRate = Math.round(((double) successCount / shootCount) * 10000) / 100.0;
		}

		return hitRate;
	}

	/**
	 * One game tick. It spends a second, counts elapsed time, and fails the stage once the timer
	 * is out unless the escape is cleared. Otherwise, when not fleeing, it runs the enemy-type
	 * effect and the weather, phone, sun, mouse and shark events. It then always passes the tick
	 * to the stage's own timed events and redraws the timer.
	 */
	private void doTimer() {

		addTimerLeft(-1, false);
		timerAddition++;

		if ((timerLeft <= 0) && !congratsFlag) {
			openFail();
		} else {
			if (!escapeFlag) {
				int enemyType = stage.getEnemyType();
				// Enemy types 2 and 12 show emotions, 3 change speed, 4 change size, 6 raise
				// shields and 7 flash thunder. Other types do nothing here.
				switch (enemyType) {
					case 2:
					case 12:
						doEmotion();
						break;
					case 3:
						doSpeed();
						break;
					case 4:
						doSize();
						break;
					case 6:
						doShield();
						break;
					case 7:
						doThunder();
						break;
				}

				// On sandstorm or fog stages, every fifth second a 300 ms regular stacks tinted
				// 3-second veils for calls 0 to 10, eleven in all, and then clears itself. Each
				// veil has its own tag, color_sandstorm0 to 10.
				if ((stage.isSandstorm() || stage.isFog()) && timerLeft % 5 == 0) {

					soundManager.playSoundPool(R.raw.se_wind);
					int color;
					if (stage.isSandstorm()) {
						color = Color.argb(100, 227, 183, 136);
					} else {
						color = Color.argb(120, 255, 255, 255);
					}

					RPGViewRegular regular = new RPGViewRegular("regular_sandstorm");
					regular.setDuration(300);
					RPGView.addRegular(regular, new RPGViewRegularCallback() {
						@Override
						public void result(RPGViewRegular regular, int count) {
							RPGViewDrawColor drawColor = new RPGViewDrawColor("color_sandstorm" + count);
							drawColor.setColor(color);
							drawColor.setDuration(3000);
							drawColor.setLayerNumber(699);
							RPGView.addDrawColor(drawColor);

							// Call 10 adds the last veil and stops the regular.
							if (count > 9) {
								RPGView.clearRegular("regular_sandstorm");
							}
						}
					});
				}

				// Enemy type 13: once more than 20 ticks have passed, a ringtone plays once. Each
				// living enemy gets a blinking bell, made of four bell and transparent pairs, at
				// 1000 ms per frame.
				if (enemyType == 13 && timerAddition > 20 && !mobileCallFlag) {

					soundManager.playSoundPool(R.raw.se_ringtone);
					mobileCallFlag = true;

					for (String enemyName : enemyNames) {
						if (!isEnemyDead(enemyName)) {
							RPGViewExtraTip extra = new RPGViewExtraTip("extra_emotion_" + enemyName);
							for (int i = 0; i < 4; i++) {
								extra.addResourceId(R.drawable.bell_sound);
								extra.addResourceId(R.drawable.c_transparent);
							}
							extra.addPointRatios(new Pair<Float, Float>(0.3f, 0.7f));
							extra.setTargetTipName(enemyName);
							extra.setLayerNumber(LAYER_EXTRA_TIP);
							extra.setImageScale(1.0f);
							extra.setChangeDuration(1000);
							RPGView.addExtraTip(extra);
						}
					}
				} else if (isSun()) {
					// Sun stage: the cloud toggles every fifth second. Removing it halves the
					// move-speed value of living enemies, and restoring it resets them to the
					// stage value. For example, a stage speed of 800 becomes 400 while the sun is
					// out.
					if (timerLeft % 5 == 0) {

						int moveSpeed = stage.getMoveSpeed();

						if (sunCloudFlag) {
							soundManager.playSoundPool(R.raw.se_fall);
							sunCloudFlag = false;
							clearSunCloud();
							moveSpeed = (int) (stage.getMoveSpeed() * 0.5f);
						} else {
							sunCloudFlag = true;
							doSunCloud();
						}

						for (String enemyName : enemyNames) {
							if (!enemyDeadNames.contains(enemyName)) {
								RPGViewTip tip = RPGView.getTip(enemyName);
								tip.setMoveSpeed(moveSpeed);
							}
						}
					}
				} else if (isMouse()) {
					// Mouse stage: every fourth second a mouse runs along a random row or column.
					// It starts on the off-grid cell (-1, or the grid size) at one edge and runs
					// to the off-grid cell at the opposite edge.
					if (timerLeft % 4 == 0) {
						Point basePoint = new Point(RandomNumber.get(0, stage.getColumnCount() - 1), RandomNumber.get(0, stage.getRowCount() - 1));
						int edgeNumber = RandomNumber.get(0, 3);
						Point startPoint = new Point();
						Point endPoint = new Point();
						switch (edgeNumber) {
							case 0: // top
								startPoint.set(basePoint.x, -1);
								endPoint.set(basePoint.x, stage.getRowCount());
								break;
							case 1: // right
								startPoint.set(stage.getColumnCount(), basePoint.y);
								endPoint.set(-1, basePoint.y);
								break;
							case 2: // bottom
								startPoint.set(basePoint.x, stage.getRowCount());
								endPoint.set(basePoint.x, -1);
								break;
							case 3: // left
								startPoint.set(-1, basePoint.y);
								endPoint.set(stage.getColumnCount(), basePoint.y);
								break;
						}
						// The no-entry band is the mouse's line plus one line on each side.
						// Vertical runs use one range covering columns x−1 to x+1 over all rows.
						// Horizontal runs join one x,y−1:x,y+1 range per column with "|". For
						// example, base x 4 on a 9-row grid gives "3,0:5,8".
						String noEntryPattern = "";
						if (edgeNumber == 0 || edgeNumber == 2) {
							noEntryPattern = (basePoint.x - 1) + ",0:" + (basePoint.x + 1) + "," + (stage.getRowCount() - 1);
						} else {
							for (int i = 0; i < stage.getColumnCount(); i++) {
								noEntryPattern += i + "," + (basePoint.y - 1) + ":" + i + "," + (basePoint.y + 1);
								if (i < stage.getColumnCount() - 1) {
									noEntryPattern += "|";
								}
							}
						}

						// Computed once when the mouse starts and captured by the arrival
						// callback, so the enemy test uses the band as it was at launch.
						final ArrayList<Point> noEntryMapPoints = RPGView.getMatrixPointsFromPattern(noEntryPattern);
						ArrayList<Point> endPoints = new ArrayList<Point>();
						endPoints.add(endPoint);

						RPGViewTipImage tipImage = TI.get("c_mouse");
						tipImage.setImagePattern("0|1|2|1");

						RPGViewTip tip = new RPGViewTip("event_mouse");
						tip.setTipImage(tipImage);
						tip.setCrossings(true, true, true, true);
						tip.setMatrixPattern(startPoint.x + "," + startPoint.y);
						tip.setMovePoints(endPoints);
						tip.setMoveSpeed(1000);
						tip.setLayerNumber(300);
						// When the mouse arrives, each living enemy standing in the band gets an
						// upset mark. One jam sound plays if at least one did.
						tip.setMovePointsCallback(new RPGViewTipCallback() {
							@Override
							public void result(RPGViewTip tip) {

								int avoidCount = 0;

								for (int i = 0; i < enemyNames.length; i++) {
									String enemyName = enemyNames[i];
									if (!enemyDeadNames.contains(enemyName)) {
										RPGViewTip matchTip = RPGView.getTip(enemyName);
										PointF tipPointF = matchTip.getCurrentPointF();
										Point point = RPGView.getTipPointUsingCoordinates(tipPointF);

										for (int j = 0; j < noEntryMapPoints.size(); j++) {
											Point noEntryPoint = noEntryMapPoints.get(j);
											if (point.x == noEntryPoint.x && point.y == noEntryPoint.y) {
												RPGViewExtraTip extra = new RPGViewExtraTip("extra_mouse" + enemyName);
												extra.addResourceId(R.drawable.e_upset);
												extra.addPointRatios(new Pair<Float, Float>(0.1f, -0.4f));
												extra.addPointRatios(new Pair<Float, Float>(0.1f, -0.5f));
												extra.setTargetTipName(enemyName);
												extra.setLayerNumber(LAYER_EXTRA_TIP);
												extra.setChangeDuration(400);
												extra.setImageScale(0.8f);
												extra.setRepeat(false);
												RPGView.addExtraTip(extra);
												avoidCount++;
												break;
											}
										}
									}
								}

								if (avoidCount > 0) {
									soundManager.playSoundPool(R.raw.se_jam);
								}
							}
						});
						RPGView.addTip(tip);
					}
				}

				// Shark stage: once getSharkTime ticks have passed, a fake reflection is placed
				// one time on the first m_sea tip at the shark point. sharkFlag keeps it from
				// repeating.
				if (stage.isShark() && timerAddition > stage.getSharkTime() && !sharkFlag) {
					sharkFlag = true;
					Point seaPoint = stage.getSharkPoint();
					RPGViewTip[] seaTips = RPGView.getTipsUsingPoint(seaPoint);

					for (int i = 0; i < seaTips.length; i++) {
						RPGViewTip tip = seaTips[i];
						String tipName = tip.getName();
						if (tipName.startsWith("m_sea")) {
							RPGViewExtraTip extra = new RPGViewExtraTip("reflecting_light_fake");
							extra.setTargetTipName(tipName);
							extra.addResourceId(R.drawable.reflecting_light_fake);
							extra.addPointRatios(new Pair<Float, Float>(0.0f, 0.0f));
							extra.setChangeDuration(4000);
							extra.setLayerNumber(LAYER_EXTRA_TIP);
							RPGView.addExtraTip(extra);
							break;
						}
					}
				}
			}

			// The stage's own timed events run on every tick, even while fleeing.
			stage.timeDispatch(timerAddition);
			displayTimer();
		}
	}

	/**
	 * Skipped during lock-on, where the timer is hidden. "%1$02d" pads to two digits, so 7 becomes
	 * "07". That gives two digit images, timer0 and timer1, colored green above 30, orange from 11
	 * to 30 and red at 10 or below.
	 */
	private void displayTimer() {
		if (lockonFlag) {
			return;
		}
		if (timerLeft > 99) {
			timerLeft = 99;
		}

		final String timerLeftString = String.format(Locale.US, "%1$02d", timerLeft);
		final int length = timerLeftString.length();

		String key = "";

		if (timerLeft > 30) {
			key = "green";
		} else if (timerLeft > 10) {
			key = "orange";
		} else {
			key = "red";
		}

		for (int i = 0; i < length; i++) {
			final String timerImageKey = "timer_" + key + "_" + timerLeftString.charAt(i);
			final int resourceId = RI.drawable(timerImageKey);
			final String tag = "timer" + i;
			final RPGViewSurface surface = new RPGViewSurface(tag);
			surface.addResourceId(resourceId);
			surface.addPointRatios(new Pair<Float, Float>(-0.05f + 0.1f * i, -0.44f));
			surface.setRepeat(true);
			surface.setImageScale(0.1f);
			surface.setLayerNumber(LAYER_INFORMATION);
			surface.setRecycle(true);
			RPGView.addSurface(surface);
		}
	}

	/**
	 * Computes the same digit count from timerLeft, so both timer0 and timer1 are removed for
	 * values 0 to 99. The floating change text is removed as well.
	 */
	private void clearTimer() {
		final String timerLeftString = String.format(Locale.US, "%1$02d", timerLeft);
		final int length = timerLeftString.length();
		for (int i = 0; i < length; i++) {
			final String tag = "timer" + i;
			RPGView.clearSurface(tag);
		}
		RPGView.clearDrawText(ADD_TIMER_TEXT);
	}

	/**
	 * Nine item slots, 0 to 8, in a row at y 0.47, starting at x −0.46 and spaced 0.06 apart, so
	 * the last slot sits at 0.02. The image for each slot reflects whether it is held.
	 */
	private void displayItem() {
		for (int i = 0; i <= 8; i++) {
			final int resourceId = US.getCurrentItemResourceId(i);
			final String tag = "item_" + i;
			final RPGViewSurface surface = new RPGViewSurface(tag);
			surface.addResourceId(resourceId);
			surface.addPointRatios(new Pair<Float, Float>(-0.46f + 0.06f * i, 0.47f));
			surface.setRepeat(true);
			surface.setImageScale(0.05f);
			surface.setLayerNumber(LAYER_INFORMATION);
			RPGView.addSurface(surface);
		}
	}

	private void clearItem() {
		for (int i = 0; i <= 8; i++) {
			final String tag = "item_" + i;
			RPGView.clearSurface(tag);
		}
	}

	/**
	 * Skipped during lock-on. Draws a two-frame wind icon at the top right and the wind's sign in
	 * bold cyan under it.
	 */
	private void displayWind() {
		if (lockonFlag) {
			return;
		}
		RPGViewSurface windImage = new RPGViewSurface("wind_mark");
		windImage.addResourceId(R.drawable.wind_mark_1);
		windImage.addResourceId(R.drawable.wind_mark_2);
		windImage.addPointRatios(new Pair<Float, Float>(0.44f, -0.45f));
		windImage.setRepeat(true);
		windImage.setImageScale(0.1f);
		windImage.setChangeDuration(500);
		windImage.setLayerNumber(LAYER_INFORMATION);
		RPGView.addSurface(windImage);

		Paint paint = getPaint(Color.CYAN, 35);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		RPGViewDrawText windText = new RPGViewDrawText("wind_text");
		windText.setText(this.wind.getSign());
		windText.setPointRatios(new Pair<>(0.45f,-0.38f));
		windText.setPaint(paint);
		windText.setLayerNumber(LAYER_INFORMATION);
		windText.setRepeat(true);
		RPGView.addDrawText(windText);
	}

	private void clearWind() {
		RPGView.clearSurface("wind_mark");
		RPGView.clearDrawText("wind_text");
	}

	/**
	 * The face image depends on gender; the same id picks the briefing portrait.
	 */
	private void displayPlayerFace() {
		int gender = US.getInt("gender");
		final int resourceId = UserStatus.getSelectResourceId(gender);
		final RPGViewSurface surface = new RPGViewSurface("player_face_surface");
		surface.addResourceId(resourceId);
		surface.addPointRatios(new Pair<Float, Float>(-0.44f, -0.45f));
		surface.setRepeat(true);
		surface.setRecycle(false);
		surface.setImageScale(0.1f);
		surface.setLayerNumber(LAYER_INFORMATION);
		RPGView.addSurface(surface);
	}

	private void clearPlayerFace() {
		RPGView.clearSurface("player_face_surface");
	}

	/**
	 * Shows a silence mark above the tip for 5 s when a shot at a special object does nothing. The
	 * tag includes the tip name, so each tip has its own mark.
	 */
	private void displayInvalid(final String tipName) {
		RPGViewExtraTip splash = new RPGViewExtraTip("extra_invalid_" + tipName);
		splash.addResourceId(R.drawable.e_silence3);
		splash.addPointRatios(new Pair<Float, Float>(0.3f, -1.0f));
		splash.setTargetTipName(tipName);
		splash.setLayerNumber(501);
		splash.setChangeDuration(5000);
		RPGView.addExtraTip(splash);
	}

	/**
	 * Shows a question mark, the same way as displayInvalid, over bystanders who are reached by a
	 * beam or by the soul.
	 */
	private void displayQuestion(final String tipName) {
		RPGViewExtraTip splash = new RPGViewExtraTip("extra_question_" + tipName);
		splash.addResourceId(R.drawable.e_question);
		splash.addPointRatios(new Pair<Float, Float>(0.3f, -1.0f));
		splash.setTargetTipName(tipName);
		splash.setLayerNumber(501);
		splash.setChangeDuration(5000);
		RPGView.addExtraTip(splash);
	}

	/**
	 * Each living enemy facing the stage's configured direction gets the stage's emotion balloon.
	 * With one frame the base image is used; with more, the names gain 0, 1, … and share the 1000
	 * ms change time. Then one random living bystander gets an e_fake balloon at the offsets most
	 * emotions use.
	 */
	private void doEmotion() {
		final int changeDuration = 1000;
		Pair<Float, Float> startRatio, endRatio;
		float imageScale;
		String imageName = "";
		for (final String name : enemyNames) {
			if (isEnemyDead(name)) {
				continue;
			}
			final RPGViewTip tip = RPGView.getTip(name);
			final int currentDirection = tip.getCurrentDirection();
			// Only enemies whose current direction equals the configured value emote this tick.
			if (currentDirection != (int) stage.getEnemyTypeValue("emotion_random_direction")) {
				continue;
			}

			startRatio = null;
			endRatio = null;
			imageScale = 1.00f;
			imageName = "";

			final int emotionType = (int) stage.getEnemyTypeValue("emotion_type");

			switch (emotionType) {
				case 0:
					imageName = "e_sleepy";
					imageScale = 0.70f;
					startRatio = new Pair<>(0.10f, -0.50f);
					endRatio = new Pair<>(0.10f, -0.60f);
					break;
				case 1:
					imageName = "e_upset";
					imageScale = 0.90f;
					startRatio = new Pair<>(0.10f, -0.40f);
					endRatio = new Pair<>(0.10f, -0.50f);
					break;
				case 2:
					imageName = "e_eureka";
					startRatio = new Pair<>(0.00f, -0.60f);
					endRatio = new Pair<>(0.00f, -0.70f);
					break;
				case 3:
					imageName = "e_love";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.70f);
					endRatio = new Pair<>(0.10f, -0.80f);
					break;
				case 4:
					imageName = "e_breakheart";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.70f);
					endRatio = new Pair<>(0.10f, -0.80f);
					break;
				case 5:
					imageName = "e_money";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 6:
					imageName = "e_angry";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 7:
					imageName = "e_exclamation";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 8:
					imageName = "e_happy";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 9:
					imageName = "e_question";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 10:
					imageName = "e_poison";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 11:
					imageName = "e_conflict";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;
				case 12:
					imageName = "e_silence";
					imageScale = 0.80f;
					startRatio = new Pair<>(0.10f, -0.60f);
					endRatio = new Pair<>(0.10f, -0.70f);
					break;

				case 13:
					imageName = "e_sick";
					imageScale = 0.70F;
					startRatio = new Pair<>(0.10f, -0.20f);
					endRatio = new Pair<>(0.10f, -0.30f);
					break;
			}

			RPGViewExtraTip extraTip = new RPGViewExtraTip("extra_emotion_" + name);

			final int count = stage.getEmotionCount(emotionType);

			for (int i = 0; i < count; i++) {
				String tempImageName = imageName;
				if(count > 1) {
					tempImageName += i;
				}
				extraTip.addResourceId(RI.drawable(tempImageName));
				extraTip.addPointRatios(startRatio, endRatio);
			}
			extraTip.setTargetTipName(name);
			extraTip.setLayerNumber(LAYER_EXTRA_TIP);
			extraTip.setImageScale(imageScale);
			// Integer division happens first: 3 frames give 1000/3 = 333 ms each.
			extraTip.setChangeDuration(Math.round(changeDuration / count));
			RPGView.addExtraTip(extraTip);
		} //end of for

		//fake
		characterNames = stage.getCharacterNames();
		// If the bystander chosen at random is dead, no fake balloon appears this tick.
		final String characterName = characterNames[RandomNumber.get(0, characterNames.length - 1)];
		if (isCharacterDead(characterName)) {
			return;
		}

		RPGViewExtraTip extraTip = new RPGViewExtraTip("extra_e_fake");
		final int resourceId = RI.drawable("e_fake");
		extraTip.addResourceId(resourceId);
		final float startXRatio = 0.10f;
		final float startYRatio = -0.60f;
		final float endXRatio = 0.10f;
		final float endYRatio = -0.70f;
		extraTip.addPointRatios(new Pair<>(startXRatio, startYRatio), new Pair<>(endXRatio, endYRatio));
		extraTip.setTargetTipName(characterName);
		extraTip.setLayerNumber(LAYER_EXTRA_TIP);
		extraTip.setImageScale(0.80f);
		extraTip.setChangeDuration(changeDuration);
		RPGView.addExtraTip(extraTip);
	}

	/**
	 * A small state machine stored on each living enemy's tip. When idle and facing the configured
	 * direction, the tip saves its base speed; speed_type 0 halves the speed value for 3–4 timer
	 * seconds, and type 1 triples it for 4–5. Once timerLeft drops to the end time, the base value
	 * returns. For example, timerLeft 40, speed 600, type 0 and a roll of 3 give 300 until
	 * timerLeft is 37 or less.
	 */
	private void doSpeed() {
		int speedType;
		int currentDirection;
		int milliSeconds;
		int speedChangeEndTime;
		for (String name : enemyNames) {
			if (isEnemyDead(name)) {
				continue;
			}
			final RPGViewTip tip = RPGView.getTip(name);
			if (!tip.getMultiBooleanValue("speed_changing")) {
				currentDirection = tip.getCurrentDirection();
				if (currentDirection == (int) stage.getEnemyTypeValue("speed_random_direction")) {
					milliSeconds = tip.getMoveSpeed();
					tip.setMultiIntValue("speed_base_speed", milliSeconds);

					tip.setMultiIntValue("speed_change_end_time", timerLeft - 3);
					tip.setMultiBooleanValue("speed_changing", true);

					speedChangeEndTime = 0;

					speedType = (int) stage.getEnemyTypeValue("speed_type");

					switch (speedType) {
						case 0:
							speedChangeEndTime = timerLeft - RandomNumber.get(3, 4);
							milliSeconds = milliSeconds / 2;
							break;
						case 1:
							speedChangeEndTime = timerLeft - RandomNumber.get(4, 5);
							milliSeconds = milliSeconds * 3;
							break;
					}
					tip.setMultiIntValue("speed_change_end_time", speedChangeEndTime);
					tip.setMoveSpeed(milliSeconds);
					// Skips the restore check on the tick that starts a change.
					continue;
				}
			}

			if (tip.getMultiBooleanValue("speed_changing")) {
				final int end_time = tip.getMultiIntValue("speed_change_end_time");
				if (timerLeft > end_time) {
					continue;
				}
				tip.setMultiBooleanValue("speed_changing", false);
				milliSeconds = tip.getMultiIntValue("speed_base_speed");
				tip.setMoveSpeed(milliSeconds);
			}
		}
	}

	/**
	 * Types 0 and 1 work like doSpeed: a tip facing the configured direction grows to 1.10 or
	 * shrinks to 0.80 for 3–4 timer seconds, then returns to 0.95. Types 2 and 3 grow or shrink
	 * every living enemy by 0.005 per tick, with no limit. A sound plays if any tip started a
	 * change this tick.
	 */
	private void doSize() {
		int sizeType, currentDirection, speedChangeEndTime;
		float scale = 0.00f;
		RPGViewTipImage tipImage;
		int count = 0;
		for (String name : enemyNames) {
			if (isEnemyDead(name)) {
				continue;
			}
			final RPGViewTip tip = RPGView.getTip(name);
			tipImage = tip.getTipImage();
			sizeType = (int) stage.getEnemyTypeValue("size_type");

			if (sizeType == 0 || sizeType == 1) {
				if (!tip.getMultiBooleanValue("size_changing")) {
					currentDirection = tip.getCurrentDirection();
					if (currentDirection == (int) stage.getEnemyTypeValue("size_random_direction")) {
						speedChangeEndTime = timerLeft - RandomNumber.get(3, 4);
						tip.setMultiIntValue("size_change_end_time", speedChangeEndTime);
						tip.setMultiBooleanValue("size_changing", true);
						switch (sizeType) {
							case 0:
								scale = 1.10f;
								break;
							case 1:
								scale = 0.80f;
								break;
						}
						tipImage.setImageScale(scale);
						tip.setTipImage(tipImage);

						count++;
						continue;
					}
				}

				if (tip.getMultiBooleanValue("size_changing")) {
					final int end_time = tip.getMultiIntValue("size_change_end_time");
					if (timerLeft > end_time) {
						continue;
					}
					tip.setMultiBooleanValue("size_changing", false);
					tipImage.setImageScale(0.95f);
					tip.setTipImage(tipImage);
				}
			} else if (sizeType == 2 || sizeType == 3) {

				scale = tipImage.getImageScale();

				switch (sizeType) {
					case 2:
						scale += 0.005f;
						break;
					case 3:
						scale -= 0.005f;
						break;
				}
				RPGView.changeTipScale(name, scale);
			}
		} //end of for

		if (count > 0) {
			soundManager.playSoundPool(R.raw.se_fall);
		}
	}

	/**
	 * Each living enemy facing the configured direction gets a force field for a 5000 ms change,
	 * unless its field is still active. On type-6 stages shoot checks isShield, and a shielded
	 * enemy survives a hit.
	 */
	private void doShield() {
		RPGViewTip tip;
		int currentDirection;
		int count = 0;

		for (String name : enemyNames) {
			if (isEnemyDead(name)) {
				continue;
			}
			tip = RPGView.getTip(name);
			final String extraTipName = "extra_shield_" + tip.getName();
			if (isShield(extraTipName)) {
				continue;
			}
			currentDirection = tip.getCurrentDirection();
			if (currentDirection != (int) stage.getEnemyTypeValue("shield_random_direction")) {
				continue;
			}
			RPGViewExtraTip extra = new RPGViewExtraTip(extraTipName);
			extra.setTargetTipName(name);
			extra.addResourceId(R.drawable.force_field);
			extra.addPointRatios(new Pair<Float, Float>(0.00f, 0.00f));
			extra.setLayerNumber(LAYER_EXTRA_TIP);
			extra.setImageScale(1.30f);
			extra.setChangeDuration(5000);
			RPGView.addExtraTip(extra);

			count++;
		}

		if (count > 0) {
			soundManager.playSoundPool(R.raw.se_trouble_coming);
		}
	}

	/**
	 * A shield counts as active while its extra tip exists and has not ended at the current time.
	 */
	private boolean isShield(final String extraTipName) {
		RPGViewExtraTip extra = RPGView.getExtraTip(extraTipName);
		return (extra != null && !extra.isEnd(System.currentTimeMillis()));
	}

	/**
	 * Thunder flashes only on ticks where the last digit of timerLeft is one of the stage's
	 * thunder_seconds. getLastSecond drops the first character, so 37 gives 7, while any
	 * single-digit timer gives 0.
	 */
	private void doThunder() {
		int lastSecond = getLastSecond();

		Integer[] randomSeconds = (Integer[]) stage.getEnemyTypeValue("thunder_seconds");

		if (!Arrays.asList(randomSeconds).contains(lastSecond)) {
			return;
		}

		soundManager.playSoundPool(R.raw.se_thunder);

		RPGViewDrawColor color = new RPGViewDrawColor("color_thunder");
		color.setColor(Color.YELLOW);
		color.setDuration(200);
		color.setLayerNumber(205);
		RPGView.addDrawColor(color);
	}

	/**
	 * A translucent black overlay lasting 10 s, at layer 501.
	 */
	private void doSunCloud() {
		RPGViewDrawColor color = new RPGViewDrawColor("color_sun_cloud");
		color.setColor(Color.argb(70, 0, 0, 0));
		color.setDuration(10000);
		color.setLayerNumber(501);
		RPGView.addDrawColor(color);
	}

	private void clearSunCloud() {
		RPGView.clearDrawColor("color_sun_cloud");
	}

	/**
	 * Ignored while fleeing, or until the previous quake's regular has run. Every living bystander
	 * gets a three-frame confusion mark, switching every 200 ms.
	 */
	private void doEarthquake() {
		if (escapeFlag) {
			return;
		}
		if (doingEarthquake) {
			return;
		}
		soundManager.playSoundPool(R.raw.se_escape);
		doingEarthquake = true;
		characterNames = stage.getCharacterNames();

		for (String name : characterNames) {
			if (isCharacterDead(name)) {
				continue;
			}
			RPGViewExtraTip earthquake = new RPGViewExtraTip("extra_earthquake_" + name);
			earthquake.setTargetTipName(name);
			earthquake.addResourceId(R.drawable.e_confuse0);
			earthquake.addResourceId(R.drawable.e_confuse1);
			earthquake.addResourceId(R.drawable.e_confuse2);
			earthquake.addPointRatios(
					new Pair<>(0f, -0.40f),
					new Pair<>(0f, -0.70f)
			);
			earthquake.setLayerNumber(LAYER_EXTRA_TIP);
			earthquake.setImageScale(0.80f);
			earthquake.setChangeDuration(200);
			RPGView.addExtraTip(earthquake);
		}

		//地震について
		RPGViewRegular earthquakeTimer = new RPGViewRegular("regular_earthquake");
		// Its first call clears the guard, so another shake can start a new quake.
		earthquakeTimer.setDuration(3000);
		earthquakeTimer.setFirstFlag(false);
		RPGView.addRegular(earthquakeTimer, new RPGViewRegularCallback() {
			@Override
			public void result(RPGViewRegular record, int calledNumber) {
				doingEarthquake = false;
			}
		});
	}

	/**
	 * Starts the microphone and a background thread that reads about once a second. The thread
	 * stops when blowSensoringFlag is cleared, when the escape starts, or when a read fails. A
	 * peak sample above 30000 (16-bit PCM tops out at 32767) sends pants flying corner to corner.
	 * When they land, every living enemy gets a love mark.
	 */
	private void doBlow() {
		blowSensoringFlag = true;
		audioRecord.startRecording();

		blowRunnable = new Runnable() {
			@Override
			public void run() {

				// Sized with the same bufferSize that was passed to the recorder.
				short[] buffer = new short[bufferSize];
				while (blowSensoringFlag) {
					if (escapeFlag) {
						break;
					}

					int bufferReadResult = audioRecord.read(buffer, 0,
							bufferSize);
					// A negative result is an error code from AudioRecord. It ends this sensing
					// thread for good.
					if (bufferReadResult < 0) {
						break;
					}

					// The loudest positive sample of this read. Because it starts at 0, negative samples
					// never raise it.
					int loudest = 0;
					for (int index = 0; index < bufferReadResult; index++) {
						loudest = Math.max(loudest, buffer[index]);
					}

					// blowingFlag blocks another launch until the surface callback clears it.
					if (blowingFlag == false && loudest > 30000) {
						soundManager.playSoundPool(R.raw.se_jam);

						blowingFlag = true;

						// The image travels from the top right (1, −1) to the bottom left (−1, 1)
						// at layer 1000.
						RPGViewSurface RPGViewSurface = new RPGViewSurface(
								"blow_pants");
						RPGViewSurface.addResourceId(R.drawable.pants);
						RPGViewSurface.addPointRatios(
								new Pair<Float, Float>(1.0f, -1.0f),
								new Pair<Float, Float>(-1.0f, 1.0f));
						RPGViewSurface.setImageScale(0.8f);
						RPGViewSurface.setChangeDuration(2500);
						RPGViewSurface.setLayerNumber(1000);
						RPGViewSurface.setRecycle(false);
						RPGViewSurface
								.setCallback(new RPGViewImageCallback() {
									@Override
									public void result(
											RPGViewSurface RPGViewSurface,
											int calledNumber) {

										// Enemies that die while the pants are flying get no mark.
										for (String enemyName : enemyNames) {
											if (isEnemyDead(enemyName)) {
												continue;
											}

											RPGViewExtraTip extraTip = new RPGViewExtraTip(
													"extra_blow_" + enemyName);
											extraTip.setTargetTipName(enemyName);
											extraTip.addResourceId(R.drawable.e_love);
											extraTip.addPointRatios(
													new Pair<Float, Float>(
															0.0f, -0.4f),
													new Pair<Float, Float>(
															0.0f, -0.7f));
											extraTip.setLayerNumber(LAYER_EXTRA_TIP);
											extraTip.setImageScale(0.8f);
											extraTip.setChangeDuration(600);

											RPGView.addExtraTip(extraTip);
										}

										blowingFlag = false;
									}
								});

						RPGView.addSurface(RPGViewSurface);

					}

					// Pauses a second between reads. An interrupt only prints the stack trace and
					// the loop continues.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		new Thread(blowRunnable).start();
	}

	/**
	 * Every 250 ms launches a cannon tip named by its call number. It flies diagonally from one of
	 * four sides. cannonRange.y records the newest number; each arrival sets cannonRange.x to its
	 * own number and removes its tip.
	 */
	private void doCannon() {
		RPGViewRegular cannonRegular = new RPGViewRegular("regular_cannon");
		cannonRegular.setDuration(250);
		cannonRegular.setFirstFlag(false);

		RPGView.addRegular(cannonRegular, new RPGViewRegularCallback() {
			@Override
			public void result(RPGViewRegular RPGViewRegular, int calledNumber) {

				cannonRange.set(cannonRange.x, calledNumber);

				// 落下座標開始地点のid
				int rand = RandomNumber.get(0, 3);

				int image = 0;

				Point startPoint = new Point();
				Point endPoint = new Point();
				int X;
				int Y;

				switch (rand) {
				// 左上から
				case 0:
					// Each case starts on a diagonal line and moves 15 columns and 16 rows across
					// the grid. For example, case 0 with X = 0 starts at (0, −2) and ends at (15,
					// 14). Case 1 with X = 10 starts at (10, −5) and ends at (−5, 11).
					X = RandomNumber.get(-14, 12);
					Y = -X - 2;

					startPoint.set(X, Y);
					endPoint.set(X + 15, Y + 16);

					image = R.drawable.m_burn_right_bottom;
					break;
				// 右上から
				case 1:
					X = RandomNumber.get(1, 27);
					Y = X - 15;

					startPoint.set(X, Y);
					endPoint.set(X - 15, Y + 16);

					image = R.drawable.m_burn_left_bottom;
					break;
				// 右下から
				case 2:
					X = RandomNumber.get(1, 27);
					Y = 29 - X;

					startPoint.set(X, Y);
					endPoint.set(X - 15, Y - 16);

					image = R.drawable.m_burn_left_top;
					break;
				// 左下から
				case 3:
					X = RandomNumber.get(-14, 12);
					Y = X + 16;

					startPoint.set(X, Y);
					endPoint.set(X + 15, Y - 16);

					image = R.drawable.m_burn_right_top;
					break;
				}

				// All four direction frames use the same image, and the single-frame pattern "0"
				// keeps it still.
				RPGViewTipImage tipImage = new RPGViewTipImage();
				tipImage.addResourceId(image, 3);
				tipImage.addResourceId(image, 0);
				tipImage.addResourceId(image, 1);
				tipImage.addResourceId(image, 2);
				tipImage.setImagePattern("0");

				final RPGViewTip tip = new RPGViewTip("cannon_tip_"
						+ calledNumber);
				tip.setTipImage(tipImage);
				tip.setCrossings(true, true, true, true);
				// Five seconds per flight, scaled by the stage speed ratio.
				tip.setMoveSpeed((int) (5000 * stage.getSpeedRatio()));
				tip.addMovePoints(endPoint);
				tip.setMatrixPattern(startPoint.x + "," + startPoint.y);
				tip.setLayerNumber(LAYER_FLYING_TIP);
				tip.setMovePointsCallback(new RPGViewTipCallback() {
					@Override
					public void result(RPGViewTip tip) {
						cannonRange.set(calledNumber, cannonRange.y);

						RPGView.clearTip("cannon_tip_" + calledNumber);
					}
				});

				RPGView.addTip(tip);
			}
		});
	}

	/**
	 * Checks the center of the shot cell against each cannon tip numbered from cannonRange.x to
	 * cannonRange.y, skipping negative numbers. The first tip whose oval contains it explodes: the
	 * tip is removed and holes fall on the shot cell and on one or two random neighbours. When x
	 * equals y, nothing is in flight and nothing happens.
	 */
	private void doShootCannonDown(Point point) {
		int start = cannonRange.x;
		int end = cannonRange.y;

		if (cannonRange.x == cannonRange.y) {
			return;
		}

		PointF pointF = RPGView.getCoordinatesUsingPoint(point);
		CoodinateInRange inRange = new CoodinateInRange();
		inRange.setCheckXY(pointF.x, pointF.y);

		for (int loop = start; loop <= end; loop++) {

			if (loop < 0) {
				continue;
			}

			RPGViewTip tip = RPGView
					.getTip("cannon_tip_"
							+ loop);

			if (tip != null) {
				RectF rectF = tip.getCurrentRectF();

				if (inRange.inRangeOval(rectF)) {
					soundManager.playSoundPool(R.raw.se_explosion);

					RPGViewTipImage tipImage = tip.getTipImage();

					// The tip's direction-2 frame shows which way it was flying. A downward image
					// drops burn holes 4 rows down, and any other drops them 4 rows up.
					int rightBottom = tipImage.getCurrentResourceId(2, System.currentTimeMillis());

					RPGView.clearTip(tip
							.getName());

					int rand1 = RandomNumber.get(0, 3);
					int rand2 = RandomNumber.get(0, 3);

					ArrayList<Point> points = new ArrayList<Point>();

					points.add(point);
					// Equal rolls give two target cells; different rolls give three.
					if (rand1 == rand2) {
						points.add(RPGView.getNextPoint(point, rand1));
					} else {
						points.add(RPGView.getNextPoint(point, rand1));
						points.add(RPGView.getNextPoint(point, rand2));
					}

					for (int no = 0; no < points.size(); no++) {
						Point parent = points.get(no);

						int image;
						Point end1;

						if (rightBottom == R.drawable.m_burn_left_bottom
								|| rightBottom == R.drawable.m_burn_right_bottom) {
							image = R.drawable.m_burn;
							end1 = new Point(parent.x, parent.y + 4);
						} else {
							image = R.drawable.m_burn_reverse;
							end1 = new Point(parent.x, parent.y - 4);
						}

						doCannonHole(parent, end1, image);
					}

					// Only the first cannon hit per shot explodes.
					return;
				}
			}
		}
	}

	/**
	 * Shooting papers replaces that tip with a soul tip named c_soul at the same cell; it moves
	 * freely and is checked at each move point. A living enemy it reaches burns, dies and pays 3
	 * bullets, and the last kill starts the escape. Bystanders it reaches get a question mark.
	 * Creating the soul also pays 3 bullets.
	 */
	private void doMakeMoveFire(String tipName, Point point) {
		soundManager.playSoundPool(R.raw.se_fire);

		RPGView.clearTip(tipName);

		RPGViewTipImage tipImage = TI.get("c_soul");
		tipImage.setImagePattern("0|1|2|1");
		tipImage.setImageScale(1.00f);

		RPGViewTip tip = new RPGViewTip("c_soul");
		tip.setTipImage(tipImage);
		tip.setMatrixPattern(point.x + "," + point.y);
		tip.setCrossings(true, true, true, true);
		tip.setLayerNumber(501);
		tip.setMoveFreeFlag(true);
		tip.setEveryMovePointsCallback(new RPGViewTipCallback() {
			@Override
			public void result(RPGViewTip tip) {
				PointF pointF = tip.getCurrentPointF();
				Point point = RPGView.getTipPointUsingCoordinates(pointF);

				RPGViewTip[] tips = RPGView.getTipsUsingPoint(point);

				ArrayList<String> names = new ArrayList<String>();
				for (RPGViewTip pointTip : tips) {
					names.add(pointTip.getName());
				}

				for (String enemyName : enemyNames) {
					if (names.contains(enemyName)) {
						if (enemyDeadNames.contains(enemyName) == false) {
							RPGViewExtraTip extraTip = new RPGViewExtraTip(
									"extra_move_fire_" + enemyName);
							extraTip.setTargetTipName(enemyName);
							extraTip.addResourceId(R.drawable.m_burn_transparent0);
							extraTip.addResourceId(R.drawable.m_burn_transparent1);
							extraTip.addResourceId(R.drawable.m_burn_transparent2);
							extraTip.addResourceId(R.drawable.m_burn_transparent1);
							extraTip.addPointRatios(new Pair<Float, Float>(0.0f, 0.0f));
							extraTip.setLayerNumber(LAYER_EXTRA_TIP);
							extraTip.setChangeDuration(300);

							RPGView.addExtraTip(extraTip);
							
							soundManager.playSoundPool(R.raw.se_burn);

							addBullet(3);

							dieEnemy(RPGView.getTip(enemyName));

							// Switches the HUD to the escape layout before openEscape sets
							// escapeFlag.
							if (stage.getEnemyCount() == enemyDeadCount) {
								switchMode("escape");
								openEscape();
							}
						}
					}
				}

				for (String characterName : characterNames) {
					if (names.contains(characterName)) {
						displayQuestion(characterName);
					}
				}

			}
		});

		RPGView.addTip(tip);

		addBullet(3);
	}

	/**
	 * Pushes the soul from its current cell to the edge of the grid in moveFireDirection, then
	 * turns the direction clockwise. The speed value is 4500 divided by the number of cells,
	 * scaled by the stage ratio, so the whole run takes about the same time. For example, 5 cells
	 * gives 900 × ratio. At the edge no points are added and the speed is unchanged.
	 */
	private void doMoveFire(String tipName,Point point) {
		RPGViewTip RPGViewTip = RPGView.getTip(tipName);
		PointF pointF = RPGViewTip.getCurrentPointF();
		Point fromPoint = RPGView.getTipPointUsingCoordinates(pointF);

		ArrayList<Point> points = new ArrayList<Point>();
		
		int speedCount = 0;

		switch (moveFireDirection) {
		case 0:
			for (int loop = fromPoint.y - 1; loop >= 0; loop--) {
				points.add(new Point(fromPoint.x, loop));
				speedCount++;
				
			}
			break;
		case 1:
			for (int loop = fromPoint.x + 1; loop < stage.getColumnCount(); loop++) {
				points.add(new Point(loop, fromPoint.y));
				speedCount++;
			}
			break;
		case 2:
			for (int loop = fromPoint.y + 1; loop < stage.getRowCount(); loop++) {
				points.add(new Point(fromPoint.x, loop));
				speedCount++;
			}
			break;
		case 3:
			for (int loop = fromPoint.x - 1; loop >= 0; loop--) {
				points.add(new Point(loop, fromPoint.y));
				speedCount++;
			}
			break;
		}
		
		if(speedCount > 0){
			RPGViewTip.setMoveSpeed((int) ((4500 / speedCount) * stage.getSpeedRatio()));
		}

		RPGViewTip.setMovePoints(points);



		moveFireDirection++;
		if (moveFireDirection > 3) {
			moveFireDirection = 0;
		}
	}

	/**
	 * Moves a burn image from point1 to point2 in 500 ms. On arrival every tip at point2 is
	 * handled: map tips ("m_") are removed, and character tips ("c_") die. An enemy pays 10
	 * seconds and 2 bullets and may end the stage. A hole tip and a fire tip are then laid on that
	 * cell.
	 */
	private void doCannonHole(Point point1,
			Point point2, int resourceID) {
		cannonDownCount++;

		PointF pointF1 = RPGView.getCoordinatesUsingPoint(point1);
		PointF pointF2 = RPGView.getCoordinatesUsingPoint(point2);

		Pair<Float, Float> pair1 = RPGView.getRatiosUsingCoordinate(pointF1);
		Pair<Float, Float> pair2 = RPGView.getRatiosUsingCoordinate(pointF2);

		RPGViewSurface RPGViewSurface = 
				new RPGViewSurface("cannon_surface_" + cannonDownCount);
		RPGViewSurface.addResourceId(resourceID);
		RPGViewSurface.addPointRatios(pair1, pair2, 500);
		RPGViewSurface.setChangeDuration(500);
		RPGViewSurface.setImageScale(0.08f);
		RPGViewSurface.setLayerNumber(1000);
		RPGViewSurface.setRecycle(false);
		RPGViewSurface.setCallback(new RPGViewImageCallback() {
			@Override
			public void result(RPGViewSurface RPGViewSurface, int calledNumber) {
				RPGViewTip[] RPGViewTips = RPGView.getTipsUsingPoint(point2);
				for (RPGViewTip RPGViewTip : RPGViewTips) {
					String name = RPGViewTip.getName();

					if (name.startsWith("m_")) {
						RPGView.clearTip(name);
					} else if (name.startsWith("c_")) {
						soundManager.playSoundPool(R.raw.se_beat);

						if (RPGViewTip.getMultiBooleanValue("enemy_flag")) {
							dieEnemy(RPGViewTip);
							addTimerLeft(10, true);
							addBullet(2);

							if (stage.getEnemyCount() == enemyDeadCount) {
								openEscape();
							}
						} else {
							dieCharacter(RPGViewTip);
						}
					}
				}

				RPGViewTipImage RPGViewTipImage = new RPGViewTipImage();
				RPGViewTipImage.addResourceId(R.drawable.m_base0_hole);

				RPGViewTip RPGViewTip = new RPGViewTip("tip_cannon_hole_" +
						point2.x + "," + point2.y);
				RPGViewTip.setTipImage(RPGViewTipImage);
				RPGViewTip.setMatrixPattern(point2.x + "," + point2.y);
				RPGViewTip.setCrossings(false, false, false, false);
				RPGViewTip.setLayerNumber(LAYER_CHARACTER_TIP);

				RPGView.addTip(RPGViewTip);
				
				RPGViewTipImage = new RPGViewTipImage();
				RPGViewTipImage.addResourceId(R.drawable.m_burn);

				RPGViewTip = new RPGViewTip("tip_cannon_fire_" +
						point2.x + "," + point2.y);
				RPGViewTip.setTipImage(RPGViewTipImage);
				RPGViewTip.setMatrixPattern(point2.x + "," + point2.y);
				RPGViewTip.setCrossings(false, false, false, false);
				RPGViewTip.setLayerNumber(LAYER_CHARACTER_TIP);

				RPGView.addTip(RPGViewTip);
			}
		});

		RPGView.addSurface(RPGViewSurface);
	}

	/**
	 * Runs every 500 ms. Every third call toggles each living enemy's visibility. Every seventh
	 * call, once a reticle exists, each living enemy jumps to the point
	 * stage.getInvisibleAppearingPoints gives for the reticle's cell. Every second call sends a
	 * random planet drifting down the screen, which removes itself on arrival. Call 0 does all
	 * three.
	 */
	private void doInvisible() {
		RPGViewRegular shootRegular = new RPGViewRegular("regular_invisible");
		shootRegular.setDuration(500);
		shootRegular.setFirstFlag(false);

		RPGView.addRegular(shootRegular, new RPGViewRegularCallback() {
			@Override
			public void result(RPGViewRegular RPGViewRegular, int calledNumber) {

				for (String enemyName : enemyNames) {
					if (enemyDeadNames.contains(enemyName)) {
						continue;
					}

					RPGViewTip enemyTip = RPGView.getTip(enemyName);

					if (calledNumber % 3 == 0) {
						enemyTip.setInvisible(!enemyTip.isInvisible());
					}

					if (calledNumber % 7 == 0) {
						if (lockonPointF != null) {
							soundManager.playSoundPool(R.raw.se_fall);

							Point sighterPoint = RPGView
									.getTipPointUsingCoordinates(lockonPointF);
							Point appearPoint = stage
									.getInvisibleAppearingPoints(sighterPoint);

							RPGView.changeTipPoint(enemyName, appearPoint);
						}
					}

				}

				if (calledNumber % 2 == 0) {
					final int[] imageList = { R.drawable.m_moon0,
							R.drawable.m_moon1, R.drawable.m_mars,
							R.drawable.m_sun };
					// Scale 0.1 to 0.5, x −0.6 to 0.6, and 1 to 5 seconds to cross.
					final float scale = RandomNumber.get(1, 5) * 0.1f;
					final float speedRatioX = RandomNumber.get(-6, 6) * 0.1f;
					final int speedDuration = RandomNumber.get(1, 5) * 1000;

					RPGViewSurface RPGViewSurface = new RPGViewSurface(
							"star_moving" + calledNumber);
					RPGViewSurface.addResourceId(imageList[RandomNumber.get(0,
							imageList.length - 1)]);
					RPGViewSurface.addPointRatios(new Pair<Float, Float>(
							speedRatioX, -1.0f), new Pair<Float, Float>(
							speedRatioX, 1.0f), speedDuration);
					RPGViewSurface.setImageScale(scale);
					RPGViewSurface.setLayerNumber(400);
					RPGViewSurface
							.setCallback(new RPGViewImageCallback() {
								@Override
								public void result(
										RPGViewSurface RPGViewSurface,
										int calledNumber) {
									RPGView.clearSurface(RPGViewSurface.getName());
								}
							});
					RPGView.addSurface(RPGViewSurface);
				}
			}
		});
	}

	/**
	 * A shark slides from the top right (0.5, −0.5) to the center over 5 s, and the stage fails
	 * when it arrives.
	 */
	private void doShark() {
		soundManager.playSoundPool(R.raw.se_trouble_coming);

		RPGViewSurface sharkSurface = new RPGViewSurface(
				"shark_surface");
		sharkSurface.addResourceId(R.drawable.shark);
		sharkSurface.addPointRatios(new Pair<Float, Float>(0.5f, -0.5f),
				new Pair<Float, Float>(0.0f,0.0f),
				5000);
		sharkSurface.setImageScale(0.7f);
		sharkSurface.setLayerNumber(1000);
		sharkSurface.setRecycle(false);
		sharkSurface.setCallback(new RPGViewImageCallback() {
			@Override
			public void result(RPGViewSurface RPGViewSurface, int calledNumber) {
				openFail();
			}
		});

		RPGView.addSurface(sharkSurface);

	}

	/**
	 * Counts every qualifying shot at cell (0, 2) on the station stage. Only the seventh hit
	 * rewards: it grants item 0 with its action image and puts a wall hole on the tip. Later hits
	 * do nothing.
	 */
	private void doStationSecretTrick(String tipName){
		stationSecretTrickHitCount++;
		if(stationSecretTrickHitCount == 7){
			soundManager.playSoundPool(R.raw.se_beat);
			
			soundManager.playSoundPool(R.raw.se_itemget);
			
			int num = 0;
			imageAction(UserStatus.ITEM_TYPES[num]);
			US.set("item_" + num, 1);

			RPGViewExtraTip extraTip = new RPGViewExtraTip("extra_wall_hole");
			extraTip.addResourceId(R.drawable.m_wall_hole);
			extraTip.addPointRatios(new Pair<Float, Float>(0.0f, 0.0f));
			extraTip.setTargetTipName(tipName);
			extraTip.setLayerNumber(LAYER_EXTRA_TIP);
			extraTip.setImageScale(1.0f);
			extraTip.setRepeat(true);

			RPGView.addExtraTip(extraTip);
		}

	}

    //============================================================Functions=================================================
    private void doAtticSecretTrick() {
        atticSecretTrickHitCount++;
        if (atticSecretTrickHitCount == 10) { // The photo appears on the tenth hit.
            // The photo drops in from the top over 500 ms, holds for 5 s and leaves the same way.
            // At the last segment the magazine is refilled by UserStatus.getMaxBulletCount(0),
            // which addBullet caps.
            RPGViewSurface surfaceAtticSecretTrick = new RPGViewSurface("surface_attic_trick");
            surfaceAtticSecretTrick.addResourceId(R.drawable.hot_photo);
            surfaceAtticSecretTrick.addPointRatios(new Pair(0F, -1F), new Pair(0F, 0F), 500);
            surfaceAtticSecretTrick.addPointRatios(new Pair(0F, 0F), 5000);
            surfaceAtticSecretTrick.addPointRatios(new Pair(0F, 0F), new Pair(0F, -1F), 500);
            surfaceAtticSecretTrick.setImageScale(0.9f);
            surfaceAtticSecretTrick.setChangeDuration(10000);
            surfaceAtticSecretTrick.setLayerNumber(1000);
            surfaceAtticSecretTrick.setRecycle(false);
            surfaceAtticSecretTrick.setCallback(new RPGViewImageCallback() {
                @Override
                public void result(RPGViewSurface surfaceSelf, int ratioIndex) {
                    if(ratioIndex == surfaceSelf.getMaxRatioIndex()) {
                        soundManager.playSoundPool(R.raw.se_itemget);
                        addBullet(UserStatus.getMaxBulletCount(0)); // Make full!
                    }
                }
            });
            RPGView.addSurface(surfaceAtticSecretTrick);
        }
    }

    /**
     * Every 200 ms during the rocket escape, sends a meteor of scale 0.1 to 0.3 from grid cell (n,
     * n−16) to (n−16, n+1), for a random n from 1 to 28. That is 16 columns left and 17 rows down
     * in 300 ms; the meteor then removes itself. doEnding stops the regular.
     */
    private void doLastMeteor() {
        RPGView.RPGViewRegular regularLastMeteor = new RPGView.RPGViewRegular("regular_last_meteor");
        regularLastMeteor.setDuration(200);
        regularLastMeteor.setFirstFlag(false);
        RPGView.addRegular(regularLastMeteor, new RPGViewRegularCallback() {
            @Override
            public void result(RPGViewRegular regularSelf, int calledNumber) {
                float meteorScale = RandomNumber.get(1, 3)*0.1f;
                int randomNumber = RandomNumber.get(1, 28);
                Point startPoint = new Point(randomNumber, randomNumber - 16);
                Point endPoint = new Point(randomNumber - 16, randomNumber - 16 + 17);
                PointF startCoordinate = RPGView.getCoordinatesUsingPoint(startPoint);
                PointF endCoordinate = RPGView.getCoordinatesUsingPoint(endPoint);
                Pair<Float, Float> startRatios = RPGView.getRatiosUsingCoordinate(startCoordinate);
                Pair<Float, Float> endRatios = RPGView.getRatiosUsingCoordinate(endCoordinate);
                RPGViewSurface surfaceMeteor = new RPGViewSurface("surface_last_meteor" + calledNumber);
                surfaceMeteor.addResourceId(R.drawable.meteor_last);
                surfaceMeteor.addPointRatios(startRatios, endRatios, 300);
                surfaceMeteor.setImageScale(meteorScale);
                surfaceMeteor.setChangeDuration(300);
                surfaceMeteor.setLayerNumber(1000);
                surfaceMeteor.setRecycle(true);
                surfaceMeteor.setCallback(new RPGViewImageCallback() {
                    @Override
                    public void result(RPGViewSurface surfaceSelf, int ratioIndex) {
                        RPGView.clearSurface(surfaceSelf.getName());
                    }
                });
                RPGView.addSurface(surfaceMeteor);
            }
        });
    }

    /**
     * Builds the credits list once and caches it. The first build also adds this stage's time and
     * shot counts to the totals, so the scores shown include the final stage. The " " entries are
     * blank spacer lines, and each takes one scroll slot.
     */
    private ArrayList<String> getEndrollMessages() {
        if(endrollMessages.size() == 0) {
            Staff staff = new Staff();
            endrollMessages.add(getString(R.string.app_staff));
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.software_developer_and_producer));
            endrollMessages.add(getString(R.string.developer_name));
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.about_contributors));
            // Get information for contributors.
            for(int i=0; i<staff.getContributorsCount(); i++) {
                endrollMessages.add(staff.getContributorName(i));
            }
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.about_designers));
            // Get information for designers.
            for(int i=0; i<staff.getDesignersCount(); i++) {
                endrollMessages.add(staff.getDesignerName(i));
            }
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.about_music));
            // Get information for musicians.
            for(int i=0; i<staff.getMusiciansCount(); i++) {
                endrollMessages.add(staff.getMusicianName(i));
            }
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.and_you));
            endrollMessages.add(" ");
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.your_score));

            US.addInt("total_time", timerAddition);
            US.addInt("total_shot_count", shotCount);
            US.addInt("total_misshot_count", misshotCount);
            US.addInt("total_miracleshot_count", miracleShotCount);

            // Add the played user's scores.
            String[] listStatus = {"total_time", "total_shot_count", "total_misshot_count", "total_miracleshot_count", "bullet_count", "total_continue_count"};
            // Each score line is a label looked up by the key name, followed by the value, for
            // example the total_time label then its number.
            for(int i=0; i<listStatus.length; i++) {
                String userParameterName = listStatus[i];
                String componentName = RI.string(userParameterName);
                String strMsg = componentName + US.getInt(userParameterName);
                endrollMessages.add(" ");
                endrollMessages.add(strMsg);
            }
            // Show and make hit rate.
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.congrats_4 , getHitRate(US.getInt("total_shot_count"), US.getInt("total_misshot_count")))+"%");
            endrollMessages.add(" ");
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.thanks_playing));
            endrollMessages.add(" ");
            endrollMessages.add(" ");
            endrollMessages.add(" ");
            endrollMessages.add(getString(R.string.produced_by));
        }
        return endrollMessages;
    }

    /**
     * Ending script on a one-second regular. Tick 10 puts an exclamation on an m_space tip at cell
     * (8, 7). Tick 12 turns the screen red with the shark image. Tick 17 plays the failed music
     * and darkens the scene. From tick 19, every even tick scrolls the next credit line, and the
     * end-roll music starts at message 10. After the list, completion is saved, and ten even ticks
     * later an ad appears and endingDoneFlag lets a press open the store page.
     */
    private void doEnding() {
        // Stop the timer.
        clearTimer();
        // Remove the escape images and the meteors.
        RPGView.clearSurface("escape_arrow_image");
        RPGView.clearSurface("escape_character_image");
        RPGView.clearRegular("regular_last_meteor");

        // Earth.
        RPGViewSurface surfaceEarth = new RPGViewSurface("surface_earth");
        surfaceEarth.addResourceId(R.drawable.earth);
        surfaceEarth.addPointRatios(new Pair(0.45f, 0.45f), new Pair(0f, 0f), 5000);
        surfaceEarth.addPointRatios(new Pair(0f, 0f), 5000);
        surfaceEarth.setRemain(true);
        surfaceEarth.setImageScale(0.3f);
        surfaceEarth.setLayerNumber(300);
        RPGView.addSurface(surfaceEarth);
        // Run the ending sequence once a second.
        RPGViewRegular regularEndroll = new RPGViewRegular("regular_ending");
        regularEndroll.setDuration(1000);
        regularEndroll.setFirstFlag(true);
        RPGView.addRegular(regularEndroll, new RPGViewRegularCallback() {
            @Override
            public void result(RPGViewRegular regularSelf, int calledNumber) {
                // Only the first m_space tip at that cell gets the mark. If none is there, the
                // tick does nothing.
                if (calledNumber == 10) {
                    RPGViewTip[] tipTower = RPGView.getTipsUsingPoint(new Point(8, 7));
                    RPGViewTip tip;
                    for (int i=0; i<tipTower.length; i++ ) {
                        tip = tipTower[i];
                        String tipName = tip.getName();
                        if(tipName.startsWith("m_space")) {
                            soundManager.playSoundPool(R.raw.se_beat);
                            RPGViewExtraTip balloon = new RPGViewExtraTip("extra_ending_exclamation");
                            balloon.addResourceId(R.drawable.e_exclamation);
                            balloon.addPointRatios(new Pair<Float, Float>(-1F, 0.0f));
                            balloon.setTargetTipName(tipName);
                            balloon.setChangeDuration(1000);
                            balloon.setRepeat(true);
                            balloon.setLayerNumber(LAYER_EXTRA_TIP);
                            RPGView.addExtraTip(balloon);
                            return;
                        }
                    }
                    return;
                } else if (calledNumber ==12) { // Shark attacks; the screen turns red.
                    soundManager.playSoundPool(R.raw.se_jam);
                    RPGViewDrawColor colorRed = new RPGViewDrawColor("color_fire");
                    colorRed.setColor(Color.RED);
                    colorRed.setLayerNumber(900);
                    RPGView.addDrawColor(colorRed);
                    RPGViewSurface surfaceAttackedByShark = new RPGViewSurface("surface_ending_shark");
                    surfaceAttackedByShark.addResourceId(R.drawable.attacked_by_shark);
                    surfaceAttackedByShark.addPointRatios(new Pair(0F, 0F), 10000);
                    surfaceAttackedByShark.setRemain(true);
                    surfaceAttackedByShark.setImageScale(0.9f);
                    surfaceAttackedByShark.setLayerNumber(901);
                    RPGView.addSurface(surfaceAttackedByShark);
                    // The exclamation and the earth are removed under the red screen.
                    RPGView.clearExtraTip("extra_ending_exclamation");
                    RPGView.clearSurface("surface_earth");
                } else if (calledNumber == 17) {
                    // Resets the message index so credits start from the first entry on tick 20.
                    soundManager.setMediaPlayer(R.raw.bgm_failed, false);
                    soundManager.playMediaPlayer();
                    RPGViewDrawColor backGround = new RPGViewDrawColor("color_black_transparent"); // Darken the scene.
                    backGround.setColor(Color.argb(80, 0, 0, 0));
                    backGround.setDuration(0);
                    backGround.setLayerNumber(902);
                    RPGView.addDrawColor(backGround);
                    endrollMessageNumber = 0;
                } else if (calledNumber > 18) {
                    // One line every two seconds. Each line rises from y 0.5 to −0.5 over 20 s.
                    if (calledNumber % 2 == 0) {
                        ArrayList<String> listEndrollMessage = getEndrollMessages();
                        if(endrollMessageNumber<listEndrollMessage.size()) { // End message are arranged in list.
                            // The tenth message swaps the failed-stage music for the end-roll
                            // music.
                            if(endrollMessageNumber == 10) { // Play endroll BGM.
                                soundManager.endMediaPlayer();
                                soundManager.setMediaPlayer(R.raw.bgm_endroll, false);
                                soundManager.playMediaPlayer();
                            }
                            Paint paint = new Paint();
                            paint.setTextSize(32);
                            RPGViewDrawText drawText = new RPGViewDrawText("ending_roll" + calledNumber);
                            // The last message stops and stays on screen.
                            if(endrollMessageNumber == listEndrollMessage.size()-1) {
                                // The last line rises to the center in 10 s, turns green, stays
                                // there, and remains after its path ends.
                                paint.setColor(Color.GREEN);
                                drawText.addPointRatios(new Pair(0F, 0.5F), new Pair(0F, 0F), 10000);
                                drawText.addPointRatios(new Pair(0F, 0F), 10000);
                                drawText.setRemain(true);
                            } else {
                                paint.setColor(Color.WHITE);
                                drawText.addPointRatios(new Pair(0F, 0.5F), new Pair(0F, -0.5F), 20000);
                            }
                            drawText.setText(listEndrollMessage.get(endrollMessageNumber));
                            drawText.setPaint(paint);
                            drawText.setLayerNumber(1100);
                            drawText.setDuration(2000);
                            // When a credit line finishes, any leftover floating timer text is
                            // removed.
                            drawText.setCallback(new RPGViewDrawTextCallback() {
                                @Override
                                public void result(RPGViewDrawText drawTextSelf) {
                                    RPGView.clearDrawText("add_timer_text");
                                }
                            });
                            RPGView.addDrawText(drawText);
                        } else if(endrollMessageNumber == listEndrollMessage.size()) {
                            // Record that you have arrived at the ending.
                            US.saveSpecific("game_all_completed", "normal", 1);
                        } else if(endrollMessageNumber == listEndrollMessage.size()+10) { // If endroll messages came to the end, show the Ad.
                            // Twenty seconds after the last line: the music changes, a
                            // locale-chosen advertisement image and its caption appear, the ending
                            // regular stops, and presses then open the store page.
                            soundManager.endMediaPlayer();
                            soundManager.setMediaPlayer(R.raw.bgm_selection, true);
                            soundManager.playMediaPlayer();
                            int idT;
                            if(Locale.JAPAN.equals(LocaleDefault.get(MainActivity.this))) {
                                idT = R.drawable.tshirt_jp;
                            } else {
                                idT = R.drawable.tshirt_en;
                            }
                            RPGViewSurface surfaceEndingAd = new RPGViewSurface("ending_ad_surface");
                            surfaceEndingAd.addResourceId(idT);
                            surfaceEndingAd.addPointRatios(new Pair(0F, -0.1F), new Pair(0F, 0F), 3000);
                            surfaceEndingAd.addPointRatios(new Pair(0F, 0F), 3000);
                            surfaceEndingAd.setRemain(true);
                            surfaceEndingAd.setImageScale(0.5f);
                            surfaceEndingAd.setChangeDuration(400);
                            surfaceEndingAd.setLayerNumber(1100);
                            RPGView.addSurface(surfaceEndingAd);
                            // Text description.
                            Paint paint = getPaint(Color.WHITE, 32);
                            RPGViewDrawText drawText = new RPGViewDrawText("ending_ad_text");
                            drawText.setText(getString(R.string.t_shirts_for_sale));
                            drawText.setDuration(0);
                            drawText.setPointRatios(new Pair(0F, -0.3F));
                            drawText.setPaint(paint);
                            drawText.setLayerNumber(1101);
                            drawText.setRepeat(true);
                            RPGView.addDrawText(drawText);
                            RPGView.clearRegular("regular_ending");
                            endingDoneFlag = true;
                        }
                        // Keeps counting after the list ends; this counter is what times the save
                        // and the advertisement.
                        endrollMessageNumber ++;
                    }
                }
            }
        });
    }

    /**
     * Removes the marks that follow a tip, so they do not outlive it: always the god's-eye mark,
     * and the jailbreak smile on prison stages.
     */
    private void clearCharacterExtraTip(String characterTipName) {
        RPGView.clearExtraTip("extra_god_eye_" + characterTipName);
        if(isPrison())
            RPGView.clearExtraTip("extra_prison_emotion_" + characterTipName);
    }

    private void doGodsEye() { // Put a mark above every enemy.
        RPGViewExtraTip exclamationExtraTip;
        for (String characterTipName: enemyNames) {
            exclamationExtraTip = new RPGViewExtraTip("extra_god_eye_" + characterTipName);
            exclamationExtraTip.addResourceId(R.drawable.here);
            exclamationExtraTip.addPointRatios(new Pair<Float, Float>(0F, 0F));
            exclamationExtraTip.setTargetTipName(characterTipName);
            exclamationExtraTip.setLayerNumber(LAYER_EXTRA_TIP);
            exclamationExtraTip.setImageScale(1.3f);
            exclamationExtraTip.setRepeat(true);
            RPGView.addExtraTip(exclamationExtraTip);
        }
    }

    // Ringing a tower bell makes all living enemies angry.
    private void doLoud(Point touchPoint) {
        // Only m_tower_bell0 and m_tower_bell1 count, matched by their departure cell. The first
        // bell that matches rings four blinks, and on its last frame every living enemy gets an
        // angry mark.
        for(int i=0; i<2; i++) {
            String towerBellTipName = "m_tower_bell" + i;
            RPGViewTip towerBellTip = RPGView.getTip(towerBellTipName);
            Point towerBellPoint = towerBellTip.getDeparturePoint();
            if(touchPoint.x == towerBellPoint.x && touchPoint.y == towerBellPoint.y) {
                soundManager.playSoundPool(R.raw.se_bell);
                RPGViewExtraTip tipBellSound = new RPGViewExtraTip("extra_bell_sound");
                for(int j=0; j<4; j++) {
                    tipBellSound.addResourceId(R.drawable.bell_sound);
                    tipBellSound.addResourceId(R.drawable.c_transparent);
                }
                tipBellSound.addPointRatios(new Pair<Float, Float>(0F, 1F));
                tipBellSound.setTargetTipName(towerBellTipName);
                tipBellSound.setLayerNumber(701);
                tipBellSound.setChangeDuration(500);
                tipBellSound.setCallback(new RPGViewImageCallback() {
                    @Override
                    public void result(RPGViewExtraTip extraSelf, int ratioIndex) {
                        if(ratioIndex == extraSelf.getMaxRatioIndex()) {
                            for (String loudEnemyTipName: enemyNames) {
                                if(!isEnemyDead(loudEnemyTipName)) {
                                    RPGViewExtraTip angryMark = new RPGViewExtraTip("extra_loud_" + loudEnemyTipName);
                                    angryMark.setTargetTipName(loudEnemyTipName);
                                    angryMark.addResourceId(R.drawable.e_angry);
                                    angryMark.addPointRatios(new Pair<Float, Float>(0F, -0.4F),
                                            new Pair<Float, Float>(0F, -0.7F));
                                    angryMark.setLayerNumber(LAYER_EXTRA_TIP);
                                    angryMark.setImageScale(0.8f);
                                    angryMark.setChangeDuration(600);
                                    RPGView.addExtraTip(angryMark);
                                }
                            }
                            return;
                        }
                    }
                });
                RPGView.addExtraTip(tipBellSound);
                return;
            }
        }
    }

    /**
     * A shot at a splash point flashes cyan for 1 s, then marks every living enemy happy for 2 s.
     * Any other puddle shows the invalid mark.
     */
    private void doSplash(Point departurePoint, String tipName) {
        if(stage.isSplashPoint(departurePoint)) {
            soundManager.playSoundPool(R.raw.se_splash);

            RPGViewDrawColor splash = new RPGViewDrawColor("color_splash"); // Make the ripples of a stone.
            splash.setColor(Color.CYAN);
            splash.setDuration(1000);
            splash.setLayerNumber(900);
            splash.setCallback(new RPGViewDrawColorCallback() {
                @Override
                public void result(RPGViewDrawColor colorSelf) {
                    for (String happyEnemyTipName: enemyNames) {
                        if(!isEnemyDead(happyEnemyTipName)) {
                            RPGViewExtraTip happyMark = new RPGViewExtraTip("extra_splash_" + happyEnemyTipName);
                            happyMark.setTargetTipName(happyEnemyTipName);
                            happyMark.addResourceId(R.drawable.e_happy);
                            happyMark.addPointRatios(new Pair<Float, Float>(0F, -0.4F),
                                    new Pair<Float, Float>(0F, -0.7F));
                            happyMark.setLayerNumber(LAYER_EXTRA_TIP);
                            happyMark.setImageScale(0.8f);
                            happyMark.setChangeDuration(2000);
                            RPGView.addExtraTip(happyMark);
                        }
                    }
                }
            });
            RPGView.addDrawColor(splash);
        } else {
            displayInvalid(tipName);
        }
    }

    /**
     * -----------------------------------------------------------------
     * Tip process section
     * Some tips impart change to the animation from point to point
     * Some tips move by setting their own move loop
     * -----------------------------------------------------------------
     */
    private void doFire(final Point tipPoint, final String tipName) {
        // A fire point flashes orange for 700 ms, then drops 30 burn images onto random cells.
        // Each landing kills the characters on its cell and leaves a flickering fire; an enemy
        // pays 2 bullets only the first time it dies. Any other puddle shows the invalid mark.
        if (stage.isFirePoint(tipPoint)) {
            soundManager.playSoundPool(R.raw.se_explosion);
            final RPGView.RPGViewDrawColor drawColor = new RPGView.RPGViewDrawColor("color_fire");
            drawColor.setColor(Color.rgb(235, 87, 39));
            drawColor.setDuration(700);
            drawColor.setLayerNumber(900);
            drawColor.setCallback(new RPGView.RPGViewDrawColorCallback() {
                @Override
                public void result(RPGView.RPGViewDrawColor rpgViewDrawColor) {
                    soundManager.playSoundPool(R.raw.se_burn);

                    //-----Burn random points of the stage------------------------------
                    final int columnCount = stage.getColumnCount();
                    final int rowCount = stage.getRowCount();
                    final int fireCount = 30;
                    for (int fireNumber_=0;fireNumber_<fireCount;fireNumber_++) {
                        final int fireNumber = fireNumber_;
                        final int randomX = RandomNumber.get(0, columnCount - 1);
                        final int randomY = RandomNumber.get(0, rowCount - 1);
                        // Takes the first tip in the cell as the burn target, so every cell must
                        // hold at least one tip.
                        final RPGView.RPGViewTip rviList[] = RPGView.getTipsUsingPoint(new Point(randomX, randomY));
                        final String tipName = rviList[0].getName();
                        RPGView.RPGViewExtraTip fireET = new RPGView.RPGViewExtraTip("extra_fire_" + fireNumber);
                        fireET.setTargetTipName(tipName);
                        fireET.addResourceId(R.drawable.m_burn);
                        fireET.addPointRatios(new Pair<Float, Float>(0f, (float) -(rowCount + 1)),
                                              new Pair<Float, Float>(0f, 0f));
                        fireET.setLayerNumber(LAYER_EXTRA_TIP);
                        fireET.setChangeDuration(800);
                        fireET.setCallback(new RPGView.RPGViewImageCallback() {
                            @Override
                            public void result(RPGView.RPGViewExtraTip rpgViewExtraTip, int ratioIndex) {
                                // The cell is looked up again on landing, so whoever stands there
                                // at that moment burns.
                                final RPGView.RPGViewTip rviList[] = RPGView.getTipsUsingPoint(new Point(randomX, randomY));
                                for (int i=0;i<rviList.length;i++) {
                                    final RPGView.RPGViewTip rviList_ = rviList[i];
                                    final String tipName = rviList_.getName();
                                    final boolean enemyCharacter = tipName.startsWith("c_");
                                    if (enemyCharacter) {
                                        if (rviList_.getMultiBooleanValue("enemy_flag")) {
                                            // An enemy already down pays nothing when another
                                            // fire lands on its cell.
                                            if (!isEnemyDead(tipName)) addBullet(2);
                                            dieEnemy(rviList_);
                                            if (stage.getEnemyCount() == enemyDeadCount) openEscape();
                                        } else {
                                            dieCharacter(rviList_);
                                        }

                                        //----------
                                        RPGView.RPGViewExtraTip fireET2 = new RPGView.RPGViewExtraTip("extra_fire_stay_" + fireNumber);
                                        fireET2.setTargetTipName(tipName);
                                        fireET2.addResourceId(R.drawable.m_burn_transparent0);
                                        fireET2.addResourceId(R.drawable.m_burn_transparent1);
                                        fireET2.addResourceId(R.drawable.m_burn_transparent2);
                                        fireET2.addResourceId(R.drawable.m_burn_transparent1);
                                        fireET2.addPointRatios(new Pair<Float, Float>(0f, 0f));
                                        fireET2.setLayerNumber(LAYER_EXTRA_TIP);
                                        fireET2.setChangeDuration(300);
                                        RPGView.addExtraTip(fireET2);
                                    }
                                }
                            }
                        });
                        RPGView.addExtraTip(fireET);
                    }
                }
            });
            RPGView.addDrawColor(drawColor);
        } else {
            displayInvalid(tipName);
        }
    }

    /**
     * Handles shots at the prison hole cell. Hits on m_wall0_hole ring the bell; hits 1 and 2 add
     * a blinking sound mark, and hit 3 starts the jailbreak. Other tips in that cell do nothing,
     * and shots at other cells show the invalid mark.
     */
    private void doPrison(final Point tipPoint, final String tipName) {
        final Point point = stage.getPrisonHolePoint();
        final boolean match = tipPoint.x == point.x && tipPoint.y == point.y;
        if (match) {
            if (tipName.equals("m_wall0_hole")) {
                soundManager.playSoundPool(R.raw.se_bell);
                prisonHoleHitCount++;
                if (prisonHoleHitCount < 3) {
                    soundManager.playSoundPool(R.raw.se_beat);
                    soundManager.playSoundPool(R.raw.se_bell);
                    RPGView.RPGViewExtraTip prisonSound = new RPGView.RPGViewExtraTip("extra_prison_sound");
                    prisonSound.addResourceId(R.drawable.bell_sound);
                    prisonSound.addResourceId(R.drawable.c_transparent);
                    prisonSound.addPointRatios(new Pair<Float, Float>(0f, 0.6f));
                    prisonSound.setTargetTipName(tipName);
                    prisonSound.setLayerNumber(600);
                    prisonSound.setImageScale(1f);
                    prisonSound.setChangeDuration(1000);
                    RPGView.addExtraTip(prisonSound);
                }
            }

            // This is checked outside the wall-hole branch, for the wall-hole tip alone, so other
            // wall tips at the cell do not start the escape again. On the third hit the sound block
            // above is skipped, because the count is no longer below 3. The sound image and the wall
            // tip are removed, and the escape begins.
            if (prisonHoleHitCount == 3 && tipName.equals("m_wall0_hole")) {
                RPGView.clearExtraTip("extra_prison_sound");
                final String tipName2 = "m_wall01_1";
                RPGView.clearTip(tipName2);

                //_______ Prison escape :RPGViewRegular
                RPGView.RPGViewRegular prisonRR = new RPGView.RPGViewRegular("regular_prison");
                // Every 2500 ms the next enemy in enemyNames moves to (3, 1) and walks a fixed
                // 18-cell path away. Any enemy that finishes the path fails the stage. Call 0
                // fills the shared path list before using it.
                prisonRR.setDuration(2500);
                prisonRR.setFirstFlag(false);
                RPGView.addRegular(prisonRR, new RPGView.RPGViewRegularCallback() {
                    ArrayList<Point> pointArrayList = new ArrayList<>();

                    @Override
                    public void result(RPGView.RPGViewRegular rpgViewRegular, int calledNumber) {
                        if (calledNumber == 0) {
                            pointArrayList.add(new Point(3, 1));
                            pointArrayList.add(new Point(3, 2));
                            pointArrayList.add(new Point(3, 3));
                            pointArrayList.add(new Point(4, 3));
                            pointArrayList.add(new Point(4, 4));
                            pointArrayList.add(new Point(5, 4));
                            pointArrayList.add(new Point(6, 4));
                            pointArrayList.add(new Point(6, 5));
                            pointArrayList.add(new Point(6, 6));
                            pointArrayList.add(new Point(6, 7));
                            pointArrayList.add(new Point(6, 8));
                            pointArrayList.add(new Point(6, 9));
                            pointArrayList.add(new Point(6, 10));
                            pointArrayList.add(new Point(6, 11));
                            pointArrayList.add(new Point(5, 11));
                            pointArrayList.add(new Point(5, 12));
                            pointArrayList.add(new Point(5, 13));
                            pointArrayList.add(new Point(5, 14));
                        }

                        if (enemyNames.length > calledNumber) {
                            // Cloned so each enemy gets its own list of move points.
                            ArrayList<Point> pointArrayList_ = (ArrayList<Point>) pointArrayList.clone();
                            final Point point = new Point(3, 1);
                            final String tipName = enemyNames[calledNumber];

                            //------ change Position
                            RPGView.changeTipPoint(tipName, point);

                            //------ add MoveLoop
                            int moveSpeed = stage.getMoveSpeed() <= stage.getOriginalMoveSpeed() ? stage.getOriginalMoveSpeed() : stage.getMoveSpeed();
                            RPGView.RPGViewTip rviPrince = RPGView.getTip(tipName);
                            rviPrince.setMoveFreeFlag(true);
                            rviPrince.setRandom(false);
                            rviPrince.setImageDirection(2);
                            rviPrince.setMoveSpeed(moveSpeed);
                            rviPrince.setOutofScreenFlag(true);
                            rviPrince.setMovePoints(pointArrayList_);
                            rviPrince.setMovePointsCallback(new RPGView.RPGViewTipCallback() {
                                @Override
                                public void result(RPGView.RPGViewTip rpgViewTip) {
                                    openFail();
                                }
                            });

                            //------- Setting Emotion
                            RPGView.RPGViewExtraTip um_smile = new RPGView.RPGViewExtraTip("extra_prison_emotion_" + tipName);
                            um_smile.addResourceId(R.drawable.e_happy);
                            um_smile.addPointRatios(new Pair<Float, Float>(0.3f, -0.8f),
                                    new Pair<Float, Float>(0.3f, -0.9f));
                            um_smile.setRepeat(true);
                            um_smile.setTargetTipName(tipName);
                            um_smile.setLayerNumber(600);
                            um_smile.setImageScale(1f);
                            um_smile.setChangeDuration(1000);
                            RPGView.addExtraTip(um_smile);
                        }
                    }
                });
            }
        } else {
            displayInvalid(tipName);
        }
    }

    /**
     * Only map tiles ("m_") respond. On a floor point the tile turns black, and any tip that later
     * arrives on that cell falls. Other tiles show the invalid mark.
     */
    private void doFloor(final String tipName, final Point point) {
        final boolean yourTip = tipName.startsWith("m_");
        if (! yourTip) return;

        final boolean floorPoint = stage.isFloorPoint(point);
        if (!floorPoint) {
            displayInvalid(tipName);
        } else {
            //----------- Make Black Floor
            RPGView.RPGViewExtraTip floorET = new RPGView.RPGViewExtraTip("extra_floor_" + point.x + "_" + point.y);
            floorET.addResourceId(R.drawable.m_black);
            floorET.addPointRatios(new Pair<Float, Float>(0f, 0f));
            floorET.setRepeat(true);
            floorET.setTargetTipName(tipName);
            floorET.setLayerNumber(101);
            floorET.setChangeDuration(10000);
            RPGView.addExtraTip(floorET);
            RPGView.addTipArrivalPointCallback(new RPGView.RPGViewTipCallback() {
                @Override
                public void result(RPGView.RPGViewTip rpgViewTip) {
                    dieFall(rpgViewTip);
                }
            }, point);
        }
    }

    /**
     * Shooting a phoenix burns the m_base7 tile one row below it. A burn image drops three times
     * with a beat each time, then the cell becomes a magma hole where any tip except a phoenix
     * falls.
     */
    private void doPhoenix(final Point point) {
        doPhoenixFire();

        ////-----Load RPGViewTip
        final Point burnPoint = new Point(point.x, point.y + 1);
        RPGView.RPGViewTip[] rviList = RPGView.getTipsUsingPoint(burnPoint);
        for (RPGView.RPGViewTip rviList_ : rviList) {
            final String tipName = rviList_.getName();
            final boolean yourTip = tipName.startsWith("m_base7");
            if (yourTip) {
                //------ Setting Background Burn
                final RPGView.RPGViewExtraTip wallET =
                        new RPGView.RPGViewExtraTip("extra_fire_" + burnPoint.x + "_" + burnPoint.y);
                wallET.setTargetTipName(tipName);
                wallET.addResourceId(R.drawable.m_burn);
                for (int i = 0; i < 3; i++) {
                    // Three identical drop segments, each 600 ms long.
                    wallET.addPointRatios(new Pair<Float, Float>(0f, (float) -(stage.getRowCount() + 1)),
                                    new Pair<Float, Float>(0f, 0f));
                }
                wallET.setLayerNumber(LAYER_EXTRA_TIP);
                wallET.setChangeDuration(600);
                wallET.setCallback(new RPGView.RPGViewImageCallback() {
                    @Override
                    public void result(RPGView.RPGViewExtraTip rpgViewExtraTip, int ratioIndex) {
                        soundManager.playSoundPool(R.raw.se_beat);
                        if (ratioIndex == rpgViewExtraTip.getMaxRatioIndex()) {
                            //------ Add Magma
                            RPGView.RPGViewExtraTip floorET = new RPGView.RPGViewExtraTip("extra_magma_" + burnPoint.x + "_" + burnPoint.y);
                            floorET.addResourceId(R.drawable.m_magma_hole);
                            floorET.addPointRatios(new Pair<Float, Float>(0f, 0f));
                            floorET.setRepeat(true);
                            floorET.setTargetTipName(tipName);
                            floorET.setLayerNumber(101);
                            floorET.setChangeDuration(10000);
                            RPGView.addExtraTip(floorET);
                            RPGView.addTipArrivalPointCallback(new RPGView.RPGViewTipCallback() {
                                @Override
                                public void result(RPGView.RPGViewTip rpgViewTip) {
                                    if (! rpgViewTip.getName().startsWith("c_phoenix")) dieFall(rpgViewTip);
                                }
                            }, burnPoint);
                        }
                    }
                });
                RPGView.addExtraTip(wallET);
                soundManager.playSoundPool(R.raw.se_burn);
            }
        }
    }

    /**
     * A 500 ms orange flash with an explosion, used both when a phoenix is shot and when an egg
     * hatches.
     */
    private void doPhoenixFire() {
        soundManager.playSoundPool(R.raw.se_explosion);
        final RPGView.RPGViewDrawColor drawColor = new RPGView.RPGViewDrawColor("color_fire");
        drawColor.setColor(Color.rgb(235, 87, 39));
        drawColor.setDuration(500);
        drawColor.setLayerNumber(900);
        RPGView.addDrawColor(drawColor);
    }

    /**
     * Shooting an egg removes it and hatches a phoenix in the same cell. With phoenixCount above
     * 0, addPhoenix lets the new phoenix roam at random.
     */
    private void doPhoenixEgg(final String tipName, final Point point) {
        doPhoenixFire();
        RPGView.clearTip(tipName);
        phoenixCount++;
        addPhoenix(point);
    }

    /**
     * Fires the beam down column point.x from row 1 to the holy light's current row, stopping
     * early at the limit listed for blocked columns. For example, a dragon in column 4 with the
     * light at row 12 stops at row 10, while unlisted column 3 reaches row 12. If the light is
     * above row 2, the statue shows the invalid mark.
     */
    private void doDragonBeam(final String dragonTipName, final Point point) {
        RPGView.RPGViewSurface holyLightSurface = RPGView.getSurface("holy_light_surface");
        RectF rectF = holyLightSurface.getCurrentRectF();
        Point holyLightPoint = RPGView.getTipPointUsingCoordinates(new PointF(rectF.centerX(), rectF.centerY()));
        final int holyLightY = holyLightPoint.y;
        if (holyLightY < 2) {
            displayInvalid(dragonTipName);
        } else {
            soundManager.playSoundPool(R.raw.se_laser);
            // Lowest row the beam can reach in each blocked column
            SparseIntArray sparseIntArray = new SparseIntArray();
            sparseIntArray.append(0, 2);
            sparseIntArray.append(4, 10);
            sparseIntArray.append(5, 3);
            sparseIntArray.append(8, 1);
            sparseIntArray.append(9, 8);
            sparseIntArray.append(12, 4);
            Point startPoint = new Point(point.x, 1);
            Point endPoint = new Point();
            final int yValue = sparseIntArray.get(point.x, -1);
            if (yValue == -1) {
                endPoint.set(point.x, holyLightY);
            } else {
                if (holyLightY > yValue) {
                    endPoint.set(point.x, yValue);
                } else {
                    endPoint.set(point.x, holyLightY);
                }
            }
            PointF startPointF = RPGView.getCoordinatesUsingPoint(startPoint);
            PointF endPointF = RPGView.getCoordinatesUsingPoint(endPoint);

            //------Make Dragon Shoot Path
            Paint beamPaint = getPaint(Color.rgb(15, 253, 247), 0);
            beamPaint.setStyle(Paint.Style.STROKE);
            beamPaint.setStrokeWidth(5f);
            Path beamPath = new Path();
            beamPath.moveTo(startPointF.x, startPointF.y);
            beamPath.lineTo(endPointF.x, endPointF.y);
            beamPath.addCircle(endPointF.x, endPointF.y, 5f, Path.Direction.CW);

            RPGView.RPGViewDrawPath shotPath = new RPGView.RPGViewDrawPath("beam_path_" + point.x);
            shotPath.setPath(beamPath);
            shotPath.setPaint(beamPaint);
            shotPath.setDuration(3000);
            shotPath.setLayerNumber(600);
            RPGView.addDrawPath(shotPath);

            // Hits in the end cell: a living enemy pays 1 bullet and 10 seconds, and the last kill
            // removes the holy light and starts the escape. Bystanders and dead enemies get a
            // question mark.
            RPGView.RPGViewTip[] rviList = RPGView.getTipsUsingPoint(endPoint);
            for (RPGView.RPGViewTip rviList_ : rviList) {
                final String tipName = rviList_.getName();
                final boolean enemyCharacter = tipName.startsWith("c_");
                if (enemyCharacter) {
                    if (rviList_.getMultiBooleanValue("enemy_flag") && ! enemyDeadNames.contains(tipName)) {
                        addBullet(1);
                        addTimerLeft(10, true);
                        dieEnemy(rviList_);
                        if (stage.getEnemyCount() == enemyDeadCount) {
                            RPGView.clearSurface("holy_light_surface");
                            openEscape();
                            return;
                        }
                    } else {
                        displayQuestion(tipName);
                    }
                }
            }
        }
    }

    /**
     * Creates c_phoenix_x_y only when no tip of that name exists. The first phoenix flies a fixed
     * loop from (6, 4) around (6, 5) and back, then roams at random; later ones roam from the
     * start. A flying shadow shares the tip's name.
     */
    private void addPhoenix(final Point point) {
        //------------New Phoenix Made
        RPGView.RPGViewTipImage phoenixRiv = TI.get("c_phoenix");
        phoenixRiv.setImagePattern("0|1|2|1");
        phoenixRiv.setImageScale(1f);
        final String phoenixTipName = "c_phoenix_" + point.x + "_" + point.y;
        RPGView.RPGViewTip phoenixRTip = RPGView.getTip(phoenixTipName);
        if (phoenixRTip == null) {
            //------Make Phoenix Tip
            phoenixRTip = new RPGView.RPGViewTip(phoenixTipName);
            if (phoenixCount == 0) {
                ArrayList<Point> pointArrayList = new ArrayList<>();
                pointArrayList.add(new Point(6, 4));
                pointArrayList.add(new Point(5, 4));
                pointArrayList.add(new Point(5, 5));
                pointArrayList.add(new Point(5, 6));
                pointArrayList.add(new Point(6, 6));
                pointArrayList.add(new Point(7, 6));
                pointArrayList.add(new Point(7, 5));
                pointArrayList.add(new Point(7, 4));
                pointArrayList.add(new Point(6, 4));
                phoenixRTip.setMovePoints(pointArrayList);
                phoenixRTip.setMoveFreeFlag(true);
                phoenixRTip.setRandom(false);
                phoenixRTip.setMovePointsCallback(new RPGView.RPGViewTipCallback() {
                    @Override
                    public void result(RPGView.RPGViewTip rpgViewTip) {
                        rpgViewTip.setMoveFreeFlag(false);
                        rpgViewTip.setRandom(true);
                    }
                });
            } else {
                phoenixRTip.setMoveFreeFlag(false);
                phoenixRTip.setRandom(true);
            }
            phoenixRTip.setTipImage(phoenixRiv);
            phoenixRTip.setCrossings(true, true, true, true);
            // 900 scaled by the stage speed ratio.
            int moveSpeed = (int) (900.0f * stage.getSpeedRatio());
            phoenixRTip.setMoveSpeed(moveSpeed);
            phoenixRTip.setRandomStopFlag(false);
            phoenixRTip.setMatrixPattern(point.x + "," + point.y);  //----Matrix point
            phoenixRTip.setLayerNumber(LAYER_FLYING_TIP);
            RPGView.addTip(phoenixRTip);

            //-----Phoenix ShadowImage Tip
            final RPGView.RPGViewExtraTip shadowImageET = new RPGView.RPGViewExtraTip(phoenixTipName);
            shadowImageET.addResourceId(R.drawable.m_flying_shadow);
            shadowImageET.addPointRatios(new Pair<Float, Float>(0f, 0.5f));
            shadowImageET.setTargetTipName(phoenixTipName);
            shadowImageET.setLayerNumber(500);
            shadowImageET.setRepeat(true);
            RPGView.addExtraTip(shadowImageET);
        }
    }

    // Do /////////////////////////////////////////////////////////
    private void doBird() {

        // Every 300 ms, while a reticle point exists, a gull or eagle crosses the screen through
        // it. It enters from a random edge with an offset of ±0.4, reaches the reticle in 300 ms,
        // and leaves by the opposite edge in 300 ms, then removes itself. Frames use the direction
        // digit with patterns 0, 1, 2 and 2.
        RPGView.RPGViewRegular shootRegular = new RPGView.RPGViewRegular("regular_bird");
        shootRegular.setDuration(300);
        RPGView.addRegular(shootRegular, new RPGView.RPGViewRegularCallback() {
            @Override
            public void result(final RPGView.RPGViewRegular regular, int calledNumber) {


                if (lockonPointF != null) {

                    // Surface
                    final RPGView.RPGViewSurface surface = new RPGView.RPGViewSurface("surface_bird_" + calledNumber);

                    // イメージのセット
                    String resource_base = "c_gull";
                    if (RandomNumber.get(0, 1) != 0) {
                        resource_base = "c_eagle";
                    }

                    // Fly in from one edge, through the lock-on point, and out the opposite edge
                    int direction = RandomNumber.get(0, 3);
                    PointF startPointF = new PointF();
                    PointF endPointF = new PointF();
                    int random1 = RandomNumber.get(-4, 4);
                    int random2 = RandomNumber.get(-4, 4);

                    // The reticle is converted from pixels to view ratios so it can be the
                    // flight's midpoint.
                    Pair<Float, Float> pairXY = RPGView.getRatiosUsingCoordinate(lockonPointF);
                    PointF centerPointF = new PointF(pairXY.first, pairXY.second);

                    switch (direction) {
                        case 0:
                            startPointF.set((float) random1 / 10, 0.5f);
                            endPointF.set((float) random1 / 10, -0.5f);
                            break;
                        case 1:
                            // 左-> 右
                            startPointF.set(-0.5f, (float) random1 / 10);
                            endPointF.set(0.5f, (float) random2 / 10);
                            break;
                        case 2:
                            startPointF.set((float) random1 / 10, -0.5f);
                            endPointF.set((float) random2 / 10, 0.5f);
                            break;
                        case 3:
                            // 右-> 左
                            startPointF.set(0.5f, (float) random1 / 10);
                            endPointF.set(-0.5f, (float) random2 / 10);
                            break;
                    }

                    for (int i = 0; i < 4; i++) {

                        String resource_name = resource_base;

                        int j = i;
                        if (j >= 3) j = 2;
                        resource_name += direction + "" + j;

                        int resource_id = RI.drawable(resource_name);
                        surface.addResourceId(resource_id);
                    }

                    surface.addPointRatios(new Pair<>(startPointF.x, startPointF.y),
                            new Pair<>(centerPointF.x, centerPointF.y), 300);

                    surface.addPointRatios(new Pair<>(centerPointF.x, centerPointF.y),
                            new Pair<>(endPointF.x, endPointF.y), 300);

                    surface.setImageScale(0.3f);
                    surface.setChangeDuration(100);
                    surface.setLayerNumber(999);
                    surface.setRecycle(false);
                    surface.setCallback(new RPGView.RPGViewImageCallback() {
                        @Override
                        public void result(RPGView.RPGViewSurface rpgViewSurface, int imageNumber) {
                            if (imageNumber == rpgViewSurface.getMaxRatioIndex()) {
                                RPGView.clearSurface("surface_bird_" + calledNumber);
                            }
                        }
                    });
                    RPGView.addSurface(surface);
                }
            }
        });
    }

    /**
     * The holy light moves between y −0.45 and 0.45 in 2.5 s each way, repeating. doDragonBeam
     * reads its current cell as the beam's reach.
     */
    private void doHolyLight() {
        // ホーリーライト
        RPGView.RPGViewSurface surfaceHolyLight = new RPGView.RPGViewSurface("holy_light_surface");
        surfaceHolyLight.addResourceId(R.drawable.m_holy_light);
        surfaceHolyLight.addPointRatios(new Pair<>(0.0f, -0.45f), new Pair<>(0.0f, 0.45f), 2500);
        surfaceHolyLight.addPointRatios(new Pair<>(0.0f, 0.45f), new Pair<>(0.0f, -0.45f), 2500);
        surfaceHolyLight.setImageScale(0.1f);
        surfaceHolyLight.setRepeat(true);
        surfaceHolyLight.setChangeDuration(10000);
        surfaceHolyLight.setLayerNumber(300);
        surfaceHolyLight.setRecycle(false);
        RPGView.addSurface(surfaceHolyLight);
    }

    /**
     * Each magic mark sends any tip that arrives on it to a random other mark, except while
     * fleeing. With 3 marks, each one sends to one of the other 2.
     */
    private void doMagicalTransport() {
        final ArrayList<Point> points = stage.getMagicalMarkPoints();
        int intMax = points.size();

        for (int i = 0; i < intMax; i++) {

            final ArrayList<Point> movePoints = new ArrayList<>();

            for (int j = 0; j < intMax; j++) {
                if (i != j) {
                    movePoints.add(points.get(j));
                }
            }

            Point currentPoint = points.get(i);

            RPGView.addTipArrivalPointCallback(new RPGView.RPGViewTipCallback() {
                @Override
                public void result(RPGView.RPGViewTip tip) {
                    if (!escapeFlag) {
                        int moveIndex = RandomNumber.get(0, movePoints.size() - 1);
                        RPGView.changeTipPoint(tip.getName(), movePoints.get(moveIndex));
                    }
                }
            }, currentPoint);
        }
    }

    // Check /////////////////////////////////////////////////////////
    // 天災判定
    private boolean isEarthquake() {
        return stage.getEnemyType() == 8;
    }

    // 大風判定
    private boolean isBlow() {
        return stage.getEnemyType() == 9;
    }

    // 爆音判定
    private boolean isLoud() {
        return stage.getEnemyType() == 10;
    }

    // 泥塗れ判定
    private boolean isSplash() {
        return stage.getEnemyType() == 11;
    }

    // 火炎判定
    private boolean isFire() {
        return stage.getEnemyType() == 15;
    }

    // 監獄判定
    private boolean isPrison() {
        return stage.getEnemyType() == 16;
    }

    // 天井裏判定
    private boolean isAttic() {
        return stage.isAttic();
    }

    // 不死鳥判定
    private boolean isPhoenix() {
        return stage.isPhoenix();
    }

    // 遺跡判定
    private boolean isAncientRuins() {
        return stage.isAncientRuins();
    }

    // 大砲判定
    private boolean isCannon() {
        return stage.isCannon();
    }

    // 火だるま判定
    private boolean isMoveFire() {
        return stage.getEnemyType() == 23;
    }

    // 透明判定
    private boolean isInvisible() {
        return stage.isInvisible();
    }

    // サメ判定
    private boolean isShark() {
        return stage.isShark();
    }

    /**
     * アマテラス判定
     */
    private boolean isSun() {
        return stage.getEnemyType() == 21;
    }

    /**
     * ねずみ男判定
     */
    private boolean isMouse() {
        return stage.getEnemyType() == 22;
    }

    // 敵削除判定
    private boolean isEnemyDead(String name) {
        int index = enemyDeadNames.indexOf(name);
        return (index > -1);
    }

    // 味方削除判定
    private boolean isCharacterDead(String name) {
        int index = characterDeadNames.indexOf(name);
        return (index > -1);
    }

    // ジャミング判定
    private boolean isJammingBullet() {

        // The local flag shadows the field of the same name; shoot sets the field. Jams never
        // happen for gender 0 or when item_5 is 1.
        boolean jammingFlag = false;

        int gender = US.getInt("gender");

        if (gender != 0 && US.getInt("item_5") != 1) {
            long now = System.currentTimeMillis();
            long past = now - lastJammingTime;
            // At most one roll every 15 s, and every roll restarts the wait. A 0–9 roll jams when
            // it equals the last digit of timerLeft, about one chance in ten.
            if (past >= 1000 * 15) {
                lastJammingTime = System.currentTimeMillis();

                int random = RandomNumber.get(0, 9);
                int lastSecond = getLastSecond();

                if (random == lastSecond) {
                    jammingFlag = true;
                }
            }
        }
        return jammingFlag;
    }

    // 流星判定
    private boolean isMeteor() {
        // Only on stages up to 21, a shot fired when the wall-clock minute equals the second and
        // is a multiple of 10 becomes a meteor. That is 00:00, 10:10, … 50:50 of any hour, six
        // seconds in each hour.
        boolean meteorFlag = false;
        int stageNumber = US.getInt("stage_number");

        // 22面以降は降らない
        if (stageNumber <= 21) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            if ((minute == 0 && second == 0) || (minute == 10 && second == 10) ||
                    (minute == 20 && second == 20) || (minute == 30 && second == 30) ||
                    (minute == 40 && second == 40) || (minute == 50 && second == 50)) {
                meteorFlag = true;
            }
        }

        return meteorFlag;
    }

    // 弾切れの死
    private boolean isBulletEmptyDeath() {
        // Zero or fewer bullets counts as empty, except after the escape has been cleared.
        return (bulletCount <= 0 && !congratsFlag);
    }

    // 秒の末端判定
    private int getLastSecond() {
        // Drops the first character of timerLeft's decimal text: 37 gives "7", which is 7, and 9
        // gives "", which is 0.
        String time = Integer.toString(timerLeft);
        time = time.substring(1, time.length());
        return (time.equals("")) ? 0 : Integer.parseInt(time);
    }

    /**
     * Resolves a shot at the reticle. It always leaves lock-on first. Unless a previous shot is
     * still resolving, the shot becomes a jam that must be rubbed off, a meteor that kills every
     * enemy, or a normal shot. A normal shot spends a bullet, is pushed by the wind, and after a
     * 200 ms flash has its landing cells checked once.
     */
    private void shoot (PointF shotPointF) {
        this.switchMode("search");
        if (!this.shootingFlag) {
            if (this.isJammingBullet()) {
                // ジャム落下
                this.soundManager.playSoundPool(R.raw.se_jam);
                // A jam costs no bullet and leaves shootingFlag clear. The jam image and two
                // warning lines stay until rubbing removes them.
                this.jammingFlag = true;
                this.jamDistances = 0;
                int resourceId = this.RI.drawable("jam_" + this.US.getInt("gender"));
                RPGView.RPGViewSurface jamImage = new RPGView.RPGViewSurface("surface_jam");
                jamImage.addResourceId(resourceId);
                jamImage.addPointRatios(new Pair<Float, Float>(0F, 0F));
                jamImage.setImageScale(0.9f);
                jamImage.setRepeat(true);
                jamImage.setChangeDuration(10000);
                jamImage.setLayerNumber(LAYER_IMAGE_ACTION);
                jamImage.setRecycle(false);
                this.RPGView.addSurface(jamImage);
                // 前面に文字表示
                Paint paint = this.getPaint(Color.WHITE, 40);
                float yPer;
                String warningText;
                for (int j = 0; j < 2; j++) {
                    yPer = -0.35f + j * 0.05f;
                    String name = "text_jam_warning_" + j;
                    RPGView.RPGViewDrawText jamWarningText = new RPGView.RPGViewDrawText(name);
                    warningText = this.RI.string("warning_jam_" + j);
                    jamWarningText.setText(warningText);
                    jamWarningText.setDuration(0);
                    jamWarningText.setPointRatios(new Pair<Float, Float>(0F, yPer));
                    jamWarningText.setPaint(paint);
                    jamWarningText.setLayerNumber(LAYER_IMAGE_ACTION);
                    jamWarningText.setRepeat(true);
                    this.RPGView.addDrawText(jamWarningText);
                }
            } else if (this.isMeteor()) {
                // メテオ
                this.soundManager.playSoundPool(R.raw.se_meteor);
                // The meteor costs no bullet. shootingFlag is cleared once the image is queued, so
                // further shots are accepted while it plays.
                this.switchMode("search");

                RPGView.RPGViewSurface meteorRabbitSurface = new RPGView.RPGViewSurface("meteor_rabbit");
                meteorRabbitSurface.addResourceId(R.drawable.meteor_0);
                meteorRabbitSurface.addResourceId(R.drawable.meteor_1);
                meteorRabbitSurface.addResourceId(R.drawable.meteor_2);
                meteorRabbitSurface.addResourceId(R.drawable.meteor_2);
                meteorRabbitSurface.addPointRatios(new Pair<Float, Float>(0F, 0F));
                meteorRabbitSurface.setImageScale(0.5f);
                meteorRabbitSurface.setChangeDuration(1000);
                meteorRabbitSurface.setLayerNumber(LAYER_IMAGE_ACTION);
                meteorRabbitSurface.setRecycle(false);
                meteorRabbitSurface.setCallback(new RPGView.RPGViewImageCallback() {
                    @Override
                    public void result(RPGView.RPGViewSurface surface, int ratioIndex) {
                        if (ratioIndex == surface.getMaxRatioIndex()) {
                            // A beat and a yellow flash repeat every 500 ms until the meteor
                            // finishes its ten sweeps. Then every enemy tip still present dies and
                            // the escape opens.
                            meteorRegular = new RPGView.RPGViewRegular("meteor_regular");
                            meteorRegular.setDuration(500);
                            RPGView.addRegular(meteorRegular, new RPGView.RPGViewRegularCallback() {
                                @Override
                                public void result(RPGView.RPGViewRegular regular, int calledNumber) {
                                    soundManager.playSoundPool(R.raw.se_beat);

                                    RPGView.RPGViewDrawColor drawColor = new RPGView.RPGViewDrawColor("color_meteor");
                                    drawColor.setColor(Color.YELLOW);
                                    drawColor.setDuration(200);
                                    drawColor.setLayerNumber(LAYER_IMAGE_ACTION);
                                    RPGView.addDrawColor(drawColor);
                                }
                            });
                            RPGView.RPGViewSurface meteorSurface = new RPGView.RPGViewSurface("meteor");
                            meteorSurface.addResourceId(R.drawable.meteor);
                            meteorSurface.setImageScale(0.2f);
                            meteorSurface.setChangeDuration(300);
                            meteorSurface.setLayerNumber(LAYER_IMAGE_ACTION);
                            meteorSurface.setRecycle(false);
                            for (int i = 0; i < 10; i++) {
                                // Ten diagonal passes, the i-th from (0.3 + 0.1i, −0.6) to (−1.8 +
                                // 0.25i, 0.6).
                                meteorSurface.addPointRatios(new Pair<Float, Float>(0.3f + (i * 0.1f), -0.6f), new Pair<Float, Float>(-1.8f + (i * 0.25f), 0.6f));
                            }
                            meteorSurface.setCallback(new RPGView.RPGViewImageCallback() {
                                @Override
                                public void result(RPGView.RPGViewSurface surface, int ratioIndex) {
                                    if (ratioIndex == surface.getMaxRatioIndex()) {
                                        // 倒す
                                        RPGView.clearRegular("meteor_regular");
                                        for (String enemyName : enemyNames) {
                                            RPGView.RPGViewTip tip = RPGView.getTip(enemyName);
                                            if (tip != null) {
                                                dieEnemy(tip);
                                            }
                                        }
                                        openEscape();
                                    }
                                }
                            });
                            RPGView.addSurface(meteorSurface);
                        }
                    }
                });
                this.RPGView.addSurface(meteorRabbitSurface);

                this.shootingFlag = false;
            } else {
                // 通常
                this.soundManager.playSoundPool(R.raw.se_shoot);
                // The bullet is spent before the result is known; any hit refunds at least one.
                this.addBullet(-1);
                this.shotCount++;

                this.shootingFlag = true;
                float addPointX = 0F, addPointY = 0F;
                int windStrength = this.wind.getStrength();
                int windDirection = this.wind.getDirection();
                // The wind moves the shot by its strength as a percentage of one tile, in the
                // wind's direction: 0 up, 1 right, 2 down, 3 left. For example, strength 40, a 100
                // px tile and direction 1 move the shot 40 px right.
                if (windStrength > 0) {
                    float windStrengthRatio = (float)(windStrength * 0.01);
                    switch (windDirection) {
                        case 0:
                            addPointY = -1 * windStrengthRatio;
                            break;
                        case 1:
                            addPointX = 1 * windStrengthRatio;
                            break;
                        case 2:
                            addPointY = 1 * windStrengthRatio;
                            break;
                        case 3:
                            addPointX = -1 * windStrengthRatio;
                            break;
                    }
                }
                float tipLength = this.RPGView.getTipLength();
                float shotX = shotPointF.x + (addPointX * tipLength);
                float shotY = shotPointF.y + (addPointY * tipLength);
                final PointF shotCorrectedPointF = new PointF(shotX, shotY); // 風補正後
                Pair<Float, Float> shotCorrectedRatios = this.RPGView.getRatiosUsingCoordinate(shotCorrectedPointF);

                RPGView.RPGViewSurface shootBulletSurface = new RPGView.RPGViewSurface("shoot_bullet_surface");
                shootBulletSurface.addResourceId(R.drawable.shooting_bullet);
                Float bulletStartX = 0F, bulletStartY = 0.6F;
                // The bullet image flies from the bottom center (0, 0.6) to the corrected point in
                // 100 ms.
                shootBulletSurface.addPointRatios(new Pair<Float, Float>(bulletStartX, bulletStartY), shotCorrectedRatios, 100);
                shootBulletSurface.setRecycle(true);
                shootBulletSurface.setImageScale(0.04f);
                shootBulletSurface.setLayerNumber(LAYER_IMAGE_ACTION);
                this.RPGView.addSurface(shootBulletSurface);

                // 照明
                RPGView.RPGViewDrawColor drawColor = new RPGView.RPGViewDrawColor("color_shoot_light");
                drawColor.setColor(Color.YELLOW);
                drawColor.setDuration(200);
                drawColor.setLayerNumber(LAYER_SHOT_LIGHT);
                // After the flash, a regular that clears itself on its first call resolves the
                // shot once.
                drawColor.setCallback(new RPGView.RPGViewDrawColorCallback() {
                    @Override
                    public void result(RPGView.RPGViewDrawColor drawColor) {
                        final RPGView.RPGViewRegular shootRegular = new RPGView.RPGViewRegular("regular_shoot");
                        shootRegular.setDuration(100);
                        shootRegular.setFirstFlag(false);
                        RPGView.addRegular(shootRegular, new RPGView.RPGViewRegularCallback() {
                            @Override
                            public void result(RPGView.RPGViewRegular regular, int calledNumber) {
                                SparseArray<PointF> shotPointFArray = new SparseArray<>();
                                shotPointFArray.put(shotPointFArray.size(), shotCorrectedPointF);
                                // With the shotgun (item 0), three more pellets land on a circle
                                // of 0.3 tile lengths around the impact, 120° apart from a random
                                // starting angle. Index 0 stays the main impact, and several
                                // events act only on it.
                                if (US.getItemStatus(0) == 1) {
                                    // ショットガン所持
                                    int angle = RandomNumber.get(0, 120);
                                    for (int fCount = 0; fCount < 3; fCount++) {
                                        PointF shotgunPointF = CoordinatesOnCircle.get(shotCorrectedPointF.x, shotCorrectedPointF.y, RPGView.getTipLength() * 0.3f, fCount * 120 + angle);
                                        shotPointFArray.put(shotPointFArray.size(), shotgunPointF);
                                    }
                                }
                                RPGView.clearRegular("regular_shoot");
                                boolean hitFlag = false, miracleShotFlag = false, mistakeFlag = false, itemHitFlag = false, troubleFlag = false,
                                        troubleDeathFlag = false, specialEventFlag = false;
                                // 仕掛け系
                                Point troublePoint = stage.getTroublePoint();
                                CoodinateInRange coodinateInRange = new CoodinateInRange();
                                ArrayList<RPGView.RPGViewDrawText> shotPointTexts = new ArrayList<>();
                                for (int i = 0; i < shotPointFArray.size(); i++) {
                                    // 状態更新
                                    int arrayKey = shotPointFArray.keyAt(i);
                                    PointF targetPointF = shotPointFArray.get(arrayKey); //　一つ一つのターゲット

                                    Point tipPoint = RPGView.getTipPointUsingCoordinates(targetPointF);
                                    RPGView.RPGViewTip[] tips = RPGView.getTipsUsingPoint(tipPoint); // 着弾地点の特定

                                    // Every tip in a pellet's cell loses 5% of its move speed
                                    // value, truncated to int. Then the first matching stage rule
                                    // handles it.
                                    for (int j = 0; j < tips.length; j++) {
                                        RPGView.RPGViewTip tip = tips[j];
                                        String tipName = tip.getName();
                                        int moveSpeed = (int)(tip.getMoveSpeed() * 0.95f);
                                        tip.setMoveSpeed(moveSpeed);
                                        // On floor stages every tip goes to doFloor, and the shot
                                        // counts as a special event.
                                        if (stage.isFloor()) {
                                            specialEventFlag = true;
                                            doFloor(tipName, tipPoint);
                                        } else if (isFire()) {
                                            if (i == 0 && tipName.startsWith("m_base3_puddle")) {
                                                specialEventFlag = true;
                                                doFire(tipPoint, tipName);
                                            }
                                        } else if (isPhoenix()) {
                                            if (tipName.startsWith("c_phoenix")) {
                                                specialEventFlag = true;
                                                doPhoenix(tipPoint);
                                            } else if (tipName.startsWith("m_egg1")) {
                                                doPhoenixEgg(tipName, tipPoint);
                                            }
                                        } else if (isAncientRuins()) {
                                            if (tipName.startsWith("m_dragon_statue")) {
                                                specialEventFlag = true;
                                                doDragonBeam(tipName, tipPoint);
                                            }
                                        } else if (isCannon()) {
                                            specialEventFlag = true;
                                            doShootCannonDown(tipPoint);
                                        } else if (isMoveFire()) {
                                            specialEventFlag = true;
                                            if (i == 0 && tipName.startsWith("m_papers")) {
                                                doMakeMoveFire(tipName, tipPoint);
                                            } else if (i == 0 && tipName.equals("c_soul")) {
                                                doMoveFire(tipName, tipPoint);
                                            }
                                        } else if (tipName.startsWith("c_") || tipName.equals("o_item")) {
                                            // Hit test: the tip's square starts at its current
                                            // top-left point with its image length as the side,
                                            // and the shot must fall inside the inscribed oval.
                                            // For example, a 100 px tip at (200, 300) gives an
                                            // oval within x 200–300 and y 300–400. The character
                                            // branch ends this cell's tip loop after the first
                                            // character or item tip, hit or not.
                                            PointF currentPointF = tip.getCurrentPointF();
                                            float targetTipLength = tip.getImageLength();
                                            RectF rectF = new RectF(currentPointF.x, currentPointF.y, (currentPointF.x + targetTipLength), (currentPointF.y + targetTipLength));
                                            coodinateInRange.setCheckXY(targetPointF.x, targetPointF.y);
                                            if (coodinateInRange.inRangeOval(rectF)) {
                                                if (tipName.equals("o_item")) {
                                                    // The item counts only if it has not been taken this
                                                    // stage.
                                                    if (!stage.isItemGottenFlag()) {
                                                        itemHitFlag = true;
                                                        RPGView.clearTip(tipName);
                                                    }
                                                    break;
                                                }
                                                if (tip.getMultiBooleanValue("enemy_flag")) {
                                                    // 敵
                                                    boolean preventFlag = false;
                                                    // On type-6 stages an active shield keeps the enemy
                                                    // alive, so the shot counts as a miss.
                                                    if (stage.getEnemyType() == 6) {
                                                        preventFlag = isShield("extra_shield_" + tipName);
                                                    }
                                                    if (!preventFlag && !enemyDeadNames.contains(tipName)) {
                                                        dieEnemy(tip);
                                                        hitFlag = true;
                                                        float tipPercentLength = (float)(targetTipLength * 0.35);
                                                        RectF rectF1 = new RectF((currentPointF.x + tipPercentLength), (currentPointF.y + tipPercentLength), (currentPointF.x + targetTipLength - tipPercentLength), (currentPointF.y + targetTipLength - tipPercentLength));
                                                        if (coodinateInRange.inRangeOval(rectF1)) {
                                                            // Inside the inner oval, 35% in from each side, the
                                                            // hit is a miracle. For the 100 px tip that is x
                                                            // 235–265 and y 335–365.
                                                            miracleShotFlag = true;
                                                            miracleShotCount++;
                                                        }
                                                    }
                                                } else {
                                                    // 味方
                                                    dieCharacter(tip);
                                                    mistakeFlag = true;
                                                }
                                            }
                                            break;
                                        } else if (isLoud() && tipName.startsWith("m_tower_bell")) {
                                            specialEventFlag = true;
                                            doLoud(tipPoint);
                                        } else if (isSplash() && tipName.startsWith("m_base0_puddle0")) {
                                            specialEventFlag = true;
                                            doSplash(tipPoint, tipName);
                                        } else if (isPrison() && tipName.startsWith("m_wall0")) {
                                            specialEventFlag = true;
                                            doPrison(tipPoint, tipName);
                                        } else if (isAttic() && (tipName.startsWith("m_board_h") || tipName.startsWith("reflecting_light"))) {
                                            specialEventFlag = true;
                                            RPGView.clearTip(tipName);
                                            if (tipName.startsWith("reflecting_light")) {
                                                imageAction(UserStatus.ITEM_TYPES[9]);
                                                addBullet(4);
                                            }
                                        }
                                        // The shark check runs for every tip, outside the chain
                                        // above.
                                        if (isShark()) {
                                            Point sharkPoint = stage.getSharkPoint();
                                            if (tipPoint.x == sharkPoint.x && tipPoint.y == sharkPoint.y) {
                                                specialEventFlag = true;
                                                doShark();
                                            }
                                        }
                                        // Only the main impact, and only while nothing has been
                                        // hit, can set off the trouble cell, a black-tile death,
                                        // or the station and attic secret cells.
                                        if (!hitFlag && i == 0) {
                                            if (tipPoint.x == troublePoint.x && tipPoint.y == troublePoint.y) {
                                                troubleFlag = true;
                                            } else if (stage.isBlackDeath() && tipName.startsWith("m_black")) {
                                                troubleDeathFlag = true;
                                            } else {
                                                if (stage.getStageName().equals(getString(R.string.place_station))) {
                                                    if (tipPoint.x == 0 && tipPoint.y == 2) {
                                                        doStationSecretTrick(tipName);
                                                    }
                                                } else if (stage.getStageName().equals(getString(R.string.place_attic))) {
                                                    if (tipPoint.x == 7 && tipPoint.y == 6) {
                                                        specialEventFlag = true;
                                                        doAtticSecretTrick();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // A ✕ marker is built for each pellet but shown only if the
                                    // whole shot misses.
                                    Paint paint = getPaint(Color.YELLOW, 30);
                                    Pair<Float, Float> shotPointRatio = getPointRatios(targetPointF);
                                    float shotPointRatioX = shotPointRatio.first;
                                    float shotPointRatioY = shotPointRatio.second;
                                    RPGView.RPGViewDrawText shotPointText = new RPGView.RPGViewDrawText("shot_point" + i);
                                    shotPointText.setText("✕");
                                    shotPointText.setDuration(3000);
                                    shotPointText.setPointRatios(new Pair<>(shotPointRatioX, shotPointRatioY));
                                    shotPointText.setPaint(paint);
                                    shotPointText.setLayerNumber(LAYER_SHOT_POINT);
                                    shotPointTexts.add(shotPointText);
                                }
                                // On a full miss, the markers and a line from the aim point to the
                                // wind-shifted point show for 3 s.
                                if (!hitFlag) {
                                    for (int j = 0; j < shotPointTexts.size(); j++) {
                                        RPGView.addDrawText(shotPointTexts.get(j));
                                    }
                                    Paint paint = getPaint(Color.YELLOW, 0);
                                    paint.setStyle(Paint.Style.STROKE);
                                    paint.setStrokeWidth(2f);
                                    Path path = new Path();
                                    path.moveTo(shotPointF.x, shotPointF.y);
                                    path.lineTo(shotCorrectedPointF.x, shotCorrectedPointF.y);
                                    RPGView.RPGViewDrawPath shotPathPath = new RPGView.RPGViewDrawPath("shot_vector");
                                    shotPathPath.setPath(path);
                                    shotPathPath.setPaint(paint);
                                    shotPathPath.setDuration(3000);
                                    shotPathPath.setLayerNumber(LAYER_SHOT_POINT);
                                    RPGView.addDrawPath(shotPathPath);
                                }
                                // 状態反映
                                if (hitFlag) {
                                    soundManager.playSoundPool(R.raw.se_beat);
                                    // Combo rewards: the first hit pays 1 bullet, the second in a
                                    // row 3, and the third 4, after which the chain restarts.
                                    // default covers comboCount 0 and any other value.
                                    switch (comboCount) {
                                        default:
                                            imageAction("shoot_hit");
                                            comboCount++;
                                            addBullet(1);
                                            break;
                                        case 1:
                                            imageAction("shoot_2combo");
                                            comboCount++;
                                            addBullet(3);
                                            break;
                                        case 2:
                                            imageAction("shoot_3combo");
                                            comboCount = 0;
                                            addBullet(4);
                                            break;
                                    }
                                    // A miracle adds one bullet and 20 seconds; a plain hit adds
                                    // 10 seconds.
                                    if (miracleShotFlag) {
                                        imageAction("shoot_miracle");
                                        addBullet(1);
                                        addTimerLeft(20, true);
                                    } else {
                                        addTimerLeft(10, true);
                                    }
                                }
                                // Item 10 pays 2 bullets and item 9 pays 4. Any other item is
                                // stored and shown in the item row, then: 8 marks enemies, 6 and 7
                                // reload the sighter level, 4 adds 39 seconds directly, and 2
                                // halves the current wind.
                                if (itemHitFlag) {
                                    soundManager.playSoundPool(R.raw.se_itemget);
                                    stage.setItemGottenFlag();
                                    int itemTypeNumber = stage.getItemTypeNumber();
                                    imageAction(UserStatus.ITEM_TYPES[itemTypeNumber]);
                                    if (itemTypeNumber == 10) {
                                        addBullet(2);
                                    } else if (itemTypeNumber == 9) {
                                        addBullet(4);
                                    } else {
                                        US.set("item_" + itemTypeNumber, 1);
                                        displayItem();
                                        if (itemTypeNumber == 8) {
                                            doGodsEye();
                                        } else if (itemTypeNumber == 7 || itemTypeNumber == 6) {
                                            sighterLevel = US.getInt("sighter_level");
                                        } else if (itemTypeNumber == 4) {
                                            // Added directly, not through addTimerLeft, so there
                                            // is no +39 text and the 99 cap applies only when
                                            // displayTimer next runs.
                                            timerLeft += 39;
                                        } else if (itemTypeNumber == 2) {
                                            int windStrength = wind.getStrength();
                                            if (windStrength > 0) {
                                                wind.setStrength(windStrength / 2);
                                            }
                                        }
                                    }
                                }
                                // Hitting a bystander costs 15 seconds, breaks the combo and
                                // counts as a miss.
                                if (mistakeFlag) {
                                    soundManager.playSoundPool(R.raw.se_missed);
                                    imageAction("shoot_mistake2");
                                    addTimerLeft(-15, true);
                                    comboCount = 0;
                                    misshotCount++;
                                }
                                // A black-tile death always shows trouble_0, which fails the stage
                                // once its image ends. The trouble cell picks 0 or 1 at random;
                                // trouble_1 takes away a random item.
                                if (troubleFlag || troubleDeathFlag) {
                                    int troubleNumber;
                                    if (troubleDeathFlag) {
                                        troubleNumber = 0;
                                    } else {
                                        troubleNumber = RandomNumber.get(0, 1);
                                    }
                                    soundManager.playSoundPool(R.raw.se_trouble_coming);
                                    imageAction("trouble_" + troubleNumber);
                                }
                                // Special events release the shooter at once. Other outcomes wait
                                // for their action image to finish.
                                if (specialEventFlag) {
                                    shootingFlag = false;
                                }
                                // A shot that set nothing off costs SHOOT_MISTAKE_MINUS seconds,
                                // breaks the combo and counts as a miss.
                                if (!hitFlag && !itemHitFlag && !mistakeFlag && !troubleFlag && !troubleDeathFlag && !specialEventFlag) {
                                    soundManager.playSoundPool(R.raw.se_missed);
                                    addTimerLeft(-SHOOT_MISTAKE_MINUS, true);
                                    imageAction("shoot_mistake");
                                    comboCount = 0;
                                    misshotCount++;
                                }
                                // 速度アップ
                                float minusSpeed = 0.03f;
                                // The first eight shots each lower every tip's speed value by 1,
                                // because the int cast truncates (1000 − 0.03 gives 999). init
                                // does not reset addSpeedCount.
                                if (addSpeedCount <= 7) {
                                    addSpeedCount++;
                                    for (String name : enemyNames) {
                                        RPGView.RPGViewTip targetTip = RPGView.getTip(name);
                                        if (targetTip != null) {
                                            targetTip.setMoveSpeed((int)(targetTip.getMoveSpeed() - minusSpeed));
                                        }
                                    }
                                    for (String name : characterNames) {
                                        RPGView.RPGViewTip targetTip = RPGView.getTip(name);
                                        if (targetTip != null) {
                                            targetTip.setMoveSpeed((int)(targetTip.getMoveSpeed() - minusSpeed));
                                        }
                                    }
                                }
                                // Checked once the outcome has refunded any bullets, so a last
                                // bullet that hits does not fail.
                                if (isBulletEmptyDeath()) {
                                    openFail();
                                }
                            }
                        });
                    }
                });
                this.RPGView.addDrawColor(drawColor);
            }
        }
    }

    /**
     * Choose a visible enemy image. If picture scans exist, use one of them; otherwise use a default monster image.
     */
    private int getRandomEnemyResourceId() {
        int resourceId;

        // Scanned pictures, when any exist, are loaded from a file in the app's files directory
        // named by the scan key. Otherwise one of four monster_hit images is chosen at random.
        if(scanPicture.getScanNumbersSize() > 0) {
            String scanKey = scanPicture.getRandomScanNumberKey();
            resourceId = RPGView.getOwnResourceId(getFilesDir().getPath() + "/" + scanKey);
        }else{
            String monsterName = "monster_hit" + RandomNumber.get(0, 3);
            resourceId = RI.drawable(monsterName);
        }

        return resourceId;
    }

    /**
     * Choose the current animation frame image for a character.
     */
    private int getRandomCharacterResourceId(RPGView.RPGViewTip tip) {
        // The frame for direction 2 at the current time.
        RPGView.RPGViewTipImage tipImage = tip.getTipImage();
        return tipImage.getCurrentResourceId(2, System.currentTimeMillis());
    }

    /**
     * Start the character death effect once for the selected target.
     */
    private void dieCharacter(RPGView.RPGViewTip tip) {
        String tipName = tip.getName();
        // The dead-name list makes this run only once per tip, so a second fire or cannon on the
        // same bystander does nothing.
        if(characterDeadNames.contains(tipName) == false) {
            characterDeadNames.add(tipName);
            clearCharacterExtraTip(tipName);
            die("character", getRandomCharacterResourceId(tip), "extra_character_die_" + tipName, tip);
        }
    }

    /**
     * Start the enemy death effect once for the selected target.
     */
    private void dieEnemy(RPGView.RPGViewTip tip) {
        String tipName = tip.getName();
        // enemyDeadCount rises only on the first death, which keeps every check of count against
        // getEnemyCount exact.
        if(enemyDeadNames.contains(tipName) == false) {
            enemyDeadNames.add(tipName);
            ++enemyDeadCount;
            clearCharacterExtraTip(tipName);
            die("enemy", getRandomEnemyResourceId(), "extra_monster_die_" + tipName, tip);
        }
    }

    /**
     * Stops and hides the tip and overlays 13 frames at 450 ms each: the victim image blinks four
     * times and shows once more, then four skeleton frames (enemy) or grave frames (bystander). On
     * the last frame the tip is removed.
     */
    private void die(String mode, int resourceId, String extraName, final RPGView.RPGViewTip tip) {
        final String tipName = tip.getName();
        tip.setStopFlag(true);
        tip.setInvisible(true);

        RPGView.RPGViewExtraTip extraEnemyTip = new RPGView.RPGViewExtraTip(extraName);

        int deadResourceId;
        if(mode.equals("enemy")){
            deadResourceId = R.drawable.m_skeleton;
        }else {
            deadResourceId = R.drawable.m_grave;
        }

        /* 4かいぱかぱかする */
        for(int k = 0; k < 4; ++k) {
            extraEnemyTip.addResourceId(resourceId);
            extraEnemyTip.addResourceId(R.drawable.c_transparent);
        }
        extraEnemyTip.addResourceId(resourceId);

        /* その後、4回ころがる */
        for(int i = 0; i < 4; ++i) {
            extraEnemyTip.addResourceId(deadResourceId);
        }
        extraEnemyTip.addPointRatios(new Pair<Float, Float>(0f, 0f));
        extraEnemyTip.setTargetTipName(tipName);
        extraEnemyTip.setLayerNumber(201);
        extraEnemyTip.setChangeDuration(450);
        extraEnemyTip.setCallback(new RPGView.RPGViewImageCallback() {
            @Override
            public void result(RPGView.RPGViewExtraTip extraTip, int ratioIndex) {
                if (ratioIndex == extraTip.getMaxRatioIndex()) {
                    RPGView.clearTip(tipName);
                }
            }
        });
        RPGView.addExtraTip(extraEnemyTip);
    }

    /**
     * Show a target falling off the floor, shrink it away and then check whether the stage ends.
     */
    private void dieFall(RPGView.RPGViewTip tip) {
        soundManager.playSoundPool(R.raw.se_fall);

        final String targetTipName = tip.getName();
        tip.setStopFlag(true);
        tip.setInvisible(true);

        int characterResourceId;
        // A fall adds to the dead lists directly: an enemy gives +10 seconds and +1 bullet, and a
        // bystander gives −5 seconds and −1 bullet.
        if(tip.getMultiBooleanValue("enemy_flag")){
            enemyDeadNames.add(targetTipName);
            ++enemyDeadCount;
            addTimerLeft(10, true);
            addBullet(1);
            characterResourceId = getRandomEnemyResourceId();
        }else{
            characterDeadNames.add(targetTipName);
            addTimerLeft(-5, true);
            addBullet(-1);
            characterResourceId = getRandomCharacterResourceId(tip);
        }

        final String extraTipNameCharacter = "extra_floor_character_" + targetTipName;
        final String extraTipNameExclamation = "extra_floor_exclamation_" + targetTipName;
        final String regularName = "regular_floor" + targetTipName;
        int layerNumber = 201;

        clearCharacterExtraTip(targetTipName);

        /* 転がってる画像表示 */
        RPGView.RPGViewExtraTip extraEnemyTip = new RPGView.RPGViewExtraTip(extraTipNameCharacter);
        extraEnemyTip.addResourceId(characterResourceId);
        extraEnemyTip.addPointRatios(new Pair<Float, Float>(0f, 0f));
        extraEnemyTip.setTargetTipName(targetTipName);
        extraEnemyTip.setLayerNumber(layerNumber);
        extraEnemyTip.setChangeDuration(10000);
        RPGView.addExtraTip(extraEnemyTip);

        /* ビックリマークの表示 */
        RPGView.RPGViewExtraTip extraExclamationTip = new RPGView.RPGViewExtraTip(extraTipNameExclamation);
        extraExclamationTip.addResourceId(R.drawable.e_exclamation);
        extraExclamationTip.addPointRatios(new Pair<Float, Float>(0.1f, -0.6f));
        extraExclamationTip.setTargetTipName(targetTipName);
        extraExclamationTip.setLayerNumber(layerNumber);
        extraExclamationTip.setChangeDuration(800);
        RPGView.addExtraTip(extraExclamationTip);

        /* 表示を消す処理 */
        RPGView.RPGViewRegular shootRegular = new RPGView.RPGViewRegular(regularName);
        shootRegular.setDuration(500);
        shootRegular.setFirstFlag(false);
        // Every 500 ms the fallen image shrinks by 20% for calls 0 to 7, to about 0.17 of its
        // size. At call 8 it is removed along with the tip, then the stage-clear check runs,
        // followed by the empty-magazine check.
        RPGView.addRegular(shootRegular, new RPGView.RPGViewRegularCallback() {
            @Override
            public void result(RPGView.RPGViewRegular regular, int calledNumber) {
                if (calledNumber == 8) {
                    RPGView.clearExtraTip(extraTipNameCharacter);
                    RPGView.clearExtraTip(extraTipNameExclamation);
                    RPGView.clearTip(targetTipName);
                    RPGView.clearRegular(regularName);

                    if (stage.getEnemyCount() == enemyDeadCount) {
                        switchMode("escape");
                        openEscape();
                    } else if (isBulletEmptyDeath()) {
                        openFail();
                    }
                } else if (calledNumber < 8) {
                    RPGView.RPGViewExtraTip extraTip = RPGView.getExtraTip(extraTipNameCharacter);
                    if(extraTip != null) {
                        float scale = extraTip.getImageScale();
                        extraTip.setImageScale(scale * 0.8f);
                    }
                }
            }
        });
    }

    /**
     * Play a full-screen action image depending on the trouble or success type.
     */
    private void imageAction(final String actionMode){
        int layerNumber = LAYER_IMAGE_ACTION;
        // Each command is one path segment: from (x1, y1) to (x2, y2) over the last value in ms.
        // "wait_" commands stay at the center.
        HashMap<String, float[]> actionCommands = new HashMap<>();
        actionCommands.put("leftCenter", new float[]{-1.0f, 0.0f, 0.0f, 0.0f, 0});
        actionCommands.put("topCenter", new float[]{0.0f, -1.0f, 0.0f, 0.0f, 0});
        actionCommands.put("rightCenter", new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0});
        actionCommands.put("bottomCenter", new float[]{0.0f, 1.0f, 0.0f, 0.0f, 0});
        actionCommands.put("centerBottom", new float[]{0.0f, 0.0f, 0.0f, 1.0f, 0});
        actionCommands.put("centerTop", new float[]{0.0f, 0.0f, 0.0f, -1.0f, 0});
        actionCommands.put("centerLeft", new float[]{0.0f, 0.0f, -1.0f, 0.0f, 0});
        actionCommands.put("wait_800", new float[]{0.0f, 0.0f, 0.0f, 0.0f, 800});
        actionCommands.put("wait_1500", new float[]{0.0f, 0.0f, 0.0f, 0.0f, 1500});

        String[] actionNames = null;
        // Misses drop in from the top, wait and leave downward. Other shoot_ results come to the
        // center from the right, bottom, left and top, then wait. card_ images rise from the
        // bottom, wait and leave upward, one layer higher. Trouble images slide in from the right
        // and leave to the left, two layers higher.
        if(actionMode.equals("shoot_mistake") || actionMode.equals("shoot_mistake2")) {
            actionNames = new String[]{"topCenter", "wait_800", "centerBottom"};
        }else if(actionMode.startsWith("shoot_")){
            actionNames = new String[]{"rightCenter", "bottomCenter", "leftCenter", "topCenter", "wait_800"};
        }else if(actionMode.startsWith("card_")){
            actionNames = new String[]{"bottomCenter", "wait_1500", "centerTop"};
            ++layerNumber;
        }else if(actionMode.equals("trouble_0") || actionMode.equals("trouble_1")){
            actionNames = new String[]{"rightCenter", "wait_1500", "centerLeft"};
            layerNumber += 2;
        }

        int resourceId = RI.drawable(actionMode);
        RPGView.RPGViewSurface actionSurface = new RPGView.RPGViewSurface(actionMode);

        actionSurface.addResourceId(resourceId);
        for(String actionName: actionNames){
            float[] commandParams = actionCommands.get(actionName);
            actionSurface.addPointRatios(
                    new Pair<Float, Float>(commandParams[0], commandParams[1]),
                    new Pair<Float, Float>(commandParams[2], commandParams[3]),
                    (int) commandParams[4]
            );
        }
        actionSurface.setImageScale(0.9f);
        actionSurface.setChangeDuration(300);
        actionSurface.setLayerNumber(layerNumber);
        actionSurface.setRecycle(false);
        actionSurface.setCallback(new RPGView.RPGViewImageCallback() {
            @Override
            public void result(RPGView.RPGViewSurface surface, int ratioIndex) {
                // After the last segment the shooter is released. Then a cleared stage opens the
                // escape, trouble_0 fails the stage, and trouble_1 flashes white and sets one
                // random item from 0 to 8 to 0.
                if (ratioIndex == surface.getMaxRatioIndex()) {
                    shootingFlag = false;

                    if (stage.getEnemyCount() == enemyDeadCount) {
                        openEscape();
                    } else if (actionMode.equals("trouble_0")) {
                        openFail();
                    } else if (actionMode.equals("trouble_1")) {
                        RPGView.RPGViewDrawColor drawColor = new RPGView.RPGViewDrawColor("color_escape_bullet");
                        drawColor.setColor(Color.WHITE);
                        drawColor.setDuration(200);
                        drawColor.setLayerNumber(1100);
                        drawColor.setCallback(new RPGView.RPGViewDrawColorCallback() {
                            @Override
                            public void result(RPGView.RPGViewDrawColor drawColor) {
                                int itemTypeNumber = RandomNumber.get(0, 8);
                                US.set("item_" + itemTypeNumber, 0);
                                displayItem();
                            }
                        });
                        RPGView.addDrawColor(drawColor);
                        soundManager.playSoundPool(R.raw.se_escape);
                    }
                }
            }
        });
        RPGView.addSurface(actionSurface);
    }

    /**
     * Convert a touch point to ratio values around the canvas center.
     */
    private Pair<Float, Float> getPointRatios(PointF pointF){
        // For example, (540, 960) on a 1080 × 1920 canvas gives (0, 0), and (0, 0) gives (−0.5,
        // −0.5).
        int canvasWidth = RPGView.getCanvasWidth();
        int canvasHeight = RPGView.getCanvasHeight();

        float pointRatioX = (pointF.x / canvasWidth) - 0.5f;
        float pointRatioY = (pointF.y / canvasHeight) - 0.5f;

        return new Pair<>(pointRatioX, pointRatioY);
    }

    /**
     * A textSize of 0 or less keeps the default text size, which is used for stroke paints.
     */
    private Paint getPaint(int color, int textSize){
        Paint paint = new Paint();
        paint.setColor(color);
        if(textSize > 0) {
            paint.setTextSize(textSize);
        }
        return paint;
    }

    /**
     * Stops the stage's sensor: the accelerometer listener, or the microphone loop, which exits at
     * its next check. It then empties both dead lists and ends the view.
     */
    private void endStage(){

        if(isEarthquake() && sensorManager != null){
            sensorManager.unregisterListener(sensorListener);
        }else if(isBlow() && audioRecord != null){
            blowSensoringFlag = false;
            blowRunnable = null;
            audioRecord.stop();
        }

        // Enemy and bystander names are reset so the next stage's characters can die again.
        enemyDeadNames = new ArrayList<>();
        characterDeadNames = new ArrayList<>();

        RPGView.end();
    }

    /**
     * Final teardown: drops the runnable references, ends the view if there is one, stops the
     * microphone loop and releases the recorder. It runs when a screen returns a result other than
     * OK, when the fail screen quits, and from onDestroy.
     */
    private void endApp(){
        initialOpenRunnable = null;
        blowRunnable = null;
        lockonRunnable = null;

        if(RPGView != null){
            RPGView.end();
        }

        blowSensoringFlag = false;
        audioRecord.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }

        // Runs after the one-second pause above.
        endApp();
    }

    /**
     * Show the command screen, display stage values, then start loading.
     */
    private void openCommand(){
        // The game view stays hidden while the briefing panel shows.
        LinearLayout commandLinearLayout = (LinearLayout) findViewById(R.id.linear_command);
        RPGView.setVisibility(View.INVISIBLE);

        // The stage's starting time comes from timer_left, and the wind is reset before it is
        // displayed.
        timerLeft = US.getInt("timer_left");
        wind.refresh();

        String enemyFeature = getEnemyFeature();
        String stageName = stage.getStageName();

        final int gender = US.getInt("gender");
        final int stageNumber = US.getInt("stage_number");
        int enemyCount = stage.getEnemyCount();
        int distance = stage.getDistance();
        int bulletCount = US.getInt("bullet_count");
        boolean isGameCompleted = US.isGameCompleted();

        TextView textViewTargets = (TextView) findViewById(R.id.command_targets);
        textViewTargets.setText(enemyCount + "");

        TextView textViewDistance = (TextView) findViewById(R.id.command_distance);
        // Grouped with separators, for example 1250 becomes "1,250 m".
        textViewDistance.setText(String.format("%1$,3d", distance) + " m");

        TextView textViewFeature = (TextView) findViewById(R.id.command_feature);
        textViewFeature.setText(enemyFeature);

        TextView textViewBullet = (TextView) findViewById(R.id.command_bullet);
        textViewBullet.setText(bulletCount + "");

        setWindText();
        setTimerText();

        ImageView startImageView = (ImageView) findViewById(R.id.start_stage);
        startImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadingFlag ignores further taps until closeCommand clears it. The wind's change
                // flag is cleared before play starts.
                if(loadingFlag == false){
                    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.loading);
                    linearLayout.setVisibility(View.VISIBLE);
                    loadingFlag = true;
                    wind.setChangeFlag(false);
                    closeCommand();
                }
            }
        });

        if(isGameCompleted){
            startImageView.setImageResource(R.drawable.wipe_out2);
        }

        int playerResourceId = UserStatus.getSelectResourceId(gender);
        // The portrait is one fifth of the display width, decoded at a sample size and then scaled
        // to that exact square.
        int playerBitmapLength = DeprecatedValue.displaySize(this).x / 5;
        BitmapInSampleSize bitmapInSampleSize = new BitmapInSampleSize(this);
        bitmapInSampleSize.setResourceId(playerResourceId);

        Bitmap playerBitmap = bitmapInSampleSize.get(playerBitmapLength, playerBitmapLength);
        playerBitmap = Bitmap.createScaledBitmap(playerBitmap, playerBitmapLength, playerBitmapLength, true);
        Drawable playerDrawable = new BitmapDrawable(getResources(), playerBitmap);

        TextView missionNumberTextView = (TextView) findViewById(R.id.mission_number);
        missionNumberTextView.setText("#" + stageNumber + " " + stageName);
        missionNumberTextView.setCompoundDrawablesWithIntrinsicBounds(playerDrawable, null, null, null);

        // The briefing runs its own countdown: every 1.5 s timerLeft drops and the wind and time
        // labels update. If it reaches 0 during the briefing, the stage fails.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                --timerLeft;

                if(timerLeft <= 0){
                    openFail();
                }else {
                    setWindText();
                    setTimerText();
                    handler.postDelayed(timerRunnable, 1500);
                }
            }
        };
        handler.postDelayed(timerRunnable, 1500);

        final TextView wipeoutTextView = (TextView) findViewById(R.id.textview_wipeout);
        // The wipeout text starts blinking after 700 ms and toggles every 300 ms.
        wipeoutRunnable = new Runnable() {
            @Override
            public void run() {
                int visibility = View.INVISIBLE;
                if(wipeoutTextView.getVisibility() == View.INVISIBLE){
                    visibility = View.VISIBLE;
                }
                wipeoutTextView.setVisibility(visibility);
                handler.postDelayed(wipeoutRunnable, 300);
            }
        };
        handler.postDelayed(wipeoutRunnable, 700);

        commandLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Change the wind on the first and every third call and show its sign.
     */
    private void setWindText(){
        // windTimer values 1, 3, 6, 9 and so on change the wind; for example, calls 2, 4 and 5
        // leave it as it is.
        ++windTimer;
        if(windTimer == 1 || windTimer % 3 == 0) {
            wind.changeState();
            TextView textViewWind = (TextView) findViewById(R.id.command_wind);
            textViewWind.setText(wind.getSign());
        }
    }

    /**
     * Show the timerLeft value.
     */
    private void setTimerText(){
        // Shows the raw number, with no padding or cap.
        TextView textViewTime = (TextView) findViewById(R.id.command_time);
        textViewTime.setText(timerLeft + "");
    }

    /**
     * Starts play at once. After 1.5 s it reveals the game view and hides the briefing and loading
     * panels.
     */
    private void closeCommand(){
        soundManager.playSoundPool(R.raw.se_shoot);

        loadingFlag = false;
        wipeoutRunnable = null;
        timerRunnable = null;
        start();

        Runnable loadingRunnable = new Runnable() {
            @Override
            public void run() {
                RPGView.setVisibility(View.VISIBLE);
                LinearLayout commandLinearLayout = (LinearLayout) findViewById(R.id.linear_command);
                commandLinearLayout.setVisibility(View.GONE);
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.loading);
                linearLayout.setVisibility(View.GONE);
            }
        };
        handler.postDelayed(loadingRunnable, 1500);
    }

    /**
     * The sound pool is rebuilt on every resume from a fixed list plus the stage's extra effects,
     * and released with the music in onPause. init builds stage in onCreate, before the first
     * onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ArrayList<Integer> resourceIds = new ArrayList<>();
        resourceIds.add(R.raw.se_shoot);
        resourceIds.add(R.raw.se_beat);
        resourceIds.add(R.raw.se_missed);
        resourceIds.add(R.raw.se_itemget);
        resourceIds.add(R.raw.se_escape);
        resourceIds.add(R.raw.se_jam);
        resourceIds.add(R.raw.se_trouble_coming);
        resourceIds.add(R.raw.se_meteor);
        resourceIds.add(R.raw.se_thunder);
        resourceIds.add(R.raw.se_fall);
        ArrayList<Integer> extraResourceIds = stage.getExtraSEResourceIds();
        for(int extraResourceId: extraResourceIds){
            resourceIds.add(extraResourceId);
        }

        soundManager.setSoundPool(resourceIds);
    }

    /**
     * Both players are released whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        soundManager.endSoundPool();
        soundManager.endMediaPlayer();
    }

}
