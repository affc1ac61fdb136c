package com.ralverio.companionutil;

/**
 * Thrown by CompanionUtilManager when a call cannot be carried out, for example before bindService.
 */
public class CompanionUtilException extends Exception {

    public CompanionUtilException(String message) {
        super(message);
    }
}
