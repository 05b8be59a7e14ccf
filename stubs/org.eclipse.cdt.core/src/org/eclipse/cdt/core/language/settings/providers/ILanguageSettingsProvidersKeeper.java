/* Stand-in for Eclipse CDT (not served here): a configuration's language settings providers. */
package org.eclipse.cdt.core.language.settings.providers;

import java.util.List;

public interface ILanguageSettingsProvidersKeeper {
    void setLanguageSettingProviders(List<? extends ILanguageSettingsProvider> providers);

    List<ILanguageSettingsProvider> getLanguageSettingProviders();

    void setDefaultLanguageSettingsProvidersIds(String[] ids);
}
