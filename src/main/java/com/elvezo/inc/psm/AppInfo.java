/*
 * Reads the application's label: getAppId gives its resource id from the application info, and
 * getAppName turns an id into text.
 */
package com.elvezo.inc.psm;

import android.content.Context;

public class AppInfo {
    /**
     * The resource id of the application's label.
     */
    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appId) {
        return context.getString(appId);
    }
}
