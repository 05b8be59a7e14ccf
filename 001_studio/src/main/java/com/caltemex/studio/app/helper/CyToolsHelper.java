package com.caltemex.studio.app.helper;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.studio.app.variables.CyDynamicVariableResolver;

import java.nio.file.Paths;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

//--------------------------------------------------------------------------------------------------
public final class CyToolsHelper
{
  private CyToolsHelper()
  {
    // Nothing
  }

  /**
   * Create a label with version name.
   * Example: label: "Device Configurator", toolDirName: "DEVICE_CONFIGURATOR" will become: "Device Configurator 4.3"
   * (Here 4.3 comes from the version.xml in the tool's directory under the common tools path)
   * @param toolDirName directory itself without version
   * @param readableName readable name displayed to the user
   * @return name with version
   */
  public static String getLabelWithVersion(String toolDirName, String readableName)
  {
    String toolVer = CySharedResources.verbatim(""); //$NON-NLS-1$
    IStringVariableManager vmgr = VariablesPlugin.getDefault().getStringVariableManager();
    IDynamicVariable dv = vmgr.getDynamicVariable(CyDynamicVariableResolver.CYVAR_COMMON_TOOLS_PATH);

    try
    {
      String toolDir = dv.getValue(toolDirName);
      String fullToolVer = CyToolsVersion.getVersion(Paths.get(toolDir, CySharedResources.verbatim("version.xml"))); //$NON-NLS-1$
      String[] versionParts = fullToolVer.split(CySharedResources.verbatim("\\.")); //$NON-NLS-1$
      String major = (versionParts.length >= 1) ? versionParts[0] : CySharedResources.verbatim("");
      String minor = (versionParts.length >= 2) ? versionParts[1] : CySharedResources.verbatim("");

      if (!minor.isEmpty())
      {
        toolVer = major + CySharedResources.verbatim(".") + minor; //$NON-NLS-1$
      }
      else
      {
        toolVer = major;
      }
    }
    catch (CoreException e)
    {
      ICyLogger logger = ICyLogger.getDefaultInstance();
      logger.log(ICyLogger.Level.ERROR, e.getLocalizedMessage());
    }

    return readableName + CySharedResources.verbatim(" ") + toolVer; //$NON-NLS-1$
  }
}
