/*
 * Builds one playable stage on a grid map. The constructor reads the stage number and difficulty
 * from UserStatus and picks a random enemy type, using a fallback when the device has no
 * accelerometer or no initialized microphone. It then runs addTips, which calls the matching
 * stageN method and places the characters, and then setItemNumber, which picks the item kind. Each
 * stageN method sizes the grid, chooses music and sound effects, lays map tips through setMapTip,
 * sets stage flags and special points, and registers the current item in SID. The fields tip and
 * tipImage are shared scratch for every tip built here, so each builder hands its tip to RPGView
 * or SID before the next builder reuses them.
 */
package com.lornelix.bosshunt;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.util.Pair;
import android.util.SparseArray;

import com.sydalio.lib.ArrayShuffle;
import com.sydalio.lib.RPGView;
import com.sydalio.lib.RandomNumber;
import com.sydalio.lib.ResourceIdByName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.lornelix.bosshunt.MainActivity.LAYER_CHARACTER_TIP;
import static com.lornelix.bosshunt.MainActivity.LAYER_EXTRA_TIP;
import static com.lornelix.bosshunt.MainActivity.LAYER_FLYING_TIP;
import static com.lornelix.bosshunt.MainActivity.LAYER_MAP_OVER_TIP;
import static com.lornelix.bosshunt.MainActivity.LAYER_MAP_TIP;

public class Stage {

	// 敵の種類
	public final static int ENEMY_TYPE_DIRECTION = 0; 			//方向は一定
	/**
	 * Only types 0 to 9 can come from the random pick in the constructor, through enemyTypes.
	 * Types 10 and up, and some of the lower ones, are assigned directly by addTips for particular
	 * stage numbers.
	 */
	public final static int ENEMY_TYPE_MOVING = 1; 				//移動する
	public final static int ENEMY_TYPE_EMOTION = 2; 			//感情
	public final static int ENEMY_TYPE_SPEED = 3; 				//速度が遅くなる・速くなる
	public final static int ENEMY_TYPE_SIZE = 4;				//大きさが変わる
	public final static int ENEMY_TYPE_MOONWALK = 5; 			//後ろ歩きを参考にした動き
	public final static int ENEMY_TYPE_SHIELD = 6;				//盾
	public final static int ENEMY_TYPE_THUNDER = 7;				//雷
	public final static int ENEMY_TYPE_EARTHQUAKE = 8;			//地震が起きる
	public final static int ENEMY_TYPE_BLOW = 9;				//風（マイク使用）
	public final static int ENEMY_TYPE_LOUD = 10;				//音を出す
	public final static int ENEMY_TYPE_SPLASH = 11;				//水しぶき
	public final static int ENEMY_TYPE_AFRAID_OF_HEIGHTS = 12;	//高い所が苦手
	public final static int ENEMY_TYPE_MOBILE = 13;
	public final static int ENEMY_TYPE_FLOOR = 14;				//床
	public final static int ENEMY_TYPE_FIRE = 15;				//火属性
	public final static int ENEMY_TYPE_PRISON = 16;				//牢獄
	public final static int ENEMY_TYPE_PHOENIX = 17;				//鳳凰
	public final static int ENEMY_TYPE_BEAM = 18;				//光線
	public final static int ENEMY_TYPE_CANNON = 19;				//大砲
	public final static int ENEMY_TYPE_INVISIBLE = 20;			//見えないキャラ
	public final static int ENEMY_TYPE_SUN = 21;				//太陽
	public final static int ENEMY_TYPE_MOUSE = 22;				//ネズミ
	public final static int ENEMY_TYPE_MOVE_FIRE = 23;			//動く火		   
	
	/**
	 * This matches the highest case in addTips. A stage number outside 1 to 25 matches no case, so
	 * no stage method runs and every count stays zero.
	 */
	public final static int LAST_STAGE_NUMBER = 25;
	
	// 大きさの種類
	public final static int SIZE_TYPE_BIG = 0;
	/**
	 * addTips draws size_type between SIZE_TYPE_BIG and SIZE_TYPE_SMALLER, so these four values
	 * must stay contiguous from 0 to 3.
	 */
	public final static int SIZE_TYPE_SMALL = 1;
	public final static int SIZE_TYPE_BIGGER = 2;
	public final static int SIZE_TYPE_SMALLER = 3;

	/**
	 * There are fourteen emotion types, 0 to 13, and each value is an index into emotionCounts,
	 * which has exactly fourteen entries.
	 */
	public final static int EMOTION_TYPE_SLEEPY = 0; 			//眠たい
	public final static int EMOTION_TYPE_UPSET = 1; 			//息を切らす
	public final static int EMOTION_TYPE_EUREKA = 2; 			//ひらめく
	public final static int EMOTION_TYPE_LOVE = 3; 				//心臓が射られる
	public final static int EMOTION_TYPE_BREAKHEART = 4; 		//心が割れる
	public final static int EMOTION_TYPE_MONEY = 5;				//お金に目が眩む
	public final static int EMOTION_TYPE_ANGRY = 6;				//怒る
	public final static int EMOTION_TYPE_EXCLAMATION = 7;		//！
	public final static int EMOTION_TYPE_HAPPY = 8;				//笑う
	public final static int EMOTION_TYPE_QUESTION = 9;			//？
	public final static int EMOTION_TYPE_POISON = 10;			//毒
	public final static int EMOTION_TYPE_CONFLICT = 11;			//混乱
	public final static int EMOTION_TYPE_SILENCE = 12;			//声が出ない
	public final static int EMOTION_TYPE_SICK = 13;				//病気
	
	// 速度の種類
	public final static int SPEED_TYPE_UP = 0; 				//速度UP
	/**
	 * speed_type is drawn from the range SPEED_TYPE_UP to SPEED_TYPE_DOWN, so these two must stay
	 * 0 and 1.
	 */
	public final static int SPEED_TYPE_DOWN = 1; 			//速度DOWN
	
	// SE定数
	public final static int SE_BELL = R.raw.se_bell;
	/**
	 * These are raw resource ids. Stage methods pass a subset to addSE, and the game reads that
	 * subset back through getExtraSEResourceIds.
	 */
	public final static int SE_BEAT = R.raw.se_beat;
	public final static int SE_ESCAPE = R.raw.se_escape;
	public final static int SE_ITEMGET = R.raw.se_itemget;
	public final static int SE_MISSED = R.raw.se_missed;
	public final static int SE_SELECT = R.raw.se_select;
	public final static int SE_SHOOT = R.raw.se_shoot;
	public final static int SE_SPLASH = R.raw.se_splash;
	public final static int SE_TROUBLE_COMING = R.raw.se_trouble_coming;
	public final static int SE_FIRE = R.raw.se_fire;
	public final static int SE_BURN = R.raw.se_burn;
	public final static int SE_RINGTONE = R.raw.se_ringtone;
	public final static int SE_THUNDER = R.raw.se_thunder;
	public final static int SE_WIND = R.raw.se_wind;
	public final static int SE_EXPLOSION = R.raw.se_explosion;
	public final static int SE_FALL = R.raw.se_fall;
	public final static int SE_LASER = R.raw.se_laser;
	public final static int SE_JAM = R.raw.se_jam;
	public final static int SE_METEOR = R.raw.se_meteor;
	
	// BGM定数
	public final static int BGM_BASIC = R.raw.bgm_basic;
	/**
	 * A stage method stores one of these through setBGM, and the game reads it back with
	 * getBGMResourceId.
	 */
	public final static int BGM_BASIC2 = R.raw.bgm_basic2;
	public final static int BGM_DESERT= R.raw.bgm_desert;
	public final static int BGM_FIRE= R.raw.bgm_fire;
	public final static int BGM_ICE= R.raw.bgm_ice;
	public final static int BGM_LAST= R.raw.bgm_last;
	
	/**
	 * These are written only by setSizeCounts. getDistance, setTroublePoint and the random
	 * edge-point helpers read them, so every stage method calls setSizeCounts before it places any
	 * item.
	 */
	private int columnCount;				//マス列数
	private int rowCount;					//マス行数
	private String[] enemyNames;			//敵キャラ名
	private ArrayList<String> characterNames;//その他のキャラ名
	private int sighterColor = Color.BLACK;	//照準色
	private String stageName;				//ステージ名
	/**
	 * This is the pool for the constructor's random enemy type. Value 2 (emotion) fills three of
	 * the twelve slots, so it is three times as likely as each other type.
	 */
	private final int[] enemyTypes = {0, 1, 2, 2, 2, 3, 4, 5, 6, 7, 8, 9}; 
	private int enemyType;					//敵タイプ
	/**
	 * There is one entry per EMOTION_TYPE constant, indexed 0 to 13, and getEmotionCount returns
	 * it. addTips draws emotion_type across exactly these indexes.
	 */
	private int[] emotionCounts = {4, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 3, 4, 1};
	/**
	 * The constructor picks 0 to 3 at random, and addTips forces 4 for stage 25 only.
	 */
	private int escapeType = 0;				//弱点状態
	private int allCharactersCount = 0;		//マップ全員の人数
	private int enemyCount = 0;				//敵の人数
	/**
	 * moveSpeed holds the stage's raw value until addTips saves it here and then scales moveSpeed
	 * by getSpeedRatio.
	 */
	private int originalMoveSpeed = 0;		//難易度補正前の移動速度
	private int moveSpeed = 0;				//基準移動速度
	/**
	 * Any value above zero makes isShark return true. Stages that never call setSharkPoint keep 0.
	 */
	private int sharkTime = 0;				//人を食う時間(影が出る時間)
	private boolean blackDeathFlag = false;	//画面が真っ暗になると死ぬ
	private boolean sandstormFlag = false;	//砂嵐が発生する
	private boolean windChangingSoonerFlag = false;	//風向きがすぐ変わる
	private boolean fogFlag = false;		//霧が濃い
	private boolean floorFlag = false;		//床が滑るかどうか
	private boolean birdFlag = false;		//鳥が変な場所に置く
	private boolean phoenixFlag = false;	//鳳凰がいる
	private boolean ancientRuinsFlag = false;//ドラゴンが見てる
	private boolean cannonFlag = false;		//大砲が発砲してくる
	private boolean invisibleFlag = false;	//見えないキャラ
	private boolean itemBulletFlag = false;	//アイテムが弾として発射される
	private boolean atticFlag = false;		//ネズミが出る
	
	/**
	 * Each of these points stays at (0,0) unless a stage method replaces it.
	 */
	private Point sharkPoint = new Point();	//ユーザーを食べるポイント
	private Point prisonHolePoint = new Point();//脱出できるポイント
	private Point splashPoint = new Point();	//水しぶきポイント
	private Point troublePoint = new Point(); 	//困ったことポイント
	private ArrayList<Integer> extraSEResources = new ArrayList<Integer>();	//追加SE
	private ArrayList<Point> floorPoints = new ArrayList<Point>();	//滑るポイント
	private ArrayList<Point> magicalMarkPoints = new ArrayList<Point>();	//逃げられないポイント
	
	/**
	 * This holds the candidate start cells for characters. After parsing and shuffling, addTips
	 * indexes the result by character index, so it must yield at least allCharactersCount cells.
	 */
	private String characterMatrixPattern = "";//並び
	
	/**
	 * addTips writes the per-type values here and getEnemyTypeValue reads them back. Values are
	 * Integer, except thunder_seconds, which is an Integer[] of three seconds.
	 */
	private HashMap<String, Object> enemyTypeValue = new HashMap<String, Object>();	//敵のタイプ特色の値
	private Context context;
	/**
	 * This field shares its name with the class. In expressions such as RPGView.addTip it is the
	 * field, while in new or type positions such as RPGView.RPGViewTip the name resolves to the
	 * nested class.
	 */
	private RPGView RPGView;
	private TipImage TI;
	/**
	 * tip and tipImage are reused as scratch by addTips, setMapTip and the item builders, and each
	 * builder overwrites them.
	 */
	private RPGView.RPGViewTip tip;
	private RPGView.RPGViewTipImage tipImage;
	private ResourceIdByName RI;
	private int stageNumber;	//ステージ番号
	private int difficulty;		//難易度
	/**
	 * addTips shuffles these 21 names on each run. It then takes the first allCharactersCount
	 * names, and the first enemyCount of those become enemies, so allCharactersCount must not
	 * exceed 21.
	 */
	private String[] characterTipNames = {
		"c_hero", "c_heroine", 
		"c_womansword", "c_womankungfu", 
		"c_thief", "c_animist", "c_warrior",
		"c_principal", "c_sister", 
		"c_cook", "c_chef", "c_weaponshopowner", 
		"c_priest", "c_fortuneteller",
		"c_itemshopowner", "c_oldman", "c_oldwoman",
		"c_middleageman", "c_middleagewoman", "c_boy", "c_girl"};
	/**
	 * setGodsEyeItemTip sets 8, and setItemNumber keeps that value. Otherwise setItemNumber forces
	 * 9 on item-bullet stages or draws a value at random.
	 */
	private int itemTypeNumber;				//アイテムの種類
	private int firePointNumber = -1;		//火のポイント番号（-1は未決定）
	/**
	 * Only stage25 fills this, using keys 0 to 4, one group of cells per key.
	 * getInvisibleAppearingPoints draws from it.
	 */
	private SparseArray<ArrayList<Point>> invisibleAppearingPoints = new SparseArray<ArrayList<Point>> ();//ボスが出現するポイント
	/**
	 * This is the single current item. A later setItemData call replaces it, and it stays null on
	 * stages that register no item (8, 24 and 25).
	 */
	private StageItemData SID;				//ステージアイテムデータ
	private int BGMResourceId;				//BGMリソースID

	/**
	 * 
	 * @param context　コンテキスト
	 * @param RPGView　マップ
	 * @param tipData　キャラ画像
	 * @param userStatus　ユーザー状態
	 * @param sm　センサーマネージャー
	 * @param ar　録音
	 */
	public Stage (Context context, RPGView RPGView, TipImage tipData, UserStatus userStatus, SensorManager sm, AudioRecord ar) {
		this.context = context;
		this.RPGView = RPGView;
		this.TI = tipData;
		RI = new ResourceIdByName(context);
		// UserStatus must already hold stage_number and difficulty. The first selects the case in
		// addTips, and the second feeds getSpeedRatio.
		stageNumber = userStatus.getInt("stage_number");
		difficulty = userStatus.getInt("difficulty");
		escapeType = RandomNumber.get(0, 3);
		// Example: if the draw lands on index 4, the value is 2, so the enemy type is emotion
		// unless addTips overrides it for this stage.
		enemyType = enemyTypes[RandomNumber.get(0, enemyTypes.length - 1)];
		// 加速度センサーあり?
		if (enemyType == ENEMY_TYPE_EARTHQUAKE) {
			// The earthquake type needs an accelerometer, so the full sensor list is scanned for
			// one before this type is kept.
			boolean haveAccelerometerFlag = false;
			List<Sensor> pSensorList = sm.getSensorList(Sensor.TYPE_ALL);
			for (Sensor s : pSensorList) {
				if (s.getType() == Sensor.TYPE_ACCELEROMETER) {
					haveAccelerometerFlag = true;
					break;
				}
			}		
			if (haveAccelerometerFlag == false) {
				// The fallback range 0 to 7 cannot yield 8 (earthquake) or 9 (blow), so no sensor
				// check is needed again.
				enemyType = RandomNumber.get(0, 7);
			}
		} else if (enemyType == ENEMY_TYPE_BLOW) {
			// マイクはサポートされているか?
			if (ar.getState() == AudioRecord.STATE_UNINITIALIZED) {
				enemyType = RandomNumber.get(0, 7);
			}
		}
		// The order matters. The stage method inside addTips sets itemBulletFlag and may set
		// itemTypeNumber to 8, and setItemNumber reads both of these.
		addTips();
		setItemNumber();
	}
	
	// ステージを設定し、キャラを配置する
	public void addTips () {
		// キャラ名をシャッフルする
		ArrayShuffle.shuffle(characterTipNames);
		// Cases that assign enemyType replace the constructor's random pick for that stage. Cases
		// without an assignment keep the random pick, including its sensor fallback.
		switch (stageNumber) {
			case 1:
				stage1();
				break;
			case 2:
				enemyType = ENEMY_TYPE_SUN;
				stage2();
				break;
			case 3:
				stage3();
				break;
			case 4:
				enemyType = ENEMY_TYPE_MOVE_FIRE;
				stage4();
				break;
			case 5:
				stage5();
				break;
			case 6:
				enemyType = ENEMY_TYPE_MOUSE;
				stage6();
				break;
			case 7:
				stage7();
				break;
			case 8:
				enemyType = ENEMY_TYPE_FIRE;
				stage8();
				break;
			case 9:
				enemyType = ENEMY_TYPE_SUN;
				stage9();
				break;
			case 10:
				enemyType = ENEMY_TYPE_LOUD;
				stage10();
				break;
			case 11:
				stage11();
				break;
			case 12:
				stage12();
				break;
			case 13:
				enemyType = ENEMY_TYPE_SPLASH;
				stage13();
				break;
			case 14:
				stage14();
				break;
			case 15:
				enemyType = ENEMY_TYPE_AFRAID_OF_HEIGHTS;
				stage15();
				break;
			case 16:
				enemyType = ENEMY_TYPE_MOBILE;
				stage16();
				break;
			case 17:
				enemyType = ENEMY_TYPE_LOUD;
				stage17();
				break;
			case 18:
				enemyType = ENEMY_TYPE_FLOOR;
				stage18();
				break;
			case 19:
				enemyType = ENEMY_TYPE_SHIELD;
				stage19();
				break;
			case 20:
				enemyType = ENEMY_TYPE_PRISON;
				stage20();
				break;
			case 21:
				stage21();
				break;
			case 22:
				enemyType = ENEMY_TYPE_PHOENIX;
				stage22();
				break;
			case 23:
				enemyType = ENEMY_TYPE_BEAM;
				stage23();
				break;
			case 24:
				enemyType = ENEMY_TYPE_CANNON;
				stage24();
				break;
			case 25:
				enemyType = ENEMY_TYPE_INVISIBLE;
				// This is the only place escapeType gets the value 4.
				escapeType = 4;
				stage25();
				break;
		}
		
		// Shuffling the parsed cells gives each character a random start cell. Character i takes
		// matrixArray[i].
		ArrayList<Point> matrixPoints = RPGView.getMatrixPointsFromPattern(characterMatrixPattern);
		Point[] matrixArray = matrixPoints.toArray(new Point[matrixPoints.size()]);
		ArrayShuffle.shuffle(matrixArray);
		
		int directionRandomNumber = 0;
		characterNames = new ArrayList<String>();
		// This is sized from the enemyCount set by the stage method, and getEnemyCount later
		// returns its length.
		enemyNames = new String[enemyCount];
		// Every character image gets this pattern. Because it is declared outside the loop, a
		// change made by the invisible-enemy case carries over to every later character.
		String imagePattern = "0|1|2|1";
		boolean randomStopFlag = true;
		// 序盤のステージ以外ではキャラがランダムに止まらない
		if (stageNumber > 5) randomStopFlag = false;
		// The unscaled value is saved before scaling. Example: stage 1 sets 1200; at difficulty 9
		// the ratio is 0.8, so moveSpeed becomes 960, while getOriginalMoveSpeed still returns
		// 1200.
		originalMoveSpeed = moveSpeed;
		moveSpeed = (int)(moveSpeed * getSpeedRatio());

		// characterTipNames was shuffled at the top, so taking index i in order still gives a
		// random cast, and the first enemyCount characters are the enemies.
		for (int i = 0; i < allCharactersCount; i++) {
			String tipName = characterTipNames[i];
			Point point = matrixArray[i];
			boolean randomFlag = true;
			int layerNumber = LAYER_CHARACTER_TIP;
			tip = new RPGView.RPGViewTip(tipName);
			// Characters block every crossing unless the switch below opens them.
			tip.setCrossings(false, false, false, false);

			// 敵のキャラ設定
			if (i < enemyCount) {			
				enemyNames[i] = tipName;
				switch (enemyType) {
					case ENEMY_TYPE_DIRECTION:
						// Each enemy draws its own direction. The map keeps only the value written
						// for the last enemy.
						directionRandomNumber = RandomNumber.get(0, 3);
						enemyTypeValue.put("same_direction_random_number", directionRandomNumber);
						tipImage = TI.getSameDirection(tipName, directionRandomNumber);
						break;
					case ENEMY_TYPE_MOVING:
						// directionRandomNumber is drawn only for the first enemy, so all moving
						// enemies share one direction pattern. randomFlag is false so they follow
						// their move points instead of wandering.
						if (i == 0)	directionRandomNumber = RandomNumber.get(0, 3);
						tip.setMovePoints(getMovingPoints(point, directionRandomNumber));
						tip.setMoveRepeatFlag(true);
						tip.setMoveFreeFlag(true);
						randomFlag = false;
						tipImage = TI.get(tipName);
						break;
					case ENEMY_TYPE_EMOTION:
						// These values are drawn once, for the first enemy only, and every enemy
						// of this type shares them.
						if (i == 0) {
							enemyTypeValue.put("emotion_random_direction", RandomNumber.get(0, 3));
							enemyTypeValue.put("emotion_type", RandomNumber.get(0, emotionCounts.length - 1));
						}
						tipImage = TI.get(tipName);
						break;
					case ENEMY_TYPE_SPEED:
						// 遅くなるか速くなるかランダムに選ぶ
						if (i == 0) {
							enemyTypeValue.put("speed_random_direction", RandomNumber.get(0, 3));
							enemyTypeValue.put("speed_type", RandomNumber.get(SPEED_TYPE_UP, SPEED_TYPE_DOWN));
						}
						tipImage = TI.get(tipName);
						break;
					case ENEMY_TYPE_SIZE:
						// 大きさのタイプをランダムに選ぶ
						if (i == 0) {
							enemyTypeValue.put("size_random_direction", RandomNumber.get(0, 3));
							enemyTypeValue.put("size_type", RandomNumber.get(SIZE_TYPE_BIG, SIZE_TYPE_SMALLER));
						}
						tipImage = TI.get(tipName);
						break;
					case ENEMY_TYPE_MOONWALK:
						tipImage = TI.getMoonWalk(tipName);
						break;
					case ENEMY_TYPE_SHIELD:
						// 盾の向き
						if (i == 0)
							enemyTypeValue.put("shield_random_direction", RandomNumber.get(0, 3));
						tipImage = TI.get(tipName);
						break;
					// 雷で消す秒を決める
					case ENEMY_TYPE_THUNDER:
						if (i == 0) {
							// Shuffling ten distinct seconds and taking the first three gives
							// three different seconds in 0 to 9.
							Integer[] secRandomMatrix = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
							ArrayShuffle.shuffle(secRandomMatrix);
							enemyTypeValue.put("thunder_seconds", new Integer[]{secRandomMatrix[0], secRandomMatrix[1], secRandomMatrix[2]});
						}
						// 通常のキャラより少し上のレイヤー
						layerNumber = 210;
						tipImage = TI.get(tipName);
						break;
					case ENEMY_TYPE_AFRAID_OF_HEIGHTS:
						// This reuses the emotion keys with a fixed UPSET emotion.
						// getEnemyFeatureKey still treats this type by its number alone and
						// returns target_description_12.
						if (i == 0) {
							enemyTypeValue.put("emotion_random_direction", RandomNumber.get(0, 3));
							enemyTypeValue.put("emotion_type", EMOTION_TYPE_UPSET);
						}
						tipImage = TI.get(tipName);
						break;
					case ENEMY_TYPE_INVISIBLE:
						// The name is indexed by character index, so this case requires enemyCount
						// to be at most 3, which holds for stage 25.
						String[] bossTipNames = {"c_boss_purple", "c_boss_green", "c_boss_red"};
						tipImage = TI.getBoss(bossTipNames[i]);
						imagePattern = "0";
						// This reopens all four crossings that were closed for every character
						// above.
						tip.setCrossings(true, true, true, true);
						tip.setInvisible(true);
						break;
					default:
						tipImage = TI.get(tipName);
						break;
				}
				// This flag marks the tip as an enemy. Non-enemy characters never receive it.
				tip.setMultiBooleanValue("enemy_flag", true);
			} else {
					// Characters past enemyCount are bystanders. Their names are collected for
					// getCharacterNames.
					characterNames.add(tipName);
					tipImage = TI.get(tipName);
			}

			// Common setup for every character. The switch above only chooses the image, layer,
			// motion, crossings and extra values.
			tipImage.setImagePattern(imagePattern);
			tipImage.setImageScale(0.95F);
			tip.setTipImage(tipImage);
			tip.setMoveSpeed(moveSpeed);
			tip.setRandom(randomFlag);
			tip.setRandomStopFlag(randomStopFlag);
			// Each character is placed by a one-cell pattern, for example "3,5", built from its
			// shuffled start cell.
			tip.setMatrixPattern(point.x + "," + point.y);
			tip.setLayerNumber(layerNumber);
			RPGView.addTip(tip);
		}			
	}
	
	public int getEnemyType () {
		return enemyType;
	}
	
	public Object getEnemyTypeValue (String key) {
		return enemyTypeValue.get(key);
	}
	
	/**
	 * 敵の人数
	 */
	public int getEnemyCount () {
		// This equals the enemyCount that addTips read when it sized the array.
		return enemyNames.length;
	}
	
	public String[] getEnemyNames () {
		return enemyNames;
	}
	
	public String[] getCharacterNames () {
		// toArray with an array of exactly the right size fills and returns that new array, so
		// callers get a fresh copy each time.
		return characterNames.toArray(new String[characterNames.size()]);
	}


	public int getSighterColor () {
		return sighterColor;
	}
	
	public int getDistance () {
		// Example: a stage of 8 columns gives (8 - 7) * 500 = 500 plus 0 to 250. A stage of 15
		// columns gives 4000 plus the same random part.
		return (columnCount - 7) * 500 + RandomNumber.get(0, 250);
	}
	
	public String getEnemyFeatureKey () {
		// The key combines the enemy type with its chosen subtype where one exists. Example:
		// emotion type 2 with emotion_type 5 gives target_description_2_5, and the moonwalk type
		// gives target_description_5.
		String featureKey = "";
		if (enemyType == ENEMY_TYPE_EMOTION) {
			featureKey = "target_description_" + enemyType + "_" + enemyTypeValue.get("emotion_type");
		} else if (enemyType == ENEMY_TYPE_SPEED) {
			featureKey = "target_description_" + enemyType + "_" + enemyTypeValue.get("speed_type");
		} else if (enemyType == ENEMY_TYPE_SIZE) {
			featureKey = "target_description_" + enemyType + "_" + enemyTypeValue.get("size_type");
		} else {
			featureKey = "target_description_" + enemyType;
		}
		return featureKey;
	}	
	
	public Point getSharkPoint () {
		return sharkPoint;
	}
	
	public Point getPrisonHolePoint () {
		return prisonHolePoint;
	}
	
	public int getSharkTime () {
		return sharkTime;
	}
	
	public Point getInvisibleAppearingPoints (Point now) {
		Point point;
		// This draws one of the stored groups at random. It relies on the groups being keyed 0 to
		// size - 1, which stage25 guarantees by using size() as each new key.
		int leaveIndex = RandomNumber.get(0, invisibleAppearingPoints.size() - 1);
		ArrayList<Point> pointList = invisibleAppearingPoints.get(leaveIndex);
		// contains uses Point.equals, which compares x and y. If the current cell is not in the
		// drawn group, a random cell of that group is returned.
		if (!pointList.contains(now)) {
			point = pointList.get(RandomNumber.get(0, pointList.size() - 1));
		} else {
			// If the current cell is in the drawn group, the neighbouring group is used instead.
			// Example with five groups: a draw of 4 moves to 3, and a draw of 1 moves to 2.
			if (leaveIndex == invisibleAppearingPoints.size() - 1) {
				leaveIndex--;
			} else {
				leaveIndex++;
			}

			pointList = invisibleAppearingPoints.get(leaveIndex);
			point = pointList.get(RandomNumber.get(0, pointList.size() - 1));
		}
		
		return point;
	}
	
	public ArrayList<Point> getMagicalMarkPoints () {
		return magicalMarkPoints;
	}
	
	public int getBGMResourceId () {
		return BGMResourceId;
	}
	
	public ArrayList<Integer> getExtraSEResourceIds () {
		return extraSEResources;
	}
	
	/**
	 * The grid counts are stored here and in the view before setTroublePoint runs, because it
	 * draws from these counts.
	 */
	private void setSizeCounts (int column, int row) {
		this.columnCount = column;
		this.rowCount = row;
		RPGView.setColumnCount(column);
		RPGView.setRowCount(row);
		setTroublePoint();
	}
	
	/**
	 * BGMのRawリソースを設定する.
	 * @param resourceId
	 */
	private void setBGM (int resourceId) {
		BGMResourceId = resourceId;
	}
	
	private void addSE (int resourceId) {
		extraSEResources .add(resourceId);
	}
	
	/**
	 * The name is resolved to text at once, so getStageName returns the string, not the id.
	 */
	private void setStageName (int resourceId) {
		stageName = context.getResources().getString(resourceId);
	}
	
	private void setBlackDeathFlag (boolean flag) {
		blackDeathFlag = flag;
	}
	
	private void setSandstormFlag (boolean flag) {
		sandstormFlag = flag;
	}
	
	private void setWindChangingSoonerFlag (boolean flag) {
		windChangingSoonerFlag = flag;
	}
	
	
	private void setFogFlag (boolean flag) {
		fogFlag = flag;
	}
	
	private void setFloorFlag (boolean flag) {
		floorFlag = flag;
	}
	
	private void setBirdFlag (boolean flag) {
		birdFlag = flag;
	}
	
	private void setPhoenixFlag (boolean flag) {
		phoenixFlag = flag;
	}
	
	private void setAncientRuinsFlag (boolean flag) {
		ancientRuinsFlag = flag;
	}
	
	private void setCannonFlag (boolean flag) {
		cannonFlag = flag;
	}
	
	private void setInvisibleFlag (boolean flag) {
		invisibleFlag = flag;
	}
	
	private void setItemBulletFlag (boolean flag) {
		itemBulletFlag = flag;
	}
	
	private void setAtticFlag (boolean flag) {
		atticFlag = flag;
	}
	
	/**
	 * isSplashPoint compares against whatever point this stores. Only stage13 calls it.
	 */
	private void setSplashRandomPoint(Point point) {
		this.splashPoint = point;
	}
	
	private void setSharkPoint (Point point, int sharkTime) {
		sharkPoint = point;
		this.sharkTime = sharkTime;
	}
	
	private void setPrisonHolePoint (Point point) {
		prisonHolePoint = point;
	}
	
	/**
	 * Setting floor cells also raises floorFlag, so isFloor and isFloorPoint agree.
	 */
	private void setFloorPoints (String pattern) {
		setFloorFlag(true);
		floorPoints = RPGView.getMatrixPointsFromPattern(pattern);
	}

	private void setMagicalMarkPoints (String pattern) {
		magicalMarkPoints = RPGView.getMatrixPointsFromPattern(pattern);
	}

	/**
	 * The new item replaces any earlier one. A hiding item is added to the view at once; a moving
	 * item waits until timeDispatch reaches one of its times.
	 */
	private void setItemData (RPGView.RPGViewTip tip, String type, int[] times, int duration) {
		SID = new StageItemData();
		SID.type = type;
		SID.tip = tip;
		SID.times = times;
		SID.duration = duration;
		if (type.equals("hiding")) {
			SID.dispatch();
		}
	}
	
	/**
	 * This holds the single current item: its tip, the seconds at which it acts, its type
	 * ("hiding" or "moving"), its duration, and whether the player has taken it.
	 */
	private class StageItemData {
		private RPGView.RPGViewTip tip;
		private int[] times;
		private String type;
		private int duration;
		private boolean gottenFlag = false;
		
		/**
		 * This adds the stored tip to the view through the outer class's RPGView field.
		 */
		private void dispatch () {
			RPGView.addTip(tip);
		}
	}
	/**
	 * 隠しアイテムを配置する
	 * 
	 * @param points 候補ポイント
	 * @param duration 光る時間
	 */
	private void setHidingItemTip (Point[] points, int duration) {
		// One candidate cell is chosen at random. For example, stage 3 passes two cells and gets
		// either (3,4) or (3,1).
		Point point = points[RandomNumber.get(0, points.length - 1)];
		// RandomNumber.gets takes the two ranges 5 to 30 and 31 to 55. timeDispatch compares the
		// resulting times with the elapsed time.
		int[] times = RandomNumber.gets(new int[][]{{5, 30}, {31, 55}});
		// The item tip carries only the c_transparent drawable. timeDispatch later attaches the
		// reflecting_light extra tip to it by the name o_item.
		tipImage = new RPGView.RPGViewTipImage();
		tipImage.addResourceId(R.drawable.c_transparent);
		tip = new RPGView.RPGViewTip("o_item");
		tip.setTipImage(tipImage);
		tip.setMatrixPattern(point.x + "," + point.y);
		tip.setLayerNumber(LAYER_FLYING_TIP);
		setItemData(tip, "hiding", times, duration);
	}
	
	private void setMovingItemTip (int speed, int duration) {
		
		// A single time between 0 and 45 decides when timeDispatch adds this item to the view.
		int[] times = new int[] {RandomNumber.get(0, 45)};
		ArrayList<Point> pointList = getCrossScreenPoints();
		Point startPoint = pointList.get(0);
		// remove(1) returns the removed end point, so endPoint is the second point of the pair.
		Point endPoint = pointList.remove(1);
		ArrayList<Point> movePoints = new ArrayList<Point>();
		movePoints.add(endPoint);
		// The image is one of the flying characters, chosen at random, and animated with the same
		// pattern as the characters.
		tipImage = TI.get(getRandomFlyingCharacterName());
		tipImage.setImagePattern("0|1|2|1");
		tip = new RPGView.RPGViewTip("o_item");
		tip.setTipImage(tipImage);
		tip.setCrossings(true, true, true, true);
		// The speed is scaled by difficulty the same way as character speed. Example: 15000 at
		// difficulty 7 stays 15000, and at difficulty 5 it becomes 18000.
		tip.setMoveSpeed((int)(speed * getSpeedRatio()));
		tip.setMovePoints(movePoints);
		tip.setMatrixPattern(startPoint.x + "," + startPoint.y);
		tip.setLayerNumber(LAYER_FLYING_TIP);
		setItemData(tip, "moving", times, duration);
	}
	
	private void setGodsEyeItemTip (int speed, int duration) {
		// The god's eye is added by timeDispatch at one time between 20 and 30.
		int[] times = new int[] {RandomNumber.get(20, 30)};
		ArrayList<Point> pointList = getCrossScreenPoints();
		Point startPoint = pointList.get(0);
		// Both coordinates of the target cell are drawn from 1 to columnCount - 2.
		Point endPoint = new Point(RandomNumber.get(1, columnCount - 2), RandomNumber.get(1, columnCount - 2));
		ArrayList<Point> movePoints = new ArrayList<Point>();
		movePoints.add(endPoint);

		tipImage = new RPGView.RPGViewTipImage();
		tipImage.addResourceId(R.drawable.item_eye);
		tip = new RPGView.RPGViewTip("item_god_eye");
		tip.setTipImage(tipImage);
		tip.setCrossings(true, true, true, true);
		// Unlike the moving item, this speed is not scaled by getSpeedRatio.
		tip.setMoveSpeed(speed);
		tip.setMovePoints(movePoints);
		// The view runs this callback when the eye reaches its move point. It hides the eye,
		// spreads four copies outward, and then sets a new hiding item.
		tip.setMovePointsCallback(new RPGView.RPGViewTipCallback () {
			public void result(RPGView.RPGViewTip tip) {
				tip.setInvisible(true);
				float x = 0.0F, y = 0.0F;
				// The four extra tips move from offset (0,0) to (0,-1), (1,0), (0,1) and (-1,0)
				// respectively, each over 500.
				for (int i = 0; i < 4; i++) {
					switch (i) {
						case 0:
							x = 0.0F;
							y = -1.0F;
							break;
						case 1:
							x = 1.0F;
							y = 0.0F;
							break;
						case 2:
							x = 0.0F;
							y = 1.0F;
							break;
						case 3:
							x = -1.0F;
							y = 0.0F;
							break;
					}
					// Each extra tip gets its own name, extra_eye_0 to extra_eye_3, so the four
					// can exist together.
					String extraTipName = "extra_eye_" + i;
					RPGView.RPGViewExtraTip extraTip = new RPGView.RPGViewExtraTip(extraTipName);
					extraTip.addResourceId(R.drawable.item_eye);
					extraTip.addPointRatios(new Pair<Float, Float>(0.0F, 0.0F), new Pair<Float, Float>(x, y));
					extraTip.setTargetTipName("item_god_eye");
					extraTip.setLayerNumber(LAYER_EXTRA_TIP);
					extraTip.setChangeDuration(500);
					// Only the last extra tip gets a callback, so item_god_eye is cleared once,
					// through that tip's callback.
					if (i == 3) {
						extraTip.setCallback(new RPGView.RPGViewImageCallback () {
							public void result(RPGView.RPGViewExtraTip extraTip, int count) {
								RPGView.clearTip("item_god_eye");

							}
						});
					}
					RPGView.addExtraTip(extraTip);
				}
				// 削除後、隠しアイテムを出現させる
				int endDirection = RandomNumber.get(0, 3);
				Point hidingPoint = new Point();
				switch (endDirection) {
					case 0:
						hidingPoint.set(endPoint.x, -1);
						break;
					case 1:
						hidingPoint.set(columnCount, endPoint.y);
						break;
					case 2:
						hidingPoint.set(endPoint.x, rowCount);
						break;
					case 3:
						hidingPoint.set(-1, endPoint.y);
						break;
				}
				// This replaces SID with a hiding item of duration 0, so from then on timeDispatch
				// treats the item as hidden.
				setHidingItemTip(new Point[]{hidingPoint}, 0);	
			}
		});
		tip.setMatrixPattern(startPoint.x + "," + startPoint.y);
		tip.setLayerNumber(LAYER_FLYING_TIP);
		setItemData(tip, "moving", times, duration);
		// 神の目アイテム
		itemTypeNumber = 8;
	}
	/**
	 * 困ったことポイント設定.
	 */
	private void setTroublePoint() {
		// The point always lies inside the grid: x from 0 to columnCount - 1 and y from 0 to
		// rowCount - 1.
		troublePoint = new Point(RandomNumber.get(0, columnCount - 1), RandomNumber.get(0, rowCount - 1));
	}
	
	public Point getTroublePoint() {
		return troublePoint;
	}
	
	public String getStageName () {
		return stageName;
	}
	
	public int getMoveSpeed () {
		return moveSpeed;
	}
	
	public int getOriginalMoveSpeed () {
		return originalMoveSpeed;
	}
	
	/**
	 * This returns a start point just outside one edge and an end point just outside the opposite
	 * edge. Example on an 8 by 9 grid: direction 0 gives (x, -1) and then (x', 9).
	 */
	private ArrayList<Point> getCrossScreenPoints () {
		ArrayList<Point> pointList = new ArrayList<Point>();
		int direction = RandomNumber.get(0, 3);
		Point startPoint = getRandomOutSidePoint(direction);
		Point endPoint = new Point();
		// The end direction is always the opposite side of the start: 0 pairs with 2 and 1 pairs
		// with 3.
		switch (direction) {
			case 0:
				endPoint = getRandomOutSidePoint(2);
				break;
			case 1:
				endPoint = getRandomOutSidePoint(3);
				break;
			case 2:
				endPoint = getRandomOutSidePoint(0);
				break;
			case 3:
				endPoint = getRandomOutSidePoint(1);
				break;
		}
		
		pointList.add(startPoint);
		pointList.add(endPoint);
		return pointList;
	}
	
	private Point getRandomOutSidePoint (int direction) {
		Point point = new Point();
		// Each case puts the point one cell beyond an edge: y = -1, x = columnCount, y = rowCount
		// or x = -1. The other coordinate stays inside the grid.
		switch (direction) {
			case 0:
				point.set(RandomNumber.get(0, columnCount - 1), -1);
				break;
			case 1:
				point.set(columnCount, RandomNumber.get(0, rowCount - 1));
				break;
			case 2:
				point.set(RandomNumber.get(0, columnCount - 1), rowCount);
				break;
			case 3:
				point.set(-1, RandomNumber.get(0, rowCount - 1));
				break;
		}
		return point;
	}
	/**
	 * 基準となるポイントから、移動する.
	 * 
	 * @param basePoint
	 * @param direction
	 * @return
	 */
	private ArrayList<Point> getMovingPoints (Point basePoint, int direction) {
		// Each row is a sequence of step directions for RPGView.getNextPoint. Rows 0 and 1 take
		// eight steps and rows 2 and 3 take four.
		int[][] directionMatrix = 
				new int[][] {
					{0, 2, 1, 3, 2, 0, 3, 1}, 
					{0, 2, 3, 1, 2, 0, 1, 3}, 
					{1, 2, 3, 0}, 
					{3, 2, 1, 0}
		};
		ArrayList<Point> pointList = new ArrayList<Point>();
		int[] directions = directionMatrix[direction];
		// Each point is added before the step is taken. The list therefore starts with the base
		// cell and holds one point per step, and the cell reached by the final step is never
		// added.
		for (int nextDirection : directions) {
			pointList.add(basePoint);
			basePoint = RPGView.getNextPoint(basePoint, nextDirection);
		}
		return pointList;
	}
	
	/**
	 * ランダムに飛んでいるキャラを返す.
	 * @return
	 */
	private String getRandomFlyingCharacterName () {
		// The result is one of c_bat, c_bee or c_soul.
		String[] names = {"bat", "bee", "soul"};
		return "c_" + names[RandomNumber.get(0, names.length - 1)];
	}

	/**
	 * アイテムを送り出す
	 * @param time
	 */
	public void timeDispatch (int time) {
		// When the elapsed time matches one of the item's times, a hiding item that has not been
		// taken gets the reflecting_light effect, and a moving item is added to the view. With no
		// item, nothing happens.
		if (SID != null) {
			int[] times = SID.times;
			for (int checkTime : times) {
				if (time == checkTime) {
					if (SID.type.equals("hiding") && !SID.gottenFlag) {
						RPGView.RPGViewExtraTip extraTip = new RPGView.RPGViewExtraTip("reflecting_light");
						extraTip.setTargetTipName("o_item");
						extraTip.addResourceId(R.drawable.reflecting_light);
						extraTip.addPointRatios(new Pair<Float, Float>(0.0F, 0.0F));
						// The effect lasts for the item's duration. For example, stage 1 hides its
						// item with 1500.
						extraTip.setChangeDuration(SID.duration);
						extraTip.setLayerNumber(LAYER_EXTRA_TIP);
						RPGView.addExtraTip(extraTip);
					} else if (SID.type.equals("moving")) {
						SID.dispatch();
					}
					// Only the first matching time acts on a call, even if the same time appears
					// twice.
					return;
				}
			}
		}	
	}
	
	private void setItemNumber () {
		// アイテムが弾として発射されるステージでは固定
		if (isItemBullet()) {
			itemTypeNumber = 9;
		} else {
			// 神の目を既に決めている場合以外なら
			if (itemTypeNumber != 8) {
				// Thresholds from high to low: 98 and up gives 0, 90-97 gives 3, 80-89 gives 2,
				// 70-79 gives 4, 60-69 gives 1, 50-59 gives 5, 40-49 gives 6, 25-39 gives 7, 13-24
				// gives 9, and 0-12 gives 10. Example: 55 gives 5.
				int number = RandomNumber.get(0, 100);
				if (number >= 98) {
					itemTypeNumber = 0;
				} else if (number >= 90) {
					itemTypeNumber = 3;
				} else if (number >= 80) {
					itemTypeNumber = 2;
				} else if (number >= 70) {
					itemTypeNumber = 4;			
				} else if (number >= 60) {
					itemTypeNumber = 1;				
				} else if (number >= 50) {
					itemTypeNumber = 5;					
				} else if (number >= 40) {
					itemTypeNumber = 6;					
				} else if (number >= 25) {
					itemTypeNumber = 7;				
				} else if (number >= 13) {
					itemTypeNumber = 9;				
				} else if (number >= 0) {
					itemTypeNumber = 10;
				}
			}
		}
	}
	
	/**
	 * アイテムのタイプを返す.
	 * @return
	 */
	public int getItemTypeNumber () {
		return itemTypeNumber;
	}
	
	/**
	 * This marks the current item as taken, which stops timeDispatch from showing the reflecting
	 * light again. It acts on the item held in SID.
	 */
	public void setItemGottenFlag () {
		SID.gottenFlag = true;
	}
	
	public boolean isItemGottenFlag () {
		return SID.gottenFlag;
	}
	
	public boolean isBlackDeath () {
		return blackDeathFlag;
	}
	
	public boolean isSandstorm () {
		return sandstormFlag;
	}
	
	public boolean isWindChangingSooner () {
		return windChangingSoonerFlag;
	}
	
	public boolean isFog () {
		return fogFlag;
	}
	
	public boolean isFloor () {
		return floorFlag;
	}
	
	public boolean isBird () {
		return birdFlag;
	}
	
	public boolean isPhoenix () {
		return phoenixFlag;
	}
	
	public boolean isAncientRuins () {
		return ancientRuinsFlag;
	}
	
	public boolean isCannon () {
		return cannonFlag;
	}
	
	public boolean isInvisible () {
		return invisibleFlag;
	}
	
	/**
	 * This is a linear scan by coordinates. Only stage18 fills floorPoints, so on other stages the
	 * result is false.
	 */
	public boolean isFloorPoint (Point point) {
		boolean isFloorPointFlag = false;
		for (Point floorPoint : floorPoints) {
			if (floorPoint.x == point.x && floorPoint.y == point.y) {
				isFloorPointFlag = true;
				break;
			}
		}
		return isFloorPointFlag;
	}
	
	public boolean isShark () {
		// Any positive sharkTime counts. Stages that never call setSharkPoint leave it at 0 and
		// return false.
		return sharkTime <= 0 ? false: true;
	}
	
	public boolean isSplashPoint(Point point) {
		// This compares coordinates with the single splash cell that stage13 picks.
		return splashPoint.x == point.x && splashPoint.y == point.y;
	}
	
	public boolean isFirePoint (Point point) {
		boolean isFirePoint = false;
		// There are three candidate 2 by 2 blocks of fire cells.
		String[] patterns = {"1,6|1,7|2,6|2,7", "3,1|3,2|4,1|4,2", "6,7|6,8|7,7|7,8"};
		
		// A block is chosen only when none is pending, so repeated misses keep testing the same
		// block.
		if (firePointNumber == -1) {
			firePointNumber = RandomNumber.get(0, patterns.length - 1);
		}
		String pattern = patterns[firePointNumber];
		
		ArrayList<Point> firePoints = RPGView.getMatrixPointsFromPattern(pattern);
		for (int i = 0; i < firePoints.size(); i++) {
			Point firePoint = firePoints.get(i);
			if (firePoint.x == point.x && firePoint.y == point.y) {
				isFirePoint = true;
				// A hit clears the choice, so the next call picks a block afresh, possibly the
				// same one.
				firePointNumber = -1;
				break;
			}
		}
		
		return isFirePoint;
	}
	
	public boolean isItemBullet () {
		return itemBulletFlag;
	}
	
	public boolean isAttic () {
		return atticFlag;
	}
	
	public int getColumnCount() {
		return columnCount;
	}

	public int getRowCount() {
		return rowCount;
	}
	
	public int getEmotionCount (int type) {
		// type must be an EMOTION_TYPE value from 0 to 13, because it indexes emotionCounts
		// directly.
		return emotionCounts[type];
	}
	
	public int getEscapeType () {
		return escapeType;
	}
	
	/********* 以下ステージ設定用 ************/
	private void stage1 () {
		// Stage 1 is an 8 by 9 grid with 8 characters, 3 of them enemies, and a raw speed of 1200.
		setStageName(R.string.place_plain);
		setSizeCounts(8, 9);
		setBGM(BGM_BASIC);
		allCharactersCount = 8;
		enemyCount = 3;
		moveSpeed = 1200;
		characterMatrixPattern = "0,1:0,5|0,7|0,8|1,1:1,8|2,1:2,8|3,0:5,8|6,0|6,2:6,8|7,0:7,8";
		setMapTipGround("m_base0", 
				"0,0|0,2:0,6|0,8|1,0|1,2|1,6|1,8|2,0|2,2|2,6|2,8|3,0:3,2|3,6|3,8|4,0:4,6|4,8|5,2:5,5|5,8|7,2:7,7");
		// The same image is placed again under the name m_base0_1, with some crossings closed and
		// on the character layer, so this cell blocks in some directions.
		setMapTip("m_base0", "5,8", true, false, true, true, LAYER_CHARACTER_TIP, 1);
		setMapTip("m_base0", "7,7", true, true, false, true, LAYER_CHARACTER_TIP, 2);
		setMapTipGround("yx2y2", "5,0:5,1|6,0|7,0:7,1");
		setMapTipObject("m_base0_puddle0", "6,1");
		setMapTipObject("vx4y1", "0,6");
		setMapTipGround("ex7y6", "6,2:6,6|0,7|1,7|2,7|3,7|4,7|5,7");
		setMapTip("ex7y6", "6,7", true, true, false, true, LAYER_CHARACTER_TIP, 1);
		setMapTipGround("acx5y0", "1,3");
		setMapTipGround("acx5y1", "1,4");
		setMapTipGround("acx5y2", "1,5");
		setMapTipGround("acx6y2", "2,5");
		setMapTipGround("acx6y1", "2,4");
		setMapTipGround("acx6y0", "2,3");
		setMapTipGround("acx7y2", "3,5");
		setMapTipGround("acx7y1", "3,4");
		setMapTipGround("acx7y0", "3,3");
		setMapTipObject("bx3y2", "1,0");
		setMapTipObject("bx2y2", "0,0");
		setMapTip("bx2y7", "6,8", false, true, false, false, LAYER_CHARACTER_TIP, 0);
		setMapTip("bx3y7", "7,8", false, false, false, true, LAYER_CHARACTER_TIP, 0);
		setMapTipGround("bx2y3", "0,1|1,1|2,1");
		setMapTipGround("m_flower_blue", "5,6");
		setMapTipGround("m_magical_mark", "2,4");
		// The hidden item sits in the top row, at a random x from 5 to 7.
		setHidingItemTip(new Point[]{new Point(RandomNumber.get(5, 7), 0)}, 1500);
	}
	
	private void stage2 () {
		setStageName(R.string.place_desert);
		setSizeCounts(8, 9);
		setBGM(BGM_DESERT);
		allCharactersCount = 8;
		enemyCount = 5;
		moveSpeed = 1150;
		characterMatrixPattern = "0,0:0,5|0,8|1,1:1,5|1,8|2,0:3,3|3,5:4,2|4,6:5,3|5,5:5,8|6,1:6,6|6,8|7,1:7,6";
		setMapTipGround("m_base1", 
				"0,0:0,5|0,8|1,0:1,5|1,8|2,0:4,3|4,5:5,8|6,1:6,8|7,1:7,7");
		setMapTipObject("m_base1_puddle", "1,0|4,4|7,8");
		setMapTipObject("m_base1_puddle0", "0,6");
		setMapTipObject("m_base1_puddle1", "1,6");
		setMapTipObject("m_base1_puddle2", "0,7|6,0");
		setMapTipObject("m_base1_puddle3", "1,7|7,0");
		setMapTipObject("m_ryuboku00", "6,7");
		setMapTipObject("m_ryuboku01", "7,7");
		setMapTipObject("m_bucket", "3,4|4,3|4,5|5,4");
		setMapTipGround("m_white_flower", "0,0:0,2|1,1");
		setMapTipGround("m_rope", "5,0");
		// This moving item crosses the screen at 15000 before difficulty scaling, and its effect
		// lasts 1000.
		setMovingItemTip(15000, 1000);
	}
	
	private void stage3 () {
		setStageName(R.string.place_wasteland);
		setSizeCounts(8, 9);
		setBGM(BGM_FIRE);
		allCharactersCount = 8;
		enemyCount = 4;
		moveSpeed = 1100;
		characterMatrixPattern = "0,1|0,2|0,5:0,7|1,0:1,8|2,0:2,3|2,5:2,8|3,1:3,3|3,5:3,7|4,1:4,3|4,5:4,7|5,0:5,3|5,5:5,8|6,0:6,8|7,1|7,2|7,5:7,7";
		setMapTipGround("m_base2", 
				"0,1|0,2|0,5:0,7|1,0:1,8|2,0:2,8|3,1:3,7|4,1:4,7|5,0:5,8|6,0:6,8|7,1|7,2|7,5:7,7");
		setMapTipObject("m_base2_puddle", "0,0|0,8|7,0|7,8");
		setMapTipObject("m_base2_puddle0", "3,8|7,3");
		setMapTipObject("m_base2_puddle1", "0,3|4,8");
		setMapTipObject("m_base2_puddle2", "0,4|4,0");
		setMapTipObject("m_base2_puddle3", "3,0|7,4");
		setMapTipGround("m_railload_h", "3,2|3,6|4,2|4,6");
		setMapTipGround("m_railload_v", "2,0|2,1|2,7|2,8|5,0|5,1|5,7|5,8");
		setMapTipGround("m_railload0", "2,6");
		setMapTipGround("m_railload1", "5,6");
		setMapTipGround("m_railload2", "5,2");
		setMapTipGround("m_railload3", "2,2");
		setMapTipObject("m_stone0", "2,4|4,4|5,4");
		setMapTipGround("m_rope", "3,4");
		setMapTipGround("m_kinoko", "3,1");
		// The hidden item goes on either the rope cell or the kinoko cell placed just above.
		setHidingItemTip(new Point[]{new Point(3, 4), new Point(3, 1)}, 1500);
	}
	
	private void stage4 () {
		setStageName(R.string.place_labyrinth);
		setSizeCounts(8, 9);
		setBGM(BGM_ICE);
		// Extra sound effects collect in order; this stage adds fire and burn.
		addSE(SE_FIRE);
		addSE(SE_BURN);
		
		allCharactersCount = 8;
		enemyCount = 5;
		moveSpeed = 1050;
		characterMatrixPattern = "1,2:1,6|2,1|2,2|2,4:2,7|3,1:3,3|3,5|3,7|4,1|4,3|4,5|4,7|5,1:5,4|5,6|5,7|6,2:6,6";
		setMapTipGround("m_base4", 
				"0,0|0,1|0,3|0,5:0,7|1,0:1,7|2,0:2,2|2,4:2,8|3,0:3,5|3,7:4,1|4,3:4,5|4,7|4,8|5,1:5,4|5,6:5,8|6,0:7,2|7,5|7,6|7,8");
		setMapTipFlying("m_column00", "1,0|1,6|6,0|6,6");
		setMapTipObject("m_column01", "1,1|1,7|6,1|6,7");
		setMapTipObject("m_black", "0,2|0,4|1,8|2,3|3,6|4,2|4,6|5,0|5,5|7,3|7,4|7,7");
		setMapTipFlying("m_statue00", "3,3|4,3");
		setMapTipObject("m_statue01", "3,4|4,4");
		setMapTipGround("m_offering", "3,5");
		setMapTipGround("m_sickle", "4,5");
		setMapTipGround("m_downstairs", "0,8");
		setMapTipGround("m_papers", "7,0");
		// These object tips close every crossing, so these border cells block movement.
		setMapTipObject("c_transparent", "0,0:1,0|1,8|2,0|2,8|3,0|3,8|4,0|4,8|5,0|5,8|6,0|6,8|7,0:7,8");
		setHidingItemTip(new Point[]{new Point(1, 0), new Point(1, 6), new Point(6, 0), new Point(6, 6)}, 1500);
		// With itemBulletFlag set, setItemNumber fixes the item type at 9. blackDeathFlag is read
		// through isBlackDeath.
		setItemBulletFlag(true);
		setBlackDeathFlag(true);
	}
	
	private void stage5 () {
		// マス数設定
		setStageName(R.string.place_cave);
		setSizeCounts(8, 9);
		setBGM(BGM_FIRE);
		allCharactersCount = 8;
		enemyCount = 4;
		moveSpeed = 1000;
		characterMatrixPattern = "0,2|0,3|0,6|0,7|1,2|1,3|1,5|1,6|1,8|2,0:2,2|2,5|2,7|2,8:3,3|3,5|3,6|3,8|4,1:5,3|5,5|5,8|6,2|6,3|6,5|6,7|6,8|7,2|7,3|7,5:7,7";
		setMapTipGround("m_base3", 
				"0,2|0,3|0,5:0,8|1,2|1,3|1,5:1,8|2,0:2,3|2,5:2,8|3,0:3,3|3,5:3,8|4,0:4,2|4,6:4,8|5,0:5,3|5,5:5,8|6,2|6,3|6,5:6,8|7,2|7,3|7,5:7,8");
		setMapTipObject("m_base3_puddle", "7,8");
		setMapTipObject("m_base3_puddle0", "0,0|6,0");
		setMapTipObject("m_base3_puddle1", "1,0|7,0");
		setMapTipObject("m_base3_puddle2", "1,1|7,1");
		setMapTipObject("m_base3_puddle3", "0,1|6,1");
		setMapTipObject("m_black", "0,4|1,4|2,4|3,4|5,4|6,4|7,4");
		setMapTipObject("m_stone0", "0,5|0,8|1,7|2,3|2,6|3,7|4,0|6,6");
		setMapTipGround("m_kinoko", "4,6|4,7|5,5|6,3|7,5");
		setMapTipGround("m_board0", "4,3");
		setMapTipGround("m_board1", "4,4");
		setMapTipGround("m_board2", "4,5");
		setMapTipGround("m_crystal", "0,3");
		// The hidden item lands on row 4 at a random x from 0 to 3, a row that is mostly m_black
		// objects.
		setHidingItemTip(new Point[]{new Point(RandomNumber.get(0, 3), 4)}, 1500);
	}
	
	private void stage6 () {
		setStageName(R.string.place_grass);
		
		// マス数設定
		setSizeCounts(9, 10);
		setBGM(BGM_BASIC);
		
		allCharactersCount = 8;
		enemyCount = 5;
		moveSpeed = 1200;
		characterMatrixPattern = "0,2:0,7|1,2:1,7|2,2:2,7|3,0:4,3|4,6:5,9|6,2:6,7|7,2:7,7|8,2:8,7";
		setMapTipGround("m_base5", 
				"0,2:0,7|1,2:1,7|2,0:2,9|3,0:3,2|3,7:3,9|4,0:4,2|4,7:4,9|5,0:5,2|5,7:5,9|6,0:6,9|7,2:7,7|8,2:8,7");
		setMapTipGround("m_tile0", "3,3:3,6|4,3|4,6|5,3:5,6");
		setMapTipObject("m_bucket", "2,1|2,8|6,1|6,8");
		setMapTipObject("m_sign", "2,0|2,9|6,0|6,9");
		setMapTipObject("m_base0_puddle00", "0,0|0,8|7,0|7,8");
		setMapTipObject("m_base0_puddle01", "1,0|1,8|8,0|8,8");
		setMapTipObject("m_base0_puddle02", "1,1|1,9|8,1|8,9");
		setMapTipObject("m_base0_puddle03", "0,1|0,9|7,1|7,9");
		setMapTipGround("m_base0", "4,4");
		setMapTipObject("m_grave", "4,4");
		setMapTipObject("m_base0_hole", "4,5");
		// Stage 6 forces the mouse enemy type in addTips and uses a moving item at 10000.
		setMovingItemTip(10000, 1000);
	}
	
	private void stage7 () {
		setStageName(R.string.place_mountain);
		
		// マス数設定
		setSizeCounts(9, 10);
		setBGM(BGM_ICE);
		
		allCharactersCount = 9;
		enemyCount = 5;
		moveSpeed = 1150;
		characterMatrixPattern = "0,2:0,7|1,2:1,7|2,1|2,4|2,5|2,8|2,9|3,1|3,4|3,5|3,8|3,9|4,0:4,3|5,0:5,3|6,0|6,1|6,3:6,6|6,8|6,9|7,1|7,2|7,6|7,7|8,1:8,7";
		setMapTipGround("m_base6", 
				"0,2:0,4|1,2:1,4|2,1:2,9|3,1:3,9|4,0|4,6:4,8|5,0|5,6:5,9|6,0:6,9|7,1:7,5|8,1:8,5");
		setMapTipObject("m_stone0", "2,2|2,3|2,6|2,7|3,2|3,3|3,6|3,7|5,8|6,2|6,8|7,3:7,5");
		setMapTipGround("m_skeleton", "2,1|3,8|6,6");
		setMapTipObject("m_base2_puddle", "2,0|3,0");
		setMapTipFlying("m_base6_clif00", "0,5|4,1|7,6");
		setMapTipFlying("m_base6_clif01", "1,5|5,1|8,6");
		setMapTipFlying("m_base6_clif02", "1,6|5,2|8,7");
		setMapTipFlying("m_base6_clif03", "0,6|4,2|7,7");
		// m_base6_clif04 is laid twice: open on the over layer, and blocking as m_base6_clif04_1
		// on the character layer. The suffix keeps the two tip names apart.
		setMapTip("m_base6_clif04", "0,7|4,3|7,8", true, true, true, true, LAYER_MAP_OVER_TIP, 0);
		setMapTip("m_base6_clif04", "0,0|0,1|0,8|0,9|4,4|4,5|7,0|7,8|7,9", false, false, false, false, LAYER_CHARACTER_TIP, 1);
		setMapTip("m_base6_clif05", "1,7|5,3|8,8", true, true, true, true, LAYER_MAP_OVER_TIP, 0);
		setMapTip("m_base6_clif05", "1,0|1,1|1,8|1,9|5,4|5,5|8,0|8,8|8,9", false, false, false, false, LAYER_CHARACTER_TIP, 1);
		setMapTipFlying("m_yellow_flower", "0,6");
		setMapTipGround("m_kinoko", "8,7");
		setMapTipObject("m_base2_hill", "4,9");
		// Only a draw of 10, the top of the range 0 to 10, gives the god's eye; every other draw
		// hides an item instead.
		int random = RandomNumber.get(0, 10);
		if (random > 9) {
			setGodsEyeItemTip(1000, 1000);
		} else {
			setHidingItemTip(new Point[]{new Point(1, 7), new Point(0, 0), new Point(8, 8), new Point(7, 0)}, 1000);
		}
		// windChangingSoonerFlag is read through isWindChangingSooner.
		setWindChangingSoonerFlag(true);	
	}
	
	private void stage8 () {
		setStageName(R.string.place_volcano);
		
		// マス数設定
		setSizeCounts(9, 10);
		setBGM(BGM_FIRE);
		addSE(SE_EXPLOSION);
		addSE(SE_BURN);
		
		// Stage 8 registers no item, so SID stays null and timeDispatch does nothing. Its fire
		// cells come from isFirePoint, not from this method.
		allCharactersCount = 10;
		enemyCount = 3;
		moveSpeed = 1100;
		characterMatrixPattern = "0,2:0,7|0,9|1,0:1,2|1,4|1,5|1,8|2,1:2,3|2,5|2,8|2,9|3,0|3,4:3,9|4,0|4,3:4,7|5,1:5,4|5,6|5,8|5,9|6,0:6,4|6,6|7,0|7,2:7,6|7,9|8,1:8,4|8,6:8,9";
		setMapTipGround("m_base7", 
				"0,1|0,2:0,4|0,6:0,8|1,0:1,2|1,4|1,5|1,8|1,9|2,0|2,2:2,5|2,8|2,9|3,0|3,3:4,0|4,3:4,7|4,9:5,2|5,4|5,6|5,8|5,9:6,6|6,9|7,0|7,1|7,2:7,6|7,9|8,1:8,4|8,6|8,7|8,9");
		setMapTipObject("m_base3_puddle0", "1,6|3,1|6,7");
		setMapTipObject("m_base3_puddle1", "2,6|4,1|7,7");
		setMapTipObject("m_base3_puddle2", "2,7|4,2|7,8");
		setMapTipObject("m_base3_puddle3", "1,7|3,2|6,8");
		setMapTipObject("m_base3_puddle", "0,0|0,5|0,9|1,3|2,1|4,8|5,3|5,5|5,7|7,1|8,0|8,5|8,8");
		setMapTipObject("m_crystal", "0,1|2,4|3,3|6,5|6,9");
		setMapTipGround("m_pick0", "8,1");
		setMapTipGround("m_pick1", "8,2");
	}
	
	private void stage9 () {
		setStageName(R.string.place_beach);
		
		// マス数設定
		setSizeCounts(9, 10);
		setBGM(BGM_BASIC2);
		
		allCharactersCount = 8;
		enemyCount = 5;
		moveSpeed = 1050;
		characterMatrixPattern = "0,1:0,6|0,8|1,0:1,6|1,8|2,0:2,8|3,0:3,8|4,0|4,1|4,3|4,4|4,6:4,8|5,0|5,1|5,3|5,4|5,6:5,8|6,0:6,8|7,0:7,3|7,5:7,8|8,0:8,3|8,5:8,8";
		setMapTipGround("m_base1", 
				"0,1:0,7|1,0:1,7|2,0:2,7|3,0:3,7|4,0:4,5|4,7|5,0:5,7|6,0:6,7|7,0:7,7|8,0:8,7");
		setMapTipGround("m_beach0", "0,8|1,8|2,8|3,8|4,8|5,8|6,8|7,8|8,8");
		setMapTipObject("m_sea", "0,9|1,9|2,9|3,9|4,9|5,9|6,9|7,9|8,9");
		setMapTipObject("m_ryuboku10", "4,5");
		setMapTipObject("m_ryuboku11", "5,5");
		setMapTipGround("m_base1_puddle", "0,0|4,6");
		setMapTipGround("m_grass0", "1,1|8,0");
		setMapTipFlying("m_palm0", "0,5|4,0|7,2");
		setMapTipFlying("m_palm1", "1,5|5,0|8,2");
		setMapTipFlying("m_palm2", "1,6|5,1|8,3");
		setMapTipFlying("m_palm3", "0,6|4,1|7,3");
		setMapTipObject("m_palm4", "0,7|4,2|7,4");
		setMapTipObject("m_palm5", "1,7|5,2|8,4");
		setMovingItemTip(8000, 1000);
		// The shark point is on the bottom row, y = 9, at a random x; its time of 500 makes
		// isShark true.
		setSharkPoint(new Point(RandomNumber.get(0, 8), 9), 500);
	}
	
	private void stage10 () {
		setStageName(R.string.place_bell_tower);
		
		// マス数設定
		setSizeCounts(9, 10);
		setBGM(BGM_BASIC);
		addSE(SE_BELL);
		
		allCharactersCount = 9;
		enemyCount = 4;
		moveSpeed = 1000;
		characterMatrixPattern = "0,1:0,7|1,0:1,8|2,0:2,2|2,4:2,8|3,0:3,2|3,5:3,9|4,0:6,6|6,9|7,0:7,6|7,9|8,0:8,9";
		setMapTipGround("m_base0", 
				"0,1:0,4|1,0:1,4|2,1|2,2|2,4|3,2|4,3|4,4");
		setMapTipGround("m_base4", 
				"0,5:0,7|1,5:1,8|2,5:2,9|3,5:3,9|4,5:4,9|5,5:5,9|6,9|7,9|8,5:8,9");
		setMapTipGround("m_flower_blue", 
				"2,0|3,0|3,1|4,0:4,2|5,0:5,4|6,0|6,1|7,0|7,1|8,0:8,4");
		setMapTipGround("m_railload_v", "1,2:1,4");
		setMapTipGround("m_railload_h", "0,1");
		setMapTipGround("m_railload1", "1,1");
		setMapTipObject("m_sea", "0,8|0,9|1,9|");
		setMapTipGround("m_base0_hill", "2,3|3,3|3,4");
		setMapTipGround("m_yellow_flower", "8,9");
		setMapTipObject("m_rope", "1,5");
		setMapTipFlying("m_tower_roof0", "6,0");
		setMapTipFlying("m_tower_roof1", "7,0");
		setMapTipFlying("m_tower_roof2", "7,1");
		setMapTipFlying("m_tower_roof3", "6,1");
		setMapTipFlying("m_tower_roof4", "6,2");
		setMapTipFlying("m_tower_roof5", "7,2");
		setMapTipFlying("m_tower_bell0", "6,3");
		setMapTipFlying("m_tower_bell1", "7,3");
		setMapTipFlying("m_tower_wall0", "6,4");
		setMapTipFlying("m_tower_wall1", "7,4");
		setMapTipFlying("m_tower_wall2", "7,6|7,7");
		setMapTipFlying("m_tower_wall3", "6,6|6,7");
		setMapTipObject("m_tower_wall4", "6,8");
		setMapTipObject("m_tower_wall5", "7,8");
		setMapTipObject("m_tower_wall_scribble0", "6,5");
		setMapTipObject("m_tower_wall_scribble1", "7,5");
		setMapTipObject("m_base0_hole", "0,0");
		// The hidden item is on one of the two scribbled wall cells placed above.
		setHidingItemTip(new Point[]{new Point(6, 5), new Point(7, 5)}, 500);
	}
	
	private void stage11 () {
		setStageName(R.string.place_salt_lake);
		
		// マス数設定
		setSizeCounts(10, 11);
		setBGM(BGM_ICE);
		
		allCharactersCount = 9;
		enemyCount = 3;
		moveSpeed = 900;
		// Characters may start on any of the 10 by 11 cells, and the whole floor is one ground
		// tile.
		characterMatrixPattern = "0,0:9,10";
		setMapTipGround("m_white", "0,0:9,10");
		setHidingItemTip(new Point[]{new Point(RandomNumber.get(0, 9), RandomNumber.get(0, 10))}, 500);
		// The text is drawn with this paint at size 24, repeating, on layer 101, starting at ratio
		// x = -0.1.
		Paint paint = new Paint();
		paint.setColor(Color.rgb(235, 235, 235));
		paint.setTextSize(24);
		RPGView.RPGViewDrawText drawText = new RPGView.RPGViewDrawText("cut_corners_text");
		drawText.setText(context.getResources().getString(R.string.cut_corners));
		drawText.setPointRatios(new Pair<Float, Float>(-0.1F, 0.46F));
		drawText.setPaint(paint);
		drawText.setRepeat(true);
		drawText.setLayerNumber(101);
		RPGView.addDrawText(drawText);
	}
	
	private void stage12 () {
		setStageName(R.string.place_plateau);
		
		// マス数設定
		setSizeCounts(10, 11);
		setBGM(BGM_FIRE);
		
		allCharactersCount = 9;
		// Stage 12 has 6 enemies among 9 characters and sets blackDeathFlag like stage 4.
		enemyCount = 6;
		moveSpeed = 950;
		characterMatrixPattern = "0,1:0,4|0,6:0,9|1,2|1,4:1,6|1,8|2,1:2,8|3,1:3,3|3,5|3,7:3,10|4,0|4,1|4,3:4,8|4,10|5,1:5,4|5,6|5,8:5,10|6,0:6,2|6,4:6,9|7,0|7,2:7,5|7,7|7,8|8,2|8,3|8,5:8,7|9,2:9,5|9,7|9,8";
		setMapTipGround("m_base8", 
				"0,0:0,4|0,6:0,10|1,0:1,2|1,4:1,6|1,8:1,10|2,0:2,10|3,1:3,3|3,5|3,7:3,10|4,0|4,1|4,3:4,8|4,10|5,1:5,4|5,6|5,8:5,10|6,0:6,2|6,4:6,9|7,0:7,5|7,7:7,10|8,0|8,2|8,3|8,5:8,7|8,9|8,10|9,0:9,5|9,7:9,10");
		setMapTipObject("m_black", "0,5|1,3|1,7|2,9|3,0|3,4|3,6|4,2|4,9|5,0|5,5|5,7|6,3|6,10|7,6|8,1|8,4|8,8|9,6");
		setMapTipObject("m_stone1", "0,0|0,10|1,1|1,9|2,0|2,10");
		setMapTipObject("m_stone0", "7,1|7,9|8,0|8,10|9,1|9,9");
		setMapTipGround("m_skeleton", "1,0|1,10|7,10|9,0");
		setMovingItemTip(6000, 1000);
		setBlackDeathFlag(true);
	}
	
	private void stage13 () {
		setStageName(R.string.place_wetland);
		
		// マス数設定
		setSizeCounts(10, 11);
		setBGM(BGM_BASIC);
		addSE(SE_SPLASH);
		
		allCharactersCount = 9;
		enemyCount = 6;
		moveSpeed = 950;
		characterMatrixPattern = "0,1|0,2|0,4:0,9|1,0:1,4|1,6|1,9|1,10|2,0|2,2:2,6|2,9|2,10|3,0:3,3|3,5:3,8|3,10|4,0:4,5|4,7:4,10|5,4:5,10|6,3:6,5|6,7:6,10|7,0:7,9|8,0|8,2|8,3|8,6|8,7|8,9|8,10|9,1:9,3|9,7:9,9";
		setMapTipGround("m_base9", 
				"0,1|0,2|0,4:0,9|1,0:1,4|1,6|1,9|1,10|2,0|2,2:2,6|2,9|2,10|3,0:3,3|3,5:3,8|3,10|4,0:4,5|4,7:4,10|5,0|5,4:5,10|6,0|6,3:6,5|6,7:6,10|7,0:7,9|8,0|8,2|8,3|8,6:8,7|8,9|8,10|9,1:9,3|9,6:9,9");
		setMapTipObject("m_base2_puddle0", "1,7|5,1|8,4");
		setMapTipObject("m_base2_puddle1", "2,7|6,1|9,4");
		setMapTipObject("m_base2_puddle2", "2,8|6,2|9,5");
		setMapTipObject("m_base2_puddle3", "1,8|5,2|8,5");
		setMapTipObject("m_base0_hill", "0,0|0,10|9,0|9,10");
		setMapTipObject("m_sign", "1,9|5,0|9,6");

		setMapTipObject("m_base0_puddle0", "0,3|1,5|2,1|3,4|3,9|4,6|5,3|6,6|7,10|8,1|8,8");
		setMovingItemTip(6000, 1000);
		
		// 水しぶきポイント
		ArrayList<Point> pointList = RPGView.getMatrixPointsFromPattern("0,3|1,5|2,1|3,4|3,9|4,6|6,6|7,10|8,1|8,8");
		setSplashRandomPoint(pointList.get(RandomNumber.get(0, pointList.size() - 1)));
	}
	
	private void stage14 () {
		setStageName(R.string.place_sandstorm);
		
		// マス数設定
		setSizeCounts(10, 11);
		setBGM(BGM_DESERT);
		addSE(SE_WIND);
		
		allCharactersCount = 9;
		enemyCount = 7;
		moveSpeed = 940;
		characterMatrixPattern = "0,0:0,9|1,1:1,4|1,6:4,3|4,6:6,4|6,7:8,0|8,2:8,8|8,10:9,2|9,4:9,10";
		// A single ground tile covers the full 10 by 11 grid; the stone and statue objects then
		// block their cells.
		setMapTipGround("m_base1", 
				"0,0:9,10");	
		setMapTipObject("m_stone1", "0,10|1,0|1,5|6,5|6,6|8,1|8,9|9,3");
		setMapTipObject("m_statue00", "4,4");
		setMapTipObject("m_statue01", "4,5");
		setMovingItemTip(6000, 1000);
		setSandstormFlag(true);
	}
	
	private void stage15 () {
		setStageName(R.string.place_suspension_bridge);
		
		// マス数設定
		setSizeCounts(15, 16);
		setBGM(BGM_BASIC);
	
		allCharactersCount = 9;
		enemyCount = 3;
		moveSpeed = 700;
		characterMatrixPattern = "0,7|1,7|2,7|3,7|4,7|5,7|6,7|7,7|8,7|9,7|10,7|11,7|12,7|13,7|14,7|0,8|1,8|2,8|3,8|4,8|5,8|6,8|7,8|8,8|9,8|10,8|11,8|12,8|13,8|14,8";
		setMapTipGround("m_verge_grass1", "0,0:0,15");
		setMapTipGround("m_verge_grass3", "14,0:14,15");
		setMapTipObject("m_black", 
				"1,0:1,6|1,9:1,15|2,0:2,6|2,9:2,15|3,0:3,6|3,9:3,15|4,0:4,6|4,9:4,15|5,0:5,6|5,9:5,15|6,0:6,6|6,9:6,15|7,0:7,6|7,9:7,15|8,0:8,6|8,9:8,15|9,0:9,6|9,9:9,15|10,0:10,6|10,9:10,15|11,0:11,6|11,9:11,15|12,0:12,6|12,9:12,15|13,0:13,6|13,9:13,15");
		setMapTipObject("m_sea", "6,0:6,6|6,9:6,15|7,0:7,6|7,9:7,15|8,0:8,6|8,9:8,15");
		setMapTipObject("m_suspension_bridge0", "0,5");
		setMapTipObject("m_suspension_bridge1", "0,14");
		setMapTipObject("m_suspension_bridge2", "0,6");
		setMapTipObject("m_suspension_bridge3", "1,6");
		setMapTipObject("m_suspension_bridge4", "2,6|3,6|4,6|5,6|6,6|7,6|8,6|9,6|10,6|11,6|12,6");
		setMapTipObject("m_suspension_bridge5", "13,6");
		setMapTipObject("m_suspension_bridge6", "14,6");
		setMapTipFlying("m_suspension_bridge7", "0,8");
		setMapTipFlying("m_suspension_bridge8", "1,8");
		setMapTipFlying("m_suspension_bridge9", "2,8|3,8|4,8|5,8|6,8|7,8|8,8|9,8|10,8|11,8|12,8");
		setMapTipFlying("m_suspension_bridge10", "13,8");
		setMapTipFlying("m_suspension_bridge11", "14,8");
		setMapTipObject("m_suspension_bridge12", "0,9");
		setMapTipObject("m_suspension_bridge13", "1,9");
		setMapTipObject("m_suspension_bridge14", "2,9|3,9|4,9|5,9|6,9|7,9|8,9|9,9|10,9|11,9|12,9");
		setMapTipObject("m_suspension_bridge15", "13,9");
		setMapTipObject("m_suspension_bridge16", "14,9");
		setMapTipGround("m_log_floor", 
				"1,7|1,8|2,7|2,8|3,7|3,8|4,7|4,8|5,7|5,8|6,7|" +
				"6,8|7,7|7,8|8,7|8,8|9,7|9,8|10,7|10,8|11,7|" +
				"11,8|12,7|12,8|13,7|13,8");
		setMapTipGround("m_yellow_flower", "0,0|0,15|14,0|14,15");
		setMovingItemTip(5000, 1000);
		setWindChangingSoonerFlag(true);
	}
	
	private void stage16 () {
		setStageName(R.string.place_station);
		
		// マス数設定
		setSizeCounts(11, 12);
		setBGM(BGM_BASIC2);
		addSE(SE_RINGTONE);
		
		allCharactersCount = 9;
		enemyCount = 3;
		moveSpeed = 800;
		characterMatrixPattern = "0,4:0,11|1,4:1,11|2,1:2,11|3,1:3,11|4,4:4,11|5,1:5,11|6,1:6,11|7,4:7,11|8,1:8,11|9,1:9,11|10,4:10,11";
		setMapTipGround("m_base4", 
				"0,4:0,10|1,4:1,10|2,1:2,10|3,1:3,10|4,4:4,10|5,1:5,10|6,1:6,10|7,4:7,10|8,1:8,10|9,1:9,10|10,4:10,10");
		setMapTipGround("m_stone_upstairs", "0,11|1,11|2,11|3,11|4,11|5,11|6,11|7,11|8,11|9,11|10,11");
		setMapTipGround("m_railload_v", "2,1:2,7|3,1:3,8|5,1:5,8|6,1:6,8|8,1:8,8|9,1:9,8");
		setMapTipGround("m_railload_h", "0,8|1,8");
		setMapTipGround("m_railload2", "2,8");
		setMapTipGround("m_rope", "1,4");
		setMapTipGround("m_papers", "7,4");
		setMapTipObject("m_stone_gate0", "3,0|6,0|9,0");
		setMapTipObject("m_stone_gate1", "0,0|1,0|4,0|7,0|10,0");
		setMapTipObject("m_stone_gate2", "2,0|5,0|8,0");
		setMapTipObject("m_stone_gate3", "0,1|1,1|4,1|7,1|10,1");
		setMapTipFlying("m_stone_gate4", "2,1|5,1|8,1");
		setMapTipFlying("m_stone_gate5", "3,1|6,1|9,1");
		setMapTipObject("m_stone_gate6", "0,2|1,2|4,2|7,2|10,2");
		setMapTipFlying("m_stone_gate7", "2,2|5,2|8,2");
		setMapTipFlying("m_stone_gate8", "3,2|6,2|9,2");
		setMapTipObject("m_stone_gate9", "0,3|1,3|4,3|7,3|10,3");
		setMapTipGround("m_stone_gate10", "2,3|3,3|5,3|6,3|8,3|9,3");
		// The hidden item may be on any cell of the 11 by 12 grid.
		setHidingItemTip(new Point[]{new Point(RandomNumber.get(0, 10), RandomNumber.get(0, 11))}, 500);
	}
	
	private void stage17 () {
		setStageName(R.string.place_foggy_village);
		
		// マス数設定
		setSizeCounts(11, 12);
		setBGM(BGM_ICE);
		addSE(SE_BELL);
		addSE(SE_WIND);
		
		allCharactersCount = 9;
		enemyCount = 3;
		moveSpeed = 800;
		characterMatrixPattern = "0,0:0,11|1,0:1,8|2,0:2,8|3,0:5,11|6,2:7,8|7,11|9,2:9,8|9,11|10,1:10,11";
		setMapTipGround("m_base0", 
				"0,1|0,3|0,5:0,7|0,9:0,11|1,0|1,2|1,4:1,6|1,11|2,1|2,3|2,5|2,6|2,11|3,0|3,2|3,4:3,7|3,9:3,11|4,1|4,3:4,7|4,9:4,11|5,0:5,4|5,10|5,11|6,1|6,6|6,10|6,11|7,0|7,3:7,6|7,11|9,2|9,3|9,5|9,7|9,11|10,2:10,11");
		setMapTipGround("m_tile0", "0,8|3,8|4,8|5,5:5,9|6,2:6,5|6,9|7,1:7,2|9,1|9,4|9,6|9,8|10,1");
		setMapTipObject("m_sea", "7,9|7,10|8,0|8,2:8,11|9,9|9,10");
		setMapTipGround("m_log_floor", "8,1");
		setMapTipGround("m_yellow_flower", "10,11");
		setMapTipGround("m_base5", "6,7|6,8|7,7|7,8");
		setMapTipObject("m_base0_hill", "6,0|9,0|10,0");
		setMapTipGround("m_flower_blue", "0,0|0,2|0,4|1,1|1,3|2,0|2,2|2,4|3,1|3,3|4,0|4,2");
		setMapTipFlying("m_tower_roof0", "1,5");
		setMapTipFlying("m_tower_roof1", "2,5");
		setMapTipFlying("m_tower_roof2", "2,6");
		setMapTipFlying("m_tower_roof3", "1,6");
		setMapTipFlying("m_tower_roof4", "1,7");
		setMapTipFlying("m_tower_roof5", "2,7");
		setMapTipFlying("m_tower_bell0", "1,8");
		setMapTipFlying("m_tower_bell1", "2,8");
		setMapTipObject("m_tower_wall2", "2,9");
		setMapTipObject("m_tower_wall3", "1,9");
		setMapTipObject("m_tower_wall4", "1,10");
		setMapTipObject("m_tower_wall5", "2,10");
		setMapTipObject("m_grass0", "0,9:0,11|1,11|2,11|3,9:3,11");
		setHidingItemTip(new Point[]{new Point(8, RandomNumber.get(2, 8))}, 500);
		// The shark point is in column 8 on row 9 or 10, with a time drawn from 9 to 11.
		setSharkPoint(new Point(8, RandomNumber.get(9, 10)), RandomNumber.get(9, 11));
		setFogFlag(true);
	}
	
	private void stage18 () {
		setStageName(R.string.place_ice_skate);
		
		// マス数設定
		setSizeCounts(11, 12);
		setBGM(BGM_ICE);
		
		allCharactersCount = 8;
		enemyCount = 5;
		moveSpeed = 700;
		characterMatrixPattern = "0,1:0,10|1,0:5,4|5,6:9,11|10,1:10,10";
		setMapTipGround("m_ice_floor", "0,0:10,11");
		setMapTipObject("m_snowman", "0,0|0,11|5,5|10,0|10,11");
		// The shark point may be anywhere on the grid, with time 1000.
		setSharkPoint(new Point(RandomNumber.get(0, 10), RandomNumber.get(0, 11)), 1000);
		setMovingItemTip(5000, 1000);
		// These cells become floor points, and setFloorPoints also sets floorFlag.
		setFloorPoints(
				"0,7:0,9|1,1|1,4|1,10|2,1:2,4|2,7:2,9|3,1|3,4|4,8:4,10|5,7|5,9|6,1|6,2|6,8:6,10|7,2|7,3|8,3|8,4|8,7:8,10|9,2|9,3|9,8|10,1|10,2|10,7:10,10");
	}
	
	private void stage19 () {
		setStageName(R.string.place_bird_island);
		
		// マス数設定
		setSizeCounts(11, 12);
		setBGM(BGM_BASIC);
		
		allCharactersCount = 9;
		enemyCount = 6;
		moveSpeed = 930;
		characterMatrixPattern = "0,0:0,9|1,1:1,4|1,6:4,3|4,6:6,4|6,7:8,0|8,2:8,8|8,10:9,2|9,4:9,10";
		setMapTipGround("m_base0", 
				"0,0:0,8|1,0:1,8|2,0:2,8|3,0:3,8|4,0:4,8|5,0:5,8|6,0:6,8|7,0:7,8|8,0:8,8|9,0:9,8|10,0:10,8");
		setMapTipGround("m_base1", 
				"0,10|1,9|2,9|2,10|3,9|3,10|4,10|5,9|5,10|6,10|7,9|7,10|8,9|9,9|9,10|10,10");
		setMapTipGround("m_base1_puddle", 
				"0,9|1,10|4,9|6,9|8,10|10,9");
		setMapTipGround("m_egg", 
				"0,1|0,6|1,3|1,7|2,5|3,0|3,3|3,7|5,2|5,4|5,7|7,1|7,6|8,5|9,0|9,3|9,4|9,7|10,1");
		setMapTipObject("m_stone0", 
				"0,0|1,5|2,1|2,3|2,8|3,2|4,4|5,3|5,6|6,4|7,2|8,1|8,3|8,8|9,5|10,0");
		setMapTipObject("m_beach0", "0,11|1,11|2,11|3,11|4,11|5,11|6,11|7,11|8,11|9,11|10,11|");
		setMovingItemTip(6000, 1000);
		// The shark point is on the last row, y = 11, with a time from 20 to 30. birdFlag is read
		// through isBird.
		setSharkPoint(new Point(RandomNumber.get(0, 10), 11), RandomNumber.get(20, 30));
		setBirdFlag(true);
	}
	
	private void stage20 () {
		setStageName(R.string.place_prison);
		
		// マス数設定
		setSizeCounts(12, 13);
		setBGM(BGM_BASIC);
		addSE(SE_BELL);
		
		allCharactersCount = 9;
		// enemyCount equals allCharactersCount, so all 9 characters are enemies and
		// getCharacterNames returns an empty array.
		enemyCount = 9;
		moveSpeed = 1000;
		// All start cells lie in column -10, which is outside the 12-column grid.
		characterMatrixPattern = "-10,0:-10,12";
		setMapTipGround("m_base5", 
				"0,2:0,5|0,8|0,9|1,2:1,5|1,8|1,9|2,2:2,5|2,8|2,9|3,2:3,5|3,8|3,9|4,2:4,5|4,8|4,9|5,2:5,5|5,8:5,11|6,2:6,5|6,8:6,11|7,2:7,5|7,8|7,9|8,2:8,5|8,8|8,9|9,2:9,5|9,8|9,9|10,2:10,5|10,8|10,9|11,2:11,5|11,8|11,9");

		setMapTipObject("m_wall00", "0,0|1,0|2,0|3,0|4,0|5,0|6,0|7,0|8,0|9,0|10,0|11,0");
		setMapTipObject("m_wall01", "0,1|1,1|2,1|4,1|5,1|6,1|7,1|8,1|9,1|10,1|11,1");
		setMapTipGround("m_wall0_hole", "3,1");
		// An open copy of the wall, named m_wall01_1 on the over layer, covers the hole at 3,1,
		// the same cell that setPrisonHolePoint records.
		setMapTip("m_wall01", "3,1", true, true, true, true, LAYER_MAP_OVER_TIP, 1);
		setMapTipGround("m_sickle", "0,3|1,2|3,4|7,5|8,2|10,4|11,2");

		setMapTipGround("m_sea", 
				"0,6|0,7|1,6|1,7|2,6|2,7|3,6|3,7" +
				"|4,6|4,7|5,6|5,7|6,6|6,7|7,6|7,7" +
				"|8,6|8,7|9,6|9,7|10,6|10,7|11,6|11,7");
		setMapTipGround("m_log_floor", "6,6|6,7");
		setMapTipFlying("m_tower_roof0", "1,8|3,8|7,8|9,8|11,8");
		setMapTipFlying("m_tower_roof1", "0,8|2,8|4,8|8,8|10,8");
		setMapTipFlying("m_tower_roof2", "0,9|2,9|4,9|8,9|10,9");
		setMapTipFlying("m_tower_roof3", "1,9|3,9|7,9|9,9|11,9");
		setMapTipFlying("m_tower_roof4", "1,10|3,10|7,10|9,10|11,10");
		setMapTipFlying("m_tower_roof5", "0,10|2,10|4,10|8,10|10,10");
		setMapTipObject("m_tower_wall0", "1,11|1,12|3,11|3,12|7,11|7,12|9,11|9,12|11,11|11,12");
		setMapTipObject("m_tower_wall1", "0,11|0,12|2,11|2,12|4,11|4,12|8,11|8,12|10,11|10,12");
		setMapTipObject("cross_wood_bar", "6,12");
		setMapTipGround("m_tile0", "5,12|6,12");
		setPrisonHolePoint(new Point(3, 1));
		setMovingItemTip(5000, 1000);
		// The shark point is at x 0 to 5 on row 6 or 7, the rows covered by m_sea, with time 30.
		setSharkPoint(new Point(RandomNumber.get(0, 5), RandomNumber.get(6, 7)), 30);
	}
	
	private void stage21 () {
		setStageName(R.string.place_attic);
		
		// マス数設定
		setSizeCounts(12, 13);
		setBGM(BGM_BASIC2);
		
		// Stage 21 places 10 characters, 7 of them enemies.
		allCharactersCount = 10;
		enemyCount = 7;
		moveSpeed = 820;
		characterMatrixPattern = "1,4:1,11|2,1:2,4|2,6|2,7|2,10|2,11|3,2:3,11|4,3:4,7|4,10|4,11|5,1:5,3|5,7:5,11|6,1:6,3|6,7:6,12|7,3:7,7|7,10|7,11|8,2:8,11|9,1:9,4|9,6|9,7|9,10|9,11|10,4:10,11";
		setMapTipGround("m_base10", 
				"1,4:1,10|2,2:2,11|3,2:3,11|4,3|4,9:4,11|5,2|5,3|5,9:5,11|6,2|6,3|6,9:6,12|7,3|7,9:7,12|8,2:8,11|9,2:9,11|10,4:10,10");
		setMapTipObject("m_house_outside", 
				"0,0:0,12|1,0|1,1|1,11|1,12|2,12|3,12|4,12|5,12|8,12|9,12|10,0|10,1|10,11|10,12|11,0:11,12");
		setMapTipGround("m_carpet0", "3,3");
		setMapTipGround("m_carpet1", "4,3|5,3|6,3|7,3");
		setMapTipGround("m_carpet2", "8,3");
		setMapTipGround("m_carpet3", "3,4:3,8");
		setMapTipGround("m_carpet4", "4,4:4,8|5,4:5,8|6,4:6,8|7,4:7,8");
		setMapTipGround("m_carpet5", "8,4:8,8");
		setMapTipGround("m_carpet6", "3,9");
		setMapTipGround("m_carpet7", "4,9|5,9|6,9|7,9");
		setMapTipGround("m_carpet8", "8,9");
		setMapTipObject("m_house_wall00", "2,0|4,0|7,0|9,0");
		setMapTipGround("m_house_wall01", "2,1|4,1|7,1|9,1");
		setMapTipObject("m_house_wall10", "3,0|5,0|6,0|8,0");
		setMapTipGround("m_house_wall11", "3,1|5,1|6,1|8,1");
		setMapTipObject("m_chair0", "3,1|8,1");
		setMapTipGround("m_papers", "7,6");
		setMapTipObject("m_house_chest00", "1,2|10,2");
		setMapTipObject("m_house_chest01", "1,3|10,3");
		setMapTipObject("m_piano0", "5,4");
		setMapTipObject("m_piano1", "6,4");
		setMapTipObject("m_piano2", "5,5");
		setMapTipObject("m_piano3", "6,5");
		setMapTipObject("m_piano4", "5,6");
		setMapTipObject("m_piano5", "6,6");
		setMapTipObject("m_bed00", "4,0|7,0");
		setMapTipObject("m_bed01", "4,1|7,1");
		setMapTipObject("m_bed02", "4,2|7,2");
		setMapTipGround("m_bed03", "4,3|7,3");
		setMapTipObject("m_chair1", "2,8|2,9|7,8|7,9");
		setMapTipObject("m_chair2", "4,8|4,9|9,8|9,9");
		setMapTipFlying("m_plant00", "2,4|9,4");
		setMapTipObject("m_plant01", "2,5|9,5");
		setMapTipObject("m_desk", "7,12");
		setMapTipFlying("m_board_h00", "0,2:0,10|1,2:1,10");
		setMapTipFlying("m_board_h01", "2,0:9,12");
		setMapTipFlying("m_board_h02", "10,2:10,10|11,2:11,10");
		setMapTipFlying("m_house_column00", "0,0|0,11|10,0|10,11");
		setMapTipFlying("m_house_column01", "1,0|1,11|11,0|11,11");
		setMapTipFlying("m_house_column02", "0,1|0,12|10,1|10,12");
		setMapTipFlying("m_house_column03", "1,1|1,12|11,1|11,12");
		setMapTipFlying("reflecting_light", "0,0|0,1|0,11|0,12|1,0|1,1|1,11|1,12|10,0|10,1|10,11|10,12|11,0|11,1|11,11|11,12");
		setMovingItemTip(5000, 1000);
		// atticFlag is read through isAttic. itemBulletFlag makes setItemNumber fix the item type
		// at 9.
		setAtticFlag(true);
		setItemBulletFlag(true);
	}
	
	private void stage22 () {
		setStageName(R.string.place_phoenix_nest);
		
		// マス数設定
		setSizeCounts(13, 14);
		setBGM(BGM_FIRE);
		addSE(SE_EXPLOSION);
		addSE(SE_BURN);
		
		allCharactersCount = 10;
		enemyCount = 5;
		moveSpeed = 820;
		characterMatrixPattern = "0,4:0,9|1,3:1,10|2,2:2,5|2,7:2,11|3,1|3,2|3,4:3,8|3,10:3,12|4,0:6,1|6,3:6,5|6,7:6,9|6,11:8,13|9,1|9,2|9,4:9,8|9,10:9,12|10,2:10,5|10,7:10,11|12,4:12,9";
		setMapTipGround("m_base7", 
				"0,4:0,9|1,3:1,10|2,2:2,5|2,7:2,11|3,1|3,2|3,4:3,8|3,10:3,12|4,0:6,1|6,3:6,5|6,7:6,9|6,11:8,13|9,1|9,2|9,4:9,8|9,10:9,12|10,2:10,5|10,7:10,11|11,3:11,10|12,4:12,9");
		setMapTipObject("m_base3_puddle", "0,0:0,3|0,10:0,13|1,0:1,2|1,11:1,13|2,0|2,1|2,12|2,13|3,0|3,13|9,0|9,13|10,0|10,1|10,12|10,13|11,0:11,2|11,11:11,13|12,0:12,3|12,10:12,13");
		setMapTipObject("m_nest0", "2,6|3,3|3,9|6,2|6,6|6,10|9,3|9,9|10,6");
		setMapTipObject("m_egg1", "2,6|3,3|3,9|6,2|6,6|6,10|9,3|9,9|10,6");
		setMapTipObject("m_burn_transparent0", "0,0:0,3|0,10:0,13|1,0:1,2|1,11:1,13|2,0|2,1|2,12|2,13|3,0|3,13|9,0|9,13|10,0|10,1|10,12|10,13|11,0:11,2|11,11:11,13|12,0:12,3|12,10:12,13");
		// As in stage 7, only a draw of 10 gives the god's eye, and every other draw gives a
		// moving item at 5000.
		int random = RandomNumber.get(0, 10);
		if (random > 9) {
			setGodsEyeItemTip(1000, 1000);
		} else {
			setMovingItemTip(5000, 1000);
		}
		setPhoenixFlag(true);
	}
	
	private void stage23 () {
		setStageName(R.string.place_ancient_ruins);
		
		// マス数設定
		setSizeCounts(13, 14);
		setBGM(BGM_ICE);
		addSE(SE_LASER);
		
		// Stage 23 places 7 characters, 4 of them enemies, and forces the beam enemy type in
		// addTips.
		allCharactersCount = 7;
		enemyCount = 4;
		moveSpeed = 800;
		characterMatrixPattern = "0,2|0,3|0,5:0,13|1,2:1,13|2,2:2,13|4,2:4,11|4,13|5,2:5,4|5,6:5,13|6,2:6,13|7,2:7,13|8,3:8,13|9,2:9,8|9,10:9,13|10,2:10,13|11,2:11,13|12,2:12,4|12,6:12,13";
		setMapTipGround("m_base11", 
				"0,0|0,1|0,3:0,8|0,10:0,12|1,0:1,12|2,0:2,6|2,8:2,12|3,0:3,12|4,0:4,12|5,0:5,5|5,7:5,11|6,0:6,5|6,7:6,11|7,0:7,11|8,0:8,11|9,0:9,12|10,0:10,9|10,11|11,0|11,1|11,3:11,12|12,0:12,2|12,4:12,12");
		setMapTipGround("m_base11_broken", "0,2|0,9|2,7|5,6|6,6|10,10|10,12|11,2|12,3");
		setMapTipObject("m_statue00", "6,0");
		setMapTipObject("m_statue01", "6,1");
		setMapTipGround("m_magical_mark", "2,4|2,9|6,3|6,10|10,4|10,9");
		setMapTipGround("m_stone_upstairs_broken", "0,13|1,13|2,13|3,13|4,13|5,12|6,12|7,12|8,12|9,13|10,13|11,13|12,13");
		setMapTipGround("m_base10", "5,13|6,13|7,13|8,13");
		setMapTipObject("m_dragon_statue0", "0,0|2,0|4,0|7,0|9,0|11,0");
		setMapTipObject("m_dragon_statue1", "1,0|3,0|5,0|8,0|10,0|12,0");
		setMapTipObject("m_dragon_statue2", "1,1|3,1|5,1|8,1|10,1|12,1");
		setMapTipObject("m_dragon_statue3", "0,1|2,1|4,1|7,1|9,1|11,1");
		setMapTipObject("m_column_broken1", "0,4|4,12|5,5|8,2|9,9|12,5");
		setMapTipFlying("m_column_broken0", "0,3|4,11|5,4|8,1|9,8|12,4");
		setMovingItemTip(5000, 1000);
		// These cells are the same six cells that get m_magical_mark ground tiles above, and
		// getMagicalMarkPoints returns them.
		setMagicalMarkPoints("2,4|2,9|6,3|6,10|10,4|10,9");
		setAncientRuinsFlag(true);
	}
	
	private void stage24 () {
		setStageName(R.string.place_battlefield);
		
		// マス数設定
		setSizeCounts(14, 15);	
		setBGM(BGM_FIRE);
		addSE(SE_EXPLOSION);
		
		// Stage 24 registers no item, so SID stays null. cannonFlag is read through isCannon.
		allCharactersCount = 7;
		enemyCount = 5;
		moveSpeed = 500;
		characterMatrixPattern = "0,2:0,12|0,14|1,1|1,2|1,4|1,7|1,10|1,12|1,13|2,1:2,7|2,9:2,11|2,13|2,14|3,0|3,2|3,3|3,5:3,7|3,9:3,11|3,13:4,5|4,7:5,14|6,1:6,13|7,1:7,4|7,6|7,7|7,9:8,0|8,2:8,11|8,13:9,1|9,3:9,5|9,7:10,9|10,11:10,14|11,1:11,3|11,5|11,6|11,8:11,12|11,14|12,1:12,7|12,9:12,14|13,1|13,3:13,14";
		setMapTipGround("m_base9", 
				"0,3:0,12|0,14|1,3|1,4|1,6|1,7|1,10|1,12:1,14|2,1:2,7|2,9:2,11|2,13|2,14|3,0|3,2:3,7|3,10|3,11|3,13|3,14|4,0:4,5|4,7|4,9:5,14|6,1:6,13|7,0:8,0|8,2:9,1|9,3:9,5|9,7:9,9|9,11:9,14|10,1:10,8|10,12:10,14|11,1:11,6|11,8|11,9|11,11|11,12|11,14|12,1:12,11|12,13|12,14|13,1:13,14");
		setMapTipObject("m_cannon", 
				"1,3|1,6|1,14|3,4|5,2|5,10|7,0|7,8|8,12|11,4|12,8|13,2");
		setMapTipObject("m_base0_hill", "1,8|1,9|1,11|2,0|2,12|12,0");
		setMapTipObject("m_base0_hole", 
				"0,0|0,1|0,13|1,0|1,5|2,8|3,1|3,8|3,12|4,6|6,0|6,14|7,5|8,1|9,2|9,6|10,10|11,0|11,7|11,13|12,12|13,0");
		setMapTipFlying("m_burn", "3,1|3,12|9,6|10,10|11,13|12,12");
		setMapTipGround("m_skeleton", "3,7|4,1|6,7|6,8|7,7|8,14|11,12");
		setMapTipGround("m_grass_sand", "0,2|1,1|1,2|3,9|4,8|9,10|10,0|10,9|10,11|11,10");
		setCannonFlag(true);
	}
	
	private void stage25 () {
		setStageName(R.string.place_space);
		
		// マス数設定
		setSizeCounts(15, 16);
		setBGM(BGM_LAST);
		addSE(SE_WIND);
		addSE(SE_EXPLOSION);
		
		// All three characters are enemies. addTips gives them the three boss images, opens their
		// crossings and marks them invisible.
		allCharactersCount = 3;
		enemyCount = 3;
		moveSpeed = 500;
		characterMatrixPattern = "4,5:4,10|5,5:5,10|6,5:6,10|7,5:7,10|8,5:8,10|9,5:9,10|10,5:10,10";
		setMapTipGround("m_space", 
				"0,0:1,13|1,15:3,1|3,3:10,0|1,2:12,3|12,5:14,15");
		setMapTipGround("m_black", 
				"1,14|3,2|10,1|12,4");
		setMapTipGround("m_sun", 
				"1,14");
		setMapTipGround("m_moon0", 
				"3,2");
		setMapTipGround("m_moon1", 
				"10,1");
		setMapTipGround("m_mars",
				"12,4");
		
		// These are five groups of cells for getInvisibleAppearingPoints. The last group covers
		// the middle block of the grid.
		String[] patterns = {
			"0,0:0,7|1,0:1,7|2,0:2,7|3,0:3,7|4,0:4,3|5,0:5,3|6,0:6,3|7,0:7,3",
			"8,0:8,3|9,0:9,3|10,0:10,3|11,0:11,7|12,0:12,7|13,7|14,7", 
			"0,8:0,15|1,8:1,15|2,8:2,15|3,8:3,15|4,12:4,15|5,12:5,15",
			"6,12:6,15|7,12|7,15|8,12:8,15|9,12:9,15|10,12:10,15|11,8:11,15|12,8:12,15|13,8:13,15|14,8:14,15",
			"4,4:4,11|5,4:5,11|6,4:6,11|7,4:7,11|8,4:8,11|9,4:9,11|10,4:10,11"
		};
		
		for (int i = 0; i < patterns.length; i++) {
			// Using size() as the next key gives the groups the keys 0, 1, 2, 3 and 4 in order.
			invisibleAppearingPoints.put(invisibleAppearingPoints.size(), RPGView.getMatrixPointsFromPattern(patterns[i]));
		}
		setInvisibleFlag(true);
		// The sighter color becomes white with alpha 120, replacing the default of black.
		sighterColor = Color.argb(120, 255, 255, 255);
	}

	/**
	 * 難易度によって速度が変わる
	 */
	public float getSpeedRatio () {
		// Difficulty 7 gives 1.0, and each step moves the ratio by 0.1 in the opposite direction.
		// Example: difficulty 9 gives 0.8 and difficulty 5 gives 1.2.
		return (difficulty - 7) * (-0.1F) + 1.0F;
	}

	private void setMapTipGround (String fileName, String matrixPattern) {
		// Ground tips are open on all four sides and drawn on the map layer.
		setMapTip(fileName, matrixPattern, true, true, true, true, LAYER_MAP_TIP, 0);
	}
	
	private void setMapTipObject (String fileName, String matrixPattern) {
		// Object tips close all four crossings and sit on the character layer.
		setMapTip(fileName, matrixPattern, false, false, false, false, LAYER_CHARACTER_TIP, 0);
	}
	
	private void setMapTipFlying (String fileName, String matrixPattern) {
		// Flying tips are open on all four sides and drawn on the layer above the map.
		setMapTip(fileName, matrixPattern, true, true, true, true, LAYER_MAP_OVER_TIP, 0);
	}
	
	private void setMapTip (String fileName, String matrixPattern, 
			boolean topCrossingFlag, boolean rightCrossingFlag, boolean bottomCrossingFlag, boolean leftCrossingFlag, int layerNumber, int nameSuffix) {
		// A non-zero nameSuffix gives a second placement of the same image its own name, for
		// example m_base0_1 in stage 1. The image is still looked up by fileName.
		String tipName = (nameSuffix == 0) ? fileName : fileName + "_" + nameSuffix;
		tipImage = new RPGView.RPGViewTipImage();
		// The drawable is found by its resource name through ResourceIdByName.
		tipImage.addResourceId(RI.drawable(fileName));
		tip = new RPGView.RPGViewTip(tipName);
		tip.setTipImage(tipImage);
		// Map tips get speed 0 and no move points, so they stay on their pattern cells.
		tip.setMoveSpeed(0);
		tip.setMatrixPattern(matrixPattern);
		tip.setCrossings(topCrossingFlag, rightCrossingFlag, bottomCrossingFlag, leftCrossingFlag);
		tip.setLayerNumber(layerNumber);
		RPGView.addTip(tip);
	}
	
}
