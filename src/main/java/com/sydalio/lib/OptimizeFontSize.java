package com.sydalio.lib;

import android.content.Context;
import android.graphics.Point;

/*
 * 依存
 *  - DeprecatedValue
 * 説明
 *  - 標準フォントサイズとディスプレイの横幅の差で、サイズを調整する
 * 引数
 *  - Context c ： コンテキスト
 *  - float size ： 一般的なフォントサイズ（Paintで指定するような。DIPではない。）
 *  - int base ： テスト母体としたディスプレイの横幅
 * 返り値
 *  - size(float) ： 最適化されたフォントサイズ
 */

public class OptimizeFontSize {
	public static float get(Context c, float size, int base) {
		Point displaySize = DeprecatedValue.displaySize(c);
		// Font size scales linearly with display width, e.g. width 1080, base 720, size 20 gives
		// 30.
		double ratio = (double) displaySize.x / base;
		return (float) (size * ratio);
	}
}
