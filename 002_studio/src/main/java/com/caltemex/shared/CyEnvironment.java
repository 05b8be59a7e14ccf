package com.caltemex.shared;

import com.caltemex.shared.utils.CyUtilityCtorException;

import java.io.File;

/**
 * Separators of the running system.
 */
public final class CyEnvironment {

    /** Line separator; also used as a split pattern, and has no regex meta characters. */
    @CyConst
    public static final String NEW_LINE = System.lineSeparator();

    /** Separator of entries in a path list such as PATH. */
    @CyConst
    public static final String PATH_SEPARATOR = File.pathSeparator;

    /** Separator of names in a file path. */
    @CyConst
    public static final String FILE_SEPARATOR = File.separator;

    private CyEnvironment() {
        throw new CyUtilityCtorException();
    }
}
