// Stand-in for TM Terminal (not served here): hands out the terminal service.
package org.eclipse.tm.terminal.view.core;

import org.eclipse.tm.terminal.view.core.interfaces.ITerminalService;
import org.eclipse.tm.terminal.view.ui.services.TerminalService;

public final class TerminalServiceFactory {
    private TerminalServiceFactory() {}

    /** Returns the terminal service. */
    public static ITerminalService getService() {
        return TerminalService.INSTANCE;
    }
}
