/*
 * The value types a variable can have, plus a mapping from a Java value to its type.
 */
package com.apptimize;

import java.util.Map;

public enum VariableType {
    STRING, BOOLEAN, INTEGER, DOUBLE, DICTIONARY;

    /**
     * Long maps to INTEGER and Float to DOUBLE, so of(5L) is INTEGER; null or any other class,
     * such as a List, throws IllegalArgumentException with the value's text.
     */
    static VariableType of(final Object value) {
        if (value instanceof String) {
            return STRING;
        } else if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof Integer || value instanceof Long) {
            return INTEGER;
        } else if (value instanceof Float || value instanceof Double) {
            return DOUBLE;
        } else if (value instanceof Map) {
            return DICTIONARY;
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }
}
