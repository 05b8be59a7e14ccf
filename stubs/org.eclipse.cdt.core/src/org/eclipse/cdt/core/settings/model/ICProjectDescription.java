/* Stand-in for Eclipse CDT (not served here): the C/C++ description of a project (its .cproject). */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.CoreException;

public interface ICProjectDescription {
    ICConfigurationDescription[] getConfigurations();

    ICConfigurationDescription getActiveConfiguration();

    /** Adds the configuration whose data the build system (managed build) made. */
    ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationDescription data)
            throws CoreException, WriteAccessException;
}
