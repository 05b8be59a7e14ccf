package com.caltemex.studio.app.buildutils;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.projmgmt.CyMtbLaunchRunner;
import com.caltemex.studio.app.projmgmt.CyProjectCoordinator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Builds (or cleans) all projects of a ModusToolbox application.
 * <p>
 * The application of a project is its folder, or the parent folder for a project of a
 * multi-project application; its projects are the workspace projects located in that folder.
 * A project without the ModusToolbox nature is an application of its own.
 */
public final class CyApplicationBuilder
{
    private static final CyApplicationBuilder sInstance = new CyApplicationBuilder();

    private CyApplicationBuilder()
    {
    }

    /**
     * @return the builder
     */
    public static CyApplicationBuilder getInstance()
    {
        return sInstance;
    }

    /**
     * Builds every buildable project of the given project's application in a background job.
     * @param project a project of the application; may be {@code null}
     * @param kind the build kind, e.g. {@code IncrementalProjectBuilder.INCREMENTAL_BUILD}
     *             or {@code IncrementalProjectBuilder.CLEAN_BUILD}
     */
    public void buildApplication(IProject project, int kind)
    {
        List<IBuildConfiguration> configs = getApplicationConfigs(project);
        if (configs.isEmpty()) {
            CyConsole.writeWarningLn(CySharedResources.translate("The selection has no application with a buildable project."));
        } else {
            queueBuilds(configs, kind);
        }
    }

    /**
     * Builds the given configurations, with the projects they reference, in a workspace build job.
     * @param configs the build configurations
     * @param kind the build kind
     */
    public void queueBuilds(List<IBuildConfiguration> configs, int kind)
    {
        final IBuildConfiguration[] configArray = configs.toArray(new IBuildConfiguration[configs.size()]);
        Job job = new Job(CySharedResources.translate("Building application")) {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                IStatus status = Status.OK_STATUS;
                try {
                    ResourcesPlugin.getWorkspace().build(configArray, kind, true, monitor);
                } catch (CoreException e) {
                    status = e.getStatus();
                }
                return status;
            }

            @Override
            public boolean belongsTo(Object family)
            {
                // a manual build: launches wait for it
                return ResourcesPlugin.FAMILY_MANUAL_BUILD.equals(family);
            }
        };
        job.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
        job.setUser(true);
        job.schedule();
    }

    /**
     * Gets the active build configurations of the buildable projects of the given project's application.
     * @param project a project of the application; may be {@code null}
     * @return the configurations; empty when the application has no buildable project
     */
    public static List<IBuildConfiguration> getApplicationConfigs(IProject project)
    {
        List<IBuildConfiguration> configs = new ArrayList<>();
        for (IProject prj : getApplicationProjects(project)) {
            if (CyEclipseUtils.isBuildableCProject(prj)) {
                try {
                    configs.add(prj.getActiveBuildConfig());
                } catch (CoreException e) {
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, e);
                }
            }
        }
        return configs;
    }

    /**
     * Gets the workspace projects of the given project's application.
     */
    private static List<IProject> getApplicationProjects(IProject project)
    {
        List<IProject> projects = new ArrayList<>();
        if (CyProjectCoordinator.hasModusNature(project)) {
            IPath appPath = CyMtbLaunchRunner.getParentPath(project);
            for (IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                IPath location = prj.getLocation();
                if (location != null && appPath.isPrefixOf(location)) {
                    projects.add(prj);
                }
            }
        } else {
            projects.add(project);
        }
        return projects;
    }
}
