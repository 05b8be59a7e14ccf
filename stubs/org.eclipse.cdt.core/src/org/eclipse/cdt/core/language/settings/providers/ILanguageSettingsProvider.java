/* Stand-in for Eclipse CDT (not served here): a language settings provider. */
package org.eclipse.cdt.core.language.settings.providers;

public interface ILanguageSettingsProvider {
    String getId();

    String getName();
}
