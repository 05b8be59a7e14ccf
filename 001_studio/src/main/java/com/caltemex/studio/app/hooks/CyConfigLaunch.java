package com.caltemex.studio.app.hooks;

import com.caltemex.studio.app.CyStudioEclipseIds;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.configurators.CyConfiguratorInfo;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

//--------------------------------------------------------------------------------------------------

// Warning - Classes extending AbstractHandler keep reference counts, and
// subtle programming errors will lead to heap exhaustion.

/**
 * Represents a handler for generic requests to launch configurator data
 * structures.  This occurs when, for example, the user clicks on a menu item.
 * Launching config data structures requires resolution of the current IDE
 * workspace tracker data such that no configurator is launched that does not
 * exist in the workspace.
 * <p style="background-color: #FFAFAF">
 * <strong>Warning:</strong> Heap leakages will occur if fields are added to this
 * class and those fields refer to objects external to this class.
 */
public class CyConfigLaunch extends AbstractHandler
{
  /**
   * Execute the command, which launches a configurator.  The app-info is asynchronously
   * provided when the workspace tracker is done with a refresh and parsing the
   * workspace.
   */
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    String configuratorId =
      event.getParameter(CyStudioEclipseIds.CONFIGURATOR_ID);
    CyWorkspaceTracker.getInstance().whenRefreshFinishes(info -> {
      if (info != null)
      {
        CyConfiguratorInfo config = info.getConfiguratorById(configuratorId);
        if (config != null)
        {
          config.launchNow();
        }
      }
    });
    return null;
  }
}
