/* Stand-in for Eclipse CDT (not served here): CCorePlugin, the members our code calls. */
package org.eclipse.cdt.core;

import java.util.Arrays;

import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.envvar.IEnvironmentVariableManager;
import org.eclipse.cdt.core.settings.model.CConfigurationDescription;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class CCorePlugin {
    /** Nature of C projects. */
    public static final String C_NATURE_ID = "org.eclipse.cdt.core.cnature";
    /** Nature of C++ projects. */
    public static final String CC_NATURE_ID = "org.eclipse.cdt.core.ccnature";
    /** The make builder (registered by org.eclipse.cdt.managedbuilder.core). */
    public static final String BUILDER_ID = "org.eclipse.cdt.managedbuilder.core.genmakebuilder";

    private static final CCorePlugin INSTANCE = new CCorePlugin();

    /** The indexer: this stand-in has none, so it is always idle. */
    public interface IIndexManager {
        boolean isIndexerIdle();
    }

    public static CCorePlugin getDefault() {
        return INSTANCE;
    }

    public static IIndexManager getIndexManager() {
        return () -> true;
    }

    /** Environment of a configuration: the variables its .cproject names. */
    public IEnvironmentVariableManager getBuildEnvironmentManager() {
        return () -> cfg -> cfg == null ? new IEnvironmentVariable[0]
                : ((CConfigurationDescription) cfg).env.toArray(new IEnvironmentVariable[0]);
    }

    /** Creates and opens the project, then adds the C nature and the make builder. */
    public IProject createCDTProject(IProjectDescription description, IProject project, IProgressMonitor monitor)
            throws CoreException {
        if (!project.exists()) {
            project.create(description, monitor);
        }
        if (!project.isOpen()) {
            project.open(monitor);
        }
        IProjectDescription d = project.getDescription();
        addNature(d, C_NATURE_ID);
        if (Arrays.stream(d.getBuildSpec()).noneMatch(c -> BUILDER_ID.equals(c.getBuilderName()))) {
            ICommand cmd = d.newCommand();
            cmd.setBuilderName(BUILDER_ID);
            ICommand[] spec = Arrays.copyOf(d.getBuildSpec(), d.getBuildSpec().length + 1);
            spec[spec.length - 1] = cmd;
            d.setBuildSpec(spec);
        }
        project.setDescription(d, monitor);
        return project;
    }

    /** Adds the C++ nature. */
    public void convertProjectFromCtoCC(IProject project, IProgressMonitor monitor) throws CoreException {
        IProjectDescription d = project.getDescription();
        addNature(d, CC_NATURE_ID);
        project.setDescription(d, monitor);
    }

    private static void addNature(IProjectDescription d, String id) {
        if (!Arrays.asList(d.getNatureIds()).contains(id)) {
            String[] ids = Arrays.copyOf(d.getNatureIds(), d.getNatureIds().length + 1);
            ids[ids.length - 1] = id;
            d.setNatureIds(ids);
        }
    }
}
