package com.ralverio.companionutil;

/**
 * Thrown when a packet cannot be built, or when received data fails a packet's checks.
 */
public class CompanionUtilPacketCreateException extends Exception {

    public CompanionUtilPacketCreateException(String message) {
        super(message);
    }
}
