// Stand-in for TM Terminal (not served here): listener for closed terminal tabs.
package org.eclipse.tm.terminal.view.core.interfaces;

public interface ITerminalTabListener {
    /** A terminal tab was closed; data is the tab's PROP_DATA value. */
    void terminalTabDisposed(Object source, Object data);
}
