/*
 * Builds the thread pool that ObjectFactory callers get, sized from the processor count, and
 * passes it to ExecutorUtils.configure with true only on versions newer than FROYO.
 */
package com.apptimize;

import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ExecutorProvider implements ObjectFactory<ThreadPoolExecutor> {
    /**
     * returns a new ThreadPoolExecutor as per {@link ObjectFactory} interface.
     * @return new ThreadPoolExecutor object
     */
    public ThreadPoolExecutor create() {
        final int procs = Runtime.getRuntime().availableProcessors();
        // Core and maximum size are both procs + 1, so the pool never grows past that (4
        // processors give 5 threads), and the unbounded LinkedBlockingQueue holds every extra task
        // instead.
        final ThreadPoolExecutor tpe = new ThreadPoolExecutor(procs + 1, procs + 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            ExecutorUtils.configure(tpe, true);
        }
        return tpe;
    }
}
