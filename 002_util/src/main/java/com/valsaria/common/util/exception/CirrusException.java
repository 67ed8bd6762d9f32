/*
 * Checked exception pairing a message with a CirrusErrorCode, set once at construction and read
 * back through getErrorCode.
 */
package com.valsaria.common.util.exception;

public class CirrusException extends Exception {

    private final CirrusErrorCode errorCode;

    public CirrusException(CirrusErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public CirrusErrorCode getErrorCode() {
        return errorCode;
    }
}
