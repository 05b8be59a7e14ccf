/*
 * Stand-in for Eclipse CDT (not served here): the make builder (id org.eclipse.cdt.managedbuilder.core.genmakebuilder).
 * Runs the active configuration's build command from .cproject in the project folder:
 * <command> <arguments> [-j<cpus>] build|clean, with ${ProjName}, ${ProjDirPath}, ${ConfigName} and Eclipse
 * string variables resolved and the configuration's environment added. Output goes to the build console and log;
 * a non-zero exit fails the build. Auto-builds do nothing (as in CDT by default).
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;

public class CommonBuilder extends IncrementalProjectBuilder {
    private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    @Override
    protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
        if (kind != AUTO_BUILD) {
            make("build", monitor);
        }
        return null;
    }

    @Override
    protected void clean(IProgressMonitor monitor) throws CoreException {
        make("clean", monitor);
    }

    private void make(String target, IProgressMonitor monitor) throws CoreException {
        IProject project = getProject();
        ICProjectDescription desc = CoreModel.getDefault().getProjectDescription(project, false);
        CConfigurationDescription cfg = desc == null ? null : (CConfigurationDescription) desc.getActiveConfiguration();
        if (cfg == null) {
            throw new CoreException(Status.error("No build configuration (.cproject) in project " + project.getName()));
        }
        // The configuration's managed-build flag is never read, so this stub only runs the stored
        // command and never generates makefiles, unlike CDT, where a configuration with managed
        // build on has the builder generate its makefiles first.
        List<String> cmd = new ArrayList<>();
        cmd.add(resolve(cfg.buildCommand, project, cfg));
        Matcher m = ARG.matcher(resolve(cfg.buildArguments, project, cfg));
        while (m.find()) {
            cmd.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        if (cfg.parallel) {
            cmd.add("-j" + Runtime.getRuntime().availableProcessors());
        }
        cmd.add(target);
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(project.getLocation().toFile()).redirectErrorStream(true);
        for (IEnvironmentVariable v : cfg.env) {
            pb.environment().put(v.getName(), v.getValue());
        }
        int rc;
        try (PrintStream out = CUIPlugin.getDefault().getConsoleManager().open(project)) {
            out.println(String.join(" ", cmd));
            try {
                Process p = pb.start();
                // Copying the output blocks until make ends, and the monitor is never checked, so
                // cancelling does not stop make in this stub, unlike CDT, whose command launcher
                // ends the build process on cancel.
                p.getInputStream().transferTo(out);
                rc = p.waitFor();
            } catch (IOException | InterruptedException e) {
                out.println(e.getMessage());
                rc = -1;
            }
            out.println(rc == 0 ? "Build Finished." : "Build Failed. " + cmd.get(0) + " exited with " + rc);
        } catch (IOException e) {
            throw new CoreException(Status.error("Cannot open the build console of " + project.getName(), e));
        }
        project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
        if (rc != 0) {
            throw new CoreException(Status.error("Build of project " + project.getName() + " failed: "
                    + String.join(" ", cmd) + " exited with " + rc));
        }
    }

    private static String resolve(String s, IProject project, CConfigurationDescription cfg) throws CoreException {
        String t = s.replace("${ProjName}", project.getName()).replace("${ConfigName}", cfg.name)
                .replace("${ProjDirPath}", project.getLocation().toOSString());
        return VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(t);
    }
}
