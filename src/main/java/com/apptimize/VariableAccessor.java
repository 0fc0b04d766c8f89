/*
 * Static getters for ApptimizeVar's package-private fields, each reading the field directly, for
 * use inside the package.
 */
package com.apptimize;

final class VariableAccessor {
    static String getKey(final ApptimizeVar<?> var) {
        return var.key;
    }

    static VariableType getType(final ApptimizeVar<?> var) {
        return var.type;
    }

    static Object getDefault(final ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    static String getExpectedValue(final ApptimizeVar<?> var) {
        return var.expectedValue;
    }
}
