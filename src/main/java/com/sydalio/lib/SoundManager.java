package com.sydalio.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import java.util.ArrayList;

/*
 * 依存
 *  - MemoryInfo （メモリを保持してない限りこのクラスは無意味）
 * 説明
 *  - サウンド周りを扱うクラス
 * 引数
 *  - Context context : コンテキスト
 *  - min_memory = メモリ(KB)がこの値以下なら音は無効に
 * 返り値
 *  - なし
 */
public class SoundManager {
    private Context context;
    private boolean isEnoughMemory;

    private SoundPool soundPool;
    private SparseIntArray SoundIds = new SparseIntArray();

    private MediaPlayer mp;

    public SoundManager(Context c, int min_memory){
        // MemTotal is in kB; an unreadable value (-1) disables sound for any non-negative
        // min_memory.
        isEnoughMemory = (MemoryInfo.get("MemTotal") > min_memory) ? true : false;
        context = c;
    }

    /*
     * 依存
     *  - SoundPool
     * 説明
     *  - 音声を読み込み、リソースIdと対応づけて保持
     * 引数
     *  - ArrayList<Integer> resourceIds : MusicIdの値が順番に格納された配列（要素数 = 同時再生数）
     * 返り値
     *  - なし
     */
    public void setSoundPool(ArrayList<Integer> resourceIds){
        if(isEnoughMemory == true) {
            endSoundPool();
            // One stream per listed resource, so the list size caps simultaneous playback.
            soundPool = new SoundPool(resourceIds.size(), AudioManager.STREAM_MUSIC, 0);
            for (int resourceId : resourceIds) {
                // load is asynchronous; playing immediately may give no sound.
                int soundId = soundPool.load(context, resourceId, 1);
                // Keyed by resource id; a repeated id keeps only its latest sound id.
                SoundIds.put(resourceId, soundId);
            }
        }
    }

    /*
     * 依存
     * SoundPool
     * 説明
     * サウンドファイルを再生
     * 引数
     * resourceId : リソース
     * 返り値
     * なし
     */
    public void playSoundPool(int resourceId) {
        if(soundPool != null){
            // Unregistered ids map to 0, which load never returns, so nothing plays; defaults are
            // half volume, no loop, normal rate.
            soundPool.play(SoundIds.get(resourceId), 0.5F, 0.5F, 0, 0, 1.0F);
        }
    }

    /*
     * 依存
     * SoundPool
     * 説明
     * サウンドファイルを再生
     * 引数
     * resourceId : リソース名
     * vol_left, vol_right : ボリューム指定（0.0 - 1.0）
     * priority : 優先度(最低：0)
     * loop : ループ回数（ループなし:0）
     * rate : 再生ペース（0.5 - 2.0 1.0が標準速度）
     * 返り値
     * なし
     */
	public void playSoundPool(int resourceId, float vol_left, float vol_right, int priority, int loop, float rate) {
        if(soundPool != null) {
            soundPool.play(SoundIds.get(resourceId), vol_left, vol_right, priority, loop, rate);
        }
    }

    /**
     * The field still holds the released pool; call setSoundPool again before playing.
     */
    public void endSoundPool(){
        if(soundPool != null) {
            soundPool.release();
        }
    }

    /*
     * 依存
     * MediaPlayer
     * 説明
     * mediaPlayerの準備、loop設定（一曲繰り返し）
     * 引数
     * resourceId : リソースId(res/rawに格納されているもの）
     * loopFlag : メディアループ
     * 返り値
     * なし
     */
    public void setMediaPlayer(int resourceId, boolean loopFlag){
        if(isEnoughMemory == true) {
            // Any previous player is overwritten without release; call endMediaPlayer first.
            mp = MediaPlayer.create(context, resourceId);
            if(mp != null) {
                mp.setLooping(loopFlag);
            }
        }
    }

    public void playMediaPlayer(){
        if(mp != null) {
            mp.start();
        }
    }

    public void playMediaPlayer(float vol_left, float vol_right){
        if(mp != null) {
	        mp.setVolume(vol_left, vol_right);
            mp.start();
        }
    }

    public void endMediaPlayer(){
        // The released player is dropped; call setMediaPlayer before playing again.
        if(mp != null) {
            mp.stop();
            mp.reset();
            mp.release();
            mp = null;
        }
    }
}
