/*
 * Returns the locale from the current resource configuration, or its string form such as "ja_JP".
 */
package com.sydalio.lib;

import android.content.Context;

import java.util.Locale;

public class LocaleDefault {

    public static Locale get(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static String getString(Context context) {
        return get(context).toString();
    }

}
