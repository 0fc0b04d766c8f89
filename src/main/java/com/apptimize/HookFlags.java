/*
 * Thin wrappers that route the library's log calls to android.util.Log at fixed levels;
 * logException writes at warning level, not error.
 */
package com.apptimize;

import android.util.Log;

/**
 * The library's log, written to {@link Log}.
 */
final class HookFlags {
    static int debugCounter;

    static void debug(final String tag, final String message) {
        Log.d(tag, message);
    }

    static void info(final String tag, final String message) {
        Log.i(tag, message);
    }

    static void warn(final String tag, final String message) {
        Log.w(tag, message);
    }

    static void error(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    static void logException(final String tag, final String message, final Throwable throwable) {
        Log.w(tag, message, throwable);
    }
}
