/* Stand-in for Eclipse CDT (not served here): a provider that can be copied and changed. */
package org.eclipse.cdt.core.language.settings.providers;

public interface ILanguageSettingsEditableProvider extends ILanguageSettingsProvider, Cloneable {
    ILanguageSettingsEditableProvider clone() throws CloneNotSupportedException;
}
