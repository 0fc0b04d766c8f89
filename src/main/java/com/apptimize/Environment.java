/*
 * Pairs a configuration snapshot with one error reporter; debugMode is a static flag shared by
 * every instance.
 */
package com.apptimize;

public class Environment {
    /**
     * Global state: a leftover true changes every later read.
     */
    public static boolean debugMode;

    private final ConfigSnapshot config;
    private final ErrorReporter errorReporter = new ErrorReporter();

    public Environment(final ConfigSnapshot config) {
        this.config = config;
    }

    public ConfigSnapshot getConfig() {
        return config;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }
}
