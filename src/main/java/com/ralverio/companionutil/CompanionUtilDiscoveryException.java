package com.ralverio.companionutil;

/**
 * Thrown by startDiscovery when the search cannot be started, for example when no socket opens.
 */
public class CompanionUtilDiscoveryException extends CompanionUtilException {

    public CompanionUtilDiscoveryException(String message) {
        super(message);
    }
}
