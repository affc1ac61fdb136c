package com.ralverio.companionutil;

/**
 * Whether a session is running. reset starts it; the socket stops it when the session ends.
 */
class SessionState {

    private volatile boolean running = false;

    void reset() {
        running = true;
    }

    void stop() {
        running = false;
    }

    boolean isRunning() {
        return running;
    }
}
