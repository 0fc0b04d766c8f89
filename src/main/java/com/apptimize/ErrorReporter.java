/*
 * Reports an error by logging its code's name as a warning.
 */
package com.apptimize;

public class ErrorReporter {
    private static final String logTag = ErrorReporter.class.getSimpleName();

    public void report(final ErrorCode code) {
        HookFlags.warn(logTag, code.name());
    }
}
