/*
 * Debug logging that stays silent until logInit turns it on; messages then go out under logInit's
 * tag, each prefixed with the caller's own tag.
 */
package com.nearme.plugin.framework;

import android.util.Log;

public final class LogUtils {
    public static boolean sDebug = false;
    private static String sTag = "LogUtils";

    public static void logInit(boolean debug, String tag) {
        sDebug = debug;
        sTag = tag;
    }

    public static void log(String tag, String msg) {
        if (sDebug) {
            Log.d(sTag, tag + ": " + msg);
        }
    }
}
