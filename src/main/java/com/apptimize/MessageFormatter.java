/*
 * Concatenates the pattern with each non-null argument in order, without scanning the pattern for
 * placeholders; for example, format("a", "b", null, 3) gives "ab3".
 */
package com.apptimize;

final class MessageFormatter {
    /**
     * @return the pattern followed by each argument that is not null
     */
    static String format(final String pattern, final Object... args) {
        final StringBuilder result = new StringBuilder(pattern);
        for (final Object arg : args) {
            if (arg != null) {
                result.append(arg);
            }
        }
        return result.toString();
    }
}
