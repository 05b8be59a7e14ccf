/*
 * Answers expression tests on projects for three properties. test dispatches by property name and
 * returns false for any receiver that is not an IProject or for any other property.
 * isMiddlewareConfigurable is also public so it can be called directly.
 */
package com.caltemex.studio.app.hooks;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.buildutils.CyApplicationBuilder;
import com.caltemex.studio.app.projmgmt.shared.CyModusNature;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class CyResourcePropertyTester extends PropertyTester {

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        boolean testPassed = false;
        if (receiver instanceof IProject) {
            IProject project = (IProject) receiver;
            if (property.equals(CySharedResources.verbatim("middlewareConfigurable"))) {
                testPassed = isMiddlewareConfigurable(project);
            } else if (property.equals(CySharedResources.verbatim("appBuildable"))) {
                // A project counts as buildable as an application when CyApplicationBuilder finds
                // at least one application configuration for it.
                testPassed = !CyApplicationBuilder.getApplicationConfigs(project).isEmpty();
            } else if (property.equals(CySharedResources.verbatim("canRename"))) {
                // Renaming also waits for the CDT indexer to be idle, so the test is false while
                // indexing runs.
                testPassed = CCorePlugin.getIndexManager().isIndexerIdle() && isMiddlewareConfigurable(project);
            }
        }
        return testPassed;
    }

    public static boolean isMiddlewareConfigurable(IProject project) {
        // Checks the Modus nature and that the project is a buildable C project.
        boolean isConfigurable = false;
        try {
            isConfigurable = project != null
                    && project.hasNature(CyModusNature.NATURE_ID)
                    && CyEclipseUtils.isBuildableCProject(project);
        } catch (CoreException e) {
            ICyLogger logger = ICyLogger.getDefaultInstance();
            logger.log(ICyLogger.Level.INFO, CySharedResources.verbatim("Eclise CoreException while determining project nature"));
            logger.log(ICyLogger.Level.INFO, e.getLocalizedMessage());
        }
        return isConfigurable;
    }
}
