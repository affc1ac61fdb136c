package com.ralverio.companionutil;

/**
 * Debug settings that the session callback loads. An application version of -1 means none is
 * given.
 */
class CompanionUtilDebugSetting {

    private final boolean debug;
    private final int applicationVersion;

    CompanionUtilDebugSetting(boolean debug, int applicationVersion) {
        this.debug = debug;
        this.applicationVersion = applicationVersion;
    }

    boolean isDebug() {
        return debug;
    }

    int getApplicationVersion() {
        return applicationVersion;
    }
}
