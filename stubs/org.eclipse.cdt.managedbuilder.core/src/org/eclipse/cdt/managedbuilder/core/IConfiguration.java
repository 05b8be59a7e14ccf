/* Stand-in for Eclipse CDT (not served here): a managed build configuration. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.CConfigurationDescription;

public interface IConfiguration {
    String getId();

    IBuilder getEditableBuilder();

    void setArtifactName(String name);

    boolean isManagedBuildOn();

    /** The data that the C/C++ project description shares with this configuration. */
    CConfigurationDescription getConfigurationData();
}
