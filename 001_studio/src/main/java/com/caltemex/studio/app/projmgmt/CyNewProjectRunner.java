/*
 * Launches the external project-creator tool from the workbench, shows a modal wait dialog without
 * buttons, and imports the projects the tool reports once it exits. The private constructor
 * activates the studio console and opens the dialog without blocking. The dialog's open() starts
 * the process and arms a display timer whose monitor reschedules itself until the process ends or
 * a startup limit runs out. After exit, the output is parsed either through the machine interface
 * or as tagged stdout lines, depending on whether the tool's version is at least 2.10.0. Each
 * accepted project directory goes to the project coordinator for import, and the dialog then
 * closes itself.
 */
package com.caltemex.studio.app.projmgmt;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyMachineInterface;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CyVersion;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.events.CyProcess2;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.CyStudioAppOptions;
import com.caltemex.studio.app.helper.CyToolsVersion;
import com.caltemex.studio.app.variables.CyDynamicVariableResolver;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Execute the project creator to create a ModusToolbox project, then import it.
 * 
 */
public final class CyNewProjectRunner {
	
	/**
	 * Creating the instance is what starts creation; nothing keeps a reference to it, so all later
	 * work is driven by the dialog and its display timers.
	 */
	private CyNewProjectRunner() {
		CyEclipseUtils.findConsole(CyEclipseUtils.CYSTUDIO_CONSOLE_NAME).activate();
		Shell theShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		CyProjectCreationRunner runner = new CyProjectCreationRunner(theShell);
		// With blocking off, open() returns at once instead of running a modal event loop, so the
		// constructor returns while the tool is still running.
		runner.setBlockOnOpen(false);
		runner.open();
	}
	
	public static void startProjectCreation() {
		new CyNewProjectRunner();
	}
	
	/**
	 * Resolves the executable through the common-tools dynamic variable, passing the tool's
	 * executable name as the argument. If resolution throws CoreException it writes a console
	 * error and returns null.
	 */
	private static String getProjectCreatorPath() {
		String pcBinary;
		IStringVariableManager vmgr = VariablesPlugin.getDefault().getStringVariableManager();
		IDynamicVariable dv = vmgr.getDynamicVariable(CyDynamicVariableResolver.CYVAR_COMMON_TOOLS_PATH);
		try {
			pcBinary = dv.getValue(CySharedResources.verbatim("CY_TOOL_project-creator_EXE"));
		} catch (CoreException e) {
			CyConsole.writeErrorLn(CySharedResources.translate("Unable to find ModusToolbox executables: %1$s"), e.getLocalizedMessage());
			pcBinary = null;
		}
		
		return pcBinary;
	}

	/**
	 * The dialog also acts as the progress consumer: mText shows status and is overwritten for
	 * each project being imported.
	 */
	public static class CyProjectCreationRunner extends Dialog implements ICyTextProgressConsumer {
		
		@CyConst
		private static final String PC_LOGFILE_NAME = CySharedResources.verbatim("project-creator.log");
		/**
		 * Set by isMachineInterfaceEnabled while runPc builds the command line, and read later by
		 * postProcessActions to pick the output parser; it only ever changes from false to true.
		 */
		private boolean mMachineInterfaceEnabled;

		/**
		 * Started in runPc and polled by PollingProcessMon until it is no longer alive.
		 */
		private CyProcess2 mProcess;
		private Text mText;
		
		public CyProjectCreationRunner(Shell parent) {
			super(parent);
		}
		
		@Override
		protected void setShellStyle(int type) {
			// Modal, with a title bar but no close button
			super.setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE);
		}
		
		@Override
		protected Control createDialogArea(Composite parent) {
			
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			// DEFAULT hints leave the size to the widget's computed preferred size.
			gridData.widthHint = SWT.DEFAULT;
			gridData.heightHint = SWT.DEFAULT;
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayoutData(gridData);
			composite.setLayout(new GridLayout(1, true));
			composite.getShell().setText(CySharedResources.translate("Waiting for project creation."));
			
			gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			// A read-only wrapping text painted with the composite background so it looks like a
			// label, yet updateText and post-processing can replace it.
			mText = new Text(composite, SWT.READ_ONLY | SWT.WRAP );
			mText.setText(CySharedResources.translate("When project creator and project import have completed, this dialog will close automatically."));
			mText.setBackground(composite.getBackground());
			mText.setLayoutData(gridData);			
			return composite;
		}
		
		@Override
		public int open() {
			// Because blocking is off, super.open() builds the shell and returns immediately; the
			// shell must exist before getShell().getDisplay() below.
			super.open();

			runPc();
			Display display = this.getShell().getDisplay();
			final int initialPause = 1000;
			final int regularInterval = 250;
			final int timeOut = 10000;
			
			// First check after 1000 ms, then every 250 ms. The 10000 ms limit counts only ticks
			// spent before the process reports started, so 40 such ticks (about 11 s including the
			// initial pause) trigger the timeout; a started process is never timed out.
			display.timerExec(initialPause, new PollingProcessMon(display, regularInterval, timeOut));
		
			// Always returns 0 rather than a dialog return code; completion is signalled only by
			// close() from the monitor or post-processing.
			return 0;
		}
		
		// This suppresses the dialog's buttons.
		@Override
		protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
			// Returning null means no buttons are built; together with the title-only shell style,
			// the user cannot dismiss the dialog, so only this class's close() calls end it.
			return null;
		}
		
		////////////////////////////////////////
		// Progress consumer interface.
		////////////////////////////////////////
		
		@Override
		public void updateText(String text) {
			mText.setText(text);
		}
		
		/**
		 * Looks for version.xml next to the executable. Returns null when the path is unresolved
		 * or has no parent. When parsing fails it writes a warning and returns whatever value the
		 * failed result holds.
		 */
		private static CyVersion getProjectCreatorVersion() {
			boolean success = false;
			CyRsltOrErr<CyVersion> ver = null;
			
			String pcPathString = getProjectCreatorPath();
			final Path pcPath = (pcPathString == null) ? null : Paths.get(pcPathString);
			if (pcPath != null) {
				final Path parentDir = pcPath.getParent();
				if (parentDir != null) {
					final Path versionXML = parentDir.resolve(CySharedResources.verbatim("version.xml"));
					final String verStr = CyToolsVersion.getVersion(versionXML);
					ver = CyVersion.create(verStr);
					success = ver.isOk();
					if (!success) {
						CyErr error = ver.getError();
						CyConsole.writeWarningLn(CySharedResources.translate("Project creator version could not be determined: %1$s"), error.getMessage());
					}
				}
			}
					
			return (ver == null) ? null : ver.getValue();
		}
		
		/**
		 * Called on the UI thread by the monitor once the started process is no longer alive. It
		 * picks the parser from mMachineInterfaceEnabled, reports the outcome on the console, then
		 * closes the dialog.
		 */
		private void postProcessActions(final CyProcess2 process) {
			
			final String importRaw = CySharedResources.verbatim("Project Creator raw output: \n%1$s\n%2$s");
			// %1$s receives the offending output line (legacy parser) or the project name (machine
			// interface).
			final String importError = CySharedResources.translate("Unable to import the project: %1$s. Try \"Import Existing Application\" from the quick-panel. If issues persist, retry project creator.");
			final String importStatus = CySharedResources.translate("Currently importing project: %1$s");

			boolean projCreated = mMachineInterfaceEnabled ? 
					postProcessMachineInterface(process, importRaw, importError, importStatus) :
					postProcessOldInterface(process, importRaw, importError, importStatus);
				
			if (!projCreated) { 
				CyConsole.writeWarningLn(CySharedResources.translate("No new/valid projects found."));
			} else {
				CyConsole.writeInfoLn(CySharedResources.translate("Import scheduled. As projects are imported, they will appear in Project Explorer."));
			}
			close();
		}
		
		/**
		 * Legacy parser. It logs the raw stdout, then scans every line for project records and
		 * schedules an import for each well-formed one.
		 */
		private boolean postProcessOldInterface(final CyProcess2 process, final String importRaw,
				final String importError, final String importStatus) {
			final int lineBreakLen = 30;
			boolean projCreated = false;
			final String outString = process.getStdOut();
			Path projParentDir = null;
			ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, importRaw, outString, CyStringUtils.lineDivider(lineBreakLen));
			final String projectTag = CySharedResources.verbatim("#PROJECT#");
			// Splitting on runs of CR and LF handles both line-ending styles, and blank lines in
			// the middle produce no empty records.
			final String[] pcOutput = outString.split(CySharedResources.verbatim("[\\r\\n]+"));
			int counter = 0;
			for(final String oneLine : pcOutput) {
				ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, 
						CySharedResources.verbatim("Project Creator output (%1$s/%2$s): >>%3$s<<"), 
						++counter, pcOutput.length, oneLine);				
				// Example record "#PROJECT#|MyApp|/ws/MyApp" splits on "|" into tag, user-given
				// name and directory. Any other field count, such as a name containing "|", is
				// reported as an import error and skipped.
				if (oneLine.startsWith(projectTag)) {
					final int fieldsPerRecord = 3;
					final String[] projTagNameAndDir = oneLine.split(CySharedResources.verbatim("\\|"));
					if (projTagNameAndDir.length == fieldsPerRecord) {
						final String userGivenName = projTagNameAndDir[1]; 
						final String projDir = projTagNameAndDir[2];
						// Only the first project's parent directory is kept (/ws for /ws/MyApp);
						// emitLinkToPcLog looks for the log there.
						if (projParentDir == null) {
							projParentDir = Paths.get(projDir).getParent();
						}
						// Each project overwrites the status text, so only the most recent name
						// stays visible.
						mText.setText(String.format(importStatus, userGivenName));
						CyProjectCoordinator.getInstance().projectImport(projDir);
						projCreated = true;
					} else {
						CyConsole.writeWarning(importError, oneLine);
					}
				}
			}
			emitLinkToPcLog(projParentDir);
			return projCreated;
		}

		/**
		 * Builds a CyMachineInterface from the finished process. If that result is not valid,
		 * nothing is imported and false is returned. Otherwise only projects that are valid and
		 * not at ERROR level are imported, and each rejected one gets a warning naming it.
		 */
		private boolean postProcessMachineInterface(final CyProcess2 process, final String importRaw,
				final String importError, final String importStatus) {
			final int lineBreakLen = 30;
			boolean projCreated = false;
			final CyMachineInterface machineInterface = new CyMachineInterface(process, CySharedResources.verbatim("Project Creator"));
			Path projParentDir = null;
			ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, importRaw, process.getStdOut(), CyStringUtils.lineDivider(lineBreakLen));
			if (machineInterface.isValid()) {
				machineInterface.printInfo(true);
				machineInterface.printJson(true, false);
				for(CyMachineInterface.Project currProj : machineInterface.getProjects()) {
					final String currProjName = currProj.getName();
					final String currProjLoc = currProj.getLocation();
					if (currProj.isValid() && (currProj.getLevel() != ICyLogger.Level.ERROR) ) {
						mText.setText(String.format(importStatus, currProjName));
						if (projParentDir == null) {
							projParentDir = Paths.get(currProjLoc).getParent();
						}
						CyProjectCoordinator.getInstance().projectImport(currProjLoc);
						projCreated = true;
					} else {
						CyConsole.writeWarning(importError, currProjName);
					}
				}
			}
			emitLinkToPcLog(projParentDir);

			return projCreated;		
		}

		/**
		 * Does nothing when no project was accepted or the log file is absent. Otherwise the
		 * console line naming the log path is queued on the default display through asyncExec
		 * rather than written immediately.
		 */
		private static void emitLinkToPcLog(final Path projectParentPath) {
			if (projectParentPath != null) {
				// Check to see if there's a project-creator log.
				final Path pcPath = projectParentPath.resolve(PC_LOGFILE_NAME);
				if (pcPath.toFile().exists()) {
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							CyConsole.writeLn(CySharedResources.translate("Log file(s) for Project Creator are stored at: %1$s"), pcPath);
						}
					});
				}
			}			
		}

		/**
		 * For a version at or above 2.10.0 the array is [exe, --ide=eclipse, --ide-readonly,
		 * --close, --ideVersion, ver, --usedNames, names, --location, ws, --machine-interface].
		 * For older versions the slots become --eclipse and three empty strings.
		 */
		private void runPc() {
			
			String eclipseFlag = CySharedResources.verbatim("--eclipse");
			String machineInterfaceFlag = CyStringUtils.EMPTY;
			String readOnlyFlag = CyStringUtils.EMPTY;
			String closeFlag = CyStringUtils.EMPTY;
			// This call also sets mMachineInterfaceEnabled, which postProcessActions reads later,
			// so runPc must run before any post-processing.
			if (isMachineInterfaceEnabled()) {
				eclipseFlag = CySharedResources.verbatim("--ide=eclipse");
				machineInterfaceFlag = CySharedResources.verbatim("--machine-interface");
				closeFlag = CySharedResources.verbatim("--close");
				readOnlyFlag = CySharedResources.verbatim("--ide-readonly");
			}
			final String workspaceFlag = CySharedResources.verbatim("--location");
			final String usedNamesFlag = CySharedResources.verbatim("--usedNames");
			final String ideVersionFlag = CySharedResources.verbatim("--ideVersion");
			final String workspaceDir = getWorkspaceDirectory();
			final StringBuilder projectNames = new StringBuilder();
			String delimiter = CyStringUtils.EMPTY;
			// Produces a comma-joined list of every workspace project, e.g. "blinky,hello", passed
			// after --usedNames.
			for(final IProject proj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				projectNames.append(delimiter);
				projectNames.append(proj.getName());
				delimiter = CyStringUtils.COMMA;
			}
			// With no projects, the argument becomes two double-quote characters rather than an
			// empty string.
			if (projectNames.length() == 0) {
				projectNames.append(CyStringUtils.DBL_QUOTE);
				projectNames.append(CyStringUtils.DBL_QUOTE);
			}
			final String usedNamesString = projectNames.toString();
			final String version = CyStudioAppOptions.getVersion().toString(false);
			
			final String pcPath = getProjectCreatorPath();
			if (pcPath != null) {
				CyConsole.writeInfoLn(CySharedResources.translate("Opening project creator from %1$s"), pcPath);
				final String[] commands = { pcPath, eclipseFlag, readOnlyFlag, closeFlag, ideVersionFlag, version, usedNamesFlag, usedNamesString, workspaceFlag, workspaceDir, machineInterfaceFlag };
				// The child gets the whole current environment, adjusted only when running under
				// Squish.
				final String[] newEnv = getEnvForSquish();
				mProcess = new CyProcess2(commands, newEnv, null);
				mProcess.start();
			} else {
				CyConsole.writeErrorLn(CySharedResources.translate("Unable to execute project creator command."));
			}
			
		}
		
		/**
		 * Only a positive result is cached; while the flag is false, each call reads the version
		 * file again. For example, 2.10.0 or 2.11.1 enables the interface, while 2.9.3 or an
		 * unknown version does not.
		 */
		private boolean isMachineInterfaceEnabled() {
			if (!mMachineInterfaceEnabled)
			{
				final CyVersion pcMinVer = CyVersion.create(CySharedResources.verbatim("2.10.0")).getValue();
				final CyVersion pcVer = getProjectCreatorVersion();
				mMachineInterfaceEnabled = (pcVer != null && pcVer.compareTo(pcMinVer) >= 0);
			}
			return mMachineInterfaceEnabled;
		}

		/**
		 * Returns an empty string when the workspace, its root or its location is null, so
		 * --location then gets an empty value.
		 */
		private String getWorkspaceDirectory() {
			final IWorkspace ws = ResourcesPlugin.getWorkspace();
			final IWorkspaceRoot wsr = (ws == null) ? null: ws.getRoot();
			final IPath wsPath = (wsr == null) ? null : wsr.getLocation();
			final String workspaceDir = (wsPath == null) ? CyStringUtils.EMPTY : wsPath.toString(); 
			return workspaceDir;
		}
		
		/**
		 * Copies the process environment into KEY=VALUE strings in the map's iteration order,
		 * which is not fixed.
		 */
		private String [] getEnvForSquish() {
			
			Map<String,String> envMap = new ConcurrentHashMap<String, String>(System.getenv());
			String[] envArray = null;

			String csSquishQtKey = CySharedResources.verbatim("CS_SQUISH_QT");
			String csSquishQtValue = envMap.get(csSquishQtKey);
			if (csSquishQtValue != null) {
				// Running under Squish: use CS_SQUISH_QT as SQUISH_PREFIX, turn off output
				// capture, drop QT_PLUGIN_PATH, and prepend its "bin" directory to PATH.
				String squishPrefixKey = CySharedResources.verbatim("SQUISH_PREFIX");
				envMap.put(squishPrefixKey, csSquishQtValue);
				String noCaptureKey = CySharedResources.verbatim("SQUISH_NO_CAPTURE_OUTPUT");
				String noCaptureValue = CySharedResources.verbatim("1");
				envMap.put(noCaptureKey, noCaptureValue);
				envMap.remove(CySharedResources.verbatim("QT_PLUGIN_PATH"));
			}
			
			ArrayList<String> envArrayList = new ArrayList<String>();
			for (Map.Entry<String,String> entry : envMap.entrySet()) {
				// Values are rewritten only when CS_SQUISH_QT is set, and even then only the path
				// variable is changed.
				String newValue = (csSquishQtValue == null) ? entry.getValue() : prependValueIfPath(entry.getKey(), entry.getValue(), csSquishQtValue);
				envArrayList.add(String.format(CySharedResources.verbatim("%1$s=%2$s"),
						entry.getKey(), newValue));
			}
			envArray = envArrayList.toArray(new String[envArrayList.size()]);
			
			return envArray;
		}
		
		/**
		 * The key is matched case-insensitively, so both PATH and Path are handled. With
		 * CS_SQUISH_QT=/opt/sq and PATH=/usr/bin, and separators / and :, the result is
		 * /opt/sq/bin:/usr/bin.
		 */
		private String prependValueIfPath(String key, String value, String csSquishQtValue) {
			String newValue = value;
			if (key.equalsIgnoreCase(CySharedResources.verbatim("path"))) {
				StringBuilder sb = new StringBuilder(csSquishQtValue)
						.append(CyEnvironment.FILE_SEPARATOR)
						.append(CySharedResources.verbatim("bin"))
						.append(CyEnvironment.PATH_SEPARATOR)
						.append(value);
				newValue = sb.toString(); 
			}
			return newValue;
		}
		
		/**
		 * Inner class that reads the enclosing dialog's mProcess and calls its postProcessActions
		 * and close. It runs on the UI thread through timerExec and reschedules itself on each
		 * tick it does not finish.
		 */
		private final class PollingProcessMon implements Runnable {
			
			private final Display mDisplay;
			private final int mRegularInterval;
			private final int mTimeOut;
			/**
			 * Starts at 0 and grows by one interval per tick only while the process has not
			 * reported that it started.
			 */
			private int mStartupTime;
			
			public PollingProcessMon(Display display, int regularInterval, int timeOut) {
				mDisplay = display;
				mRegularInterval = regularInterval;
				mTimeOut = timeOut;
			}
			
			@Override
			public void run() {
				try {
					// Once the process has started, this counter stops growing, so the check can
					// no longer trigger the timeout.
					if (mStartupTime < mTimeOut) {
						boolean notFinished = true;
						if (!mProcess.isProcessStarted()) {
							mStartupTime += mRegularInterval;
							ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, 
									CySharedResources.translate("Startup timer for Project Creator: %1$s"), mStartupTime);
							mDisplay.timerExec(mRegularInterval, this);
						} else if(mProcess.isProcessAlive()) {
							mDisplay.timerExec(mRegularInterval, this);
						} else {
							// Started and no longer alive: the monitor is not rescheduled, so
							// post-processing runs once.
							notFinished = false;
						}
						if (notFinished) {
							// We'll try again...
						} else {
							postProcessActions(mProcess); 
						}
					} else { 
						CyConsole.writeErrorLn(CySharedResources.translate("Unable to detect Project Creator startup after %1$s ms."), mStartupTime);
						CyConsole.writeErrorLn(CySharedResources.translate("If this problem continues, try starting Project Creator stand-alone, then import the project using ModusToolbox import."));
						close();					
					}
				} catch (Exception e) {
					// Any exception, including one thrown by parsing or import, is logged and
					// reported, and the dialog closes; the monitor is not rescheduled on this
					// path.
					ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, 
							CySharedResources.verbatim("Error importing project: %1$s."), e.getLocalizedMessage());
					CyConsole.writeErrorLn(CySharedResources.translate("Unable to create project. If Project Creator was successful, try importing that project into Eclipse using the ModusToolbox Import feature."));
					close();
				}		
			}			
		}		
	}
}
