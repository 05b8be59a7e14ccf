/*
 * Command handler that starts project creation through CyNewProjectRunner; it ignores the event
 * and returns null as the handler result.
 */
package com.caltemex.studio.app.hooks;

import com.caltemex.studio.app.projmgmt.CyNewProjectRunner;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Hooks the creation of a project
 */
public class CyNewProjectCommand extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        CyNewProjectRunner.startProjectCreation();
        return null;
    }

}
