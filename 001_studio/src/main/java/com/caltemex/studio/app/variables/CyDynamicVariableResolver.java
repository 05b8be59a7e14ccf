/*
 * Resolves the Eclipse dynamic variables cy_files_list, cy_prj_path, cy_tools_path and
 * cy_tools_cyg_path into strings for the launch and build configurations. resolveValue picks a
 * branch by variable name, and each branch returns a CyRsltOrErr. An error result becomes a
 * CoreException, and a success value is returned as is. The tools branches take a root from the
 * CY_TOOLS_PATHS environment variable or from the options' tools root. They translate the argument
 * through the CyToolTranslationTable singleton and resolve it under that root. The files-list
 * branch walks the named project's folders recursively and builds a quoted, space-separated file
 * list.
 */
package com.caltemex.studio.app.variables;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.CyNormalState;
import com.caltemex.studio.app.CyStudioEclipseIds;
import com.caltemex.studio.app.CyVeryEarlyState;
import com.caltemex.studio.app.projmgmt.CyProjectUtils;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

/**
 * Dynamic variable resolver to provide values to variables for the project context.
 */
public class CyDynamicVariableResolver implements IDynamicVariableResolver {

    /**
     * A dynamic variable resolver that takes a string in the form projectname:fileextension and return a list of
     * files within the project that match that file extension.
     */
    public static final @CyConst String CYVAR_FILES_LIST =
            CySharedResources.verbatim("cy_files_list");

    /**
     * In CYVAR_COMMON_TOOLS_PATH, each substituted path will be the windows-style path to the tools directory.
     */
    public static final @CyConst String CYVAR_COMMON_TOOLS_PATH =
            CySharedResources.verbatim("cy_tools_path");

    /**
     * In CYVAR_COMMON_TOOLS_CYG_PATH, each substituted path will be the cygwin-style path to the tools directory.
     */
    private static final @CyConst String CYVAR_COMMON_TOOLS_CYG_PATH =
            CySharedResources.verbatim("cy_tools_cyg_path");

    /**
     * Provides the path to the project.
     */
    private static final @CyConst String CYVAR_PRJ_PATH = CySharedResources
            .verbatim("cy_prj_path");

    /**
     * {@inheritDoc}
     */
    @Override
    public String resolveValue(IDynamicVariable variable, String arg) throws CoreException {
        String varName = variable.getName();
        // Runs on every call, before any branch, because getToolsPath later reads
        // CyNormalState.getInstance().Options.
        CyNormalState.create(CyVeryEarlyState.getInstance().Options);
        CyRsltOrErr<String> rslt;
        if (varName.equals(CYVAR_FILES_LIST)) {
            // return a directory listing matching a given file extension
            rslt = CyStringUtils.isNullOrEmpty(arg) ? new CyRsltOrErr<String>(new CyErr(String.format(
                    CySharedResources.translate("No arguments provided for dynamic variable '%1$s'"),
                    CYVAR_FILES_LIST))) : parseFilesList(arg);
        } else if (CYVAR_PRJ_PATH.equals(varName)) {
            // An empty argument means the current project; otherwise the argument is matched
            // against each project's PROJECT_ID setting.
            rslt = getSafeProjectPath(arg);
        } else {
            boolean mapCygDrive = false;
            CyRsltOrErr<Path> result;
            if (CYVAR_COMMON_TOOLS_PATH.equals(varName)
                    || CYVAR_COMMON_TOOLS_CYG_PATH.equals(varName)) {
                result = getToolsPath(arg);
                if (CYVAR_COMMON_TOOLS_CYG_PATH.equals(varName)) {
                    mapCygDrive = true;
                }
            } else {
                result = new CyRsltOrErr<Path>(
                        new CyErr(CySharedResources.translate("Unhandled path type")));
            }
            // Normalizes separators for every path branch, so C:\tools\gcc becomes C:/tools/gcc.
            rslt = result.transform((Path path) -> path.toString().replace('\\', '/'));
            if (mapCygDrive) {
                String pathString = rslt.getValue();
                // Only paths that start with a drive letter and a colon are rewritten; any other
                // path keeps its forward-slash form.
                Pattern pattern = Pattern.compile(CySharedResources.verbatim("^([a-zA-Z]):(.*)"));
                Matcher matcher = pattern.matcher(pathString);
                if (matcher.matches()) {
                    String driveLetter = matcher.group(1).toLowerCase();
                    String filename = matcher.group(2);
                    // For example, C:/Tools/gcc gives group 1 "C" and group 2 "/Tools/gcc", which
                    // produces /cygdrive/c/Tools/gcc.
                    String converted = CySharedResources.verbatim("/cygdrive/") + driveLetter + filename;
                    rslt = new CyRsltOrErr<String>(converted);
                }
            }
        }

        // Every failure, from any branch, ends here; the thrown status names only the variable,
        // not the text of the underlying CyErr.
        if (rslt.isOk()) {
            return rslt.getValue();
        } else {
            String msg = String
                    .format(CySharedResources.translate(
                                    "Could not resolve a value for dynamic variable %1$s"),
                            varName);
            IStatus stat = new Status(IStatus.ERROR, CyStudioEclipseIds.CYSTUDIO_PLUGIN_ID, msg);
            throw new CoreException(stat);
        }
    }

    /**
     * Returns the project's file-system location as a string, or an error that is also written to
     * the console when no project can be found.
     */
    private CyRsltOrErr<String> getSafeProjectPath(String arg) {
        CyRsltOrErr<String> result;

        IProject correctProject = null;

        if (CyStringUtils.isNullOrEmpty(arg)) {
            CyWorkspaceTracker workspaceTracker = CyWorkspaceTracker.getInstance();
            correctProject = workspaceTracker.getCurrentProject();
        } else {
            ICyLogger.getDefaultInstance()
                    .log(ICyLogger.Level.INFO,
                            CySharedResources.verbatim(
                                    "Dynamic variable resolver searching for project with ID = %1$s"),
                            arg);
            correctProject = getMatchingProject(arg, false);

            if (correctProject == null) {
                // The second scan repeats the ID lookup with the sync flag of getProjectSetting
                // set to true; it runs only when the first scan finds nothing.
                correctProject = getMatchingProject(arg, true);
            }
        }

        if (correctProject == null) {
            String errMsg = CySharedResources.translate(
                    "Unable to determine the project location: no project is selected or Project ID not found");
            CyConsole.getInstance().log(ICyLogger.Level.ERROR, errMsg);
            result = new CyRsltOrErr<String>(new CyErr(errMsg));
        } else {
            String projectLoc = correctProject.getLocation().toString();
            result = new CyRsltOrErr<String>(projectLoc);
        }

        return result;
    }

    /**
     * Scans every workspace project without stopping early, so if several projects share the ID,
     * the last one in the array wins; null means no match.
     */
    private IProject getMatchingProject(String arg, boolean sync) {
        IProject correctProject = null;
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (IProject project : projects) {
            String id = CyProjectUtils.getProjectSetting(project, CyProjectUtils.PROJECT_ID, sync);
            if (id.equals(arg)) {
                correctProject = project;
            }
        }
        return correctProject;
    }

    /**
     * Get the path to the tools based on the user's environment variable, or parameter.
     *
     * @param arg string is in the form of the relative path from mToolsPath to the desired
     *            directory
     * @return the absolute path of the tools directory, or an error
     */
    private static CyRsltOrErr<Path> getToolsPath(String arg) {
        // The environment variable wins over the options. Its whole value is handed to Paths.get
        // as a single path.
        Path toolsPath = null;

        // first, see if the environment variable has a hard-coded path
        String envCyToolsPaths = getFromEnvironment();
        if (!CyStringUtils.isNullOrEmpty(envCyToolsPaths)) {
            // prefer the environment variable
            toolsPath = makePathFromString(envCyToolsPaths);
        } else {
            // second, fall back to the tools root from the options
            CyNormalState normalState = CyNormalState.getInstance();
            toolsPath = normalState.Options.getToolsRoot();
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                    CySharedResources.verbatim("Tools path set from system preference: %1$s."),
                    toolsPath);
        }

        // we now have our root path, resolve the argument into the return value
        CyRsltOrErr<Path> ret;
        // Reached only when the options supply no tools root and the environment variable is
        // absent or empty.
        if (toolsPath == null) {
            ret = new CyRsltOrErr<Path>(
                    new CyErr(CySharedResources.translate("Unable to locate the tools.")));
        } else {
            CyToolTranslationTable transTable = CyToolTranslationTable.getInstance();
            // Passing the root also lets the table rebuild itself when a rebuild is flagged and
            // the root has changed. A key such as CY_TOOL_gcc_BASE maps to its table value, for
            // example gcc, giving root/gcc. An unknown argument such as bin is returned unchanged,
            // giving root/bin.
            String translatedArg = transTable.translateArgument(arg, toolsPath);
            // Path.resolve returns the argument itself when the translated argument is absolute,
            // so a table value that holds a full path replaces the root.
            toolsPath = toolsPath.resolve(translatedArg);
            ret = new CyRsltOrErr<Path>(toolsPath);
        }
        ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                CySharedResources.verbatim("getToolsPath returning: %1$s."), ret);
        return ret;
    }

    private static String getFromEnvironment() {
        // Store the current environment
        Map<String, String> currentEnv = new ConcurrentHashMap<>(System.getenv());
        String envCyToolsPaths = currentEnv
                .get(CySharedResources.verbatim("CY_TOOLS_PATHS"));
        return envCyToolsPaths;
    }

    private static Path makePathFromString(final String pathText) {
        Path toolsPath = Paths.get(pathText);
        return toolsPath;
    }

    /**
     * Parse the given argument for the "Source Files" dynamic variable.
     *
     * @param arg argument of the form [projectName]:[FileExtension] i.e. LightLEDBlink:c
     * @return result that represents the list files in the project in the form of a space
     *         delimited string on success, or an error on failure
     */
    CyRsltOrErr<String> parseFilesList(@NotNull String arg) {
        // For example, "LightLEDBlink:c" gives the project LightLEDBlink and the extension c.
        // Tokens after the second are ignored. Because split drops trailing empty strings, "proj:"
        // yields one token and takes the error branch.
        String[] tokens = arg.split(CySharedResources.verbatim(":"));
        int projNameAndFileExtTokenCount = 2;
        CyRsltOrErr<String> finalResult;
        if (tokens.length < projNameAndFileExtTokenCount) {
            String msg = String.format(
                    CySharedResources.translate(
                            "Argument to ${%1$s} must be of form projectName:fileExtension"),
                    CYVAR_FILES_LIST);
            finalResult = new CyRsltOrErr<String>(new CyErr(msg));
        } else {
            final char escapedQuote = '"';
            String projName = tokens[0];
            String fileExt = tokens[1];

            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            // getProject returns a handle even for a name with no project behind it, so existence
            // and the open state are checked before the walk.
            IProject proj = root.getProject(projName);
            if (!proj.exists() || !proj.isOpen()) {
                String msg = String.format(
                        CySharedResources.translate(
                                "Could not locate project argument to ${%1$s}: %2$s"),
                        CYVAR_FILES_LIST, projName);
                finalResult = new CyRsltOrErr<String>(new CyErr(msg));
            } else {
                // Starts the recursive walk at the project root with a fresh list, which every
                // level of recursion shares and fills.
                List<IFile> files = getMatchingProjectFiles(proj, fileExt, new ArrayList<>());

                // quote each file path
                StringBuilder sb = new StringBuilder();
                int idx = 0;
                for (IFile file : files) {
                    // separate entries with spaces, do not lead with spaces
                    if (idx++ > 0) {
                        sb.append(' ');
                    }
                    // The raw location is the file-system path, and its portable string form uses
                    // forward slashes.
                    String filePath = file.getRawLocation().toPortableString();
                    sb.append(escapedQuote);
                    sb.append(filePath);
                    sb.append(escapedQuote);
                }
                // A project with no matching files yields a successful empty string, not an error.
                finalResult = new CyRsltOrErr<String>(sb.toString());
            }
        }
        return finalResult;
    }

    private List<IFile> getMatchingProjectFiles(@NotNull IContainer container, @NotNull String fileExt,
            @NotNull List<IFile> files) {
        // The extension becomes part of a regular expression that must match the whole file name.
        // With "c", main.c matches but main.cpp and a file named just c do not.
        final String fileExtExpr = CySharedResources.verbatim(".*\\.") + fileExt;
        try {
            IResource[] fileMembers = container.members();
            for (IResource res : fileMembers) {
                // Only files and folders are handled; any other member type is skipped.
                if (res instanceof IFile) {
                    IFile file = (IFile) res;
                    if (file.getName().matches(fileExtExpr)) {
                        files.add(file);
                    }
                } else if (res instanceof IFolder) {
                    IFolder folder = (IFolder) res;
                    getMatchingProjectFiles(folder, fileExt, files);
                }
            }
        } catch (CoreException e) {
            // A failure to list a container is logged, and the files gathered so far are still
            // returned, so resolution goes on with a partial list.
            ICyLogger logger = ICyLogger.getDefaultInstance();
            logger.log(ICyLogger.Level.ERROR, e);
        }

        return files;
    }

}
