/*
 * Stand-in for Eclipse CDT (not served here): one configuration of a .cproject (see CProjectDescription for
 * the file format). Managed build (org.eclipse.cdt.managedbuilder.core) reads and sets the build fields.
 */
package org.eclipse.cdt.core.settings.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;

public class CConfigurationDescription implements ICConfigurationDescription, ILanguageSettingsProvidersKeeper {
    /** An environment variable of the configuration. */
    public record Variable(String getName, String getValue) implements IEnvironmentVariable {
    }

    public String id;
    public String name;
    public String artifactName = "${ProjName}";
    public String artifactExtension = "elf";
    public String buildCommand = "make";
    public String buildArguments = "";
    public boolean parallel;
    public boolean managedBuild;
    public List<ILanguageSettingsProvider> providers = new ArrayList<>();
    public String[] defaultProviderIds = new String[0];
    public List<IEnvironmentVariable> env = new ArrayList<>();

    public CConfigurationDescription(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** A copy of this configuration under another id. */
    public CConfigurationDescription copy(String newId) {
        CConfigurationDescription c = new CConfigurationDescription(newId, name);
        c.artifactName = artifactName;
        c.artifactExtension = artifactExtension;
        c.buildCommand = buildCommand;
        c.buildArguments = buildArguments;
        c.parallel = parallel;
        c.managedBuild = managedBuild;
        c.providers = new ArrayList<>(providers);
        c.defaultProviderIds = defaultProviderIds.clone();
        c.env = new ArrayList<>(env);
        return c;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setLanguageSettingProviders(List<? extends ILanguageSettingsProvider> list) {
        // This stub keeps the list as given, duplicate ids included, while CDT throws
        // IllegalArgumentException when two providers in the list share an id.
        providers = new ArrayList<>(list);
    }

    @Override
    public List<ILanguageSettingsProvider> getLanguageSettingProviders() {
        return new ArrayList<>(providers);
    }

    @Override
    public void setDefaultLanguageSettingsProvidersIds(String[] ids) {
        defaultProviderIds = ids.clone();
    }
}
