// Stand-in for TM Terminal (not served here): the terminal service API.
package org.eclipse.tm.terminal.view.core.interfaces;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public interface ITerminalService {
    /** Told when an open request has been carried out. */
    interface Done {
        void done(IStatus status);
    }

    /** Opens a terminal tab as the properties (ITerminalsConnectorConstants) say; done may be null. */
    void openConsole(Map<String, Object> properties, Done done);

    void addTerminalTabListener(ITerminalTabListener listener);
}
