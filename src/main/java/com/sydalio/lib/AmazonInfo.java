/*
 * Reports whether the device manufacturer string is exactly "Amazon".
 */
package com.sydalio.lib;

import android.os.Build;

public class AmazonInfo {

    public static boolean isAmazon() {
        return Build.MANUFACTURER.equals("Amazon");
    }

}
