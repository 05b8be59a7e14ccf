/* Stand-in for Eclipse CDT (not served here): build output parser settings (kept as provider properties). */
package org.eclipse.cdt.managedbuilder.language.settings.providers;

import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsSerializableProvider;

public abstract class AbstractBuildCommandParser extends LanguageSettingsSerializableProvider {
    /** Where parsed entries are stored. */
    public enum ResourceScope {
        FILE, FOLDER, PROJECT
    }

    public String getCompilerPattern() {
        return getProperty("compiler-pattern");
    }

    public void setCompilerPattern(String pattern) {
        setProperty("compiler-pattern", pattern);
    }

    public void setResourceScope(ResourceScope scope) {
        setProperty("resource-scope", scope.name());
    }
}
