package com.caltemex.studio.app.buildutils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Replacement of Eclipse's Build All: builds every application in the workspace once.
 */
public final class CyBuildAllReplacement
{
    private static final CyBuildAllReplacement sInstance = new CyBuildAllReplacement();

    private CyBuildAllReplacement()
    {
    }

    /**
     * @return the replacement
     */
    public static CyBuildAllReplacement getInstance()
    {
        return sInstance;
    }

    /**
     * Builds the buildable projects of all applications of the workspace in one build job.
     */
    public void execute()
    {
        Set<IBuildConfiguration> configs = new LinkedHashSet<>();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            configs.addAll(CyApplicationBuilder.getApplicationConfigs(project));
        }
        CyApplicationBuilder.getInstance().queueBuilds(new ArrayList<>(configs),
                                                       IncrementalProjectBuilder.INCREMENTAL_BUILD);
    }
}
