package com.caltemex.shared.utils;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CySharedResources;

import java.util.Locale;

/**
 * String constants and helpers.
 */
public final class CyStringUtils {

    /** The empty string (the interned literal, so it may be compared with ==). */
    @CyConst
    public static final String EMPTY = "";

    /** A space. */
    @CyConst
    public static final String SPACE = CySharedResources.verbatim(" ");

    /** A comma. */
    @CyConst
    public static final String COMMA = CySharedResources.verbatim(",");

    /** A dot. */
    @CyConst
    public static final String DOT = CySharedResources.verbatim(".");

    /** A double quote. */
    @CyConst
    public static final String DBL_QUOTE = CySharedResources.verbatim("\"");

    /** An underscore. */
    @CyConst
    public static final String UNDERSCORE = CySharedResources.verbatim("_");

    private CyStringUtils() {
        throw new CyUtilityCtorException();
    }

    /**
     * @param text text or null
     * @return true if the text is null or empty
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * @param text text or null
     * @return true if the text is null, empty or only white space
     */
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    /**
     * @param lines the lines
     * @return the lines joined with {@link CyEnvironment#NEW_LINE}
     */
    public static String joinWithNewLine(String... lines) {
        return String.join(CyEnvironment.NEW_LINE, lines);
    }

    /**
     * @param length number of characters
     * @return a divider line of dashes
     */
    public static String lineDivider(int length) {
        return CySharedResources.verbatim("-").repeat(length);
    }

    /**
     * @param text the text searched
     * @param part the text looked for
     * @return true if {@code text} contains {@code part}, ignoring case
     */
    public static boolean containsIgnoreCase(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }
}
