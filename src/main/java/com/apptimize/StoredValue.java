/*
 * An immutable holder of a value, its declared type and a fallback flag, where the type is stored
 * as given and not checked against the value. Per the tests, getVariable skips fallback values
 * unless debug mode is on.
 */
package com.apptimize;

/**
 * A value held by the {@link ExperimentStore}, with its type and whether it came from a fallback.
 */
public class StoredValue {
    private final VariableType type;
    private final Object value;
    private final boolean fallback;

    public StoredValue(final VariableType type, final Object value, final boolean fallback) {
        this.type = type;
        this.value = value;
        this.fallback = fallback;
    }

    public VariableType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean isFallback() {
        return fallback;
    }
}
