package com.ralverio.companionutil;

import android.util.Log;

/**
 * Log of the signin activities, each message under the caller's tag.
 */
class CompanionUtilLogUtil {

    static void v(String tag, String message) {
        Log.v(tag, message);
    }

    static void i(String tag, String message) {
        Log.i(tag, message);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
