/*
 * A STRING-typed StoredValue whose getStringValue casts the value back to String.
 */
package com.apptimize;

public class StringStoredValue extends StoredValue {
    public StringStoredValue(final String value, final boolean fallback) {
        super(VariableType.STRING, value, fallback);
    }

    public String getStringValue() {
        return (String) getValue();
    }
}
