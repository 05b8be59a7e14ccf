// Stand-in for TM Terminal (not served here): opens terminal tabs and tells tab listeners.
package org.eclipse.tm.terminal.view.ui.services;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.tm.terminal.view.core.interfaces.ITerminalService;
import org.eclipse.tm.terminal.view.core.interfaces.ITerminalTabListener;
import org.eclipse.tm.terminal.view.ui.view.TerminalsView;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public final class TerminalService implements ITerminalService {
    public static final TerminalService INSTANCE = new TerminalService();

    private final List<ITerminalTabListener> mListeners = new CopyOnWriteArrayList<>();

    private TerminalService() {}

    @Override
    public void addTerminalTabListener(ITerminalTabListener listener) {
        mListeners.add(listener);
    }

    /** Opens the tab on the UI thread, after the caller returns, in the shown Terminals view. */
    @Override
    public void openConsole(Map<String, Object> properties, Done done) {
        IWorkbench workbench = PlatformUI.getWorkbench();
        workbench.getDisplay().asyncExec(() -> {
            IStatus status = Status.OK_STATUS;
            IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
            if (window == null && workbench.getWorkbenchWindowCount() > 0) {
                window = workbench.getWorkbenchWindows()[0];
            }
            if (workbench.isClosing() || window == null || window.getActivePage() == null) {
                status = Status.error("No workbench page to show the Terminals view in");
            } else {
                try {
                    TerminalsView view = (TerminalsView) window.getActivePage().showView(TerminalsView.ID, null, IWorkbenchPage.VIEW_VISIBLE);
                    // PROP_DELEGATE_ID is read neither here nor by the view, so every tab runs the
                    // process path locally, unlike TM Terminal, which picks the launcher delegate
                    // named by that property.
                    view.openTab(properties);
                } catch (PartInitException e) {
                    status = e.getStatus();
                }
            }
            if (done != null) {
                done.done(status);
            }
        });
    }

    /** Tells every listener that a tab closed. */
    public void fireTabDisposed(Object source, Object data) {
        for (ITerminalTabListener listener : mListeners) {
            listener.terminalTabDisposed(source, data);
        }
    }
}
