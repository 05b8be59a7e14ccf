/* Stand-in for Eclipse CDT (not served here): compile_commands.json provider (settings only, no parsing). */
package org.eclipse.cdt.managedbuilder.internal.language.settings.providers;

import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsSerializableProvider;

public class CompilationDatabaseParser extends LanguageSettingsSerializableProvider {
    public void setBuildParserId(String id) {
        setProperty("build-parser-id", id);
    }

    public void setCompilationDataBasePathProperty(String path) {
        setProperty("cdb-path", path);
    }
}
