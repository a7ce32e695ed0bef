package com.sydalio.lib;

import android.content.Context;
import android.content.res.Resources;

public class ResourceIdByName {
    private Context context;
    private Resources resources;

	/*
	 * 依存
	 *  - Context
	 * 説明
	 *  - Contextの取得
	 * 引数
	 *  - c ： Contextインスタンス
	 * 返り値
	 *  - なし
	 */
    public ResourceIdByName(Context c){
        // Lookups use this context's package, so names resolve only within this app.
        context = c;
        resources = c.getResources();
    }

	/*
	 * 依存
	 *  - Resources（xmlで定義した値から値取得）
	 * 説明
	 *  - xmlファイルからidを取得する
	 * 引数
	 *  - String i ： マッチさせるテキスト
	 * 返り値
	 *  - id(Int) ： 取得したid
	 */
    public int id(String i){
        // Returns 0 when no id of that name exists; check before use.
        return _resourceId(i, "id");
    }

	/*
	 * 依存
	 * Resources（xmlで定義した値から値取得）
	 * 説明
	 * xmlファイルからdrawable(画像)を取得する
	 * 引数
	 * String d ： マッチさせるテキスト
	 * 返り値
	 * id(Int) ： 取得したdrawableのid
	 */
    public int drawable(String d){
        // Returns 0 when no drawable of that name exists.
        return _resourceId(d, "drawable");
    }

	/*
	 * 依存
	 *  - Resources（xmlで定義した値から値取得）
	 * 説明
	 *  - xmlファイルから値を取得する
	 * 引数
	 *  - String v ： 取得する値のidテキスト(string.xmlで定義されたもの)
	 * 返り値
	 *  - value(String) ： 取得値（見つからない場合はnull）
	 */
    public String string(String v){
        int value_id = _resourceId(v, "string");
        // 0 is the not-found id; returning null here avoids getString throwing.
        if(value_id == 0){
            return null;
        }
        return resources.getString(value_id);
    }

	/*
	 * 依存
	 *  - Resources（xmlで定義した値から値取得）
	 * 説明
	 *  - xmlファイルからresource定義の値を取得する(id||string)
	 * 引数
	 *  - String n ： 取得する値のidテキスト(id定義:xmlで定義されたもの||string定義:string.xml）
	 *  - type ： 値のタイプ(string||id等）
	 * 返り値
	 *  - id(Int) ： 対応するid値
	 */
    private int _resourceId(String n, String type){
        // getIdentifier gives 0 when no resource matches name and type.
        return resources.getIdentifier(n, type, context.getPackageName());
    }
}
