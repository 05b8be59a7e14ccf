/* Stand-in for Eclipse CDT (not served here): built-in compiler settings detector (its command only). */
package org.eclipse.cdt.managedbuilder.language.settings.providers;

import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsSerializableProvider;

public abstract class AbstractBuiltinSpecsDetector extends LanguageSettingsSerializableProvider {
    public String getCommand() {
        return getProperty("command");
    }

    public void setCommand(String command) {
        setProperty("command", command);
    }
}
