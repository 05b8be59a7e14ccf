package com.caltemex.studio.app;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySharedState;
import com.caltemex.shared.CySystemInfo;
import com.caltemex.shared.CyVersion;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.CyStudioOptions;
import com.caltemex.studio.app.projmgmt.CyProjectCoordinator;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.projmgmt.eclipse.CyEclipseProjectUpdater;
import com.caltemex.studio.app.ui.CyModusShellManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;

/**
 * This stores the general info about the state of the program
 * for easy access.
 */
public final class CyNormalState implements AutoCloseable, IDoubleClickListener {
    ///////////////////////////////////////////////////////////////////////////
    // Data Members
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The relative key to our state
     */
    @CyConst
    private static final String ID = CySharedResources.verbatim(
            "EclipseStarted"
    );

    /**
     * The relative path to the arm tool chain.
     */
    @CyConst
    private static final String ARM_TOOLCHAIN_PATH = CySharedResources.verbatim(
            "${cy_tools_path:CY_TOOL_gcc_BASE}/bin"
    );

    /**
     * The key into the eclipse preferences for the arm tool chain path
     */
    @CyConst
    private static final String ARM_TOOLCHAIN_KEY = CySharedResources.verbatim(
            "toolchain.path.962691777"
    );

    /**
     * The id of the arm tool chain for eclipse settings
     */
    @CyConst
    private static final String ARM_TOOLCHAIN_ID = CySharedResources.verbatim(
            "ilg.gnumcueclipse.managedbuild.cross.arm"
    );

    /**
     * The relative path to the build tools
     */
    @CyConst
    private static final String BUILD_TOOLS_PATH = CySharedResources.verbatim(
            "${cy_tools_path:CY_TOOL_modus-shell_BASE}/bin"
    );

    /**
     * The key in the eclipse preferences for the build tools path
     */
    @CyConst
    private static final String BUILD_TOOLS_KEY = CySharedResources.verbatim(
            "buildTools.path"
    );

    /**
     * The eclipse preference node for the arm build tools.
     */
    @CyConst
    private static final String BUILD_TOOLS_ID = CySharedResources.verbatim(
            "ilg.gnumcueclipse.managedbuild.cross"
    );

    /**
     * The relative path to the openOCD installation
     */
    @CyConst
    private static final String OPEN_OCD_PATH = CySharedResources.verbatim(
            "${cy_tools_path:CY_TOOL_openocd_BASE}/bin"
    );

    /**
     * The corresponding key in eclipse for the open OCD install path
     */
    @CyConst
    private static final String OPEN_OCD_KEY = CySharedResources.verbatim(
            "install.folder"
    );

    /**
     * The corresponding IDE node for the open OCD details.
     */
    @CyConst
    private static final String OPEN_OCD_ID = CySharedResources.verbatim(
            "ilg.gnumcueclipse.debug.gdbjtag.openocd"
    );

    /**
     * Options used to launch this process
     */
    @CyConst
    public final CyStudioOptions Options;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates the state from the given launch options
     */
    private CyNormalState(@NotNull CyStudioOptions options){
        super();
        Options = options;

        final boolean guiThread = PlatformUI.getWorkbench()
                .getDisplay()
                .getThread()
                .getId() ==  Thread.currentThread().getId();
        if(!guiThread){
            PlatformUI.getWorkbench().getDisplay().asyncExec(
                    () -> CySharedState.getInstance().getOrCreate(
                            ID,
                            ()-> {
                                CyAssert.fail(
                                        CySharedResources.verbatim("Creating second normal state")
                                );
                                return null;
                            }
                    )
            );
        }

        checkInstallDirAndToolsPaths();

        new CyProjectCoordinator(
                new CyEclipseProjectUpdater()
        );

        CyWorkspaceTracker.getInstance().projectCoordinatorReady();

        setEclipseGlobalPaths();

        PlatformUI.getWorkbench().getDisplay().asyncExec(
                () -> CyModusShellManager.getInstance().addToWorkspace()
        );
    }

    /**
     * Reports whitespace in the installation path and either validates the
     * CY_TOOLS_PATHS version or, when it is unset, reports a non-default
     * installation location.
     */
    private void checkInstallDirAndToolsPaths(){
        final String installDir = Options.getInstallPath().toString();
        if(installDir.matches(CySharedResources.verbatim(".*\\s+.*"))){
            CyConsole.getInstance().log(
                    ICyLogger.Level.ERROR,
                    CySharedResources.translate(
                            "%1$sThe installation path must not contain whitespace: %2$s%1$s"
                    ),
                    CyEnvironment.NEW_LINE,
                    installDir
            );
        }

        Map<String,String> envVars = new ConcurrentHashMap<>(System.getenv());
        final String cyToolsPaths = envVars.get(CySharedResources.verbatim("CY_TOOLS_PATHS"));
        if (CyStringUtils.isNullOrEmpty(cyToolsPaths)) {
            final Path installPath = Paths.get(installDir);
            final Path expectedPath = getExpectedPath();

            if (!expectedPath.equals(installPath)) {
                CyConsole.getInstance().log(
                        ICyLogger.Level.INFO,
                        CySharedResources.translate(
                                "ModusToolbox is not installed in the default location and the CY_TOOLS_PATHS variable is not set."
                        )
                );
                ICyLogger.getDefaultInstance().log(
                        ICyLogger.Level.INFO,
                        CySharedResources.verbatim(
                                "Actual installation location: "
                        ) + installPath.toString()
                );
                ICyLogger.getDefaultInstance().log(
                        ICyLogger.Level.INFO,
                        CySharedResources.verbatim(
                                "Expected installation location: "
                        ) + expectedPath.toString()
                );
            }
        }
        else {
            validateToolsPathsVersion(cyToolsPaths);
        }
    }

    /**
     * This method compares the version after the last underscore of the
     * CY_TOOLS_PATHS location against the version of the currently running IDE.
     *
     * If the versions differ, a warning is logged to the console. If no valid
     * version can be found, an error is logged to the console.
     *
     * @param toolsPath The path to validate.
     */
    private void validateToolsPathsVersion(final String toolsPath) {
        final int versionTolerance = 0;
        final String invalid = CySharedResources.verbatim("-1");

        final String toolsVerString = toolsPath.lastIndexOf(CyStringUtils.UNDERSCORE) != -1 ?
                toolsPath.substring(toolsPath.lastIndexOf(CyStringUtils.UNDERSCORE) + 1, toolsPath.length()) :
                invalid;

        final CyRsltOrErr<CyVersion> toolsVer = CyVersion.create(toolsVerString);
        final CyVersion eclipseVer = CyStudioAppOptions.getVersion();

        if(toolsVer.isOk()) {
            final String toolsLog = CySharedResources.verbatim(
                    "\tCY_TOOLS_PATHS Version:\t%1$s");
            final String eclipseLog = CySharedResources.verbatim(
                    "\tMTB Eclipse Version:\t%2$s");
            if (Math.abs(eclipseVer.compareTo(toolsVer.getValue())) > versionTolerance) {
                CyConsole.getInstance().log(
                        ICyLogger.Level.WARNING,
                        CyStringUtils.joinWithNewLine(
                                CySharedResources.translate(
                                        "CY_TOOLS_PATHS and MTB Eclipse IDE versions are out of sync:"),
                                toolsLog, eclipseLog),
                        toolsVer.getValue().toString(), eclipseVer.toString());
            } else {
                ICyLogger.getDefaultInstance().log(
                        ICyLogger.Level.INFO,
                        CyStringUtils.joinWithNewLine(
                                CySharedResources.verbatim(
                                        "CY_TOOLS_PATHS and MTB Eclipse IDE versions validated. Version numbers match:"),
                                toolsLog, eclipseLog),
                        toolsVer.getValue().toString(), eclipseVer.toString());
            }
        } else {
            CyConsole.getInstance().log(
                ICyLogger.Level.ERROR,
                CyStringUtils.joinWithNewLine(
                        CySharedResources.translate("CY_TOOLS_PATHS version was invalid or could not be located:"),
                        CySharedResources.verbatim("\tStatus:\t%1$s")
                ),
                    toolsVer.getError()
            );
        }
    }

    /**
     * Returns the expected installation path for MTB.  There are separate
     * paths for mac and the rest of the platforms.
     * @return the expected installation path for MTB.
     */
    private Path getExpectedPath() {
        final Path expectedPath;
        if(CySystemInfo.getInstance().isMac()) {
            expectedPath = Paths.get(CySharedResources.verbatim("/Applications/ModusToolbox"));
        } else {
            final String userHome =
                    System.getProperty(CySharedResources.verbatim("user.home"));

            final Path userHomePath = Paths.get(userHome);
            expectedPath = userHomePath.resolve(CySharedResources.verbatim("ModusToolbox"));
        }
        return expectedPath;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Public Instance Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Gets the instance of this class that is currently in place.
     * @return the instance of this class for the application or
     * {@code null} if there is no instance.
     */
    public static CyNormalState getInstance(){
        return (CyNormalState)CySharedState.getInstance().get(ID);
    }

    /**
     * Creates the instance of this class if it has not already been created
     */
    public static void create(@NotNull CyStudioOptions options){
        CySharedState.getInstance().getOrCreate(
                ID,
                ()-> new CyNormalState(options)
        );
    }

    /**
     * Closes this instance
     */
    @Override
    public void close() {
        //Nothing to do at the moment.
    }

    @Override
    public void doubleClick(DoubleClickEvent event) {
        CyConsole.getInstance().log(
                ICyLogger.Level.INFO,
                CySharedResources.verbatim("In the double-click handler")
        );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Instance Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Sets various paths in the eclipse global configuration so that
     * it does not have to be set for each separate program.
     */
    private static void setEclipseGlobalPaths() {
        setEclipseGlobalPathHelper(
                ARM_TOOLCHAIN_ID,
                ARM_TOOLCHAIN_KEY,
                ARM_TOOLCHAIN_PATH
        );

        setEclipseGlobalPathHelper(
                BUILD_TOOLS_ID,
                BUILD_TOOLS_KEY,
                BUILD_TOOLS_PATH
        );

        setEclipseGlobalPathHelper(
                OPEN_OCD_ID,
                OPEN_OCD_KEY,
                OPEN_OCD_PATH
        );
    }

    /**
     * Sets the preference node with the key and value in the global scope
     * if the values are different.
     * @param id the id of the node to set
     * @param key the key of the value to set
     * @param value the value to set the key to
     */
    private static void setEclipseGlobalPathHelper(
            final String id,
            final String key,
            final String value
    ) {
        final IEclipsePreferences preferences = ConfigurationScope.INSTANCE.getNode(id);
        final String current = preferences.get(key, CyStringUtils.EMPTY);
        if(!current.equals(value)){
            preferences.put(key, value);
            try {
                preferences.flush();
            } catch (final BackingStoreException e) {
                CyConsole.getInstance().log(
                        ICyLogger.Level.WARNING,
                        CySharedResources.translate("Unable to write eclipse settings: "),
                        e.getLocalizedMessage()
                );
            }
        }
    }
}
