package com.ralverio.companionutil;

import android.util.Log;

/**
 * Log of the session code, under one tag, filtered by the level of LogManager.
 */
class DebugLog {
    static private final String TAG = "CompanionUtil";

    static void debug(String message) {
        print(Log.DEBUG, message);
    }

    static void info(String message) {
        print(Log.INFO, message);
    }

    static void warn(String message) {
        print(Log.WARN, message);
    }

    static void e(String message) {
        print(Log.ERROR, message);
    }

    private static void print(int priority, String message) {
        if (LogManager.getInstance().isLoggable(priority)) {
            Log.println(priority, TAG, message);
        }
    }
}
