/*
 * Runs posted tasks on a thread pool while counting how many are still pending, so that a caller
 * can block until all are done. post raises the count before handing the task over, and each task
 * lowers it in a finally block and wakes any waiters. flush waits on the same monitor until the
 * count reaches zero.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs tasks in the background on a {@link ThreadPoolExecutor}.
 */
public class BackgroundService {
    private static final String logTag = BackgroundService.class.getSimpleName();

    private final ThreadPoolExecutor executor;
    private int unfinished;

    BackgroundService(final ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    void post(final Runnable task) {
        synchronized (this) {
            // Counted before execute, so a flush that starts right after post already sees the
            // task.
            ++unfinished;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (final RuntimeException e) {
                    HookFlags.logException(logTag, "", e);
                } finally {
                    synchronized (BackgroundService.this) {
                        --unfinished;
                        BackgroundService.this.notifyAll();
                    }
                }
            }
        });
    }

    /**
     * Returns once every task posted so far has finished, one that threw included
     * (and any posted while it waits).
     */
    public synchronized void flush() {
        while (unfinished > 0) {
            try {
                wait();
            } catch (final InterruptedException e) {
                // Restores the interrupt flag and returns early, possibly while tasks are still
                // running.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
