package com.caltemex.studio.app.views.quickpanel;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.CyProjectInfo;
import com.caltemex.studio.app.projmgmt.CyMtbLaunchRunner;
import com.caltemex.studio.app.projmgmt.CyProjectCoordinator;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker.CyChange;
import com.caltemex.studio.app.views.CyLinkFactory;
import com.caltemex.studio.app.views.CyLinkSection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A factory for creating Launches hyperlinks
 */
class CyLinkFactoryLaunches extends CyLinkFactory {
    private final List<ImageHyperlink> mLinks = new ArrayList<>();
    private List<ILaunchConfiguration> mLaunches = Collections.emptyList();
    private String mLastProjectName = null;

    public CyLinkFactoryLaunches(CyLinkSection linkSec, CyWorkspaceTracker workspaceTracker) {
        super(linkSec, workspaceTracker);
    }

    @Override
    public void createLinks() {

        // Finds launches for the current project, and creates hyperlinks to them
        updateLinks(getCurrentProject());
    }

    /**
     * @see com.caltemex.studio.app.views.CyLinkFactory#getLinks
     */
    @Override
    public List<ImageHyperlink> getLinks() {

        return mLinks;
    }

    /**
     * @see com.caltemex.studio.app.views.CyLinkFactory#onChanges
     */
    @Override
    public boolean onChanges(Set<CyChange> changes) {

        boolean linksUpdated = false;

        // If a new project selected or if project data changed,
        // update launch links
        if (changes.contains(CyChange.DIFFERENT_PROJECT_SELECTED) ||
            changes.contains(CyChange.RESOURCE_CHANGED) ||
            changes.contains(CyChange.LAUNCH_CHANGED)) {

            // Update links
            CyWorkspaceTracker tracker = getWorkspaceTracker();
            linksUpdated = updateLinks(tracker.getCurrentProject());
        }

        return linksUpdated;
    }

    /**
     * Recreates UI hyperlinks for the specified project, unless the list of
     * launches has not changed. Requests a layout of the section client.
     *
     * @param currPrj
     *            - The project that the launches link to.
     * @return true if new links were created, and false otherwise (no change).
     */
    private boolean updateLinks(IProject currPrj) {

        // Get launches for the new project, skip updating UI if links stay the
        // same, and update UI otherwise
        boolean linkUpdated = false;
        List<ILaunchConfiguration> newLaunches = Collections.emptyList();
        String newProject = null;
        if ((currPrj != null) && CyEclipseUtils.projectExistAndOpen(currPrj)) {
            newLaunches = CyLinkFactoryLaunchUtils.getLaunchesForProject(currPrj);
            newProject = currPrj.getName();
            linkUpdated = !CyLinkFactoryLaunchUtils.areLaunchesSame(mLaunches, newLaunches) ||
                          !newProject.equals(mLastProjectName);
        } else {
            linkUpdated = !mLaunches.isEmpty();
        }

        if (linkUpdated) {
            mLaunches = newLaunches;
            mLastProjectName = newProject;
            Section sec = getSection().getSection();

            // Clear old links, and add appropriate ones for
            // the current project
            clearLinks();
            if (!newLaunches.isEmpty()) {
                addLinks(sec, newLaunches);
            }

            // Add "Generate Launches" link if applicable
            if (newProject != null) {
                addGenerateLink(sec, newProject);
            }

            sec.getClient().requestLayout();
        }

        return linkUpdated;
    }

    /**
     * Adds links (group, debug, run, and external tool) for the specified launches.
     *
     * @param sec
     *            - The section containing the link
     * @param launches
     *            - The list of launches to create links for
     */
    private void addLinks(Section sec, List<ILaunchConfiguration> launches) {

        // If there are no launches, no need to proceed
        if (!launches.isEmpty()) {

            // Categorize launches based on their types
            List<ILaunchConfiguration> debugLaunches = new ArrayList<>();
            List<ILaunchConfiguration> runLaunches = new ArrayList<>();
            List<ILaunchConfiguration> groupLaunches = new ArrayList<>();
            List<ILaunchConfiguration> externalToolLaunches = new ArrayList<>();
            categorizeLaunches(launches, debugLaunches, runLaunches, groupLaunches, externalToolLaunches);

            // Add group launches first, followed by debug, run, and external
            // tool launches
            addLinksForGroup(sec, groupLaunches);
            addLinksForMode(sec, debugLaunches, ILaunchManager.DEBUG_MODE);
            addLinksForMode(sec, runLaunches, ILaunchManager.RUN_MODE);
            addLinksForExttool(sec, externalToolLaunches);
        }
    }

    /**
     * Organizes launches based on the type of launches they are
     *
     * @param launches
     *            - A list of launches
     * @param debugLaunches
     *            - Debug launches (output)
     * @param runLaunches
     *            - Run launches (output)
     * @param groupLaunches
     *            - Group launches (output)
     * @param externalToolLaunches
     *            - External Tool launches (output)
     */
    private static void
        categorizeLaunches(List<ILaunchConfiguration> launches, List<ILaunchConfiguration> debugLaunches,
                           List<ILaunchConfiguration> runLaunches, List<ILaunchConfiguration> groupLaunches,
                           List<ILaunchConfiguration> externalToolLaunches) {

        // Organize launches based on their type
        for (ILaunchConfiguration launch : launches) {

            // Categorize group launches, tools launches, and debug/run launches
            if (CyLinkFactoryLaunchUtils.isExternalTool(launch)) {
                externalToolLaunches.add(launch);
            } else if (CyLinkFactoryLaunchUtils.isGroupLaunch(launch)) {
                groupLaunches.add(launch);
            } else if (CyLinkFactoryLaunchUtils.isOldGroupLaunch(launch)) {

                // Old-style group launches are skipped
            } else {

                // Can support both debug and run launches, so check the
                // supported modes
                if (CyLinkFactoryLaunchUtils.supportsMode(launch, ILaunchManager.DEBUG_MODE)) {
                    debugLaunches.add(launch);
                }
                if (CyLinkFactoryLaunchUtils.supportsMode(launch, ILaunchManager.RUN_MODE)) {
                    runLaunches.add(launch);
                }
            }
        }
    }

    /**
     * Adds hyperlinks for debug or run mode.
     *
     * @param sec
     *            - The section for the hyperlinks
     * @param launches
     *            - The launch configurations for the hyperlinks
     * @param mode
     *            - The mode (debug or run) for the hyperlinks
     */
    private void addLinksForMode(Section sec, List<ILaunchConfiguration> launches, String mode) {

        // Sort launches in alphabetical order
        sortLaunches(launches);

        // Add the correct links
        for (ILaunchConfiguration launch : launches) {
            String imgPath = ILaunchManager.DEBUG_MODE.equals(mode) ? CyLinkFactoryLaunchUtils.IMG_DEBUG
                                                                    : CyLinkFactoryLaunchUtils.IMG_RUN;
            ImageHyperlink link = CyLinkFactoryLaunchUtils.createLinkWithClickHandler(getView(), sec, launch.getName(),
                                                                                      imgPath, mode, launch,
                                                                                      getCurrentProject());
            mLinks.add(link);
        }
    }

    /**
     * Adds hyperlinks for group launches.
     *
     * @param sec
     *            - The section for the hyperlinks
     * @param launches
     *            - The group launch configurations for the hyperlinks
     */
    private void addLinksForGroup(Section sec, List<ILaunchConfiguration> launches) {

        // Sort launches in alphabetical order
        sortLaunches(launches);

        // Add the correct links
        for (ILaunchConfiguration launch : launches) {
            String mode = CyLinkFactoryLaunchUtils.supportsMode(launch, "debug") ? "debug"
                                                                                 : "run";
            ImageHyperlink link = CyLinkFactoryLaunchUtils.createLinkWithClickHandler(getView(), sec, launch.getName(),
                                                                                      CyLinkFactoryLaunchUtils.IMG_GROUP,
                                                                                      mode, launch, getCurrentProject());
            mLinks.add(link);
        }
    }

    /**
     * Adds hyperlinks for External Tool launches.
     *
     * @param sec
     *            - The section for the hyperlinks
     * @param launches
     *            - The launch configurations for the hyperlinks
     */
    private void addLinksForExttool(Section sec, List<ILaunchConfiguration> launches) {

        // Sort launches in alphabetical order
        sortLaunches(launches);

        // Add the correct links
        for (ILaunchConfiguration launch : launches) {
            ImageHyperlink link = CyLinkFactoryLaunchUtils.createLinkWithClickHandler(getView(), sec, launch.getName(),
                                                                                      CyLinkFactoryLaunchUtils.IMG_EXTTOOL,
                                                                                      ILaunchManager.RUN_MODE, launch,
                                                                                      getCurrentProject());
            mLinks.add(link);
        }
    }

    /**
     * Creates the "Generate Launches" hyperlink for the specified project
     *
     * @param sec
     *            - The section for the hyperlinks
     * @param projectName
     *            - The project for the link
     */
    private void addGenerateLink(Section sec, String projectName) {

        // Create link that calls CyProjectCoordinator.runMakeIfNeeded on activation
        ImageHyperlink cmdGenLnk = getView().createLink((Composite) sec.getClient());
        cmdGenLnk.setEnabled(true);
        cmdGenLnk.setText(CySharedResources.translate("Generate Launches for ") + projectName);
        setLinkImage(cmdGenLnk, CySharedResources.verbatim("icon_build_sel.png"));
        setLinkClickHandler(cmdGenLnk, () -> {
            ICyLogger logger = ICyLogger.getDefaultInstance();
            logger.log(ICyLogger.Level.INFO,
                       String.format(CySharedResources.verbatim("Running 'Generate Launches' from Quick Panel for %1$s."),
                                     projectName));
            runMakeEclipse();
        });

        // Add new link to collection
        mLinks.add(cmdGenLnk);
    }

    /**
     * Runs 'make eclipse' for the current project.
     */
    private void runMakeEclipse() {

        // Fetch the current project
        IProject currProj = getCurrentProject();
        if ((currProj == null) || !CyEclipseUtils.projectExistAndOpen(currProj)) {
            ICyLogger logger = ICyLogger.getDefaultInstance();
            logger.log(ICyLogger.Level.ERROR,
                       CySharedResources.verbatim("Error running 'make eclipse': cannot determine the current project."));
        } else {
            ICyLogger logger = ICyLogger.getDefaultInstance();
            logger.log(ICyLogger.Level.INFO,
                       String.format(CySharedResources.verbatim("Process 'run make eclipse' will be run for %1$s."),
                                     currProj.getName()));

            // Determine the upper-level directory containing the application
            IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
            IPath cmParentPath = CyMtbLaunchRunner.getParentPath(currProj);
            String cmParentName = null;
            for (IContainer container : workspaceRoot.findContainersForLocationURI(cmParentPath.toFile().toURI())) {
                cmParentName = container.getName();
            }
            if (cmParentName == null) {
                cmParentName = cmParentPath.lastSegment();
            }

            // Get project info from current project
            File projectDir = currProj.getLocation().toFile();
            CyProjectInfo projInfo = new CyProjectInfo();
            CyProjectCoordinator.LocalProjectRecord prjRec = new CyProjectCoordinator.LocalProjectRecord(projectDir,
                                                                                                         cmParentName,
                                                                                                         false,
                                                                                                         projInfo);

            // Run 'make eclipse' on the current project
            CyProjectCoordinator.runMakeIfNeeded(prjRec);

            // Refresh the resources
            CyProjectCoordinator.refreshAllChildren(currProj);
        }

        getWorkspaceTracker().launchesChanged();
    }

    /**
     * Sorts a list of launches in alphabetical order
     *
     * @param launches
     *            - List of launches to be sorted
     */
    private void sortLaunches(List<ILaunchConfiguration> launches) {

        // Sort launches by name
        launches.sort((l1, l2) -> l1.getName().compareTo(l2.getName()));
    }

    /**
     * Disposes existing launch links and clears the internal list
     */
    private void clearLinks() {

        for (ImageHyperlink link : mLinks) {
            link.dispose();
        }
        mLinks.clear();
    }
}
