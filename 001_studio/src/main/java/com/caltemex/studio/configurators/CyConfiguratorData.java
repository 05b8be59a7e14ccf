/*
 * Reads configurator XML files and turns each configurator element into an object holding its id,
 * display name, executable, icon path, argument template and a map from supported file extensions
 * to a default flag. loadFromFile drives the parsing: getConfigurator builds the basic object from
 * child element text through getElementText, then the loop adds extensions through addExtension.
 * Callers use matchesExtension and isDefaultExtension to pick a configurator for a file, getArgs
 * to fill in the design file path, and getMenuName to get a label. The mutable file set through
 * setFile joins Id in ordering, equality and hashing, so objects that differ only in file are
 * distinct.
 */
package com.caltemex.studio.configurators;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyPathUtils;
import com.caltemex.shared.utils.CyStringUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Build configurator information for a particular configurator */
public class CyConfiguratorData implements Comparable<CyConfiguratorData> {

	@CyConst
	private static final String ELEMENT_CONFIGURATOR =
		CySharedResources.verbatim("configurator");

	@CyConst
	private static final String ELEMENT_DISPLAY_NAME =
		CySharedResources.verbatim("display_name");

	@CyConst
	private static final String ELEMENT_EXECUTABLE =
		CySharedResources.verbatim("executable");

	@CyConst
	private static final String ELEMENT_ICON =
		CySharedResources.verbatim("icon");

	@CyConst
	private static final String ELEMENT_SUPPORTED_EXTENSIONS =
		CySharedResources.verbatim("supported_file_extension");

	@CyConst
	private static final String ELEMENT_COMMAND_LINE_ARGS =
		CySharedResources.verbatim("command_line_args");

	@CyConst
	private static final String ATTRIBUTE_ID =
		CySharedResources.verbatim("id");

	@CyConst
	private static final String ATTRIBUTE_DEFAULT =
		CySharedResources.verbatim("default");

	@CyConst
	private static final String ATTRIBUTE_NEW_CONFIG_ENABLED =
		CySharedResources.verbatim("new_configuration_enabled");

	@CyConst
	private static final String TRUE =
		CySharedResources.verbatim("true");

	/**
	 * Taken from the configurator element's id attribute; it is an empty string when the attribute
	 * is absent, because getAttribute returns empty rather than null.
	 */
	@CyConst
	public final String Id;
	@CyConst
	public final boolean NewConfigurationEnabled;

	@CyConst
	public final String DisplayName;
	/**
	 * Prefixed with the name of the folder that holds the XML file. For example, executable
	 * "bin/run" in .../tool/configurator.xml becomes "tool/bin/run".
	 */
	@CyConst
	public final String ExeName;
	/**
	 * Resolved against the XML file's folder, with every backslash turned into a forward slash.
	 */
	@CyConst
	public final String Icon;
	/**
	 * Argument template; getArgs replaces each $CONFIG_FILE in it with the design file path.
	 */
	@CyConst
	private final String RawArgs;
	/**
	 * Maps each extension, exactly as written in the XML, to whether it is marked default. For a
	 * repeated extension the first value wins, because addExtension uses putIfAbsent.
	 */
	@CyConst
	private final Map<String, Boolean> Extensions;
	
	/**
	 * Empty until setFile is called. It takes part in compareTo, equals and hashCode, so changing
	 * it while the object sits in a hash set or sorted collection leaves the object misplaced.
	 */
	private String mFile;

	/** Construct a Configurator -- Extensions can be added separately */
	public CyConfiguratorData(String id, boolean newConfigEnabled, String displayName,
		String exeName, String icon, String rawArgs) {
		Extensions = new HashMap<>();
		Id = id;
		NewConfigurationEnabled = newConfigEnabled;
		DisplayName = displayName;
		ExeName = exeName;
		Icon = icon;
		RawArgs = rawArgs;
		// Starting with no file makes getMenuName add the new-configuration suffix when
		// NewConfigurationEnabled is set.
		mFile = CyStringUtils.EMPTY;
	}

	/** Copy constructor */
	public CyConfiguratorData(CyConfiguratorData other) {
		Id = other.Id;
		NewConfigurationEnabled = other.NewConfigurationEnabled;
		DisplayName = other.DisplayName;
		ExeName = other.ExeName;
		Icon = other.Icon;
		RawArgs = other.RawArgs;
		// The extension map is copied, so adding extensions to the copy leaves the source
		// unchanged.
		Extensions = new HashMap<>(other.Extensions);
		mFile = other.mFile;
	}

	/** Get a list of CyConfiguratorData from a configurator.xml file. */
	public static List<CyConfiguratorData> loadFromFile(Path file) {
		List<CyConfiguratorData> configurators = new ArrayList<>();

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or external DTDs
			factory.setFeature(CySharedResources.verbatim("http://xml.org/sax/features/external-general-entities"), false);
			factory.setFeature(CySharedResources.verbatim("http://xml.org/sax/features/external-parameter-entities"), false);
			factory.setFeature(CySharedResources.verbatim("http://apache.org/xml/features/nonvalidating/load-external-dtd"), false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file.toFile());
			// Merges adjacent text nodes in the tree before any values are read.
			document.getDocumentElement().normalize();

			// getElementsByTagName searches all descendants in document order, so configurator
			// elements at any depth are collected.
			NodeList configuratorElements = document.getElementsByTagName(ELEMENT_CONFIGURATOR);
			for (int configuratorIdx = 0; configuratorIdx < configuratorElements.getLength(); configuratorIdx++) {
				Element configuratorElement = (Element) configuratorElements.item(configuratorIdx);

				// Null when the XML file has no parent folder name; that element is then skipped,
				// along with its extensions.
				CyConfiguratorData configurator = getConfigurator(file, configuratorElement);

				if (configurator != null) {
					// Now get the extensions
					NodeList extensions = configuratorElement.getElementsByTagName(ELEMENT_SUPPORTED_EXTENSIONS);
					// Extensions are searched among all descendants of this configurator element.
					// Their text is used as is, without trimming, so surrounding whitespace
					// becomes part of the key.
					for (int i = 0; i < extensions.getLength(); i++) {
						Element element = (Element) extensions.item(i);
						String extension = element.getTextContent();
						String defaultStr = element.getAttribute(ATTRIBUTE_DEFAULT);
						boolean isDefault = false;
						// Only a case-insensitive "true" marks an extension as default. A missing
						// attribute reads as an empty string and so gives false.
						if (defaultStr.equalsIgnoreCase(TRUE)) {
							isDefault = true;
						}
						configurator.addExtension(extension, isDefault);
					}

					configurators.add(configurator);
				}
			}

			return configurators;

		} catch (ParserConfigurationException | SAXException | IOException e) {
			ICyLogger logger = ICyLogger.getDefaultInstance();
			logger.log(ICyLogger.Level.ERROR, CySharedResources.verbatim("Error reading a configurator.xml file (%1$s): %2$s"), 
					file.toString(), e.getLocalizedMessage());
		}
		// Reached after a logged parse or configuration failure, which happens before any
		// configurator is added, so callers get an empty list, never null.
		return configurators;
	}

	/** Process an individual configurator from an XML element */
	private static CyConfiguratorData getConfigurator(Path file, Element configuratorElement) {
		CyConfiguratorData configurator = null;
		String slash = CySharedResources.verbatim("/");

		// The parent, or its file name, is null for a bare file name or a root path; null is then
		// returned.
		Path parentDir = file.getParent();
		if (parentDir != null) {
			Path parentFilename = parentDir.getFileName();
			if (parentFilename != null) {
				String parentDirString = parentFilename.toString();

				// Read ID, display name, command line arguments, executable and icon;
				// missing entries come back empty
				String id = configuratorElement.getAttribute(ATTRIBUTE_ID);
				String displayName = getElementText(configuratorElement, ELEMENT_DISPLAY_NAME);
				String rawArgs = getElementText(configuratorElement, ELEMENT_COMMAND_LINE_ARGS);
				boolean newConfigEnabled = false;
				// Taken from the text of the first descendant element with this name. When that
				// element is absent, or its text is anything other than a case-insensitive "true",
				// the value is false.
				String newConfigEnabledStr = getElementText(configuratorElement, ATTRIBUTE_NEW_CONFIG_ENABLED);
				if (!CyStringUtils.isNullOrEmpty(newConfigEnabledStr)) {
					newConfigEnabled = newConfigEnabledStr.equalsIgnoreCase(TRUE);
				}
				
				String executable = getElementText(configuratorElement, ELEMENT_EXECUTABLE);
				String executableWithParent = parentDirString + slash + executable;

				String icon = getElementText(configuratorElement, ELEMENT_ICON);
				// An empty icon resolves to the folder itself.
				String fullIconPath = parentDir.resolve(icon).toString();
				// The regex matches a single backslash; for example C:\tools\x\icon.png becomes
				// C:/tools/x/icon.png.
				String normalizedFullIconPath = fullIconPath.replaceAll(CySharedResources.verbatim("\\\\"), slash);

				configurator = new CyConfiguratorData(id, newConfigEnabled, displayName, executableWithParent, normalizedFullIconPath, rawArgs);
			}
		}

		return configurator;
	}

	/**
	 * Returns the text of the first matching descendant at any depth, or an empty string when
	 * there is none, so callers never see null.
	 */
	private static String getElementText(Element parent, String elementName) {
		String ret = CyStringUtils.EMPTY;
		NodeList elements = parent.getElementsByTagName(elementName);
		if (elements.getLength() > 0) {
			Element element = (Element) elements.item(0);
			ret = element.getTextContent();
		}
		return ret;
	}

	public void addExtension(String extension, boolean isDefault) {
		Extensions.putIfAbsent(extension, isDefault);
	}

	/**
	 * Compares against every key, ignoring case; a null extension matches nothing.
	 */
	public boolean matchesExtension(String extension) {
		boolean ret = false;
		for (String ext : Extensions.keySet()) {
			if (ext.equalsIgnoreCase(extension)) {
				ret = true;
			}
		}
		return ret;
	}

	public String getArgs(Path designFilePath) {
		String fullArgs = CyStringUtils.EMPTY;

		if (designFilePath != null) {
			String normalizedName = CyPathUtils.convertToForwardSlash(designFilePath.toString());
			// Each $CONFIG_FILE in the template is replaced. For example, "-c $CONFIG_FILE" with
			// path /d/x.cfg becomes "-c /d/x.cfg". A null path gives an empty string.
			fullArgs = RawArgs.replaceAll(CySharedResources.verbatim("\\$CONFIG_FILE"), normalizedName);
		}

		return fullArgs;
	}

	public boolean isDefaultExtension(String extension) {
		boolean isDefault = false;
		// An exact-case lookup, unlike matchesExtension; unknown extensions count as not default.
		Boolean isDefaultMapEntry = Extensions.get(extension);
		if (isDefaultMapEntry != null) {
			isDefault = isDefaultMapEntry;
		}
		return isDefault;
	}

	public Set<String> getExtensions() {
		// Returns the map's live key view, so removals through it change this configurator's
		// extensions.
		return Extensions.keySet();
	}

	public void setFile(String file) {
		mFile = file;
	}
	
	public String getFile() {
		return mFile;
	}
	
	public String getMenuName() {
		ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG, 
				CySharedResources.verbatim("Setting Menu Name for id=%1$s, based on NewConfig=%2$s and file=%3$s"),
				Id, NewConfigurationEnabled, mFile);
		
		String menuName;
		// The suffix is added only when new configurations are enabled and no file is bound yet.
		if (NewConfigurationEnabled && CyStringUtils.isNullOrEmpty(mFile)) {
			menuName = DisplayName + CySharedResources.verbatim(" (new configuration)");
		} else {
			menuName = DisplayName;
		}
		
		ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
				CySharedResources.verbatim("Tool Display Name=%1$s"), DisplayName);
		return menuName;
	}

	public boolean hasArgs() {
		return !CyStringUtils.isNullOrEmpty(RawArgs);
	}
	
	@Override
	public int compareTo(CyConfiguratorData other) {
		// Orders by Id and then by file, matching the fields used by equals and hashCode.
		return Comparator
				.comparing((CyConfiguratorData d) -> d.Id)
				.thenComparing(d -> d.mFile)
				.compare(this, other);
	}
	
	@Override
	public boolean equals(Object other) {
		boolean ret = false;
		if (other instanceof CyConfiguratorData) {
			CyConfiguratorData cd = (CyConfiguratorData)other;
			ret = this.Id.equals(cd.Id) && Objects.equals(mFile, cd.mFile);
		}
		return ret;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(Id, mFile);
	}
}
