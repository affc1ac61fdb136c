package com.ralverio.companionutil;

import android.util.Log;

/**
 * Process-wide level for DebugLog. Levels are the android.util.Log priorities; messages below the
 * level are dropped. The level starts at Log.INFO.
 */
class LogManager {

    private int level = Log.INFO;

    private LogManager() {}

    static LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    private static LogManager instance = null;

    void setLevel(int level) {
        this.level = level;
    }

    boolean isLoggable(int priority) {
        return (priority >= level);
    }
}
