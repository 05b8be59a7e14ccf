/* Stand-in for Eclipse CDT (not served here): build info and managed project over a C/C++ description. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.CConfigurationDescription;
import org.eclipse.cdt.core.settings.model.CProjectDescription;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;

public class ManagedProject implements IManagedBuildInfo, IManagedProject {
    private final CProjectDescription desc;

    public ManagedProject(CProjectDescription desc) {
        this.desc = desc;
    }

    @Override
    public String getBuildArtifactExtension() {
        ICConfigurationDescription active = desc.getActiveConfiguration();
        return active == null ? null : ((CConfigurationDescription) active).artifactExtension;
    }

    @Override
    public IManagedProject getManagedProject() {
        return this;
    }

    @Override
    public IConfiguration createConfiguration(IConfiguration parent, String id) {
        CConfigurationDescription c = parent.getConfigurationData().copy(id);
        // Adds the copy to the project description at once; in CDT that takes a separate
        // createConfiguration call on the project description with the new configuration's data.
        desc.configurations.add(c);
        return new Configuration(c);
    }

    @Override
    public IConfiguration[] getConfigurations() {
        return desc.configurations.stream().map(Configuration::new).toArray(IConfiguration[]::new);
    }
}
