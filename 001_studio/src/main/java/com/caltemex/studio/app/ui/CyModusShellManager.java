/*
 * Keeps a terminal tab running a shell in the directory of the workspace's current project.
 * addToWorkspace registers the instance with the workspace tracker, the active workbench page, the
 * terminal service and the autoswitch command state. Each of these callbacks ends in updateShell,
 * either directly or through updateShellIfVisible, and updateShell builds the launch properties
 * and asks the terminal service to open a console. When the terminals view is hidden, the update
 * is deferred by setting mSwitchTerminalOnFocus and is replayed by partActivated once the view is
 * activated. The shell path comes from a preference or a per-platform search and must be an
 * existing executable file before any launch.
 */
package com.caltemex.studio.app.ui;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyPlatformInfo;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySharedState;
import com.caltemex.shared.CySystemInfo;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.events.CyProcess;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.hooks.CyModusShellAutoswitchCommand;
import com.caltemex.studio.app.hooks.CyStudioPlugin;
import com.caltemex.studio.app.projmgmt.CyMakeRunner;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.commands.IStateListener;
import org.eclipse.core.commands.State;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.tm.terminal.view.core.TerminalServiceFactory;
import org.eclipse.tm.terminal.view.core.interfaces.ITerminalService;
import org.eclipse.tm.terminal.view.core.interfaces.ITerminalTabListener;
import org.eclipse.tm.terminal.view.core.interfaces.constants.ITerminalsConnectorConstants;
import org.eclipse.tm.terminal.view.ui.interfaces.ITerminalsView;
import org.eclipse.tm.terminal.view.ui.manager.ConsoleManager;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Manages the ModusShell terminal for the currently-selected project.
 * <p>
 * The shell is opened in the TM Terminal view with the project location as its working directory.
 * The shell executable and its arguments come from the ModusToolbox preferences; when no shell is
 * configured, a platform default is used.
 * <p>
 * The class listens for project selection as well as the autoswitch command state, so the shell
 * can be automatically switched to the selected project when the terminal view is visible.
 * <p>
 * It also handles the case where the terminal of the current project is closed.
 */
public final class CyModusShellManager implements IStateListener, CyWorkspaceTracker.ICyClient, IPartListener,
                                                     ITerminalTabListener {

    /**
     * With these arguments a POSIX shell starts as an interactive login shell; getShellArgs reads
     * the preference and uses whatever string it holds.
     */
    @CyConst
    public static final String DEFAULT_SHELL_ARGS = CySharedResources.verbatim("--login -i");

    /**
     * Selects the TM Terminal process connector, so the console runs a local process given by the
     * path, arguments and working directory properties.
     */
    @CyConst
    private static final String PROCESS_CONNECTOR_DELEGATE_ID =
            CySharedResources.verbatim("org.eclipse.tm.terminal.connector.process.launcher.process");


    /**
     * Set by addToWorkspace so that a second registration fails the assertion instead of adding
     * every listener twice.
     */
    private boolean mListening;

    /**
     * True while a shell update is pending until the terminals view is activated;
     * updateShellIfVisible sets it, and partDeactivated clears it when the view loses activation.
     */
    private boolean mSwitchTerminalOnFocus = true;
    /**
     * True until updateShell first sees a current project; until then any project selection opens
     * a shell even with autoswitch off or the view hidden.
     */
    private boolean mSwitchTerminalOnProjectSelect = true;
    /**
     * Cached autoswitch command state, seeded in addToWorkspace and kept current through
     * handleStateChange.
     */
    private boolean mAutoswitchEnabled = true;

    @CyConst
    private static final String ID = CySharedResources.verbatim("CyModusShellManager");

    private CyModusShellManager() {}

    public static CyModusShellManager getInstance() {
        // One instance per shared-state key ID; the constructor reference runs only when no
        // instance is stored yet.
        return (CyModusShellManager) CySharedState.getInstance().getOrCreate(ID, CyModusShellManager::new);
    }

    /**
     * Must run once, with an active workbench window and page, because the page is dereferenced
     * without a null check.
     */
    public void addToWorkspace() {
        CyAssert.check(!mListening, CySharedResources.verbatim("CyModusShellManager added to workspace twice"));
        mListening = true;

        CyWorkspaceTracker.getInstance().addClient(this);
        // Only the page active at registration time is watched; activations in other windows or
        // pages never reach partActivated.
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().addPartListener(this);

        ITerminalService terminalService = TerminalServiceFactory.getService();
        // Without the service the method still continues, but terminalTabDisposed is never called,
        // so closed tabs are not reopened.
        if (terminalService != null) {
            terminalService.addTerminalTabListener(this);
        } else {
            CyConsole.writeError(CySharedResources.translate("Could not create terminal service. Ensure the "
                                                                                  + "TM Terminal plugin is installed correctly."));
        }


        CyModusShellAutoswitchCommand.getAutoswitchCommandState().addListener(this);
        // Read after subscribing, then updateShell opens a shell for a project that was already
        // selected before registration.
        mAutoswitchEnabled = CyModusShellAutoswitchCommand.isAutoswitchEnabled();
        updateShell();
    }

    /**
     * A non-empty preference replaces the platform default; either result must be an existing
     * executable file, otherwise an error goes to the console and null is returned, e.g. a
     * preference of /bin/zsh on a system without it yields "not a file" and null.
     */
    private String getShellExecutable() {
        String shell = null;
        String userShell = CyStudioPlugin.getInstance().getPreferenceStore().getString(CyStudioPlugin.PREFERENCE_ID_SHELL);
        if (!CyStringUtils.isNullOrEmpty(userShell)) {
            shell = userShell;
        } else {
            shell = getDefaultShellExecutable();
        }

        if (shell == null) {
            CyConsole.writeErrorLn(CySharedResources.translate("Could not find a shell; please specify manually "
                                                                                    + "in ModusToolbox preferences."));
        } else {
            File shellFile = new File(shell);
            if (!shellFile.isFile()) {
                CyConsole.writeErrorLn(CySharedResources.translate("Shell '%1$s' is not a file."), shell);
                shell = null;
            } else if (!shellFile.canExecute()) {
                CyConsole.writeError(CySharedResources.translate("Shell '%1$s' is not executable."), shell);
                shell = null;
            }
        }

        return shell;
    }

    /**
     * On Windows the result is bash.exe in the directory from CyMakeRunner, or null when that
     * directory is unknown; every other OS is treated as POSIX, trying $SHELL first and then a
     * PATH search.
     */
    private String getDefaultShellExecutable() {
        CyPlatformInfo.CyOS os = CyPlatformInfo.getPlatformInfo().OS;
        String shell;
        if (os == CyPlatformInfo.CyOS.WINDOWS) {
            Path shellDir = CyMakeRunner.getModusShellBinDir();
            shell = shellDir != null ? shellDir.resolve(CySharedResources.verbatim("bash.exe")).toString()
                                         : null;
        } else {
            if (!((os == CyPlatformInfo.CyOS.LINUX) || (os == CyPlatformInfo.CyOS.MACOS))) {
                CyConsole.writeWarningLn(CySharedResources.translate("Unrecognized operating system; "
                                                                                     + "assuming POSIX compatibility."));
            }
            String loginShell = System.getenv(CySharedResources.verbatim("SHELL"));
            // Only existence is tested here; executability is checked afterwards by
            // getShellExecutable.
            if ((loginShell != null) && new File(loginShell).isFile()) {
                shell = loginShell;
            } else {
                shell = queryPathForShell();
            }
        }
        return shell;
    }

    /**
     * Searches every PATH entry for bash before trying sh, and keeps the first hit. With
     * PATH=/usr/local/bin:/bin, sh in /usr/local/bin and bash in /bin, the result is /bin/bash
     * because bash is searched first. Returns null when PATH is unset or neither name is found.
     */
    private String queryPathForShell() {
        String shell = null;

        String[] defaultShells = {
                CySharedResources.verbatim("bash"),
                CySharedResources.verbatim("sh")
        };


        String path = System.getenv(CySharedResources.verbatim("PATH"));
        if (path != null) {
            for (String name : defaultShells) {
                // Splitting on the colon assumes a POSIX-style PATH, which is the only case that
                // reaches this method.
                for (String elem : path.split(CySharedResources.verbatim(":"))) {
                    String transformedElem = org.eclipse.core.runtime.Path.forPosix(elem).append(name).toOSString();
                    // The loops never break; the null check makes later matches leave the first
                    // one untouched.
                    if ((shell == null) && new File(transformedElem).isFile()) {
                        shell = transformedElem;
                    }
                }
            }
        }

        return shell;
    }

    private String getShellArgs() {
        // The whole string is handed to the process connector as one argument value; an unset
        // preference gives the store's empty default.
        return CyStudioPlugin.getInstance().getPreferenceStore().getString(CyStudioPlugin.PREFERENCE_ID_SHELL_ARGS);
    }

    /**
     * Opens a console for the current project when a usable shell exists and the version check
     * does not veto it; with no project it does nothing.
     */
    private void updateShell() {
        IProject project = CyWorkspaceTracker.getInstance().getCurrentProject();
        if (project != null) {
            // Cleared before the shell and version checks, so a failed launch still ends the
            // unconditional first-selection behaviour.
            mSwitchTerminalOnProjectSelect = false;
            String shellExecutable = getShellExecutable();
            if ((!isWindowsEleven(project)) && (shellExecutable != null)) {
                IPath directory = project.getLocation();
                String appName = CyWorkspaceTracker.getInstance().getCurrentApplicationName();

                ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<>();
                properties.put(ITerminalsConnectorConstants.PROP_TITLE, String.format(CySharedResources.translate("%1$s ModusShell"), appName));
                properties.put(ITerminalsConnectorConstants.PROP_DELEGATE_ID, PROCESS_CONNECTOR_DELEGATE_ID);
                // The project location stored as tab data is what terminalTabDisposed compares
                // with to recognise the current project's tab.
                properties.put(ITerminalsConnectorConstants.PROP_DATA, directory);
                properties.put(ITerminalsConnectorConstants.PROP_PROCESS_PATH, shellExecutable);
                properties.put(ITerminalsConnectorConstants.PROP_PROCESS_ARGS, getShellArgs());
                properties.put(ITerminalsConnectorConstants.PROP_PROCESS_WORKING_DIR, directory.toString());
                // Only Windows launches get this extra environment entry; on other platforms the
                // environment property is left unset.
                if (CyPlatformInfo.getPlatformInfo().OS == CyPlatformInfo.CyOS.WINDOWS) {

                    properties.put(ITerminalsConnectorConstants.PROP_PROCESS_ENVIRONMENT,
                            new String[]{CySharedResources.verbatim("CHERE_INVOKING=1")});
                }

                ITerminalService terminalSrv = TerminalServiceFactory.getService();
                // With no terminal service the properties are discarded and nothing opens.
                if (terminalSrv != null) {
                    TerminalServiceFactory.getService().openConsole(properties, null);
                }

            }
        }
    }

    /**
     * Off Windows this returns false at once. On Windows it runs "cmd /c ver" in the project
     * directory and blocks until that command ends. It returns true when the output contains the
     * matched version text, and also when running the command fails, so either case stops
     * updateShell from opening a console.
     */
    private boolean isWindowsEleven(IProject currProj) {
        boolean isWinEleven = false;

        if (CySystemInfo.getInstance().isWindows()) {

            // Environment built by CyMakeRunner from an empty list, so the child process gets the
            // path setup it adds.
            final String[] newEnv = CyMakeRunner.updateEnvWithPath(new ArrayList<>(), false);

            final String[] cmdArgs = {
                    CySharedResources.verbatim("cmd"),
                    CySharedResources.verbatim("/c"),
                    CySharedResources.verbatim("ver")
            };

            final CyProcess proc = new CyProcess(cmdArgs, newEnv, currProj.getLocation().toFile());

            String osStdOut = CyStringUtils.EMPTY;
            try {
                proc.run();
                proc.waitFor();

                osStdOut = proc.getStdOut().trim();

                //If we're on Windows 11, then we should skip opening the console when switching projects.
                if (osStdOut.contains(CySharedResources.verbatim("10.0.22"))) {
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.WARNING,
                             CySharedResources.translate("Skipped opening Modus-Shell for %1$s due to OS: %2$s."),
                             currProj.getName(), osStdOut);
                    isWinEleven = true;
                }
            } catch (IOException | InterruptedException e) {
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.WARNING,
                         CySharedResources.translate("Skipped opening Modus-Shell for %1$s due to error: %2$s."),
                         currProj.getName(), e);
                isWinEleven = true;
            }
        }

        return isWinEleven;
    }

    /**
     * Opens the shell now only when there is an active page whose terminals view is visible;
     * otherwise it marks the update pending for partActivated.
     */
    private void updateShellIfVisible() {
        IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = activeWorkbenchWindow != null ? activeWorkbenchWindow.getActivePage() : null;
        ITerminalsView view = ConsoleManager.getInstance().findConsoleView(null, null);

        if ((page == null) || (view == null) || !page.isPartVisible(view)) {
            mSwitchTerminalOnFocus = true;
            return;
        }
        updateShell();
    }

    /**
     * Only a change from disabled to enabled triggers an update; disabling, or reporting the same
     * value again, changes the flag alone.
     */
    private void setAutoswitchEnabled(boolean enabled) {
        boolean oldValue = mAutoswitchEnabled;
        mAutoswitchEnabled = enabled;

        if (mAutoswitchEnabled && !oldValue) {
            updateShellIfVisible();
        }
    }

    @Override
    public void handleStateChange(State state, Object oldValue) {
        // Ignores the supplied state and re-reads the command's current value, so the cached flag
        // always follows the command.
        setAutoswitchEnabled(CyModusShellAutoswitchCommand.isAutoswitchEnabled());
    }

    @Override
    public void onChanges(Set<CyWorkspaceTracker.CyChange> change) {
        // Other change kinds are ignored; after the first shell, a selection reopens it only with
        // autoswitch on, and only immediately when the view is visible.
        if (change.contains(CyWorkspaceTracker.CyChange.DIFFERENT_PROJECT_SELECTED)) {
            if (mSwitchTerminalOnProjectSelect) {
                updateShell();
            } else if (mAutoswitchEnabled) {
                updateShellIfVisible();
            }
        }
    }

    @Override
    public String getId() {
        // Same key as the shared-state singleton, used to identify this client to the workspace
        // tracker.
        return ID;
    }

    // region IPartListener Support

    @Override
    public void partActivated(IWorkbenchPart part) {
        // The flag is not cleared here, so every activation of the terminals view opens a shell
        // until the view is deactivated; it starts true, so the first activation always does.
        if (mSwitchTerminalOnFocus) {
            if ((part == ConsoleManager.getInstance().findConsoleView(null, null))) {
                updateShell();
            }
        }
    }

    @Override
    public void partBroughtToTop(IWorkbenchPart part) {
        // ignored
    }

    @Override
    public void partClosed(IWorkbenchPart part) {
        // ignored
    }

    @Override
    public void partDeactivated(IWorkbenchPart part) {
        // Drops a pending update once the terminals view loses activation, so later activations
        // stop opening shells.
        if (part == ConsoleManager.getInstance().findConsoleView(null, null)) {
            mSwitchTerminalOnFocus = false;
        }
    }

    @Override
    public void partOpened(IWorkbenchPart part) {
        // ignored
    }
    // endregion


    // region ITerminalTabListener

    @Override
    public void terminalTabDisposed(Object source, Object data) {
        // The tab data is the IPath stored as PROP_DATA in updateShell, so equality identifies the
        // current project's tab.
        IProject project = CyWorkspaceTracker.getInstance().getCurrentProject();

        //Handle the case where the terminal of the current project has been closed.
        if ((project != null) && (project.getLocation().equals(data))) {
            // With autoswitch off, a closed tab stays closed until the next trigger.
            if (mAutoswitchEnabled) {
                updateShellIfVisible();
            }
        }
    }
    // endregion
}
