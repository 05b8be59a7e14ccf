// Stand-in for TM Terminal (not served here): finds the open Terminals view.
package org.eclipse.tm.terminal.view.ui.manager;

import org.eclipse.tm.terminal.view.ui.interfaces.ITerminalsView;
import org.eclipse.tm.terminal.view.ui.view.TerminalsView;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public final class ConsoleManager {
    private static final ConsoleManager INSTANCE = new ConsoleManager();

    private ConsoleManager() {}

    public static ConsoleManager getInstance() {
        return INSTANCE;
    }

    /** Returns the open Terminals view (id null: the default view id), or null. */
    public ITerminalsView findConsoleView(String id, String secondaryId) {
        String viewId = id != null ? id : TerminalsView.ID;
        for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
            IWorkbenchPage page = window.getActivePage();
            IViewReference ref = page != null ? page.findViewReference(viewId, secondaryId) : null;
            if (ref != null && ref.getView(false) instanceof ITerminalsView view) {
                return view;
            }
        }
        return null;
    }
}
