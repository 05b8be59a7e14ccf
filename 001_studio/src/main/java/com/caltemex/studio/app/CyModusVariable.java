package com.caltemex.studio.app;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyUtilityCtorException;

/**
 * ModusToolbox predefined variable strings that can be resolved
 * by the application.
 */
public final class CyModusVariable
{
    /** File system variable for the installed SDK directory. */
    public static final @CyConst String FILE_MACRO_CY_INSTALLED_SDK_DIR = CySharedResources.verbatim("${cy_sdk_install_dir}");

    /** File system variable for the CY_TOOLCHAIN_PATH variable. */
    public static final @CyConst String FILE_MACRO_CY_TOOLCHAIN_PATH = CySharedResources.verbatim("$(CY_TOOLCHAIN_PATH)");

    /** File system variable for the CY_APP_BASE_NAME variable. */
    public static final @CyConst String FILE_MACRO_CY_APP_BASE_NAME = CySharedResources.verbatim("$(CY_APP_BASE_NAME)");

    /** File system variable for the SVD file path. */
    public static final @CyConst String FILE_MACRO_CY_SVD_FILE_PATH = CySharedResources.verbatim("$(CY_SVD_PATH)");

    /**
     * Private constructor to prevent instantiation.
     */
    private CyModusVariable() throws CyUtilityCtorException
    {
        throw new CyUtilityCtorException();
    }
}
