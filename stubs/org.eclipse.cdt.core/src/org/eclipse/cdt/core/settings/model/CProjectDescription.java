/*
 * Stand-in for Eclipse CDT (not served here): a project's C/C++ description, read from and written to the
 * project's .cproject. The file format is this stand-in's own (copy in /work/tools/CPROJECT_FORMAT.md):
 *
 * <cproject active="CFG-ID">                     active: id of the active configuration (default: the first)
 *   <configuration id="CFG-ID" name="Debug"       name defaults to the id
 *       artifactName="${ProjName}" artifactExtension="elf"
 *       buildCommand="make" buildArguments="..."  the builder runs: command, arguments, [-jN], build|clean
 *       parallel="true|false" managedBuild="true|false"    (defaults: false)
 *       defaultProviders="ID;ID">                 ids of the default language settings providers
 *     <provider id="PROVIDER-ID" KEY="VALUE".../> language settings provider; other attributes = its properties
 *     <env name="NAME" value="VALUE"/>           build environment variable
 *   </configuration>
 * </cproject>
 */
package org.eclipse.cdt.core.settings.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsManager;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsSerializableProvider;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CProjectDescription implements ICProjectDescription {
    /** Name of the file in the project folder. */
    public static final String FILE = ".cproject";

    public final List<CConfigurationDescription> configurations = new ArrayList<>();
    public String activeId;

    @Override
    public ICConfigurationDescription[] getConfigurations() {
        return configurations.toArray(new ICConfigurationDescription[0]);
    }

    @Override
    public ICConfigurationDescription getActiveConfiguration() {
        return configurations.stream().filter(c -> c.id.equals(activeId)).findFirst()
                .orElse(configurations.isEmpty() ? null : configurations.get(0));
    }

    @Override
    public ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationDescription data)
            throws CoreException, WriteAccessException {
        // There is no read-only check here, so WriteAccessException is never thrown and the
        // configuration is always added, even when its id is already present. CDT throws that
        // exception on a description obtained read-only.
        configurations.add(data);
        if (activeId == null) {
            activeId = data.id;
        }
        return data;
    }

    /** Reads a .cproject file. */
    public static CProjectDescription read(File file) throws Exception {
        // This reads the stub's own layout, not CDT's, which nests configurations inside
        // storageModule elements. A .cproject written by CDT therefore yields no configurations
        // here, because children only matches configuration elements directly under the root.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        CProjectDescription d = new CProjectDescription();
        d.activeId = attr(root, "active", null);
        for (Element ce : children(root, "configuration")) {
            String id = ce.getAttribute("id");
            CConfigurationDescription c = new CConfigurationDescription(id, attr(ce, "name", id));
            c.artifactName = attr(ce, "artifactName", c.artifactName);
            c.artifactExtension = attr(ce, "artifactExtension", c.artifactExtension);
            c.buildCommand = attr(ce, "buildCommand", c.buildCommand);
            c.buildArguments = attr(ce, "buildArguments", c.buildArguments);
            c.parallel = Boolean.parseBoolean(attr(ce, "parallel", "false"));
            c.managedBuild = Boolean.parseBoolean(attr(ce, "managedBuild", "false"));
            String defaults = attr(ce, "defaultProviders", "");
            c.defaultProviderIds = defaults.isEmpty() ? new String[0] : defaults.split(";");
            for (Element pe : children(ce, "provider")) {
                LanguageSettingsSerializableProvider p = LanguageSettingsManager.newProvider(pe.getAttribute("id"));
                for (int i = 0; i < pe.getAttributes().getLength(); i++) {
                    Node a = pe.getAttributes().item(i);
                    if (!"id".equals(a.getNodeName())) {
                        p.setProperty(a.getNodeName(), a.getNodeValue());
                    }
                }
                c.providers.add(p);
            }
            for (Element ee : children(ce, "env")) {
                c.env.add(new CConfigurationDescription.Variable(ee.getAttribute("name"), ee.getAttribute("value")));
            }
            d.configurations.add(c);
        }
        return d;
    }

    /** The .cproject text of this description. */
    public String toXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cproject");
        ICConfigurationDescription active = getActiveConfiguration();
        if (active != null) {
            sb.append(" active=\"").append(esc(active.getId())).append('"');
        }
        sb.append(">\n");
        for (CConfigurationDescription c : configurations) {
            sb.append("  <configuration id=\"").append(esc(c.id)).append("\" name=\"").append(esc(c.name))
                    .append("\" artifactName=\"").append(esc(c.artifactName))
                    .append("\" artifactExtension=\"").append(esc(c.artifactExtension))
                    .append("\" buildCommand=\"").append(esc(c.buildCommand))
                    .append("\" buildArguments=\"").append(esc(c.buildArguments))
                    .append("\" parallel=\"").append(c.parallel).append("\" managedBuild=\"").append(c.managedBuild)
                    .append("\" defaultProviders=\"").append(esc(String.join(";", c.defaultProviderIds)))
                    .append("\">\n");
            for (ILanguageSettingsProvider p : c.providers) {
                sb.append("    <provider id=\"").append(esc(p.getId())).append('"');
                if (p instanceof LanguageSettingsSerializableProvider sp) {
                    for (Map.Entry<String, String> e : sp.getProperties().entrySet()) {
                        sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
                    }
                }
                sb.append("/>\n");
            }
            c.env.forEach(v -> sb.append("    <env name=\"").append(esc(v.getName())).append("\" value=\"")
                    .append(esc(v.getValue())).append("\"/>\n"));
            sb.append("  </configuration>\n");
        }
        return sb.append("</cproject>\n").toString();
    }

    private static String attr(Element e, String name, String def) {
        return e.hasAttribute(name) ? e.getAttribute(name) : def;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element e && name.equals(e.getTagName())) {
                list.add(e);
            }
        }
        return list;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\n", "&#10;");
    }
}
