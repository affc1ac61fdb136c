/*
 * Keeps one set of initial info for the whole process in a static InitialInfo, filled by
 * setInitialInfo and read when discovery is checked and when signin runs. getInstance creates the
 * singleton and, if absent, the holder; getters and setters then use that holder's fields
 * directly.
 */
package com.ralverio.companionutil;

/**
 * Process-wide initial info kept in a static holder. getInstance must run before any getter or
 * setter, because it creates the holder.
 */
public class CompanionUtilStoreInitialInfo {


    static final class InitialInfo {
        public String clientId;
        public String clientSecret;
        public int server;
        public boolean signinBackground;
        private InitialInfo() {
            clientId = null;
            clientSecret = null;
            server = 0;
            signinBackground = false;
        }
    }


    /**
     * Static, so the values outlive any one manager and are shared by all of them.
     */
    private static InitialInfo infoHolder = null;

    private CompanionUtilStoreInitialInfo() {}


    /**
     * With force false an existing holder is kept, so getInstance never wipes stored values; force
     * true replaces it with defaults.
     */
    private static void resetHolder(boolean force) {
        if ((force == true) || (infoHolder == null)) {
            infoHolder = new InitialInfo();
        }
    }

    public static CompanionUtilStoreInitialInfo getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreInitialInfo();
            resetHolder(false);
        }
        return instance;
    }

    private static CompanionUtilStoreInitialInfo instance = null;

    /**
     * Null until setInitialInfo has run.
     */
    protected String getClientId() {
        return infoHolder.clientId;
    }

    protected String getClientSecret() {
        return infoHolder.clientSecret;
    }

    protected void setClientId(String clientId) {
        infoHolder.clientId = clientId;
    }

    protected void setClientSecret(String clientSecret) {
        infoHolder.clientSecret = clientSecret;
    }

    protected void setServer(int server) {
        infoHolder.server = server;
    }

    protected void setSigninBackground(boolean signinBackground) {
        infoHolder.signinBackground = signinBackground;
    }

}
