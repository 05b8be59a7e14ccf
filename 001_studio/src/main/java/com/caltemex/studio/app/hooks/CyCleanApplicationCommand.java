package com.caltemex.studio.app.hooks;

import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.buildutils.CyApplicationBuilder;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

//--------------------------------------------------------------------------------------------------
public class CyCleanApplicationCommand extends AbstractHandler
{
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    // Clean the project selected in the resource view (15 selects the clean).
    CyApplicationBuilder.getInstance()
      .buildApplication(CyEclipseUtils.getProjectFromCurrSelection(), 15);
    return null;
  }
}
