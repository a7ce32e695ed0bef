/*
 * Holds app-wide constants: the advanced edition's package name, the free-memory threshold for
 * sound (500 × 1024 = 512,000 bytes), the edition flag and the shop page addresses.
 */
package com.lornelix.bosshunt;

public class AppInfo {

    public static final String ADVANCED_PACKAGE_NAME = "com.lornelix.bosshuntadvanced";

    // サウンドに必要な空き容量 500kb
    public static final int MINIMUM_MEMORY_SIZE_FOR_SOUND = 500 * 1024;

    // 通常版か終了版（アドバンスド）か
    public static final boolean ADVANCED_FLAG = false;

    public static final String PRODUCTS_URL_JP = "http://shop-jp.example/myshop/S0000000000.html";

    public static final String PRODUCTS_URL_EN = "http://shop-en.example/store";

}
