package com.caltemex.studio.app;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyUtilityCtorException;

/**
 * Identifiers of this plug-in's contributions (declared with the same values in its
 * {@code plugin.xml}) and of the contributions of other products that the plug-in refers to.
 */
public final class CyStudioEclipseIds {

    /** Symbolic name of this plug-in's bundle. */
    @CyConst
    public static final String CYSTUDIO_PLUGIN_ID =
        CySharedResources.verbatim("com.caltemex.studio.app");

    /** Configuration-scope preference node holding the plug-in's install-wide settings (e.g. eulaAgreed). */
    @CyConst
    public static final String MODUS_CONFIG_QUALIFIER =
        CySharedResources.verbatim("com.caltemex.studio.app");

    /** The ModusToolbox perspective. */
    @CyConst
    public static final String MODUS_PERSPECTIVE =
        CySharedResources.verbatim("com.caltemex.studio.app.perspective");

    /** The Quick Panel view; equals {@code CyQuickPanel.getId()}. */
    @CyConst
    public static final String MODUSVIEW_QUICKPANEL =
        CySharedResources.verbatim("com.caltemex.studio.app.views.quickpanel.CyQuickPanel");

    /**
     * The view placed beside the Quick Panel in the perspective. No quick-links view of our own
     * exists, so this is the platform's Tasks view (org.eclipse.ui.ide), which is always installed.
     */
    @CyConst
    public static final String MODUSVIEW_QUICKLINKS =
        CySharedResources.verbatim("org.eclipse.ui.views.TaskList");

    /** The New Application command. */
    @CyConst
    public static final String MODUS_NEW_PROJECT_WIZARD_COMMAND =
        CySharedResources.verbatim("com.caltemex.studio.app.commands.CyNewProjectCommand");

    /** The command that launches a configurator. */
    @CyConst
    public static final String ECLIPSE_LAUNCH_CONFIG_CMD =
        CySharedResources.verbatim("com.caltemex.studio.app.commands.CyConfigLaunch");

    /** Parameter of {@link #ECLIPSE_LAUNCH_CONFIG_CMD} naming the configurator to launch. */
    @CyConst
    public static final String CONFIGURATOR_ID =
        CySharedResources.verbatim("configuratorId");

    /** The platform's Project Explorer view. */
    @CyConst
    public static final String ECLIPSE_PROJECT_EXPLORER =
        CySharedResources.verbatim("org.eclipse.ui.navigator.ProjectExplorer");

    /** CDT's C/C++ Projects view. */
    @CyConst
    public static final String CDT_CVIEW =
        CySharedResources.verbatim("org.eclipse.cdt.ui.CView");

    /** The TM Terminal view bundle. */
    @CyConst
    public static final String TMTERMINAL_UI_BUNDLE =
        CySharedResources.verbatim("org.eclipse.tm.terminal.view.ui");

    /** The TM Terminal view. */
    @CyConst
    public static final String TMTERMINAL_VIEW =
        CySharedResources.verbatim("org.eclipse.tm.terminal.view.ui.TerminalsView");

    /** The GNU MCU Eclipse debugging (gdbjtag) bundle. */
    @CyConst
    public static final String GNUMCUECLIPSE_GDBJTAG_BUNDLE =
        CySharedResources.verbatim("ilg.gnumcueclipse.debug.gdbjtag");

    /** The GNU MCU Eclipse peripherals view. */
    @CyConst
    public static final String GNUMCUECLIPSE_PERIPHERALSVIEW =
        CySharedResources.verbatim("ilg.gnumcueclipse.debug.gdbjtag.views.peripherals");

    /** The managed-build project type (GNU ARM cross ELF executable) of the projects we create. */
    @CyConst
    public static final String CYSTUDIO_ELF_TARGET_PROJECT_TYPE =
        CySharedResources.verbatim("ilg.gnuarmeclipse.managedbuild.cross.target.elf");

    /** The platform's launch group configuration type. */
    @CyConst
    public static final String LAUNCH_TYPE_ID_GROUP =
        CySharedResources.verbatim("org.eclipse.debug.core.groups.GroupLaunchConfigurationType");

    /** CDT's former launch group configuration type. */
    @CyConst
    public static final String LAUNCH_TYPE_ID_GROUP_OLD =
        CySharedResources.verbatim("org.eclipse.cdt.launch.launchGroup");

    /** The external tools program launch configuration type. */
    @CyConst
    public static final String LAUNCH_TYPE_ID_EXTTOOL =
        CySharedResources.verbatim("org.eclipse.ui.externaltools.ProgramLaunchConfigurationType");

    /** Prevent instantiation. */
    private CyStudioEclipseIds() {
        throw new CyUtilityCtorException();
    }
}
