package com.lornelix.bosshunt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.sydalio.lib.CoodinateInRange;
import com.sydalio.lib.DeprecatedValue;
import com.sydalio.lib.DisplayRatio;
import com.sydalio.lib.LocaleDefault;
import com.sydalio.lib.RPGView;
import com.sydalio.lib.ResourceIdByName;
import com.sydalio.lib.ScreenLight;
import com.sydalio.lib.SoundManager;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends Activity {

	/*
	 * Definition
	 */
	private final int ACTIVITY_FAIL = 100;
	private final int ACTIVITY_CONGRATS = 200;

	// Layer Number
	public static final int LAYER_MAP_TIP = 100;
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
	private int escapeBulletCount;
	private boolean shootingFlag;									// Shoot Flag
	private boolean jammingFlag;									// Jam Flag
	private long lastJammingTime;
	private int shotCount;											// Total Shot Count
	private int misshotCount;										// Total Miss Shot Count
	private int comboCount;											// Combo Count
	private boolean lockonFlag;										// Lock-on Flag
	private int lockonTimeLeft;										// Lock-on Time Left
	private int miracleShotCount;									// Miracle Shot Count
	private int tapCount;											// Repeat Count on Escape
	private int timerLeft;											// Timer Number
	private int timerAddition;										// Timer Addition Time
	private boolean doingEarthquake;								// Do-Earthquake Flag
	private int enemyDeadCount;										// Enemy Dead Count
	private ArrayList<String> enemyDeadNames = new ArrayList<String>();
																	// Enemy Dead Character Names
	private ArrayList<String> characterDeadNames = new ArrayList<String>();
																	// Character Dead Names
	private boolean endingDoneFlag;									// Ending-Done Flag
	private boolean failFlag;										// Game over flag
	private boolean congratsFlag;									// Congrats Flag
	private boolean escapeFlag;										// Escape Flag
	private RPGView.RPGViewRegular escapeRegular;					// Escape Regular
	private RPGView.RPGViewRegular meteorRegular;					// Meteor Regular
	private int moveFireDirection = 2;								// Move Fire Direction
	private boolean initOpenImageBlinkFlag = false;					// Init-Open-Image Blink Flag
	private PointF lockonPointF;									// Reticule Point
	private boolean loadingFlag;									// Loading Flag
	private ArrayList<String> endrollMessages = new ArrayList<String>();
																	// Endroll Message
	private int endrollMessageNumbr;								// Endroll Message Number
	private Point cannonRange = new Point(-1, -1);					// Cannon Range
	private int cannonDownCount;									// Cannon Down Count	
	private int prisonHoleHitCount;									// Prison Hole Hit Count	
	private int phoenixCount;										// Phoenix Count	
	private Handler handler = new Handler();						// Handler
	private long lastReticuleMoveTime = 0;							// Last Reticule Move Time(SystemTime)
	private Runnable initialOpenRunnable;							// Init-OpenRunnnable
	private Runnable timerRunnable;									// Timer Runnable
	private Runnable blowRunnable;									// Blow Runnable
	private Path sighterPath;										// Sighter Path
	private boolean blowSensoringFlag;								// Blow Senso flag
	private boolean blowingFlag;
	private boolean tutorialFlag;									// Tutorial flag
	private boolean sharkFlag;										// Shark Flag
	private boolean sunCloudFlag = true;							// Sun/Cloud Flag
	private Wind wind;												// Wind
	
	private Runnable lockonRunnable;
	private Runnable wipeoutRunnable;
	
	private int addSpeedCount;
	private int stationSecretTrickHitCount;
	private int atticSecretTrickHitCount;

	
	private int windTimer;
	
	// Jam Distances
	private float jamDistances;
	
	private boolean mobileCallFlag;

	// Accelerometer: a sharp shake on an earthquake stage triggers the earthquake
	private final SensorEventListener sensorListener = new SensorEventListener() {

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
				// Absolute change per axis since the previous reading. The stored values start at
				// 0, but gravity alone (about 9.8 m/s²) stays under the threshold, so a device at
				// rest does not trigger on the first event.
				float differentX = Math.max(x, prevX) - Math.min(x, prevX);
				float differentY = Math.max(y, prevY) - Math.min(y, prevY);
				float differentZ = Math.max(z, prevZ) - Math.min(z, prevZ);
				// A jump of more than 15 m/s² on any single axis between two readings counts as a
				// shake.
				int baseValue = 15;
				if (differentX > baseValue || differentY > baseValue || differentZ > baseValue) {
					doEarthquake();
				}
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
		float displayRatio = DisplayRatio.get(this);
		Point displaySize = DeprecatedValue.displaySize(this);
		// Order matters: any display narrower than 500 px or with a ratio up to 1.5 takes the mini
		// layout first. The tablet branch therefore only sees ratios above 1.5 up to 1.6, e.g. a
		// ratio of 1.6 at 800 px wide gets the tablet layout and 1.78 gets the normal one.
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
		// These defaults apply when the starting intent carries no such extra.
		int gender = intent.getIntExtra("gender", 2);
		int difficulty = intent.getIntExtra("difficulty", 7);
		int stageNumber = intent.getIntExtra("stage_number", 2);
			
		// Initialize UserStatus
		US = new UserStatus(this, gender);
		// A zero or negative stage number keeps whatever stage UserStatus already holds.
		if (stageNumber > 0) {
			US.set("stage_number", stageNumber);
		}
		// For gender 3 the difficulty extra is ignored and the stored difficulty is kept.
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
		// Any non-OK result, including backing out of the fail or congrats screen, ends the game.
		if (resultCode != RESULT_OK) {
			endApp();
			finish();
			return;
		}
		
		// RequestCode
		Bundle bundle = null;
		if (data != null) {
			bundle = data.getExtras();
		}
		switch (requestCode) {
		case ACTIVITY_FAIL:
			switch (bundle.getInt("close_mode")) {
			case 0:
				endApp();
				finish();
				break;
			case 1:
				// Count up
				US.addInt("total_continue_count", 1);
				// The incremented count is written into the temp_start snapshot before that
				// snapshot is loaded, so the load keeps the new count.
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
			// Without next_flag the snapshot taken at the start of the stage is restored.
			// Otherwise the current status is kept as it is.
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
		// init() runs again on continue and after congrats, so the previous view is refreshed and
		// removed before a new one is built.
		if (RPGView != null) {
			RPGView.refresh();
			relativeLayout.removeView(RPGView);
		}
		RPGView = new RPGView(this, false, true);
		RPGView.setFocusable(false);
		TI = new TipImage(this);
		RI = new ResourceIdByName(this); 
		wind = new Wind(getMaxWindStrength());
				
		// Sensor
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		stage = new Stage(this, RPGView, TI, US, sensorManager, audioRecord);
		scanPicture = new ScanPicture(this, false);
		soundManager = new SoundManager(this, 512000);

		enemyNames = stage.getEnemyNames();
		characterNames = stage.getCharacterNames();

		sighterScale = US.getFloat("sighter_scale");
		sighterLevel = US.getInt("sighter_level");
		bulletCount = US.getInt("bullet_count");

		// Save Temp Start
		US.save("temp_start");

		addBullet(0);

		soundManager.setMediaPlayer(stage.getBGMResourceId(), true);
		soundManager.playMediaPlayer();

		// Has God's Eye?
		if (US.getItemStatus(8) == 1
				&& !stage.getStageName().equals(getString(R.string.place_space))) {
			doGodsEye();
		}

		if (stage.isBird()) {
			doBird();
		} else if (isPrison()) {
			prisonHoleHitCount = 0;
		} else if (isPhoenix()) {
			phoenixCount = 0;
			addPhoenix(new Point(6, 4));
		} else if (isAncientRuins()) {
			doLolyLight();
			doMagicalTransport();
		} else if (isCannon()) {
			// (-1, -1) means no cannon tips are on screen. Otherwise the stored range lists the
			// tip indexes left from the previous run.
			if (cannonRange.x != -1 || cannonRange.y != -1) {
				for (int i = cannonRange.x; i <= cannonRange.y; i++) {
					RPGView.clearTip("cannon_tip_" + i);
				}
				cannonRange.set(-1, -1);
			}
			cannonDownCount = 0;
			doCannon();
		} else if (isInvisible()) {
			doInvisible();
		} else if (isSun()) {
			clearSunCloud();
			doSunCloud();
		} else if (isMoveFire()) {
			moveFireDirection = 2;
		}

		// Play Start
		relativeLayout.addView(RPGView, 0, new LinearLayout.LayoutParams(
				DeprecatedValue.layoutMatchParent(), DeprecatedValue.layoutMatchParent()));

		displayItem();

		displayPlayerFace();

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
		
		String[] surfaceNames = {
				"escape", "escape_tap_surface", "escape_character_image", 
				"text_mission_accomplished_0", "text_mission_accomplished_1",
				"escape_arrow_image"
				};
		for (String surfaceName : surfaceNames) {
			RPGView.clearSurface(surfaceName);
		}
		
		int color = stage.getSighterColor();
		reticulePaint = getPaint(color, 0);
		reticulePaint.setStyle(Paint.Style.STROKE);
		reticulePaint.setStrokeWidth(3f);
		
		setController();
		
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
		// One game timer tick every 1500 ms.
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
			initialOpenRunnable = new Runnable() {
				@Override
				public void run() {
					int imageResourceId;
					// Flips between the two icons and reposts itself, so the icon blinks every 300
					// ms until the field changes.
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
	
	private void audioInit() {
		
		int audioSource = MediaRecorder.AudioSource.MIC;
		int sampleRate = 8000;
		int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		// 8 kHz mono 16-bit PCM, with the smallest buffer the device accepts for that format.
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
		imageModeSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				switchMode("search");
			}
		});

		// Lock-on Mode
		ImageView imageModeLockon = (ImageView) findViewById(R.id.image_mode_lockon);
		imageModeLockon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Lock-on can't be entered while a shot is in progress or the gun is jammed.
				if (!shootingFlag && !jammingFlag) {
					switchMode("lockon");
				}
			}
		});

		// Fire
		imageFire = (ImageView) findViewById(R.id.image_fire);
		imageFire.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (lockonFlag) {
					shoot(lockonPointF);
				}
			}
		});

		// Draging Reticule
		RPGView.setOnTouchListener(new View.OnTouchListener() {

			private float oldX = 0f;
			private float oldY = 0f;

			public boolean onTouch(View v, MotionEvent event) {

				// Raw screen coordinates are scaled by a per-gender factor, so the reticle moves
				// by a multiple of the finger's travel.
				float sighterAcceleration = UserStatus.getSighterAcceleration(US.getInt("gender"));
				float x = event.getRawX() * sighterAcceleration;
				float y = event.getRawY() * sighterAcceleration;

				// On the first touch there is no previous point, so the first delta is zero.
				if (oldX == 0f && oldY == 0f) {
					oldX = x;
					oldY = y;
				}

				RPGView.RPGViewSurface surface;

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// During an escape, only taps inside the tap surface move the character.
					if (escapeFlag && !congratsFlag) {

						// Valid Tap Surface?
						surface = RPGView.getSurface("escape_tap_surface");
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
						if (surface == null) {
							return true;
						}
						prevPointRatio = surface.getLastEndRatioXY();
						if (prevPointRatio == null) {
							prevPointRatio = surface.getEndRatioXY();
						}
						// A tap only counts once the character has reached the last point of its
						// current path.
						if (surface.getRatioIndex() == surface.getStartRatioXYCount() - 1) {
							// Types 0 and 1 move vertically, types 2 and 3 horizontally, each by
							// 0.08 of the view per tap.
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
								// Type 4 moves diagonally with a shrinking step: 0.02 below 0.2,
								// 0.01 below 0.3, 0.007 below 0.5, then a jump of 0.25.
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
								if (nextPointRatio.first > 0 && nextPointRatio.second > 0) {
									// The character shrinks as it advances, e.g. at x ratio 0.3
									// the scale is 0.1 - 0.06 = 0.04.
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
								RPGView.clearRegular("regular_timer");
								RPGView.clearRegular("escape_regular");
								RPGView.clearRegular("escape_regular_collision");
								// The congrats screen is not opened when the game has already
								// failed.
								if (!failFlag) {
									openCongrats(escapeType);
								}
							} else {
								soundManager.playSoundPool(R.raw.se_escape);
								surface.addPointRatios(nextPointRatio, nextPointRatio, 50);

								// Sweat Mark
								RectF currentRectF = surface.getCurrentRectF();
								if (currentRectF != null) {
									// The sweat mark is placed a quarter width right of center, on
									// the character's top edge.
									PointF coodinate = new PointF(currentRectF.centerX() + currentRectF.width() / 4f,
													currentRectF.centerY() - currentRectF.height() / 2f);
									Pair<Float, Float> ratioXY = RPGView.getRatiosUsingCoordinate(coodinate);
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
								setRandomTapButtonRatios(escapeType);
							}
							tapCount++;
						}
					} else if (endingDoneFlag) {
						// After the ending, any tap opens a store page chosen by locale.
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
					if (lockonFlag) {

						// The reticle moves by the scaled finger delta rather than jumping to the
						// finger.
						float newX = lockonPointF.x + (x - oldX);
						float newY = lockonPointF.y + (y - oldY);

						lockonPointF = new PointF(newX, newY);

						long currentTime = System.currentTimeMillis();
						// Redraws are throttled to at most one per 42 ms, roughly 24 per second.
						if (currentTime - lastReticuleMoveTime > 42) {
							lastReticuleMoveTime = currentTime;
							displaySighter();
						}
 
					} else if (jammingFlag) {
						// Rubbing the screen clears a jam. Scaled travel is doubled, so 7500 units
						// of scaled movement reach the 15000 threshold.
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
				// Updated for every action, including DOWN, so the next MOVE measures from the new
				// touch.
				oldX = x;
				oldY = y;
				return true;
			}
		});

		// Information Icon
		ImageView infoImageView = (ImageView) findViewById(R.id.image_information);
		infoImageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// On the first open, touching the icon sets the plain image and drops the blink
				// runnable.
				if (US.isInitialOpen()) {
					initialOpenRunnable = null;
					((ImageView) findViewById(R.id.image_information))
						.setImageResource(R.drawable.information);							
				}
				openTutorial();
				// Returning false leaves the touch unconsumed.
				return false;
			}
		});
	}
	
}
