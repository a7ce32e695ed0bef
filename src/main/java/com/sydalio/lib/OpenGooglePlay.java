/*
 * Opens an app's Play Store page by package name, first through a market: link and, if no activity
 * handles that, through the web page; returns whether either launch started.
 */
package com.sydalio.lib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/*
 * 依存
 *  - None
 * 説明
 *  - GooglePlayにアプリへ飛ぶためのIntentを実行する。
 * 引数
 *  - String packageName : パッケージ名
 *  - Context context : コンテキスト
 * 返り値
 *  - boolean : 成否（失敗:false）
 */
public class OpenGooglePlay {
	public static boolean open(Context context, String packageName) {
		boolean returnValue = false;
		try{
			Uri uri = Uri.parse("market://details?id=" + packageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
			returnValue = true;
		}catch(ActivityNotFoundException e) {
			// Web fallback; if this also fails, the exception is swallowed and the result stays
			// false.
			try{
				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
				returnValue = true;
			}catch(ActivityNotFoundException e2) {
			}
		}
		return returnValue;
	}
}
