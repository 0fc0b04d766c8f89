/*
 * Sets whether a pool's core threads may time out when idle, kept as a single isolated call.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Holds the calls that need API level 9, so that {@link ExecutorProvider} can check the level first.
 */
final class ExecutorUtils {
    static void configure(final ThreadPoolExecutor executor, final boolean allowCoreThreadTimeOut) {
        executor.allowCoreThreadTimeOut(allowCoreThreadTimeOut);
    }
}
