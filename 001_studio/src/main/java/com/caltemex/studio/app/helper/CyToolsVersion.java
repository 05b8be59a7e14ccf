package com.caltemex.studio.app.helper;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;

import java.io.IOException;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

//--------------------------------------------------------------------------------------------------
public final class CyToolsVersion
{
  private CyToolsVersion()
  {
    // Nothing
  }

  /**
   * Read the version text from the root element of a version.xml file.
   * @param file path to the version.xml file
   * @return the version text, or an empty string if the file could not be read
   */
  public static final String getVersion(Path file)
  {
    ICyLogger logger = ICyLogger.getDefaultInstance();
    String versionElementValue = CySharedResources.verbatim(""); //$NON-NLS-1$

    logger.log(ICyLogger.Level.DEBUG, CySharedResources.verbatim("getVersion - file: %1$s"), file.toString()); //$NON-NLS-1$

    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs
      factory.setFeature(CySharedResources.verbatim("http://xml.org/sax/features/external-general-entities"), false); //$NON-NLS-1$
      factory.setFeature(CySharedResources.verbatim("http://xml.org/sax/features/external-parameter-entities"), false); //$NON-NLS-1$
      factory.setFeature(CySharedResources.verbatim("http://apache.org/xml/features/nonvalidating/load-external-dtd"), false); //$NON-NLS-1$
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(file.toFile());
      document.getDocumentElement().normalize();
      Element versionElement = document.getDocumentElement();
      versionElementValue = versionElement.getTextContent();
    }
    catch (ParserConfigurationException | SAXException | IOException e)
    {
      logger.log(ICyLogger.Level.ERROR,
                 CySharedResources.verbatim("Error reading a version.xml file (%1$s): %2$s"), //$NON-NLS-1$
                 file.toString(), e.getLocalizedMessage());
    }

    return versionElementValue;
  }
}
