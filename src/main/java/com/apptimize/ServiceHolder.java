/*
 * Lazily creates one BackgroundService; the lock makes concurrent first calls share a single
 * instance.
 */
package com.apptimize;

/**
 * Makes its {@link BackgroundService} when it is first asked for, and hands out that one after.
 */
public class ServiceHolder {
    private BackgroundService service;

    public synchronized BackgroundService get() {
        if (service == null) {
            service = new BackgroundService(new ExecutorProvider().create());
        }
        return service;
    }
}
