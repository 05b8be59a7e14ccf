package com.caltemex.shared.utils;

import com.caltemex.shared.CySharedResources;

/**
 * Thrown by the private constructor of a class that only holds static members.
 */
public class CyUtilityCtorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     */
    public CyUtilityCtorException() {
        super(CySharedResources.verbatim("Utility classes must not be instantiated."));
    }
}
