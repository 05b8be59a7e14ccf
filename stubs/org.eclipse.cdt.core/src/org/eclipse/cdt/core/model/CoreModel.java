/*
 * Stand-in for Eclipse CDT (not served here): CoreModel keeps one description per project, read from the
 * project's .cproject (again whenever the file changed) and written back by setProjectDescription.
 */
package org.eclipse.cdt.core.model;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.settings.model.CProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class CoreModel {
    private static final CoreModel INSTANCE = new CoreModel();

    private final Map<IProject, CProjectDescription> descriptions = new ConcurrentHashMap<>();
    private final Map<IProject, Long> stamps = new ConcurrentHashMap<>();

    public static CoreModel getDefault() {
        return INSTANCE;
    }

    /** The project's description, or null if the project is not open or has no .cproject. */
    public ICProjectDescription getProjectDescription(IProject project, boolean write) {
        IPath loc = project == null || !project.isAccessible() ? null
                : project.getFile(CProjectDescription.FILE).getLocation();
        if (loc == null) {
            return null;
        }
        File file = loc.toFile();
        long stamp = file.lastModified();
        CProjectDescription d = descriptions.get(project);
        if (d != null && Long.valueOf(stamp).equals(stamps.get(project))) {
            return d;
        }
        descriptions.remove(project);
        stamps.remove(project);
        if (stamp == 0) {
            return null;
        }
        try {
            d = CProjectDescription.read(file);
        } catch (Exception e) {
            ILog.of(CoreModel.class).error("Cannot read " + file, e);
            return null;
        }
        descriptions.put(project, d);
        stamps.put(project, stamp);
        return d;
    }

    public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists)
            throws CoreException {
        ICProjectDescription d = loadIfExists ? getProjectDescription(project, true) : null;
        return d != null ? d : new CProjectDescription();
    }

    /** Keeps the description for the project and writes its .cproject. */
    public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
        CProjectDescription d = (CProjectDescription) des;
        IFile file = project.getFile(CProjectDescription.FILE);
        ByteArrayInputStream in = new ByteArrayInputStream(d.toXml().getBytes(StandardCharsets.UTF_8));
        if (file.exists()) {
            file.setContents(in, IResource.FORCE, null);
        } else {
            file.create(in, IResource.FORCE, null);
        }
        descriptions.put(project, d);
        stamps.put(project, file.getLocation().toFile().lastModified());
    }

    /** Forgets the kept descriptions: they are read again from the projects' .cproject files. */
    public void updateProjectDescriptions(IProject[] projects, IProgressMonitor monitor) throws CoreException {
        for (IProject p : projects) {
            descriptions.remove(p);
            stamps.remove(p);
        }
    }
}
