/*
 * Handles the build command by asking the shared application builder for an incremental build of
 * the project found in the current selection.
 */
package com.caltemex.studio.app.hooks;

import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.buildutils.CyApplicationBuilder;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IncrementalProjectBuilder;

//--------------------------------------------------------------------------------------------------
public class CyBuildApplicationCommand extends AbstractHandler
{
  /**
   * The event's parameters are not read; which project gets built depends only on the selection
   * when the command runs.
   */
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    // Build the project selected in the resource view.
    CyApplicationBuilder.getInstance().buildApplication(CyEclipseUtils.getProjectFromCurrSelection(),
                                                        IncrementalProjectBuilder.INCREMENTAL_BUILD);
    return null;
  }
}
