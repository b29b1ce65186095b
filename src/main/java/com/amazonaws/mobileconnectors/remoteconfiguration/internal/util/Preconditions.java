/*
 * Two static guards that return nothing and throw at the first failed check, so callers can
 * validate arguments in a single line before use. The class keeps no state.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal.util;

/**
 * Utility class to streamline input validation.
 */
public class Preconditions {

    /**
     * Requires that an object is not null
     *
     * @param value   object to check
     * @param message Message to output on {@link NullPointerException}
     * @throws NullPointerException Thrown if {@code value} is {@code null}
     */
    public static void checkNotNull(final Object value,
                                    final String message)
    {
        // Null input throws NullPointerException with the given message, which keeps the usual
        // null-check contract for callers.
        if (value == null) {
            // The caller evaluates the message argument on every call, even when the value is not
            // null.
            throw new NullPointerException(message);
        }
    }

    /**
     * Requires that a condition be met
     *
     * @param condition Condition to validate
     * @param message   Message to output if the condition is not met.
     */
    public static void checkArgument(final boolean condition, final String message)
    {
        // A false condition throws IllegalArgumentException. A true condition returns with no
        // effect.
        if (!condition) {
            // For example, checkArgument(count > 0, message) with count 0 throws here.
            throw new IllegalArgumentException(message);
        }
    }
}
