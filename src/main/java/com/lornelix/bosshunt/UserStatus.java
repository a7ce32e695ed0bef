/*
 * Holds one player's game state in a string-keyed map and moves it to and from SharedPreferences.
 * The constructor either starts a fresh character, taking defaults from per-character tables
 * indexed by gender 0 to 2, or loads one of three save slots ("normal", "temp_start", "temp_end"),
 * each stored as one int per key with the slot name as suffix. Typed getters read values back by
 * casting the stored object, and a few keys that are never stored are computed on demand from item
 * flags. save and load work from the same key list, so a key added there is written and read by
 * both.
 */
package com.lornelix.bosshunt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/** プレイヤーの状態管理 */
public class UserStatus {
	public static final int GENDER_RABBIT = 0;
	public static final int GENDER_BOY = 1;
	public static final int GENDER_GIRL = 2;
	public static final int GENDER_SAVE = 3;
	public static final int GENDER_TEMP_START = 4;
	public static final int GENDER_TEMP_END = 5;
	public static final int GENDER_SELECTION = 6;
	public static final int ITEM_SHOTGUN = 0;
	public static final int ITEM_BULLET = 1;
	public static final int ITEM_WIND = 2;
	public static final int ITEM_CLOCK_2 = 3;
	public static final int ITEM_CLOCK_1 = 4;
	public static final int ITEM_GREASE = 5;
	public static final int ITEM_SCOPE_2 = 6;
	public static final int ITEM_SCOPE_1 = 7;
	public static final int ITEM_GODS_EYE = 8;
	public static final int ITEM_BULLETX3 = 9;
	public static final int ITEM_BULLETX1 = 10;
	/**
	 * Texture names indexed by item code, so ITEM_BULLETX1 (10) maps to the last entry.
	 */
	public static final String[] ITEM_TYPES = {"card_shotgun", "card_bullet", "card_wind", "card_clock_2", "card_clock_1", "card_grease", "card_scope_2", "card_scope_1", "card_god_eye", "card_bulletx3", "card_bulletx1"};
	public static final int NORMAL_TIMER_LEFT = 60;
	public static final int MAX_TIMER_LEFT = 99;
	/**
	 * Per-character tables indexed by gender: 0 rabbit, 1 boy, 2 girl. For example, a boy starts
	 * with 7 bullets, can hold 78 and has lock-on time 6.
	 */
	private static final int[] INITIAL_BULLETS_COUNTS = {25, 7,  6};
	private static final int[] MAX_BULLET_COUNTS =      {100, 78, 85};
	private static final float[] SIGHTER_SCALES =       {0.3f, 0.25f,  0.2f};
	private static final int[] LOCKON_TIMES =           {15, 6, 7};
	private static final float[] SIGHTER_ACCELERATIONS = {0.5f, 0.55f, 0.6f};
	/**
	 * Only item codes 0 to 8 get a stored flag and a resource entry; codes 9 and 10 appear in
	 * neither.
	 */
	private final int[] ITEM_NUMBERS = {ITEM_SHOTGUN, ITEM_BULLET, ITEM_WIND, ITEM_CLOCK_2, ITEM_CLOCK_1, ITEM_GREASE, ITEM_SCOPE_2, ITEM_SCOPE_1, ITEM_GODS_EYE};
	/**
	 * Row 0 holds gray images and row 1 colored ones; a stored item flag of 0 or 1 selects the
	 * row, and columns follow item code.
	 */
	private final int[][] itemResourceIds = {
		{R.drawable.item_shotgun_gray, R.drawable.item_bullet_gray, R.drawable.item_wind_gray, R.drawable.item_clock_2_gray, R.drawable.item_clock_1_gray, R.drawable.item_grease_gray, R.drawable.item_scope_2_gray, R.drawable.item_scope_1_gray, R.drawable.item_eye_gray},
		{R.drawable.item_shotgun, R.drawable.item_bullet, R.drawable.item_wind, R.drawable.item_clock_2, R.drawable.item_clock_1, R.drawable.item_grease, R.drawable.item_scope_2, R.drawable.item_scope_1, R.drawable.item_eye},
	};
	public static final int DIFFICULTY_DEFAULT = 7;
	public static final int DIFFICULTY_MAX = 15;
	private SharedPreferences preferences;
	private HashMap<String, Object> userData;
	/**
	 * True only in the instance that first records the init_open preference.
	 */
	private boolean initOpenFlag;


	public UserStatus(Context c, int saveMode){
		this.userData = new HashMap<String, Object>();
		this.initOpenFlag = false;
		preferences = c.getSharedPreferences("play_data", Context.MODE_PRIVATE);
		// Loading the normal slot replaces saveMode with the stored gender, so the per-character
		// block below uses the character that was saved.
		if(saveMode == GENDER_SAVE || saveMode == GENDER_SELECTION) {
			load("normal");
			saveMode = getInt("gender");
		} else if(saveMode == GENDER_TEMP_START){
			// The temp slots leave saveMode at 4 or 5, so the per-character values below are not
			// filled in for them.
			load("temp_start");
		} else if(saveMode == GENDER_TEMP_END){
			load("temp_end");
		} else {
			// A fresh game for gender 0 to 2 gets stage 1, that character's starting bullets,
			// default difficulty 7 and all counters at zero.
			userData.put("stage_number", 1);
			userData.put("bullet_count", getInitialBulletCount(saveMode));
			userData.put("gender", saveMode);
			userData.put("difficulty", DIFFICULTY_DEFAULT);
			userData.put("total_time", 0);
			userData.put("total_shot_count", 0);
			userData.put("total_misshot_count", 0);
			userData.put("total_miracleshot_count", 0);
			userData.put("total_continue_count", 0);
			userData.put("game_all_completed", 0);
			// The rabbit starts owning every item (flag 1); the boy and girl own none.
			int itemSetInt = (saveMode == GENDER_RABBIT) ? 1 : 0;
			for (int itemNumber : ITEM_NUMBERS) {
				userData.put("item_" + itemNumber, itemSetInt);
			}
		}
		// These three values are not among the saved keys, so they are recomputed from the
		// character tables on every construction.
		if(saveMode == GENDER_BOY || saveMode == GENDER_GIRL || saveMode == GENDER_RABBIT || saveMode == GENDER_SAVE){
			userData.put("bullet_max_count", getMaxBulletCount(saveMode));
			userData.put("sighter_scale", getSighterScale(saveMode));
			userData.put("lockon_limit_base_time", getLockonTime(saveMode));
			String initOpen = "init_open";
			// First launch means the preference has never been written and no play time is
			// recorded; writing it makes every later construction find it present.
			if(!preferences.contains(initOpen) && getInt("total_time") == 0){
				Log.v("test", "First!");
				initOpenFlag = true;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(initOpen, initOpenFlag);
				editor.commit();
			}
			Log.v("test2", ""+initOpenFlag);
		}
	}

	/**
	 * プレイヤーの状態のセッター
	 * @param key State
	 * @param value State
	 */
	public void set(String key, Object value) {
		userData.put(key, value);
	}

	/**
	 * プレイヤーの状態のゲッター(Integer型)
	 * @param key State
	 * @return State
	 */
	public int getInt(String key) {
		// Casts the stored object to Integer, so a key holding a Float or Long throws
		// ClassCastException; a missing key that _get does not derive yields -1.
		return (Integer)_get(key);
	}

	/**
	 * プレイヤーの状態のゲッター(Float型)
	 * @param key State
	 * @return State
	 */
	public float getFloat(String key) {
		// Suits sighter_scale, which is stored as a boxed float.
		return (Float)_get(key);
	}

	/**
	 * プレイヤーの状態のゲッター(Long型)
	 * @param key State
	 * @return State
	 */
	public long getLong(String key) {
		// Goes through the value's string form, so it accepts both the Long save_date and Integer
		// values.
		return Long.parseLong(String.valueOf(_get(key)));
	}

	/**
	 * プレイヤーの状態のデータに加算
	 * @param key Key
	 * @param addNumber AddNumber
	 */
	public void addInt(String key, int addNumber) {
		set(key, getInt(key) + addNumber);
	}

	/**
	 * プレイヤーの状態のゲッター
	 * @param key State
	 */
	private Object _get(String key) {
		// Stored keys take priority; the three derived keys below are computed only when absent
		// from the map.
		if (userData.containsKey(key)) {
			return userData.get(key);
		} else if(key == "sighter_level"){
			// Sum of the two scope flags, so 0 to 2.
			return 0 + getItemStatus(ITEM_SCOPE_1) + getItemStatus(ITEM_SCOPE_2);
		} else if(key == "lockon_limit_time"){
			// Base time plus one when the second clock is owned; for example, a girl with it gets
			// 7 + 1 = 8.
			return 0 + getInt("lockon_limit_base_time") + getItemStatus(ITEM_CLOCK_2);
		} else if(key == "timer_left"){
			// Owning the first clock raises the timer from 60 to 99.
			return (getItemStatus(ITEM_CLOCK_1) == 1) ? MAX_TIMER_LEFT : NORMAL_TIMER_LEFT;
		} else {
			return -1;
		}
	}

	/**
	 * アイテムの所持状態のゲッター
	 * @param itemNumber ItemNumber
	 */
	public int getItemStatus(int itemNumber) {
		// Item flags live under keys like "item_7"; 1 means owned and 0 not owned.
		return getInt("item_" + itemNumber);
	}

	/**
	 * アイテムのリソースIDのゲッター
	 * @param itemNumber ItemNumber
	 * @param idKey IdKey
	 */
	private int getItemResourceId(int itemNumber, int idKey) {
		return itemResourceIds[idKey][itemNumber];
	}

	/**
	 * 所持状態によって変わるアイテムのリソースIDのゲッター
	 * @param itemNumber ItemNumber
	 */
	public int getCurrentItemResourceId(int itemNumber) {
		// An owned item (flag 1) returns its colored image, an unowned one (0) its gray image.
		return getItemResourceId(itemNumber, getItemStatus(itemNumber));
	}

	/**
	 * プレイヤーに設定された初期の残弾数のゲッター
	 * @param saveMode SaveMode
	 */
	public static int getInitialBulletCount(int saveMode) {
		// Valid only for gender 0 to 2, the length of each table.
		return INITIAL_BULLETS_COUNTS[saveMode];
	}

	/**
	 * プレイヤーに設定された弾数の上限値のゲッター
	 * @param saveMode SaveMode
	 */
	public static int getMaxBulletCount(int saveMode) {
		return MAX_BULLET_COUNTS[saveMode];
	}

	/**
	 * プレイヤーに設定されたロックオン時間のゲッター
	 * @param saveMode SaveMode
	 */
	public static int getLockonTime(int saveMode) {
		return LOCKON_TIMES[saveMode];
	}

	/**
	 * 見つけルゲージの増加速度のゲッター
	 * @param saveMode SaveMode
	 */
	public static float getSighterAcceleration(int saveMode) {
		return SIGHTER_ACCELERATIONS[saveMode];
	}

	/**
	 * Any value other than boy, girl or rabbit, such as GENDER_SAVE, gets the unavailable-rabbit
	 * image.
	 */
	public static int getSelectResourceId(int saveMode){
		int selectResId;
		switch(saveMode) {
    		case GENDER_BOY:
    			selectResId = R.drawable.select_player_boy;
    			break;
    		case GENDER_GIRL:
    			selectResId = R.drawable.select_player_girl;
    			break;
    		case GENDER_RABBIT:
    			selectResId = R.drawable.select_player_rabbit_available;
    			break;
    		default:
    			selectResId = R.drawable.select_player_rabbit_unavailable;
    	}
		return selectResId;
	}

	public boolean isGameCompleted(){
		return true;
	}

	public boolean isInitialOpen(){
		return initOpenFlag;
	}

	/**
	 * 見つけルゲージの初期状態の大きさ(倍率)のゲッター
	 * @param saveMode SaveMode
	 */
	private float getSighterScale(int saveMode) {
		return SIGHTER_SCALES[saveMode];
	}

	/**
	 * Keys written by save and read by load, in this order; derived and per-character values are
	 * left out.
	 */
	private ArrayList<String> getSaveNames(){
		ArrayList<String> saveNames = new ArrayList<String>();
		saveNames.add("gender");
		saveNames.add("stage_number");
		saveNames.add("difficulty");
		saveNames.add("bullet_count");
		saveNames.add("total_time");
		saveNames.add("total_shot_count");
		saveNames.add("total_misshot_count");
		saveNames.add("total_miracleshot_count");
		saveNames.add("total_continue_count");
		saveNames.add("game_all_completed");
		for (int i = 0; i < ITEM_NUMBERS.length; i++) {
			saveNames.add("item_" + ITEM_NUMBERS[i]);
		}
		return saveNames;
	}

	private String getSaveKey(String saveName, String saveMode){
		// For example, "stage_number" in slot "normal" becomes "stage_number_normal".
		return saveName + "_" + saveMode;
	}

	private boolean isSaveMode(String saveMode){
		 return (saveMode.equals("normal") || saveMode.equals("temp_start") || saveMode.equals("temp_end"));
	}

	/**
	 * Writes every save key as an int plus the current time under save_date, then commits
	 * synchronously and returns whether the commit succeeded. A slot name other than the three
	 * known ones writes nothing and returns false.
	 */
	public boolean save(String saveMode){
		 if(isSaveMode(saveMode)){
    		 ArrayList<String> saveNames = getSaveNames();
    		 SharedPreferences.Editor editor = preferences.edit();
    		 for (String saveName : saveNames) {
    			 String key = getSaveKey(saveName, saveMode);
    			 editor.putInt(key, getInt(saveName));
			}
    		 String key = getSaveKey("save_date", saveMode);
			 editor.putLong(key, System.currentTimeMillis());
			 return editor.commit();
    	 } else {
    		 return false;
    	 }
	}

	 /**
	  * Writes one int to a slot key without checking the slot name and without touching the
	  * in-memory map.
	  */
	 public boolean saveSpecific(String saveName, String saveMode, int saveValue){
		 String key = getSaveKey(saveName, saveMode);
		 SharedPreferences.Editor editor = preferences.edit();
		 editor.putInt(key, saveValue);
		 return editor.commit();
	 }

	/**
	 * Keys absent from the slot load as -1 and save_date as 0; an unknown slot name leaves the map
	 * unchanged.
	 */
	public void load(String saveMode){
		 if(isSaveMode(saveMode)){
    		 ArrayList<String> saveNames = getSaveNames();
    		 for (String saveName : saveNames) {
    			 String key = getSaveKey(saveName, saveMode);
    			 userData.put(saveName, preferences.getInt(key, -1));
			}
    		 String key = getSaveKey("save_date", saveMode);
			 userData.put("save_date", preferences.getLong(key, 0));
			 // A slot saved without a difficulty would read -1, so the default 7 is used instead.
			 if((Integer)userData.get("difficulty") == -1)
				 userData.put("difficulty", DIFFICULTY_DEFAULT);
    	 }
	}
}
