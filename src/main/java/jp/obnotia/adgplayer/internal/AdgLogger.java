/*
 * Static log shared by the SDK classes under one tag; error ignores the level, while debug lines
 * need setLogLevel to lower it from the default INFO.
 */
package jp.obnotia.adgplayer.internal;

import android.util.Log;

/**
 * The SDK's log, over {@link Log}. Debug lines are written only at {@link Log#DEBUG} level.
 */
public class AdgLogger {
    private static final String TAG = "ADGPlayer";
    private static int logLevel = Log.INFO;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void debug(String message) {
        if (logLevel <= Log.DEBUG) {
            Log.d(TAG, message);
        }
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
