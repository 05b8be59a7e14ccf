/*
 * Stand-in for Eclipse CDT (not served here): the workspace providers are those contributed to the
 * extension point org.eclipse.cdt.core.LanguageSettingsProvider (<provider id name class/>).
 */
package org.eclipse.cdt.core.language.settings.providers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;

public class LanguageSettingsManager {
    private static Map<String, ILanguageSettingsProvider> workspaceProviders;

    private static synchronized Map<String, ILanguageSettingsProvider> providers() {
        if (workspaceProviders == null) {
            workspaceProviders = new LinkedHashMap<>();
            for (IConfigurationElement e : Platform.getExtensionRegistry()
                    .getConfigurationElementsFor("org.eclipse.cdt.core.LanguageSettingsProvider")) {
                try {
                    LanguageSettingsSerializableProvider p =
                            (LanguageSettingsSerializableProvider) e.createExecutableExtension("class");
                    p.configureProvider(e.getAttribute("id"), e.getAttribute("name"));
                    workspaceProviders.put(p.getId(), p);
                } catch (CoreException ex) {
                    ILog.of(LanguageSettingsManager.class).log(ex.getStatus());
                }
            }
        }
        return workspaceProviders;
    }

    public static List<ILanguageSettingsProvider> getWorkspaceProviders() {
        return new ArrayList<>(providers().values());
    }

    public static ILanguageSettingsProvider getWorkspaceProvider(String id) {
        return providers().get(id);
    }

    /**
     * In this stub the argument comes back unchanged, since workspace providers are not wrapped.
     * In CDT, a workspace provider reference is unwrapped to the provider it stands for.
     */
    public static ILanguageSettingsProvider getRawProvider(ILanguageSettingsProvider provider) {
        return provider;
    }

    /**
     * The deep flag is ignored here: this stub always calls clone. CDT makes a shallow copy
     * through cloneShallow when deep is false.
     */
    public static ILanguageSettingsEditableProvider getProviderCopy(ILanguageSettingsEditableProvider provider,
            boolean deep) {
        try {
            return provider.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /** A new provider for the id: a copy of the workspace provider, or a plain one if none is contributed. */
    public static LanguageSettingsSerializableProvider newProvider(String id) {
        ILanguageSettingsProvider ws = getWorkspaceProvider(id);
        if (ws instanceof ILanguageSettingsEditableProvider editable
                && getProviderCopy(editable, true) instanceof LanguageSettingsSerializableProvider copy) {
            return copy;
        }
        return new LanguageSettingsSerializableProvider(id, id);
    }
}
