/*
 * Describes one variable to read: its store key, expected type, default and an optional expected
 * value, all fixed at construction and read through VariableAccessor.
 */
package com.apptimize;

/**
 * A variable read with {@link ExperimentController#getVariable}.
 * @param <T> the type of its value
 */
public class ApptimizeVar<T> {
    final String key;
    final VariableType type;
    final T defaultValue;
    final String expectedValue;

    public ApptimizeVar(final String key, final VariableType type, final T defaultValue, final String expectedValue) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.expectedValue = expectedValue;
    }
}
