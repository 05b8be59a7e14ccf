package com.caltemex.shared;

import com.caltemex.shared.utils.CyUtilityCtorException;

/**
 * Checks of conditions the code relies on. A failed check is logged as an error; when Java
 * assertions are enabled (-ea) it also throws an {@link AssertionError}.
 */
public final class CyAssert {

    private CyAssert() {
        throw new CyUtilityCtorException();
    }

    /**
     * Fails when the condition does not hold.
     *
     * @param condition what must be true
     * @param format the failure message; a {@link String#format} pattern when {@code args} are given
     * @param args optional format arguments
     */
    public static void check(boolean condition, String format, Object... args) {
        if (!condition) {
            fail(format, args);
        }
    }

    /**
     * Reports a failed check.
     *
     * @param format the failure message; a {@link String#format} pattern when {@code args} are given
     * @param args optional format arguments
     */
    public static void fail(String format, Object... args) {
        final String message = CySharedResources.format(format, args);
        ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
            CySharedResources.verbatim("Assertion failed: %1$s"), message);
        assert false : message;
    }
}
