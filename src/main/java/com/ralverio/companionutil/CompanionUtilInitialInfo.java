/*
 * Mutable holder of client id, secret and server; setInitialInfo copies each value into the shared
 * store, so later setter calls here change nothing there.
 */
package com.ralverio.companionutil;

/**
 * Client id, client secret and server that the application hands to
 * CompanionUtilManager.setInitialInfo.
 */
public class CompanionUtilInitialInfo {

    /**
     * A null id left here makes later discovery calls throw.
     */
    private String clientId = null;
    private String clientSecret = null;
    private int server = 0;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setServer(int server) {
        this.server = server;
    }

    String getClientId() {
        return clientId;
    }

    String getClientSecret() {
        return clientSecret;
    }

    int getServer() {
        return server;
    }
}
