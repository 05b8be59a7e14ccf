/*
 * Static helpers that let quick panel links find and start launch configurations for a project.
 * getLaunchesForProject is the main path. It removes duplicate configurations, skips temporary and
 * hidden ones, and first checks owner attributes through owns. Only when a launch has no owner
 * attributes does it fall back to the launch's mapped resources; for a launch group, these are
 * gathered from its children, which are looked up by name. createLinkWithClickHandler builds a
 * link that, when clicked, either builds the project or asks to save resources, and then launches.
 * Nothing is shared between calls except the image path constants.
 */
package com.caltemex.studio.app.views.quickpanel;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.shared.utils.CyUtilityCtorException;
import com.caltemex.studio.app.CyStudioEclipseIds;
import com.caltemex.studio.app.buildutils.CyApplicationBuilder;
import com.caltemex.studio.app.projmgmt.CyMtbLaunchRunner;
import com.caltemex.studio.app.projmgmt.CyProjectCoordinator;
import com.caltemex.studio.app.projmgmt.CyProjectUtils;
import com.caltemex.studio.app.views.CyHyperlinkView;
import com.caltemex.studio.app.views.CyLinkFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.launchConfigurations.SaveScopeResourcesHandler;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;

final class CyLinkFactoryLaunchUtils
{
    /**
     * UNKNOWN means the owner attributes gave no answer, either because none are present or
     * because reading them failed. The caller then falls back to resource mapping.
     */
    enum TriState { FALSE, TRUE, UNKNOWN};

    @CyConst
    public static final String IMG_DEBUG = CySharedResources.verbatim("debug_exc.png");
    @CyConst
    public static final String IMG_RUN = CySharedResources.verbatim("run_exc.png");
    @CyConst
    public static final String IMG_GROUP = CySharedResources.verbatim("lgroup_obj.png");
    @CyConst
    public static final String IMG_GROUP_OLD = CySharedResources.verbatim("exec_obj.gif");
    @CyConst
    public static final String IMG_EXTTOOL = CySharedResources.verbatim("external_tools.png");

    /** Actual utility ctor. */
    private CyLinkFactoryLaunchUtils() throws CyUtilityCtorException
    {
        // The constructor always throws, so the class is only used through its static members.
        throw new CyUtilityCtorException();
    }

    /**
     * Checks if a given launch is a group launch
     *
     * @param launch The launch
     * @return true if group dialog type, false otherwise
     */
    public static boolean isGroupLaunch(final ILaunchConfiguration launch)
    {
        boolean ret;
        try
        {
            final String typeId = launch.getType().getIdentifier();
            // Calling equals on the constant means a null type id gives false. A CoreException
            // while reading the type also gives false.
            ret = CyStudioEclipseIds.LAUNCH_TYPE_ID_GROUP.equals(typeId);
        }
        catch (final CoreException e)
        {
            ret = false;
        }
        return ret;
    }

    public static boolean isOldGroupLaunch(final ILaunchConfiguration launch)
    {
        boolean ret;
        try
        {
            final String typeId = launch.getType().getIdentifier();
            // Same check as isGroupLaunch, but against the older group type id. getMappedResources
            // treats both kinds as groups.
            ret = CyStudioEclipseIds.LAUNCH_TYPE_ID_GROUP_OLD.equals(typeId);
        }
        catch (final CoreException e)
        {
            ret = false;
        }
        return ret;
    }

    /**
     * Checks if a given launch is an External Tool
     *
     * @param launch The launch to check
     * @return true if external tool, false otherwise
     */
    public static boolean isExternalTool(final ILaunchConfiguration launch)
    {
        boolean ret;
        try
        {
            ret = CyStudioEclipseIds.LAUNCH_TYPE_ID_EXTTOOL.equals(launch.getType().getIdentifier());
        }
        catch (final CoreException e)
        {
            ret = false;
        }
        return ret;
    }

    /**
     * Check if launch configuration has overridden launch mode
     *
     * @param launch The launch to check
     * @return The launch mode string, null of not defined
     */
    public static String getOverridenLaunchMode(final ILaunchConfiguration launch)
    {
        String launchMode;
        try
        {
            // The default is null, so a missing attribute and a read failure both read as "no
            // override".
            launchMode = launch.getAttribute(CySharedResources.verbatim("com.caltemex.studio.launch.mode"), (String) null);
        }
        catch (final CoreException e)
        {
            launchMode = null;
        }

        return launchMode;
    }

    /**
     * Returns whether a build step should happen before the configuration is launched.
     *
     * @param launch The launch config to check
     * @return True if the build option is true, false otherwise
     */
    public static boolean getLaunchBuildOption(final ILaunchConfiguration launch)
    {
        Boolean build;
        try
        {
            // If the attribute is missing or cannot be read, the result is false, so no build step
            // happens.
            build = launch.getAttribute(CySharedResources.verbatim("com.caltemex.studio.launch.build"), false);
        }
        catch (final CoreException e)
        {
            build = false;
        }
        return build;
    }
    /**
     * Checks if a given launch supports a specific mode
     *
     * @param launch The launch
     * @param mode   The mode (debug, run), etc
     * @return true if supported, false otherwise
     */
    public static boolean supportsMode(final ILaunchConfiguration launch, final String mode)
    {
        boolean support;
        try
        {
            final String launchMode = getOverridenLaunchMode(launch);
            // An override replaces the type's own mode check and must match exactly. For example,
            // an override of "run" makes supportsMode(launch, "debug") false even if the launch
            // type supports debug.
            if (launchMode == null)
                support = launch.supportsMode(mode);
            else
                support = launchMode.equals(mode);
        }
        catch (final CoreException e)
        {
            support = false;
        }

        return support;
    }

    public static List<ILaunchConfiguration> getLaunchesForProject(final @NotNull IProject prj)
    {
        // Project settings are synced before any launch is checked, ahead of owns reading the
        // project id setting.
        CyProjectUtils.syncProjectSettings(prj);
        final List<ILaunchConfiguration> validLaunches = new ArrayList<>();
        try
        {
            // Iterate through all launch configurations to determine if it will be able to launch project
            final ILaunchConfiguration[] launches = CyLinkFactoryLaunchUtils.filterDuplicateLaunches();

            for (final ILaunchConfiguration launch : launches)
            {
                // ignore temporary launches
                if (launch.getName().startsWith(CySharedResources.verbatim("-"))
                    // ignore launches marked with hidden attribute
                        || launch.getAttribute(CySharedResources.verbatim("com.caltemex.studio.launch.hide"), false))
                    continue;
                // Owner attributes take precedence. A launch that names other owners is excluded
                // even if its mapped resources include this project.
                final TriState projectIsOwner = CyLinkFactoryLaunchUtils.owns(prj, launch);
                if (projectIsOwner == TriState.TRUE)
                {
                    validLaunches.add(launch);
                }
                else if (projectIsOwner == TriState.UNKNOWN)
                {
                    // Reached only when no non-empty owner value exists. Here membership depends
                    // on the mapped resources naming the project itself.
                    IResource[] mappedResources = CyLinkFactoryLaunchUtils.getMappedResources(launch, launches);
                    
                    if (CyLinkFactoryLaunchUtils.isMappedForProject(mappedResources, prj))
                    {
                        validLaunches.add(launch);
                    }
                }
                else if (projectIsOwner != TriState.FALSE)
                {
                    // Logs any TriState value other than the three handled above.
                    ICyLogger.getDefaultInstance()
                            .log(ICyLogger.Level.ERROR, CySharedResources.verbatim("Unknown state for triState: "),
                                    projectIsOwner.toString());
                }
                /* otherwise, project is not owner so skip it */
            }
        }
        catch (final CoreException e)
        {
            // A CoreException ends the scan. The launches collected before it are still returned.
            CyConsole.writeErrorLn(e.getLocalizedMessage());
        }

        return validLaunches;
    }

    private static TriState owns(final IProject prj, final ILaunchConfiguration launch)
    {
        TriState rv = TriState.UNKNOWN;
        try
        {
            // Matches the owner key alone or followed by a dot and digits. For example, "...owner"
            // and "...owner.2" both count, but "...owner.x" does not.
            Collection<String> owners = CyLinkFactoryLaunchUtils.getAttributes(launch, CySharedResources.verbatim("com\\.cypress\\.studio\\.launch\\.owner(\\.\\d+)?"));
            // With owners ["A", "B"], project id "B" gives TRUE and "C" gives FALSE. Empty owner
            // values are already dropped by getAttributes, so they count as absent.
            if (!owners.isEmpty())
            {
                String projectId = CyProjectUtils.getProjectSetting(prj, CyProjectUtils.PROJECT_ID);
                if (owners.contains(projectId))
                    rv = TriState.TRUE;
                else
                    rv = TriState.FALSE;
            }
        }
        catch (CoreException e)
        {
            // After the error is logged, rv stays UNKNOWN, so the caller falls back to resource
            // mapping instead of excluding the launch.
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
                    CySharedResources.verbatim("Core exception getting launch attributes."));
        }
        return rv;
    }

    /**
     * Returns all launch configurations with duplicates (same name and location) removed.
     */
    private static ILaunchConfiguration[] filterDuplicateLaunches()
    {
        final ILaunchManager launchMgr = DebugPlugin.getDefault().getLaunchManager();
        final ArrayList<ILaunchConfiguration> launchesProcessed = new ArrayList<>();
        // With no launch manager, or if reading the configurations fails, the result is an empty
        // array.
        if (launchMgr != null)
        {
            try
            {
                final ILaunchConfiguration[] allLaunches = launchMgr.getLaunchConfigurations();
                // Each launch is compared with every kept launch, so the first occurrence in the
                // manager's order wins and the later copies are dropped.
                for (final ILaunchConfiguration launch : allLaunches)
                {
                    boolean found = false;
                    for (final ILaunchConfiguration testLaunch : launchesProcessed)
                    {
                        if (isSameConfiguration(launch, testLaunch))
                            found = true;
                    }
                    if (!found)
                        launchesProcessed.add(launch);
                }
            }
            catch (final CoreException e)
            {
                CyConsole.writeErrorLn(e.getLocalizedMessage());
            }
        }
        return launchesProcessed.toArray(new ILaunchConfiguration[launchesProcessed.size()]);
    }

    private static boolean isSameConfiguration(final ILaunchConfiguration left, final ILaunchConfiguration right)
    {
        boolean rv = false;
        if (left.getName().contentEquals(right.getName()))
        {
            final IPath lpath = CyLinkFactoryLaunchUtils.getLaunchLocation(left);
            final IPath rpath = CyLinkFactoryLaunchUtils.getLaunchLocation(right);
            // Two launches with the same name are the same if their file locations are equal or if
            // both have no location. If only one has a location, they differ.
            if ((lpath != null) && (rpath != null))
                rv = lpath.equals(rpath);
            else if ((lpath == null) && (rpath == null))
                rv = true;
        }
        return rv;
    }

    private static IPath getLaunchLocation(final ILaunchConfiguration launchConfig)
    {
        // A null file gives a null location, which isSameConfiguration treats as its own case.
        return launchConfig.getFile() == null ? null : launchConfig.getFile().getLocation();
    }

    private static IResource[] getMappedResources(final ILaunchConfiguration launch, final ILaunchConfiguration[] launches)
    {
        IResource[] mappedResources = null;
        try
        {
            // A non-null mapping is returned as is. Only a null mapping on a group launch triggers
            // the search through the group's children.
            mappedResources = launch.getMappedResources();

            if (mappedResources == null)
            {
                // handle launch group dialogs / double check old style launch groups
                if (isGroupLaunch(launch) || isOldGroupLaunch(launch))
                {
                    final Collection<String> children = getChildrenLaunches(launch);
                    final Set<IResource> tmpResources = new HashSet<>();
                    final Map<String, ILaunchConfiguration> nameToLaunchMap = getNameToLaunchMap(launches);
                    for (final String childName : children)
                    {
                        // A child name that matches no configuration in the given array is
                        // skipped, as is a child whose own mapping is null.
                        final ILaunchConfiguration child = nameToLaunchMap.get(childName);
                        if (child != null)
                        {
                            // Children are not expanded further. A child that is itself a group
                            // adds only its own mapped resources.
                            final IResource[] childResources = child.getMappedResources();
                            if (childResources != null)
                            {
                                // The set removes resources shared by several children. The
                                // resulting array therefore has no set order.
                                tmpResources.addAll(Arrays.asList(childResources));
                            }
                        }
                    }

                    mappedResources = tmpResources.toArray(new IResource[tmpResources.size()]);
                }
            }
        }
        catch (final CoreException e)
        {
            // On failure the method returns null, or the launch's own mapping if it was read
            // before the failure. isMappedForProject treats null as "not mapped".
            CyConsole.writeErrorLn(e.getLocalizedMessage());
        }
        return mappedResources;
    }

    private static Collection<String> getChildrenLaunches(final ILaunchConfiguration launch) throws CoreException
    {
        Collection<String> children;
        // New-style groups store child names under the debug core key pattern, and old-style
        // groups under the CDT key pattern. Both patterns are anchored, and the index digits may
        // be empty.
        if (isGroupLaunch(launch))
            children = getAttributes(launch, CySharedResources.verbatim("^org\\.eclipse\\.debug\\.core\\.launchGroup\\.[0-9]*\\.name$"));
        else
            children = getAttributes(launch, CySharedResources.verbatim("^org\\.eclipse\\.cdt\\.launch\\.launchGroup\\.[0-9]*\\.name$"));
        return children;
    }

    private static boolean isMappedForProject(IResource[] mappedResources, final @NotNull IProject prj)
    {
        boolean valid = false;
        if (mappedResources != null)
        {
            for (IResource res : mappedResources)
            {
                // Only IProject entries are compared. A file or folder inside the project does not
                // make the launch match.
                if (res instanceof IProject)
                {
                    if (prj.equals(res))
                    {
                        valid = true;
                        break;
                    }
                }
            }
        }
        return valid;
    }

    private static Collection<String> getAttributes(final ILaunchConfiguration launch, final String regex) throws CoreException
    {
        final Collection<String> attribs = new ArrayList<>();
        for (final Map.Entry<String, Object> entry : launch.getAttributes().entrySet())
        {
            // String.matches must match the whole key, so a pattern only selects keys it covers
            // from start to end.
            if (entry.getKey().matches(regex))
            {
                // The value is read with an empty default, and empty values are not collected, so
                // a key with an empty value adds nothing.
                final String value = launch.getAttribute(entry.getKey(), CyStringUtils.EMPTY);

                if (!CyStringUtils.isNullOrEmpty(value))
                    attribs.add(value);
            }
        }
        return attribs;
    }

    private static Map<String, ILaunchConfiguration> getNameToLaunchMap(final ILaunchConfiguration[] launches)
    {
        final Map<String, ILaunchConfiguration> map = new LinkedHashMap<>();
        for (final ILaunchConfiguration launch : launches)
        {
            if (!CyStringUtils.isNullOrEmpty(launch.getName()))
            {
                // Configurations with the same name but different locations both survive
                // deduplication. Here the later one overwrites the earlier, so a child name
                // resolves to the last one.
                map.put(launch.getName(), launch);
            }
        }
        return map;
    }

    public static boolean areLaunchesSame(final List<ILaunchConfiguration> launches1,
                                          final List<ILaunchConfiguration> launches2)
    {
        boolean rv;
        if (launches1 == null)
        {
            // Two null lists count as the same. A null list never matches a non-null one.
            rv = launches2 == null;
        }
        else
        {
            // List.equals compares element by element and in order, so the same launches in a
            // different order are not the same.
            rv = launches1.equals(launches2);
        }
        return rv;
    }

    /**
     * Method to create a link for a launch configuration.
     *
     * @param view      The view that this link belongs to.
     * @param section   The section in which this link resides.
     * @param text      The text for the link.
     * @param imagePath The path to the image we want for the link.
     * @param mode      The mode for this launch configuration, e.g. run, debug etc.
     * @param launch    The launch configuration of the link.
     * @param project   The project that this link belongs to.
     * @return The ImageHyperlink that was created.
     */
    public static ImageHyperlink createLinkWithClickHandler(final CyHyperlinkView view, final Section section, final String text,
                                                            final String imagePath, final String mode, final ILaunchConfiguration launch, final IProject project)
    {
        // The build option is read once, when the link is made. A later change to the attribute
        // only takes effect when the link is recreated.
        final Boolean buildFirst = CyLinkFactoryLaunchUtils.getLaunchBuildOption(launch);
        final ImageHyperlink link = view.createLink((Composite) section.getClient());
        link.setEnabled(true);
        link.setText(text);
        CyLinkFactory.setLinkImage(view, link, imagePath);
        // The handler captures the text, mode, launch, project and build flag as they were when
        // the link was made.
        CyLinkFactory.setLinkClickHandler(link, () ->
        {
            if (project != null)
            {
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, CySharedResources.translate("Running 'launch %1$s' from Quick Panel for %2$s"), text, project.getName());
            }
            saveResourcesAndLaunch(text, mode, launch, project, buildFirst);
        });
        return link;
    }

    private static void saveResourcesAndLaunch(final String text, final String mode, final ILaunchConfiguration launch, final IProject project, final Boolean buildFirst)
    {
        // The result starts as TRUE, so the launch goes ahead unless the save handler returns
        // something else.
        Object res = Boolean.TRUE;
        // Building replaces the save prompt. When buildFirst is true, the save handler is never
        // called.
        if (buildFirst)
        {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, CySharedResources.translate("Launch config for 'buildFirst' set to TRUE. Building application: '%1$s'"), text);
            CyApplicationBuilder.getInstance().buildApplication(project, IncrementalProjectBuilder.INCREMENTAL_BUILD);
        }
        else if (project != null)
        {
            // The status is only used as input to the save handler.
            final Status status = new Status(IStatus.INFO, CySharedResources.verbatim("CyLinkFactoryLaunchUtils.java"), IStatus.OK, CyStringUtils.EMPTY, null);
            final SaveScopeResourcesHandler handler = new SaveScopeResourcesHandler();
            try
            {
                // We need to handle MTB use case here
                final IProject parent = CyMtbLaunchRunner.getParentIfExists(project);
                // The handler's source pairs the launch with the children returned by
                // refreshAllChildren, which is called on the project from getParentIfExists.
                final Object[] source = new Object[]{launch, CyProjectCoordinator.refreshAllChildren(parent)};
                res = handler.handleStatus(status, source);
            }
            catch (final CoreException e)
            {
                // On a CoreException, res is still TRUE, so the launch goes ahead after the error
                // is logged.
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, CySharedResources.translate("Error occurred with resource handler during '%1$s', save process interrupted: '%2$s'"), text, e);
            }
        }

        // Only Boolean.TRUE from the handler leads to a launch. Any other result is logged as a
        // cancelled save and launch.
        if (res.equals(Boolean.TRUE))
        {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, CySharedResources.translate("Launching application: '%1$s'"), text);
            DebugUITools.launch(launch, mode);
        }
        else
        {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, CySharedResources.translate("Save and launch cancelled for application: '%1$s'"), text);
        }
    }
}
