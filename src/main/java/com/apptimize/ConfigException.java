/*
 * A checked exception for configuration that fails validation or parsing.
 */
package com.apptimize;

public class ConfigException extends Exception {
    public ConfigException(final String message) {
        super(message);
    }
}
