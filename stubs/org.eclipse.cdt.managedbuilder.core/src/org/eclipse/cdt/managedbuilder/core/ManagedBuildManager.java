/*
 * Stand-in for Eclipse CDT (not served here): managed build information. It lives in the project's C/C++
 * description (.cproject, see CProjectDescription); a project being configured keeps it here until saved.
 * No build definitions are installed: every named project type and tool chain has a Debug and a Release
 * configuration producing an .elf artifact.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CConfigurationDescription;
import org.eclipse.cdt.core.settings.model.CProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class ManagedBuildManager {
    /** Build system id of managed build configurations. */
    public static final String CFG_DATA_PROVIDER_ID = "org.eclipse.cdt.managedbuilder.core.configurationDataProvider";

    private static final Map<IProject, ManagedProject> PENDING = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();

    private record Extension(String getId) implements IProjectType, IToolChain {
    }

    public static IManagedBuildInfo getBuildInfo(IResource resource) {
        IProject project = resource.getProject();
        ICProjectDescription d = CoreModel.getDefault().getProjectDescription(project, false);
        return d != null ? new ManagedProject((CProjectDescription) d) : PENDING.get(project);
    }

    public static IManagedBuildInfo createBuildInfo(IResource resource) {
        ManagedProject info = new ManagedProject(new CProjectDescription());
        PENDING.put(resource.getProject(), info);
        return info;
    }

    public static IManagedProject createManagedProject(IResource resource, IProjectType type) throws BuildException {
        return PENDING.computeIfAbsent(resource.getProject(), p -> new ManagedProject(new CProjectDescription()));
    }

    /** Writes the project's description to its .cproject. */
    public static boolean saveBuildInfo(IProject project, boolean force) {
        PENDING.remove(project);
        ICProjectDescription d = CoreModel.getDefault().getProjectDescription(project, true);
        try {
            if (d != null) {
                CoreModel.getDefault().setProjectDescription(project, d);
            }
            return d != null;
        } catch (CoreException e) {
            return false;
        }
    }

    public static IProjectType getExtensionProjectType(String id) {
        return id == null ? null : new Extension(id);
    }

    public static IToolChain getExtensionToolChain(String id) {
        return id == null ? null : new Extension(id);
    }

    public static IConfiguration[] getExtensionConfigurations(IToolChain toolChain, IProjectType type) {
        return Stream.of("Debug", "Release")
                .map(n -> new Configuration(new CConfigurationDescription(type.getId() + "." + n.toLowerCase(), n)))
                .toArray(IConfiguration[]::new);
    }

    public static String calculateChildId(String superId, String suffix) {
        return superId + "." + (suffix != null ? suffix : Integer.toString(RANDOM.nextInt(Integer.MAX_VALUE)));
    }
}
