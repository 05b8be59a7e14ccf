/*
 * Stand-in for Eclipse CDT (not served here): base of the providers. A provider keeps all its settings as
 * string properties, which .cproject stores as attributes of its <provider> element.
 */
package org.eclipse.cdt.core.language.settings.providers;

import java.util.Map;
import java.util.TreeMap;

public class LanguageSettingsSerializableProvider implements ILanguageSettingsEditableProvider {
    private String id;
    private String name;
    private Map<String, String> properties = new TreeMap<>();

    public LanguageSettingsSerializableProvider() {
    }

    public LanguageSettingsSerializableProvider(String id, String name) {
        configureProvider(id, name);
    }

    public void configureProvider(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /** The properties, in key order (read by the .cproject writer). */
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public LanguageSettingsSerializableProvider clone() throws CloneNotSupportedException {
        LanguageSettingsSerializableProvider copy = (LanguageSettingsSerializableProvider) super.clone();
        copy.properties = new TreeMap<>(properties);
        return copy;
    }
}
