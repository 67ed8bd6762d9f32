/*
 * Error codes carried by CirrusException; NOT_SUPPORTED_TYPE is the only one.
 */
package com.valsaria.common.util.exception;

public enum CirrusErrorCode {
    NOT_SUPPORTED_TYPE
}
