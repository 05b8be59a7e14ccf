/* Stand-in for Eclipse CDT (not served here): a managed configuration and its builder, over .cproject data. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.CConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public class Configuration implements IConfiguration, IBuilder {
    private final CConfigurationDescription data;

    public Configuration(CConfigurationDescription data) {
        this.data = data;
    }

    @Override
    public String getId() {
        return data.id;
    }

    @Override
    public IBuilder getEditableBuilder() {
        return this;
    }

    @Override
    public void setArtifactName(String name) {
        data.artifactName = name;
    }

    @Override
    public boolean isManagedBuildOn() {
        return data.managedBuild;
    }

    @Override
    public CConfigurationDescription getConfigurationData() {
        return data;
    }

    @Override
    public void setCommand(String command) {
        data.buildCommand = command;
    }

    @Override
    public void setArguments(String arguments) {
        data.buildArguments = arguments;
    }

    @Override
    public void setParallelBuildOn(boolean on) {
        data.parallel = on;
    }

    @Override
    public void setManagedBuildOn(boolean on) {
        // Only stores the flag; the make builder of this stub never reads it, so turning it on
        // generates no makefiles as it would in CDT.
        data.managedBuild = on;
    }
}
