/*
 * Holds one configurator entry deserialized from JSON by Gson through the SerializedName keys, and
 * can start that configurator as an external process. Fields default to empty strings and lists,
 * so absent keys read as empty. updateAndLaunch waits for a workspace refresh, picks the refreshed
 * entry with the same id, scope and project, and calls launchNow on it. launchNow builds the
 * argument list from the command line, adds the application name for the library manager, chooses
 * a working directory, and runs the process before starting a post-processing thread.
 */
package com.caltemex.studio.configurators;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.events.CyProcess;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.projmgmt.CyMakeRunner;
import com.caltemex.studio.app.projmgmt.CyMtbLaunchRunner;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.resources.IProject;

/** Helper class for deserialization of JSON retrieved for configurators */
public final class CyConfiguratorInfo {

	@SerializedName("base-dir")
	private String mBaseDir = CyStringUtils.EMPTY;

	@SerializedName("bspname")
	private String mBspName = CyStringUtils.EMPTY;

	/**
	 * Copied to form the start of the argument array handed to CyProcess by launchNow.
	 */
	@SerializedName("cmdline")
	private List<String> mCmdArgs = new ArrayList<>();

	@SerializedName("display-name")
	private String mDisplayName = CyStringUtils.EMPTY;

	@SerializedName("file")
	private String mConfigFile = CyStringUtils.EMPTY;

	@SerializedName("icon")
	private String mIcon = CyStringUtils.EMPTY;

	@SerializedName("id")
	private String mId = CyStringUtils.EMPTY;

	@SerializedName("location")
	private String mLocation = CyStringUtils.EMPTY;

	/**
	 * getMenuName compares this with "new" to decide on the suffix.
	 */
	@SerializedName("operation")
	private String mOperation = CyStringUtils.EMPTY;

	/**
	 * Together with id and scope, this identifies the matching entry after a refresh in
	 * updateAndLaunch.
	 */
	@SerializedName("project")
	private String mProjectName = CyStringUtils.EMPTY;

	@SerializedName("scope")
	private String mScope = CyStringUtils.EMPTY;

	@SerializedName("short-name")
	private String mShortName = CyStringUtils.EMPTY;

	@SerializedName("tool-id")
	private String mToolId = CyStringUtils.EMPTY;

	@SerializedName("type")
	private String mType = CyStringUtils.EMPTY;

	@SerializedName("version")
	private String mVersion = CyStringUtils.EMPTY;

	@SerializedName("extensions")
	private List<String> mExtensions = new ArrayList<>();

	@SerializedName("priority-extensions")
	private List<String> mPriorityExtensions = new ArrayList<>();
	
	/**
	 * Format used to log each launch argument on its own indented line.
	 */
	private final String mTabbedLogLine = CySharedResources.verbatim("\t%1$s");

	/**
	 * Private; Gson still creates instances through it by reflection, and that runs the field
	 * initializers.
	 */
	private CyConfiguratorInfo() {
	}

	public static void doNothing() 
	{
	}

	public String getBaseDir() {
		return mBaseDir;
	}

	public void setBaseDir(String baseDir) {
		mBaseDir = baseDir;
	}

	public String getBspName() {
		return mBspName;
	}

	public void setBspName(String bspName) {
		mBspName = bspName;
	}

	public List<String> getCmdArgs() {
		return mCmdArgs;
	}

	public void setCmdArgs(List<String> cmdArgs) {
		mCmdArgs = cmdArgs;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	/** Get the name to show in menu entries. */
	public String getMenuName() {
		String rv = getDisplayName();

		// Add a (new configuration) suffix to entries whose operation is "new"
		if (getOperation().equals(CySharedResources.verbatim("new"))) {
			rv = String.format(CySharedResources.verbatim("%1$s %2$s"), getDisplayName(),
					CySharedResources.verbatim("(new configuration)"));
		}

		return rv;
	}

	public String getConfigFile() {
		return mConfigFile;
	}

	public void setConfigFile(String configFile) {
		this.mConfigFile = configFile;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		this.mIcon = icon;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getLocationName() {
		return mLocation;
	}

	public void setLocationName(String location) {
		this.mLocation = location;
	}

	public String getOperation() {
		return mOperation;
	}

	public void setOperation(String operation) {
		this.mOperation = operation;
	}

	public String getProjectName() {
		return mProjectName;
	}

	public void setProjectName(String projectName) {
		this.mProjectName = projectName;
	}

	public String getScope() {
		return mScope;
	}

	public void setScope(String scope) {
		this.mScope = scope;
	}

	public String getShortName() {
		return mShortName;
	}

	public void setShortName(String shortName) {
		this.mShortName = shortName;
	}

	public String getToolId() {
		return mToolId;
	}

	public void setToolId(String toolId) {
		this.mToolId = toolId;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		this.mVersion = version;
	}

	public List<String> getExtensions() {
		return mExtensions;
	}

	public void setExtensions(List<String> extensions) {
		this.mExtensions = extensions;
	}

	public List<String> getPriorityExtensions() {
		return mPriorityExtensions;
	}

	public void setPriorityExtensions(List<String> extensions) {
		this.mPriorityExtensions = extensions;
	}

	/**
	 * Once the workspace refresh finishes, find the matching refreshed
	 * CyConfiguratorInfo and launch it
	 */
	public void updateAndLaunch(CyWorkspaceTracker tracker) {
		// Runs once the refresh ends and launches the refreshed entry rather than this instance.
		tracker.whenRefreshFinishes(info -> {
			CyConfiguratorInfo found = null;
			for (CyConfiguratorInfo other : info.getAllConfigurators()) {
				// Check if we found the CyConfiguratorInfo
				if (Objects.equals(mId, other.mId)
						&& Objects.equals(mScope, other.mScope)
						&& Objects.equals(mProjectName, other.mProjectName)) {

					found = other;
				}
			}

			if (found != null) {
				found.launchNow();
			}
		});
	}

	/**
	 * Launch the asynchronous process for a CyConfiguratorInfo
	 */
	public void launchNow() {
		List<String> argsList = new ArrayList<>();
		// A copy is made so that the added arguments never change mCmdArgs.
		argsList.addAll(getCmdArgs());

		IProject proj = CyWorkspaceTracker.getSelectedProjectInExplorer();

		// Pass the application name of the project selected in the
		// project explorer to the library manager.
		if (getShortName().equals(CySharedResources.verbatim("library-manager"))) {
			if (proj != null) {
				// Passes the name of the project returned by CyMtbLaunchRunner.getParentIfExists
				// for the selected project, following the --ide-project-name flag.
				String appName = CyMtbLaunchRunner.getParentIfExists(proj).getName();
				argsList.add(CySharedResources.verbatim("--ide-project-name"));
				argsList.add(appName);
			} else {
				ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
						CySharedResources.verbatim("Unable to get current project to pass to library manager."));
			}
		}

		String[] args = argsList.toArray(new String[argsList.size()]);
		// Uses the selected project's location, or the workspace root when no project is selected.
		File workingDirectory = (proj == null) ? CyWorkspaceTracker.getWorkspaceRootLocation()
				: proj.getLocation().toFile();
		logConfiguratorParameters(args, workingDirectory);

		List<String> envList = new ArrayList<>();
		// Starts from an empty list; the array that updateEnvWithPath returns is passed to the
		// process as its environment.
		String[] newEnv = CyMakeRunner.updateEnvWithPath(envList, true);

		CyProcess proc = new CyProcess(args, newEnv, workingDirectory, getShortName());

		try {
			proc.run();
			// PostProcess is an inner class of this process instance. It runs on its own thread,
			// so launchNow returns without waiting for it.
			CyProcess.PostProcess postProc = proc.new PostProcess();
			Thread postProcThread = new Thread(postProc);
			postProcThread.start();
		} catch (IOException e) {
			ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR,
					CySharedResources.verbatim("Configurator failed to run: %1$s"),
					e.getLocalizedMessage());
		}
	}
	
	/** Log the configurator launch parameters */
	private void logConfiguratorParameters(String[] args, File workingDirectory) {
		ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
				CySharedResources.verbatim("Launching Configurator %1$s -- Args:"), getShortName());
		for (String arg : args) {
			ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG, mTabbedLogLine, arg);
		}
		ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG, CySharedResources.verbatim("\tWorking Directory: %1$s"),
				workingDirectory);
	}
}
