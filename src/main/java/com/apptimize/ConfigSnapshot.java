/*
 * Keeps a private copy of configuration entries. The constructor copies entries in and each read
 * copies them out, so later changes on either side never reach the other.
 */
package com.apptimize;

import java.util.Properties;

/**
 * A copy of the configuration properties, taken when it is made.
 */
public final class ConfigSnapshot {
    private final Properties properties = new Properties();

    public ConfigSnapshot(final Properties properties) {
        // Only the table entries are copied; the defaults of the source Properties are not.
        this.properties.putAll(properties);
    }

    public Properties getProperties() {
        final Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }
}
