package com.caltemex.studio.app.projmgmt;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySharedState;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.events.CyEvent;
import com.caltemex.shared.events.CyEventArgs;
import com.caltemex.shared.events.CyProcess;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.CyPrjInfoGenerator;
import com.caltemex.studio.app.CyProjectInfo;
import com.caltemex.studio.app.CyProjectInfo.MtbType;
import com.caltemex.studio.app.projmgmt.shared.CyProjectNature;
import com.caltemex.studio.app.projmgmt.shared.ICyProjectFileUpdater;
import com.caltemex.studio.design.CyProjectNameValidator;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.cdt.codan.core.CodanCorePlugin;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsEditableProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.language.settings.providers.LanguageSettingsManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.internal.language.settings.providers.CompilationDatabaseParser;
import org.eclipse.cdt.managedbuilder.language.settings.providers.AbstractBuildCommandParser;
import org.eclipse.cdt.managedbuilder.language.settings.providers.AbstractBuiltinSpecsDetector;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWTException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.undo.CreateProjectOperation;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Basically a convenient container for Makefile-based project import logic.
 */
public class CyProjectCoordinator {

    //------------------------------------------------------------------
    // Constants

    @CyConst
    private static final String SINGLETON_KEY = CySharedResources.verbatim("ProjectCoordinator");
    @CyConst
    private static final String MAKEFILE_NAME = CySharedResources.verbatim("makefile");
    @CyConst
    private static final String NO_PROJECT_INFO =
        CySharedResources.verbatim("Getting project info failed for '%1$s': %2$s");
    @CyConst
    private static final String BUILD_COMMAND_PARSER_ID =
        CySharedResources.verbatim("org.eclipse.cdt.managedbuilder.core.GCCBuildCommandParser");
    @CyConst
    private static final String GCC_BUILTIN_SPECS_DETECTOR = 
        CySharedResources.verbatim("ilg.gnuarmeclipse.managedbuild.cross.GCCBuiltinSpecsDetector");
    @CyConst
    private static final String COMPILATION_DATABASE_PARSER_ID =
        CySharedResources.verbatim("org.eclipse.cdt.managedbuilder.core.CompilationDatabaseParser");
    @CyConst
    private static final FilenameFilter MAKEFILE_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.equalsIgnoreCase(MAKEFILE_NAME);
        }
    };

    //------------------------------------------------------------------
    // Member fields

    /**
     * Used to create projects in the IDE.
     */
    private final ICyProjectFileUpdater mIdeUpdater;

    /**
     * Use this for tipping off of listeners.
     */
    private final CyEvent<CyEventArgs> mAppChangeEvent = new CyEvent<>();

    //------------------------------------------------------------------
    // Methods

    /**
     * CTOR.
     *
     * @param updater
     *            non-null {@link ICyProjectFileUpdater} used to create projects in the IDE.
     */
    public CyProjectCoordinator(@NotNull ICyProjectFileUpdater updater) {
        mIdeUpdater = updater;

        // Register this instance as the shared coordinator.
        final CyProjectCoordinator inst = (CyProjectCoordinator) CySharedState
            .getInstance().getOrCreate(SINGLETON_KEY, () -> this);

        // Another coordinator was already registered.
        CyAssert.check(this.equals(inst),
            CySharedResources.verbatim("A shared project coordinator is already registered!"));
    }

    // Static methods
    /**
     * Returns the shared coordinator registered by the constructor.
     */
    public static CyProjectCoordinator getInstance() {
        return (CyProjectCoordinator) CySharedState.getInstance().get(SINGLETON_KEY);
    }

    /** Filter accepting makefiles. */
    public static FilenameFilter getMakeFileFilter() {
        return MAKEFILE_FILTER;
    }

    //------------------------------------------------------------------
    // Methods
    /**
     * Import (all viable) projects in the workspace.
     * 
     * @param topDirString the top directory to search for projects
     */
    public void projectImport(String topDirString) {
        try {
            Job job = new WorkspaceJob(CySharedResources.translate("Creating Projects ...")) {
                @Override
                public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
                    File topprojDir = new File(topDirString);
                    List<LocalProjectRecord> projDirAndNameList = new ArrayList<LocalProjectRecord>();
                    recursiveGatherProjectDirs(topprojDir, projDirAndNameList);
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
                            CySharedResources.verbatim("Found %1$s directories total."),
                            projDirAndNameList.size());
                    createEachProject(projDirAndNameList);
                    String pluginIdString = CySharedResources.verbatim("projectImport");
                    Status status = new Status(Status.OK_STATUS.getCode(),
                            pluginIdString, CySharedResources.translate("Success."));
                    if (projDirAndNameList.isEmpty()) {
                        status = new Status(Status.WARNING,
                            pluginIdString, CySharedResources.translate("No projects Created"));
                    }
                    return status;
                }
            };
            try {
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                    .showView("org.eclipse.ui.views.ProgressView");
            } catch (PartInitException e1) {
                // the progress view is a nifty addition - if it fails to launch, it's not worth
                // crashing everything just to have it
            }
            job.schedule();
        } catch (SWTException e1) {
            CyConsole.writeWarningLn(
                CySharedResources.translate("Project creation interrupted."));
        }
    }

    /**
     * Iterate through the list of project records and create a project for each import.
     */
    private void createEachProject(List<LocalProjectRecord> projRecordList) {
        ArrayList<String> fullProjNameList = new ArrayList<>();
        for (LocalProjectRecord projRecord : projRecordList) {
            File projDir = projRecord.getFile();
            boolean importSuccess = false;
            if (projectAlreadyInWorkspace(projDir.toPath())) {
                CyConsole.writeWarningLn(
                    CySharedResources.translate("Skipping import of project at %1$s -- already in workspace."),
                    projDir.toString());
                continue;
            }
            IProjectDescription projDesc = projNameCollisionHandler(projRecord);
            if (projRecord.hasMtbType() && !projRecord.getName().equals(CyStringUtils.EMPTY)) {
                if (!dotProjectFilesExist(projDir)) {
                    // Create project description + launch configuration if ".project" or ".cproject" are missing
                    importSuccess = runMakeIfNeeded(projRecord);
                }
                if (dotProjectFilesExist(projDir)) {
                    projDesc = getProjectDescription(projRecord);
                    String projDescName = importProjectFromFolder(projRecord, projDesc);
                    importSuccess = !CyStringUtils.isNullOrEmpty(projDescName);
                }
            } else if (!projRecord.getName().equals(CyStringUtils.EMPTY)) {
                importSuccess = processMakefileDirectory(projRecord);
                // Reload the description so its name can be used below
                projDesc = getProjectDescription(projRecord);
            }
            if (importSuccess) {
                projRecord.setName(projDesc.getName());
                addProjectsIfNeeded(projRecord, fullProjNameList);
            }
        }
        eraseSquiggles();
        if (projRecordList.isEmpty()) {
            CyConsole.getInstance().
                log(ICyLogger.Level.INFO,
                    CySharedResources.translate("No makefiles found in this application;"
                        + " no projects were imported."));
        }

        addSettingsInfo(fullProjNameList);
        setProjectReferencesIfNeeded(projRecordList);
        refreshAllTheThings(fullProjNameList);
        openReadmeList(fullProjNameList);
    }

    /**
     * Groups the {@link LocalProjectRecord} list according to parent folders and calls
     * {@link #setProjectReferences(List)} and {@link #setSharedProjectReference(List)} for each group.
     */
    private void setProjectReferencesIfNeeded(List<LocalProjectRecord> projRecordList) {
        Map<String, List<LocalProjectRecord>> projParentMap = findProjWithSameParent(projRecordList);

        for (Map.Entry<String, List<LocalProjectRecord>> entry : projParentMap.entrySet()) {
            List<LocalProjectRecord> projRecordByParentList = entry.getValue();

            setProjectReferences(projRecordByParentList);
            setSharedProjectReference(entry.getValue());
        }
    }

    /**
     * Adds the shared library project as a reference to each of the given projects.
     */
    private void setSharedProjectReference(List<LocalProjectRecord> projRecordList) {
        CyProjectInfo query = projRecordList.get(projRecordList.size() - 1).getAppQuery();
        String mtbSharedName = query.getSharedLibName();
        IProject mtbSharedProj = CyStringUtils.isNullOrEmpty(mtbSharedName) ? null :
            ResourcesPlugin.getWorkspace().getRoot().getProject(mtbSharedName);

        for (LocalProjectRecord projRecord : projRecordList) {
            // a record whose name was blanked (import blocked) has no project
            IProject currProj = projRecord.getName().isEmpty() ? null
                : ResourcesPlugin.getWorkspace().getRoot().getProject(projRecord.getName());

            if (currProj != null && mtbSharedProj != null) {
                try {
                    // Append the shared project to the existing references
                    IProjectDescription projDesc = currProj.getDescription();
                    List<IProject> projList =
                        new ArrayList<IProject>(Arrays.asList(projDesc.getReferencedProjects()));
                    projList.add(mtbSharedProj);
                    IProject[] projArr = projList.toArray(new IProject[projList.size()]);
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                        CySharedResources.verbatim("\t[MTB_SHARED] Pre 'setSharedProjectReferences()'..."));
                    CyProjectUtils.printProjReferences(currProj);
                    projDesc.setReferencedProjects(projArr);
                    currProj.setDescription(projDesc, IResource.NONE, null);
                } catch (CoreException e) {
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
                        CySharedResources.verbatim("\tError occurred while adding mtb_shared to project references: %1$s"), e);
                } finally {
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                        CySharedResources.verbatim("\t[MTB_SHARED] Post 'setSharedProjectReferences()'..."));
                    CyProjectUtils.printProjReferences(currProj);
                }
            }
        }
    }

    /**
     * Given a list of {@link LocalProjectRecord}s, populates the project references in
     * the projects' settings so that every project refers to every other project in the list.
     * 
     * @param projRecordList
     *            {@link LocalProjectRecord} sublist to be used to populate the project references.
     */
    private void setProjectReferences(List<LocalProjectRecord> projRecordList) {
        ICyLogger logger;

        // A single project has nothing to refer to
        if (projRecordList.size() <= 1) {
            return;
        }

        // Map each record to its workspace project
        logger = ICyLogger.getDefaultInstance();
        logger.log(ICyLogger.Level.DEBUG,
            CySharedResources.verbatim(
                "Starting 'setProjectReferences() with input list of size %1$s."), projRecordList.size());
        logger.log(ICyLogger.Level.DEBUG,
            CySharedResources.verbatim("\tConverting localProjectRecord to IProject."));
        ConcurrentHashMap<LocalProjectRecord, IProject> projMap = new ConcurrentHashMap<>();
        for (LocalProjectRecord currProjRecord : projRecordList) {
            if (currProjRecord.getName().isEmpty()) {
                continue; // import blocked: no project to refer to
            }
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            IProject currProj = root.getProject(currProjRecord.getName());

            logger.log(ICyLogger.Level.DEBUG,
                CySharedResources.verbatim("\t\tRetrieved %1$s from %2$s."),
                currProj.getName(),
                root.getLocation().toOSString());
            projMap.put(currProjRecord, currProj);
            logger.log(ICyLogger.Level.DEBUG,
                CySharedResources.verbatim("\t\tSuccessfully added %1$s to map."), currProj.getName());
        }

        // Set each project's references to all the other projects in the map
        for (LocalProjectRecord currProjRecord : projMap.keySet()) {

            // Create a copy of projMap and remove current record from the copy
            Map<LocalProjectRecord, IProject> projMapCopy = new ConcurrentHashMap<>(projMap);
            projMapCopy.remove(currProjRecord);
            IProject[] projArr = projMapCopy.values().toArray(new IProject[projMapCopy.values().size()]);

            // Retrieve the current project from the project map
            IProject currProj = projMap.get(currProjRecord);

            try {
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                    CySharedResources.verbatim("\t[PROJECT] Pre 'setProjectReferences()'..."));
                CyProjectUtils.printProjReferences(currProj);

                IProjectDescription projDesc = currProj.getDescription();
                projDesc.setReferencedProjects(projArr);
                currProj.setDescription(projDesc, IResource.NONE, null);
            } catch (CoreException e) {
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
                    CySharedResources.verbatim("\tError occurred while setting project references: %1$s"), e);
            } finally {
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                    CySharedResources.verbatim("\t[PROJECT] Post 'setProjectReferences()'..."));
                CyProjectUtils.printProjReferences(currProj);
            }
        }
    }

    /**
     * Loops through the LocalProjectRecord List and groups projects that have the same parent directory into
     * a map where the key is the parent directory and the values are a list of the LocalProjectRecords that have the
     * same parent directory. This is to facilitate setting correct project references.
     */
    private static ConcurrentHashMap<String, List<LocalProjectRecord>> findProjWithSameParent(
        List<LocalProjectRecord> projRecordList) {

        ConcurrentHashMap<String, List<LocalProjectRecord>> result = new ConcurrentHashMap<>();
        if (projRecordList == null || projRecordList.isEmpty()) {
            return result;
        }

        final ICyLogger logger = ICyLogger.getDefaultInstance();

        for (LocalProjectRecord projRecord : projRecordList) {
            String parentDir;

            printProjectRecordMap(result);
            parentDir = FilenameUtils.separatorsToSystem(projRecord.getFile().getParent());
            String workspaceDir =
                FilenameUtils.separatorsToSystem(ResourcesPlugin.getWorkspace().getRoot().getLocation().toString());
            logger.log(ICyLogger.Level.DEBUG,
                CySharedResources.verbatim("Parent: %1$s, Workspace: %2$s"), parentDir, workspaceDir);

            // Projects directly in the workspace, or whose parent is not yet a key, are keyed
            // by their own directory
            if (parentDir.equals(workspaceDir)
                || (!parentDir.equals(workspaceDir) && !result.containsKey(parentDir))) {
                parentDir = projRecord.getFile().toString();
            }

            if (result.containsKey(parentDir)) {
                result.get(parentDir).add(projRecord);
            } else {
                List<LocalProjectRecord> projList = new ArrayList<>();
                projList.add(projRecord);
                result.put(parentDir, projList);
            }
        }

        printProjectRecordMap(result);
        return result;
    }

    /**
     * Prints out the projects and their parent directories in a map.
     * @param map is the Map that has the key as the parent directory from the {@link LocalProjectRecord}s and
     * the value being a list of those records
     */
    private static void printProjectRecordMap(Map<String, List<LocalProjectRecord>> map) {
        final ICyLogger logger = ICyLogger.getDefaultInstance();

        logger.log(ICyLogger.Level.DEBUG, CySharedResources.verbatim("Printing Map:"));
        map.forEach((key, value) -> {
            List<String> projNameList = new ArrayList<>();

            for (LocalProjectRecord projRecord : value) {
                projNameList.add(projRecord.getName());
            }
            String message =
                String.format(CySharedResources.verbatim("Key: %1$s, Value: %2$s"), key, projNameList);
            logger.log(ICyLogger.Level.DEBUG, message);
        });
    }

    /**
     * Checks to see if there is a naming conflict with projects already imported into the workspace
     * and the current import.
     * @return the project description for the file
     * @param projRecord the project record to be imported
     */
    private IProjectDescription projNameCollisionHandler(LocalProjectRecord projRecord) {
        File projDir = projRecord.getFile();
        String fullProjName;
        IProjectDescription projDesc;

        fullProjName = getNextAvailableName(projRecord.getName());
        projRecord.setName(fullProjName);
        projDesc = getProjectDescription(projRecord);
        boolean dirNameInWorkspace = nameAlreadyUsedInWorkspace(projDir.getName());
        boolean inWorkspaceRoot = projDir.getParent().equals(getWorkspaceDirectory());

        // If there are already files in the workspace with the name of the current project and they
        // are in the workspace directory, prohibit the import
        if (dirNameInWorkspace && inWorkspaceRoot) {
            String conflictDir =
                ResourcesPlugin.getWorkspace().getRoot().findMember(projDir.getName()).getLocation()
                    .toOSString();
            CyConsole.getInstance().log(ICyLogger.Level.ERROR,
                String.format(CyStringUtils.joinWithNewLine(
                    CySharedResources.translate("\tImport blocked -- Project name conflicts with"
                        + " projects already imported:"),
                    CySharedResources.verbatim("\t\tImport target:\t%1$s"),
                    CySharedResources.verbatim("\t\tConflict:\t%2$s"),
                    CySharedResources.translate("\tTo resolve, move the import target into a"
                        + " sub-directory, or rename target project directory and re-import.")),
                    projDir.toString(), conflictDir));
            projRecord.setName(CyStringUtils.EMPTY);
        } else if (projDesc != null) {
            /* Delete the .project file if its project name doesn't match the folder name while the
             * folder is in the workspace root, or if its project name is already used in the workspace.
             */
            String projDescName = projDesc.getName();
            boolean namesMatch = projDir.getName().equals(projDescName);
            boolean descNameInWorkspace = nameAlreadyUsedInWorkspace(projDescName);
            if (!namesMatch && inWorkspaceRoot || descNameInWorkspace) {
                cleanDotProject(projDir);
            }
        }

        return projDesc;
    }

    /**
     * Retrieve the project description information from the .project file
     * @return the project description, or null if it could not be loaded
     * @param projRecord the project record whose directory should contain the .project file
     */
    private IProjectDescription getProjectDescription(LocalProjectRecord projRecord) {
        File projDir = projRecord.getFile();
        String projName = projRecord.getName();
        IProjectDescription desc = null;

        try {
            desc = ResourcesPlugin.getWorkspace().loadProjectDescription(
            Path.fromOSString(projDir.toPath().resolve(".project").toString()));
        } catch (CoreException e) {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                CySharedResources.translate(".project could not be accessed at %1$s"), projName);
        }

        return desc;
    }

    /**
     * Finds whether both the ".project" and ".cproject" files are in "projDir"
     *
     * @param projDir The directory to look in
     * @return True if both files were found. False otherwise
     */
    private static boolean dotProjectFilesExist(File projDir) {
        boolean dotProjectExists = false;

        // Determine if .project files exist
        if (!projDir.exists()) {
            return false;
        }
        File[] projectFiles = projDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.getName().equals(".project")
                    || file.getName().equals(CySharedResources.verbatim(".cproject"))) {
                    return true;
                }
                return false;
            }
        });
        // The project directory needs to contain both .project and .cproject files
        if (projectFiles != null && projectFiles.length > 1) {
            dotProjectExists = true;
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                CySharedResources.verbatim(".project files were found in %1$s."), projDir);
        } else {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                CySharedResources.verbatim("No .project files were found in %1$s."), projDir);
        }
        return dotProjectExists;
    }

    /**
     * Determines whether or not there's the '/libs' directory.
     *
     * @param projRecord Project record whose query provides the '/libs' location
     * @return <code>true</code> if the directory is there. <code>false</code> otherwise.
     */
    private static boolean libsDirExists(LocalProjectRecord projRecord) {
        String libsDir = projRecord.getAppQuery().getLibsDir();
        boolean libsDirExists = false;

        if (!CyStringUtils.isNullOrEmpty(libsDir)) {
            libsDirExists = Paths.get(libsDir).toFile().exists();
        }

        if (libsDirExists) {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                CySharedResources.verbatim("/libs directory was found at %1$s."), Paths.get(libsDir));
        } else {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                CySharedResources.verbatim("/libs directory was not found."));
        }
        return libsDirExists;
    }

    //--------------------------------------------------------------------
    // Refresh methods

    /**
     * Refresh the project and all the workspace resources found in its sub-directories.
     *
     * @param project Entry project to refresh the children.
     * @return Array of the projects owning the refreshed sub-directories.
     */
    public static IProject[] refreshAllChildren(IProject project) {
        FileFilter acceptIfDir = new FileFilter() {
            @Override
            public boolean accept(File currPath) {
                boolean isProject;
                try {
                    isProject = currPath.isDirectory();
                } catch (SecurityException e) {
                    isProject = false;
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
                        CySharedResources.translate("Refresh operation was unable to access resource %1$s: %2$s."),
                            currPath.getAbsolutePath(), e.getLocalizedMessage());
                }
                return isProject;
            }
        };

        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        ArrayList<IProject> projList = new ArrayList<IProject>();
        String projPath = project.getLocation().toOSString();
        File projDir = new File(projPath);
        File[] fileList =  projDir.listFiles(acceptIfDir);

        // Refresh current project
        for (IContainer container : workspaceRoot.findContainersForLocationURI(
            project.getLocationURI())) {
            refreshAThing(container.getFullPath().toString());
        }

        // Refresh the sub-directories of the project
        if (fileList != null) {
            for (File subDir : fileList) {
                for (IContainer container : workspaceRoot.findContainersForLocationURI(subDir.toURI())) {
                    IResource subRes = refreshAThing(container.getFullPath().toString());
                    if (subRes != null && !projList.contains(subRes.getProject())) {
                        IProject subProj = subRes.getProject();
                        projList.add(subProj);
                    }
                }
            }
        }
        return projList.toArray(new IProject[projList.size()]);
    }

    /**
     * Refresh the resource information from disk for a list of resources.
     */
    private static void refreshAllTheThings(ArrayList<String> projNameList) {
        for (String name : projNameList) {
            refreshAThing(name);
        }
    }

    /**
     * Refresh the resource information from disk
     * @param name
     *            the name of the resource to refresh
     * @return Refreshed resource.
     */
    public static IResource refreshAThing(String name) {
        IResource res = ResourcesPlugin.getWorkspace().getRoot().findMember(name);
        if (res != null) {
            try {
                res.refreshLocal(IResource.DEPTH_INFINITE, null);
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
                    CySharedResources.verbatim("File %1$s was refreshed successfully."), name);
            } catch (CoreException e) {
                CyConsole.getInstance().log(ICyLogger.Level.WARNING,
                    CySharedResources.translate("Error occurred while refreshing resource %1$s: %2$s."),
                    name, e.getLocalizedMessage());
            } catch (OperationCanceledException e) {
                CyConsole.getInstance().log(ICyLogger.Level.WARNING,
                    CySharedResources.translate("Refresh operation was cancelled or interrupted"
                        + " for resource %1$s: %2$s."), name, e.getLocalizedMessage());
            }
        }
        return res;
    }

    /**
     * Queries the project information and saves the MTB type as a project setting
     */
    private static void addSettingsInfo(List<String> projectNameList) {
        ConcurrentHashMap<IProject, CyProjectInfo> projectInfoList = new ConcurrentHashMap<>();
        for (String name : projectNameList) {
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
            if (hasModusNature(project)) {

                // Retrieve the MTB project info
                CyRsltOrErr<CyProjectInfo> prjInfoRoE =
                    CyPrjInfoGenerator.getPrjInfo(project.getLocation().toFile());

                if (prjInfoRoE.isOk()) {
                    // Store the MTB type in the project settings
                    CyProjectInfo prjInfo = prjInfoRoE.getValue();
                    projectInfoList.put(project, prjInfo);
                    CyProjectUtils.setProjectSetting(project, CyProjectUtils.MTB_TYPE, prjInfo.getType().toString());
                }
            }
        }
    }

    /**
     * Checks if the name we want to use exists in the workspace
     */
    private boolean nameAlreadyUsedInWorkspace(String projName) {
        Set<String> projectNames = new HashSet<String>();

        for (IProject proj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            projectNames.add(proj.getName());
        }
        return projectNames.contains(projName);
    }

    /**
     * Check if a project with the same project path already exists
     */
    private boolean projectAlreadyInWorkspace(java.nio.file.Path newProjPath) {
        boolean alreadyThere = false;

        for (IProject existingProj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            String existingProjPathString = existingProj.getLocation().toOSString();
            String newProjPathString = newProjPath.toString();
            alreadyThere |= (existingProjPathString.compareTo(newProjPathString) == 0);
        }

        return alreadyThere;
    }

    /**
     * Gets the next available project name in the workspace
     */
    private String getNextAvailableName(String baseName) {
        int maxAttempts = 100;
        boolean done = false;
        String suffix = CyStringUtils.EMPTY;
        int i = 2;

        while (i < maxAttempts && !done) {
            if (nameAlreadyUsedInWorkspace(baseName + suffix)) {
                suffix = CyStringUtils.UNDERSCORE + (i++);
            } else {
                done = true;
            }
        }

        // Let the user know that we ended up changing the project's name
        if (i >= maxAttempts - 1) {
            CyConsole.getInstance().log(ICyLogger.Level.INFO,
                CySharedResources.translate(
                    "\tValid project name could not be generated. Too many projects of the same name in the workspace."));
        } else if (!CyStringUtils.isNullOrEmpty(suffix)) {
            CyConsole.getInstance().log(ICyLogger.Level.INFO,
                CySharedResources.translate(
                    "\tInitial project name '%1$s' converted to '%2$s' for import."), baseName, baseName + suffix);
        }
        return ((i < maxAttempts) ? baseName + suffix : CyStringUtils.EMPTY);
    }

    /**
     * Add projects from list to the workspace
     */
    private void addProjectsIfNeeded(LocalProjectRecord projRecord, ArrayList<String> projNameList) {
        projNameList.add(projRecord.getName());
        String sharedName = addSharedLibrariesIfNeeded(projRecord);
        if (sharedName != CyStringUtils.EMPTY) {
            projNameList.add(sharedName);
        }
    }

    /**
     * Get the full directory path of the workspace
     */
    private String getWorkspaceDirectory() {
        return ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
    }

    /**
     * Adds the shared library project named by the project query to the workspace, if needed.
     *
     * @return the name of the added project, or empty if none was added
     */
    private String addSharedLibrariesIfNeeded(LocalProjectRecord projRecord) {
        String rv = CyStringUtils.EMPTY;
        File projDir = projRecord.getFile();
        CyProjectInfo query = projRecord.getAppQuery();
        String sharedPathString = query.getSharedLibPath();
        String sharedName = query.getSharedLibName();

        if (!CyStringUtils.isNullOrEmpty(sharedPathString)
            && !CyStringUtils.isNullOrEmpty(sharedName)) {
            java.nio.file.Path sharedPath = Paths.get(sharedPathString);
            java.nio.file.Path sharedLoc;

            if (sharedPath.isAbsolute()) {
                sharedLoc = sharedPath.resolve(sharedName);
            } else {
                sharedLoc = projDir.toPath().resolve(sharedPath).resolve(sharedName).normalize();
            }
            // Skip if a project at that location is already in the workspace
            if (!projectAlreadyInWorkspace(sharedLoc)) {
                String nextAvailableName = getNextAvailableName(sharedName);

                List<CyProjectNature> natures = new ArrayList<CyProjectNature>();
                natures.add(CyProjectNature.C);

                CyRsltOrErr<IProject> project =
                    mIdeUpdater.createProject(nextAvailableName, natures, sharedLoc, true);

                rv = doFinish(sharedName, sharedLoc, nextAvailableName, project);
            }
        }

        return rv;
    }

    private String doFinish(String sharedName, java.nio.file.Path sharedLoc,
        String nextAvailableName, CyRsltOrErr<IProject> project) {
        String rv = CyStringUtils.EMPTY;
        if (project.isNotOk()) {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.WARNING, project.getError().getMessage());
            CyConsole.writeWarningLn(
                CySharedResources.translate("\tUnable to add the shared library project at %1$s to the"
                    + " workspace. That project is for reference only; functionality is not affected."),
                    sharedLoc.normalize());
        } else {
            // Alert the user to project name duplications
            if (nextAvailableName.compareTo(sharedName) != 0) {
                CyConsole.writeInfoLn(
                    CySharedResources.translate("\tShared library '%1$s' was imported as '%2$s' to avoid name collision."),
                    sharedLoc, nextAvailableName);
            }
            rv = nextAvailableName;
        }
        return rv;
    }

    /**
     * Macro to check if an IProject is badged as a Modus project
     */
    public static boolean hasModusNature(IProject proj) {
        boolean hasModusNature;

        try {
            hasModusNature = (proj != null) && proj.hasNature(CyProjectNature.MODUS.getId());
        } catch (CoreException e) {
            hasModusNature = false;
        }

        return hasModusNature;
    }

    /**
     * Recursively search the specified top directory to find sub directories containing make files
     * and therefore, project candidates. A directory containing a makefile is not searched further.
     *
     * @param currentDirectory -
     *            Directory to search.
     * @param projDirAndNameList -
     *            Collects the records of the project directories found.
     */
    private void recursiveGatherProjectDirs(@NotNull File currentDirectory,
        List<LocalProjectRecord> projDirAndNameList) {
        if (currentDirectory == null || !currentDirectory.isDirectory()) {
            return;
        }
        if (!directoryContainsMakefiles(currentDirectory)) {
            // Make a list of all sub dirs and search each of them
            File[] recursionCandidates = currentDirectory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });
            if (recursionCandidates != null) {
                for (File nextDirectoryDown : recursionCandidates) {
                    recursiveGatherProjectDirs(nextDirectoryDown, projDirAndNameList);
                }
            }
        } else {
            // Project will be associated with this directory
            addMakefileDirectory(currentDirectory, projDirAndNameList);
        }
    }

    /**
     * Add a project record representing the access to the folder specified by <b>currentDirectory</b> to the
     * <b>projRecords</b> collection. If the query for this project's 'makefile' is not ok, simply LOG the error.
     *
     * @param currentDirectory the directory containing the project files
     * @param projRecords the project records to be added to
     */
    private void addMakefileDirectory(File currentDirectory, List<LocalProjectRecord> projRecords) {
        CyRsltOrErr<CyProjectInfo> queryRoE;

        queryRoE = CyPrjInfoGenerator.getPrjInfo(currentDirectory);
        if (queryRoE.isOk()) {
            CyProjectInfo query = queryRoE.getValue();
            boolean hasMtbTypeLine = query.getType() != MtbType.NOT_PROVIDED;

            projRecords.add(new LocalProjectRecord(currentDirectory, buildProjectName(currentDirectory.getName()),
                hasMtbTypeLine, query));

            // An application lists its projects; add a record for each of them as well.
            if (query.getType().equals(MtbType.APPLICATION)) {
                for (String subprojectName : query.getProjects()) {
                    handleSubproject(currentDirectory, projRecords, subprojectName);
                }
            }
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
                CySharedResources.verbatim("Found makefile directory: %1$s"), currentDirectory.toString());

        } else { 
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
                NO_PROJECT_INFO, currentDirectory, queryRoE.getError().getMessage());
        }
    }

    /**
     * Adds a record for one of the projects listed by an application, located relative to the
     * application directory.
     */
    private void handleSubproject(File currentDirectory, List<LocalProjectRecord> projectRecords, String subprojectName) {
        File subProjectFile = currentDirectory.toPath().resolve(subprojectName).toFile();
        CyRsltOrErr<CyProjectInfo> subqueryRoE;

        if (subProjectFile.exists()) {
            subqueryRoE = CyPrjInfoGenerator.getPrjInfo(subProjectFile);
            if (subqueryRoE.isOk())  {
                CyProjectInfo subquery = subqueryRoE.getValue();

                projectRecords.add(new LocalProjectRecord(subProjectFile, buildProjectName(subprojectName), true,
                    subquery));
            } else {
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
                    NO_PROJECT_INFO, subProjectFile, subqueryRoE.getError().getMessage());
            }
        } else {
            CyConsole.writeError(CySharedResources.verbatim("Project '%1$s' not found at %2$s"),
                subprojectName, subProjectFile.toString());
        }
    }

    /**
     * Normalize the given project name with the project name validator.
     *
     * @param baseName
     *            first-step generated name of the project
     */
    private String buildProjectName( String baseName) {
        String rv = baseName;

        rv = CyProjectNameValidator.normalizeProjectName(rv);

        if (!rv.equals(baseName)) {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
                CySharedResources.verbatim("Adjusting project name from '%1$s'(base) to '%2$s'"),
                baseName, rv);
        }
        return rv;
    }
    /**
     * Is there, at this moment, a 'makefile' to be found in this directory?
     *
     * @param top the directory of interest
     * @return <b>true</b> if so.
     */
    private static boolean directoryContainsMakefiles(File top) {
        File[] makefiles = top.listFiles(getMakeFileFilter());
        boolean hasMakefile = (makefiles != null && makefiles.length > 0);
        return hasMakefile;
    }

    private static void adjustProjectBuildSettings(
        ICConfigurationDescription cfgDescription, MtbType type) {

        List<String> defaultIds = new ArrayList<String>();
        List<ILanguageSettingsProvider> providers = new ArrayList<ILanguageSettingsProvider>();
        List<ILanguageSettingsProvider> mergedProviders = getMergedProviders(cfgDescription);

        for (ILanguageSettingsProvider provider : mergedProviders) {
            if (provider.getId().equals(BUILD_COMMAND_PARSER_ID)) {
                setupBuildCommandParser(defaultIds, providers, provider);
            } else if (provider.getId().equals(GCC_BUILTIN_SPECS_DETECTOR)) {
                setupSpecsDetector(defaultIds, providers, provider);
            } else if (provider.getId().equals(COMPILATION_DATABASE_PARSER_ID)) {
                if (type != MtbType.NOT_PROVIDED) {
                    setupCompileDatabaseParser(defaultIds, providers, provider);
                }
            } else {
                providers.add(provider);
                defaultIds.add(provider.getId());
            }
        }
        ((ILanguageSettingsProvidersKeeper) cfgDescription).setDefaultLanguageSettingsProvidersIds(
            defaultIds.toArray(new String[defaultIds.size()]));
        ((ILanguageSettingsProvidersKeeper) cfgDescription).setLanguageSettingProviders(providers);

        eraseSquiggles();
    }

    /**
     * Returns the configuration's providers, plus the workspace build command parser and
     * compilation database parser if the configuration lacks them.
     */
    private static List<ILanguageSettingsProvider> getMergedProviders(ICConfigurationDescription cfgDescription) {
        boolean outputParserFound = false;
        boolean databaseParserFound = false;
        List<ILanguageSettingsProvider> workspaceProviders = LanguageSettingsManager.getWorkspaceProviders();
        List<ILanguageSettingsProvider> providersIn =
            ((ILanguageSettingsProvidersKeeper) cfgDescription).getLanguageSettingProviders();

        // Get the status of mandatory output parsers.
        for (ILanguageSettingsProvider extantProvider : providersIn) {
            if (extantProvider.getId().equals(BUILD_COMMAND_PARSER_ID)) {
                outputParserFound = true;
            }
            if(extantProvider.getId().equals(COMPILATION_DATABASE_PARSER_ID)) {
                databaseParserFound = true;
            }
        }

        // Pull any needed providers from Workspace.
        List<ILanguageSettingsProvider> mergedProviders = new ArrayList<ILanguageSettingsProvider>(providersIn);
        if (!outputParserFound || !databaseParserFound) {
            for (ILanguageSettingsProvider wsProv : workspaceProviders) {
                if (!outputParserFound && wsProv.getId().equals(BUILD_COMMAND_PARSER_ID)) {
                    mergedProviders.add(wsProv);
                }
                if (!databaseParserFound && wsProv.getId().equals(COMPILATION_DATABASE_PARSER_ID)) {
                    mergedProviders.add(wsProv);
                }
            }
        }
        return mergedProviders;
    }

    private static void setupCompileDatabaseParser(List<String> defaultIds,
        List<ILanguageSettingsProvider> providers, ILanguageSettingsProvider provider) {

        ILanguageSettingsProvider jsonParser =
            LanguageSettingsManager.getWorkspaceProvider(COMPILATION_DATABASE_PARSER_ID);
        ILanguageSettingsProvider rawProvider = LanguageSettingsManager.getRawProvider(jsonParser);
        ILanguageSettingsEditableProvider newProvider =
            LanguageSettingsManager.getProviderCopy((ILanguageSettingsEditableProvider) rawProvider, true);
        CompilationDatabaseParser selectedProvider = (CompilationDatabaseParser) newProvider;

        // Fill the provider settings.
        selectedProvider.setBuildParserId(BUILD_COMMAND_PARSER_ID);
        String jsonPath = Paths.get(CySharedResources.verbatim("${ProjDirPath}"),
            CySharedResources.verbatim("build"), CySharedResources.verbatim("compile_commands.json")).toString();
        selectedProvider.setCompilationDataBasePathProperty(jsonPath);
        providers.add(selectedProvider);
        defaultIds.add(provider.getId());
    }

    private static void setupSpecsDetector(List<String> defaultIds, List<ILanguageSettingsProvider> providers,
        ILanguageSettingsProvider provider) {

            String newCommand =
                CySharedResources.verbatim("${cy_tools_path:CY_TOOL_arm-none-eabi-gcc_EXE} ${FLAGS} ${cross_toolchain_flags}"
                    + " -E -P -v -dD \"${INPUTS}\"");
            ILanguageSettingsProvider specsDetector =
                LanguageSettingsManager.getWorkspaceProvider(GCC_BUILTIN_SPECS_DETECTOR);
            ILanguageSettingsProvider rawProvider = LanguageSettingsManager.getRawProvider(specsDetector);
            ILanguageSettingsEditableProvider newProvider =
                LanguageSettingsManager.getProviderCopy((ILanguageSettingsEditableProvider) rawProvider, true);
            AbstractBuiltinSpecsDetector selectedProvider = (AbstractBuiltinSpecsDetector) newProvider;

            // Fill the provider settings.
            selectedProvider.setCommand(newCommand);
            providers.add(selectedProvider);
            defaultIds.add(provider.getId());
    }

    /**
     * Adds a copy of the workspace build command parser, configured for this project.
     */
    private static void setupBuildCommandParser(List<String> defaultIds,
        List<ILanguageSettingsProvider> providers, ILanguageSettingsProvider provider) {

        ILanguageSettingsProvider gccbop =
            LanguageSettingsManager.getWorkspaceProvider(BUILD_COMMAND_PARSER_ID);
        ILanguageSettingsProvider rawProvider = LanguageSettingsManager.getRawProvider(gccbop);
        ILanguageSettingsEditableProvider newProvider = LanguageSettingsManager
            .getProviderCopy((ILanguageSettingsEditableProvider) rawProvider, true);
        // Cast works as a result of BUILD_COMMAND_PARSER_ID == "org.eclipse.cdt.managedbuilder.core.GCCBuildCommandParser
        AbstractBuildCommandParser selectedProvider = (AbstractBuildCommandParser) newProvider;

        // Also match build output lines containing 'Compiling'
        selectedProvider.setCompilerPattern(
            selectedProvider.getCompilerPattern() + CySharedResources.verbatim("|Compiling"));
        // Store the parsed entries per file
        selectedProvider.setResourceScope(AbstractBuildCommandParser.ResourceScope.FILE);
        providers.add(selectedProvider);
        defaultIds.add(provider.getId());
    }

    /**
     * Turn off some default code analysis problem markers.
     */
    private static void eraseSquiggles() {
        IEclipsePreferences codanp = CodanCorePlugin.getDefault().getStorePreferences();
        codanp.put("useParentScope",  CySharedResources.verbatim("false"));
        try {
            codanp.flush();
        } catch (BackingStoreException e) {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, e);
        }

        // Set preferences so that TypeResolutionProblem and VariableResolutionProblem
        // squigglies are turned off.
        String off = CySharedResources.verbatim("-Error");
        codanp.put( CySharedResources.verbatim("org.eclipse.cdt.codan.internal.checkers.TypeResolutionProblem"), off);
        codanp.put( CySharedResources.verbatim("org.eclipse.cdt.codan.internal.checkers.VariableResolutionProblem"), off);
        try {
            codanp.flush();
        } catch (BackingStoreException e) {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, e);
        }
    }

    /**
     * Programatically list the content of the directory that contained the description.
     *
     * @param desc the description who's directory we want to iterate
     */
    public static void logDirectoryContents(IProjectDescription desc, String customMessage) {
        if (desc != null && desc.getLocationURI() != null) {
            String path = desc.getLocationURI().getPath();

            logDirectoryContents(path, customMessage);
        }
    }

    public static void logDirectoryContents(String path, String customMessage) {
        if (!CyStringUtils.isNullOrEmpty(path)) {
            File curDir = new File(path);
            File[] files = curDir.listFiles();

            if (files == null) {
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
                    CySharedResources.verbatim("Logging path %1$s unsuccessful; directory not found."), path);
            } else if (files.length == 0) {
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
                    CySharedResources.verbatim("Logging path %1$s: directory empty."), path);
            } else {
                if (!CyStringUtils.isNullOrEmpty(customMessage)) {
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, customMessage);
                }
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
                    CySharedResources.verbatim("Logging path %1$s:"), path);

                for (File file : files) {
                    ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
                        CySharedResources.verbatim("Found file: %1$s."), file.getName());
                }
            }
        }
    }
    /**
     * Creates a new IDE project from a folder that already contains the .project and .cproject files.
     * Projects that are not applications get their language settings providers adjusted.
     *
     * @param projRecord the project record to be imported
     * @param projDesc the project description for the current project 
     * @return the new project's actual name
     */
    private String importProjectFromFolder(LocalProjectRecord projRecord, IProjectDescription projDesc) {
        File projDir = projRecord.getFile();
        String projName = projRecord.getName();
        MtbType type = projRecord.getAppQuery().getType();
        String newProjName = CyStringUtils.EMPTY;

        if (projDesc != null) {
            CreateProjectOperation cpo = new CreateProjectOperation(projDesc, projDesc.getName());
            IStatus status = null;
            try {
                status = OperationHistoryFactory.getOperationHistory().execute(cpo, null, null);
            } catch (ExecutionException e) {
                CyConsole.getInstance().log(ICyLogger.Level.ERROR,
                    CySharedResources.translate("Problem creating subproject %1$s: %2$s"), projName, e.getLocalizedMessage());
            }
            boolean success = false;
            if (status != null && status.isOK()) {
                Object[] affectedObjects = cpo.getAffectedObjects();

                if (affectedObjects != null && affectedObjects.length > 0 && affectedObjects[0] instanceof IProject) {
                    IProject newProject = (IProject) cpo.getAffectedObjects()[0];
                    newProjName = newProject.getName();

                    if (type != MtbType.APPLICATION) {
                    // Adjust the language settings providers of each configuration
                    ICProjectDescription icPrjDsc = CoreModel.getDefault().getProjectDescription(newProject, true);
                    ICConfigurationDescription[] cfgDescriptions = icPrjDsc.getConfigurations();

                    for (ICConfigurationDescription cfgDescription : cfgDescriptions) {
                        adjustProjectBuildSettings(cfgDescription, type);
                        try {
                            CoreModel.getDefault().setProjectDescription(newProject, icPrjDsc);
                        } catch (CoreException e) {
                            ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, e);
                        }
                    }
                    }

                    logProjectId(newProject);
                    success = true;
                }
            }
            if (!success) {
                CyConsole.getInstance().log(ICyLogger.Level.ERROR,
                    CySharedResources.translate("Problem creating project at %1$s"), projDir.toString());
            }
        }
        return newProjName;
    }

    /**
     * Runs 'make getlibs' and 'make eclipse' in the project directory, then creates the project
     * in the IDE and adjusts its language settings providers.
     * 
     * @param projRecord the project record to be imported
     * @return true if successful, else false
     */
    private boolean processMakefileDirectory(LocalProjectRecord projRecord) {
        File projDir = projRecord.getFile();
        String projName = projRecord.getName();
        boolean success = false;

        if (projDir != null) {
            Set<CyProjectNature> natures = new TreeSet<>();
            natures.add(CyProjectNature.C);
            natures.add(CyProjectNature.CPP);
            natures.add(CyProjectNature.MODUS);
            // prior to importing the project will try and create the
            // necessary .project files
            runGetLibs(projName, projDir);
            runMakeEclipse(projName, projDir);

            CyRsltOrErr<IProject> project = mIdeUpdater.createProject(projName, natures, projDir.toPath(), false);
            if (project.isOk()) {
                MtbType type = MtbType.NOT_PROVIDED;
                logDirectoryContents(projDir.getPath(),
                    CySharedResources.verbatim("Pre getConfigurations directory contents."));
                ICProjectDescription icPrjDsc = CoreModel.getDefault().getProjectDescription(project.getValue(), true);
                ICConfigurationDescription[] cfgDescriptions = icPrjDsc.getConfigurations();
                for (ICConfigurationDescription cfgDescription : cfgDescriptions) {
                    adjustProjectBuildSettings(cfgDescription, type);
                    try {
                        CoreModel.getDefault().setProjectDescription(project.getValue(), icPrjDsc);
                    } catch (CoreException e) {
                        ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, e);
                    }
                }
                logDirectoryContents(projDir.getPath(),
                    CySharedResources.verbatim("Post getConfigurations directory contents."));
                logProjectId(project.getValue());
                success = true;
            } else {
                ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, project.getError().getMessage());
            }
        }
        return success;
    }

    /**
     * Deletes the .project file from the specified directory
     * @param projDir The location of the .project
     * @return boolean Whether or not the deletion was successful
     */
    public static boolean cleanDotProject(File projDir) {
        boolean success = true;
        java.nio.file.Path dotProjLoc = Paths.get(projDir.getPath(), ".project");
        try {
            Files.deleteIfExists(dotProjLoc);
        } catch (IOException e) {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
                CySharedResources.verbatim("Project description (.project) could not be accessed at %1$s"),
                dotProjLoc);
            success = false;
        }
        CyConsole.getInstance().log(ICyLogger.Level.INFO,
            String.format(CySharedResources.translate(
            "\tProject description (.project) was cleaned from the directory at %1$s"), dotProjLoc));
        return success;
    }

    /**
     * Retrieves all the libs for the project as well as creates the launchConfigurations
     * @param projRecord The record of the current project
     * @return boolean Whether or not the commands were successful
     */
    public static boolean runMakeIfNeeded(LocalProjectRecord projRecord) {
        boolean success = true;
        File projDir = projRecord.getFile();
        String projName = projRecord.getName();
        if (!CyStringUtils.isNullOrEmpty(projRecord.getAppQuery().getLibsDir())) {
            if (!libsDirExists(projRecord)) {
                runGetLibs(projName, projDir);
            }
        }
        CyRsltOrErr<CyProcess> makeEclipseProcess = runMakeEclipse(projName, projDir);

        // If 'make eclipse' fails or no project description has been created, run both commands again
        if (makeEclipseProcess.isNotOk() || !dotProjectFilesExist(projDir)) {
            CyConsole.getInstance().log(ICyLogger.Level.INFO,
                String.format(CySharedResources.translate("Retrying 'make eclipse' and 'make getlibs'...")));
            CyRsltOrErr<CyProcess> makeGetLibsProcess = runGetLibs(projName, projDir);
            makeEclipseProcess = runMakeEclipse(projName, projDir);

            if (makeEclipseProcess.isNotOk() || !dotProjectFilesExist(projDir)) {
                success = false;
                printMakeErrors(projDir, projName, makeGetLibsProcess, makeEclipseProcess);
            }
        }
        if (success) {
            CyConsole.getInstance().log(ICyLogger.Level.INFO,
                    CySharedResources.translate("\tMake processes were successful, "
                    + "project description and launch configurations were updated."));
        }

        return success;
    }

    /**
     * Prints the errors from 'make' processes
     */
    private static void printMakeErrors(
        File projDir, String projName, CyRsltOrErr<CyProcess> makeGetLibsProcess, CyRsltOrErr<CyProcess> makeEclipseProcess) {

        CyConsole.getInstance().log(ICyLogger.Level.ERROR,
            String.format(CySharedResources.translate(
                "Process 'make eclipse' failed; no project description (%1$s) file was created. "
                + "Possible causes for 'make eclipse' failure can include corrupted or missing "
                + "files in %2$s or %3$s."), CySharedResources.verbatim(".project"),
                CySharedResources.verbatim("/bsps/"), CySharedResources.verbatim("../mtb_shared/")));

        String errDefault = CySharedResources.translate("Process %1$s ran successfully.\n");
        String errGetLibs = String.format(errDefault, CySharedResources.verbatim("'make getlibs'"));
        String errEclipse = String.format(errDefault, CySharedResources.verbatim("'make eclipse'"));
        if (!makeGetLibsProcess.isOk()) {
            errGetLibs = makeGetLibsProcess.getError().getMessage();
        }
        if (!makeEclipseProcess.isOk()) {
            errEclipse = makeEclipseProcess.getError().getMessage();
        }
        CyConsole.getInstance().log(ICyLogger.Level.ERROR,
            CySharedResources.translate("\tErrors with 'make' commands for '%1$s' at '%2$s':\n%3$s\n%4$s"),
            projName, projDir, errGetLibs, errEclipse);
    }

    /**
     * Runs 'make eclipse', which creates the Eclipse project files and launch configurations.
     */
    private static CyRsltOrErr<CyProcess> runMakeEclipse(String projName, File projDir) {
        String projNameFlag = CySharedResources.verbatim("CY_IDE_PRJNAME=") + projName;
        ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
            CySharedResources.verbatim("Running 'make eclipse' for project %1$s in %2$s"), projName, projDir);
        logDirectoryContents(projDir.getPath(),
            CySharedResources.verbatim("Pre make eclipse directory contents."));
        CyRsltOrErr<CyProcess> makeProcess =
            CyMakeRunner.runMake(CySharedResources.verbatim("eclipse"), null, projDir, projNameFlag);
        logDirectoryContents(projDir.getPath(),
            CySharedResources.verbatim("Post make eclipse directory contents."));
        if (!makeProcess.isOk()) {
            CyConsole.getInstance().log(ICyLogger.Level.ERROR,
                CySharedResources.verbatim("Error creating Eclipse launch configurations for '%1$s' at '%2$s'"),
                projName, projDir);
        }

        return makeProcess;
    }

    /**
     * A "get libs" process does exactly what it sounds like. See the top level 'makefile'
     */
    private static CyRsltOrErr<CyProcess> runGetLibs(String projName, File projDir) {
        ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
            CySharedResources.verbatim("Running 'make getlibs' for project %1$s in %2$s"), projName, projDir);
        logDirectoryContents(projDir.getPath(), CySharedResources.verbatim("Pre make getlibs directory contents."));
        CyRsltOrErr<CyProcess> makeProcess = CyMakeRunner.runMake(CySharedResources.verbatim("getlibs"), null, projDir);
        logDirectoryContents(projDir.getPath(), CySharedResources.verbatim("Post make getlibs directory contents."));
        if (!makeProcess.isOk()) {
            CyConsole.getInstance().log(ICyLogger.Level.ERROR,
                CySharedResources.verbatim("Error creating libs folder for '%1$s' at '%2$s'"),
                projName, projDir);
        }

        return makeProcess;
    }

    /** Log the ID of the given project. */
    private void logProjectId(IProject project) {
        String projectUniqueID = CyProjectUtils.getProjectSetting(project, CyProjectUtils.PROJECT_ID);

        ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
            CySharedResources.translate("Project %1$s, ID: %2$s created."), project.getName(), projectUniqueID);
    }

    /**
     * This method will open the readme for each of the projects in the list
     *
     * @param projNameList - The names of the projects to open readmes from
     */
    private static void openReadmeList(ArrayList<String> projNameList) {
        for (String name : projNameList) {
            IResource res = ResourcesPlugin.getWorkspace().getRoot().findMember(name);
            openReadmeFile(res.getLocation().toFile());
        }
    }

    /**
     * @param projDir - location of the project dir to find readme file in
     *        This method opens the readme file of the project in an editor
     */
    private static void openReadmeFile(final File projDir) {
        IEclipsePreferences browserPrefs =
            InstanceScope.INSTANCE.getNode(CySharedResources.verbatim("org.eclipse.ui.browser"));
        browserPrefs.putInt(CySharedResources.verbatim("browser-choice"), 1);
        try {
            browserPrefs.flush();
        } catch (BackingStoreException e) {
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.WARNING, e);
        }
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {

                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                File[] readmeCandidates = projDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return isReadmeFile(file);
                    }
                });
                if (readmeCandidates.length == 1) {
                    final IWorkspace workspace = ResourcesPlugin.getWorkspace();
                    IPath location = Path.fromOSString(readmeCandidates[0].getAbsolutePath());
                    IFile file = workspace.getRoot().getFileForLocation(location);
                    try {
                        IDE.openEditor(page, file);
                    } catch (PartInitException e) {
                        ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
                            CySharedResources.verbatim("Exception while opening readme file: %1$s"),
                            file.getFullPath().toString());
                        ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, e);
                    }
                }
            }
        });
    }

    /**
     * @param candidate is the file to be checked for being named like a readme file
     * @return true if the candidate is named like a readme file
     * A file is considered a readme file if
     * 1 - it's a file, not a directory
     * 2 - it's named readme.txt, anything_readme.txt, or readme.md
     */
    private static boolean isReadmeFile(File candidate) {
        if (candidate.isFile() && (candidate.getName().equalsIgnoreCase(CySharedResources.verbatim("readme.txt"))
            || candidate.getName().toLowerCase().endsWith(CySharedResources.verbatim("_readme.txt"))
            || candidate.getName().equalsIgnoreCase(CySharedResources.verbatim("readme.md")))) {
            return true;
        }
        return false;
    }

    /**
     * Getter
     */
    public CyEvent<CyEventArgs> getAppChangeEvent() {
        return mAppChangeEvent;
    }

    /**
     * Data holder class for the project info we need before we can load it
     * in the IDE project loader.
     */
    public static class LocalProjectRecord {
        private String mName;
        private final File mFile;
        private final boolean mHasMtbType;
        private final CyProjectInfo mAppQuery;

        public LocalProjectRecord(File file, String name, boolean hasMtbType, CyProjectInfo appQuery) {
            mFile = file;
            mName = name;
            mHasMtbType = hasMtbType;
            mAppQuery = appQuery;
        }

        public File getFile() { return mFile; }
        public String getName() { return mName; }
        public String setName(String name) {
            mName = name;
            return mName;
        }
        public boolean hasMtbType() { return mHasMtbType; }
        public CyProjectInfo getAppQuery() { return mAppQuery; }
    }
}
