/*
 * Codes passed to ErrorReporter, which logs their names.
 */
package com.apptimize;

public enum ErrorCode {
    INVALID_VALUE
}
