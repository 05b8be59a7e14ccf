package com.caltemex.studio.app;

import com.caltemex.shared.CyApplicationInfo;
import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyUtilityCtorException;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;

import javax.validation.constraints.NotNull;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.ide.IDE;

/**
 * Utility class for interacting with the Eclipse
 * workbench.
 */
@CyImmutable
public final class CyEclipseUtils
{
    /** Name of the standard output console. */
    public static final @CyConst String CYSTUDIO_CONSOLE_NAME =
        String.format(CySharedResources.translate("%1$s\u2122 Console"), CyApplicationInfo.getProductName());

    /** Prevent instantiation. */
    private CyEclipseUtils()
    {
        throw new CyUtilityCtorException();
    }

    /**
     * Finds the specified named message console, creating it
     * and linking it to the workbench if necessary.
     * @param name specifies the name of the console to find;
     * cannot be {@code null}.
     * @return the found or newly created console.
     */
    public static MessageConsole findConsole(final @NotNull String name)
    {
        MessageConsole console = null;
        /* Find an existing console by name. */
        final ConsolePlugin plugin = ConsolePlugin.getDefault();
        final IConsoleManager conMan = plugin.getConsoleManager();
        final IConsole[] existing = conMan.getConsoles();
        for (int i = 0; i < existing.length; ++i) {
            if (name.equals(existing[i].getName())) {
                console = (MessageConsole) existing[i];
            }
        }

        /* No console found -- create one. */
        if (null == console) {
            console = new CyMessageConsole(name);
            conMan.addConsoles(new IConsole[] { console });
            showConsole(console);
        }
        return console;
    }

    /** Display the given console on the workbench asynchronously in the SWT UI thread.
     * @param console specifies the console to be shown; cannot be {@code null}.
     */
    private static void showConsole(final IConsole console)
    {
        final IWorkbench workbench = PlatformUI.getWorkbench();
        workbench.getDisplay().asyncExec(() ->{
            try {
                final IConsoleView view = (IConsoleView) workbench.getActiveWorkbenchWindow().getActivePage()
                                                                  .showView("org.eclipse.ui.console.ConsoleView");
                view.display(console);
            } catch (PartInitException e) {
                /* Not unrecoverable... from calling code's perspective. */
                CyAssert.fail(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Opens the specified view in the workbench.
     * @param viewId specifies the view to open; cannot be {@code null}.
     */
    public static void openView(final @NotNull String viewId)
    {
        final IWorkbench workbench = PlatformUI.getWorkbench();
        workbench.getDisplay().asyncExec(() ->{
            try {
                final IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
                if (null != window) {
                    final IWorkbenchPage page = window.getActivePage();
                    if (null != page) {
                        page.showView(viewId);
                    }
                }
            } catch (PartInitException e) {
                /* Not unrecoverable... from calling code's perspective. */
                CyAssert.fail(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Opens the target file in the appropriate editor in the workbench.
     * @param path target file to be opened.
     */
    public static void openFile(final Path path)
    {
        final File fileToOpen = path.toFile();
        if (fileToOpen.exists() && fileToOpen.isFile()) {

            final IWorkbench workbench = PlatformUI.getWorkbench();
            workbench.getDisplay().asyncExec(() ->{
                try {
                    final IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
                    if (null != window) {
                        final IFileStore fileStore = EFS.getLocalFileSystem().getStore(fileToOpen.toURI());
                        IDE.openEditorOnFileStore(window.getActivePage(), fileStore);
                    }
                } catch (PartInitException e) {
                    /* Not unrecoverable... from calling code's perspective. */
                    CyAssert.fail(e.getLocalizedMessage());
                }
            });
        } else {
            CyAssert.fail(CySharedResources.verbatim("Unable to open file '%1$s' as it does not exist."), fileToOpen);
        }
    }

    /**
     * Checks if the given project has valid existence and currently
     * is in the opened state.
     * @param project to be checked; possibly {@code null} in which
     * case false is returned.
     * @return true if the project exists and is open; false otherwise.
     */
    public static boolean projectExistAndOpen(IProject project)
    {
        if ((null != project) && project.exists() && project.isOpen()) {
            return true;
        }
        return false;
    }

    
    /**
     * Checks if the application was started with the workbench GUI frontend
     * or in headless mode, in which no workbench display is available.
     * @return true, started in headless mode, false, GUI frontend is running.
     */
    public static boolean isInHeadlessMode()
    {
        IWorkbench workbench = null;
        try {
            workbench = PlatformUI.getWorkbench();
        } catch(IllegalStateException e1) { /* Nothing to do */ }

        if ((null != workbench) && (null != workbench.getDisplay())) {
            return false;
        } else {
            return true;
        }
    }
  
    /**
     * Gets the current project selected in the Eclipse Project explorer
     * @return the selected project or null
     */
    public static IProject getProjectFromCurrSelection() 
    {
        IProject prj = null;
        IWorkbenchWindow window =PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        ISelection selection = window.getActivePage().getSelection();
        
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection strucSelection = (IStructuredSelection) selection;
            Object firstElement = strucSelection.getFirstElement();            
            if (firstElement instanceof IAdaptable) {
                IResource res = ((IAdaptable) firstElement).getAdapter(IResource.class);
                if (null != res) {
                    prj = res.getProject();
                }
            }
        }
        return prj;
    }
    
    /**
     * Checks if the given project is a valid buildable C project
     * @param project to be checked; possibly {@code null} in which
     * case false is returned.
     * @return true if the project exists, is open and buildable
     */
    public static boolean isBuildableCProject(IProject project)
    {
        boolean ret = false;
        try {
            ret = projectExistAndOpen(project)
               && project.hasNature("org.eclipse.cdt.core.cnature")
               && project.getDescription().getBuildSpec().length > 0;
        } catch (CoreException e1) { /* Nothing to do */}
        return ret;
    }
    
    /**
     * Executes the provided Platform command. 
     * @param commandId instructive platform command IDs must be valid commands
     */
    public static void executePlatformCommand(String commandId)
    {
        ICommandService service = PlatformUI.getWorkbench().getService(
                ICommandService.class);
        Command cmd = service.getCommand(commandId);
        try {
            cmd.executeWithChecks(new ExecutionEvent(cmd, Collections.EMPTY_MAP, null, null));
        } catch (ExecutionException | NotDefinedException | NotEnabledException | NotHandledException e) {
            CyConsole.writeErrorLn(e.getLocalizedMessage());
        }
    }
}
