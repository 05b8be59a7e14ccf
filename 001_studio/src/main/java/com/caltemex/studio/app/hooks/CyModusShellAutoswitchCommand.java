/*
 * Command handler that flips a toggle state on its own command; other code reads that state
 * through isAutoswitchEnabled to decide whether the Modus Shell autoswitches.
 */
package com.caltemex.studio.app.hooks;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.State;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Toggles whether the Modus Shell should autoswitch.
 */
public class CyModusShellAutoswitchCommand extends AbstractHandler {

    @CyConst
    public static final String COMMAND_ID = CySharedResources.verbatim("com.caltemex.studio.app.commands.CyModusShellAutoswitchCommand");


    public static State getAutoswitchCommandState() {
        // Looks the command up by COMMAND_ID in the workbench command service and returns its
        // standard toggle state, the same state that execute flips.
        return PlatformUI.getWorkbench().getService(ICommandService.class).
            getCommand(COMMAND_ID).getState("org.eclipse.ui.commands.toggleState");
    }

    public static boolean isAutoswitchEnabled() {
        // The toggle state holds a Boolean.
        return (boolean)getAutoswitchCommandState().getValue();
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        HandlerUtil.toggleCommandState(event.getCommand());
        return null;
    }
}
