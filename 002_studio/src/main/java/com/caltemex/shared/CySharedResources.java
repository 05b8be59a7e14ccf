package com.caltemex.shared;

import com.caltemex.shared.utils.CyUtilityCtorException;

/**
 * Access to the product's text. Every literal in the code goes through here: {@link #verbatim}
 * marks text that is never translated, {@link #translate} marks text shown to the user.
 */
public final class CySharedResources {

    private CySharedResources() {
        throw new CyUtilityCtorException();
    }

    /**
     * Returns a literal that is used as is (file names, patterns, keys, log text).
     *
     * @param text the literal; returned unchanged (the same instance) when no arguments are given
     * @param args optional {@link String#format} arguments for {@code text}
     * @return the text, formatted with {@code args} when there are any
     */
    public static String verbatim(String text, Object... args) {
        return format(text, args);
    }

    /**
     * Returns user-visible text. The product ships one language, so the text is the English
     * original.
     *
     * @param text the text; returned unchanged when no arguments are given
     * @param args optional {@link String#format} arguments for {@code text}
     * @return the text, formatted with {@code args} when there are any
     */
    public static String translate(String text, Object... args) {
        return format(text, args);
    }

    /**
     * Formats {@code text} with {@code args} only when there are arguments, so that text holding
     * a '%' but given no arguments stays intact.
     */
    static String format(String text, Object... args) {
        return (args == null || args.length == 0) ? text : String.format(text, args);
    }
}
