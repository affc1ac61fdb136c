package com.ralverio.companionutil;

/**
 * Thrown when the initial info is missing: none given to setInitialInfo, or none set yet when the
 * discovery is started or canceled.
 */
public class CompanionUtilInitialInfoException extends CompanionUtilException {

    public CompanionUtilInitialInfoException(String message) {
        super(message);
    }
}
