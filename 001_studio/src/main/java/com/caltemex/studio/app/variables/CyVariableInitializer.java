package com.caltemex.studio.app.variables;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyStringUtils;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.IValueVariable;
import org.eclipse.core.variables.IValueVariableInitializer;

/**
 * Initializes the known value variables.
 */
public class CyVariableInitializer implements IValueVariableInitializer {

    /**
     * Name of the variable holding the platform's executable file extension.
     */
    public static final @CyConst String CYVAR_EXE_PLATFORM_EXT =
            CySharedResources.verbatim("cy_exe_platform_ext");

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(IValueVariable variable) {
        String varName = variable.getName();
        if (CYVAR_EXE_PLATFORM_EXT.equals(varName)) {
            variable.setValue(getExecutableExtension());
            variable.setDescription(
                    CySharedResources.translate("A variable that evaluates to '.exe' on Windows platform and EmptyString on all other platforms."));
        }
    }

    /**
     * Get the executable file extension dependent on runtime platform.
     *
     * On Windows, it is '.exe'. On all other platforms, it is EmptyString.
     * @return the executable file extension
     */
    private String getExecutableExtension() {
        String rslt;
        final String windows = "win32";
        final String linux = "linux";
        final String mac = "macosx";

        String osString = Platform.getOS();
        if (osString.equals(windows)) {
            rslt = CySharedResources.verbatim(".exe");
        } else if (osString.equals(linux) || osString.equals(mac)) {
            rslt = CyStringUtils.EMPTY;
        } else {
            String errMsg = String.format(
                    CySharedResources.translate("unrecognized Operating System: %1$s"), osString);
            ICyLogger logger = ICyLogger.getDefaultInstance();
            logger.log(ICyLogger.Level.ERROR, errMsg);
            rslt = CyStringUtils.EMPTY;
        }
        return rslt;
    }
}
