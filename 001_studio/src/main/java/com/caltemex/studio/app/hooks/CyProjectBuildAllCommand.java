/*
 * Command handler that runs the build-all action of the shared CyBuildAllReplacement instance; it
 * uses nothing from the event, and its result is always null.
 */
package com.caltemex.studio.app.hooks;

import com.caltemex.studio.app.buildutils.CyBuildAllReplacement;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Replaces the Build All command with CyBuildAllReplacement.
 */
public class CyProjectBuildAllCommand extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        CyBuildAllReplacement.getInstance().execute();
        return null;
    }
}
