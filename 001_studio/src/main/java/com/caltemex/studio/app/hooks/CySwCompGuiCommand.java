/*
 * Handles a command on the project in the current selection. For a buildable C project it builds a
 * command line for an external tool and starts the tool as a separate process. Any failure is
 * written to the console as a warning. The tool's executable path comes from the common-tools
 * dynamic variable, resolved with a fixed key. The tool is passed the project's location and the
 * name from getParentIfExists. The process is not waited on, and its output and exit status are
 * not read.
 */
package com.caltemex.studio.app.hooks;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.projmgmt.CyMtbLaunchRunner;
import com.caltemex.studio.app.variables.CyDynamicVariableResolver;

import java.io.IOException;

import javax.validation.constraints.NotNull;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

public class CySwCompGuiCommand extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
	    IProject prj = CyEclipseUtils.getProjectFromCurrSelection();
	    if (CyEclipseUtils.isBuildableCProject(prj)) {
	       	    
	    	CyErr err = configureMiddlewareWithGui(prj);	        	
	    	if (err.isNotOk()) {
	    		CyConsole.writeWarningLn(err.toString());
	    	}
	    	
	     }	
	    // No result value is produced; errors reach the user only through the console warning.
	    return null;
	}

	public static CyErr configureMiddlewareWithGui(@NotNull IProject proj) {
		String middlewareManagerExeKey = CySharedResources.verbatim("CY_TOOL_library-manager_EXE");
		
		CyErr err = CyErr.OK;
		IStringVariableManager vmgr = VariablesPlugin.getDefault().getStringVariableManager();		
		IDynamicVariable dv = vmgr.getDynamicVariable(CyDynamicVariableResolver.CYVAR_COMMON_TOOLS_PATH);
		// A CoreException from resolving the variable or an IOException from starting the process
		// is turned into a CyErr with its localized message, not thrown.
		try {
			String middlewareManagerCmd = dv.getValue(middlewareManagerExeKey);
			String projectLocation = proj.getLocation().toString();
			String appName = CyMtbLaunchRunner.getParentIfExists(proj).getName();

			// For a project at /work/app whose app name is app, the array is the tool path,
			// --target-dir, /work/app, --ide-project-name, app. Passing an array keeps a path with
			// spaces as one argument.
			String[] middlewareCmdList = new String[] { middlewareManagerCmd, CySharedResources.verbatim("--target-dir"), projectLocation, 
					CySharedResources.verbatim("--ide-project-name"), appName};

			logRunInfo(middlewareCmdList);
			Runtime.getRuntime().exec(middlewareCmdList);

		} catch (CoreException | IOException e) {
			err = new CyErr(e,e.getLocalizedMessage());
		}
		
		return err;
	} // configureMiddlewareWithGui

	/**
	 * Logs a header line, then every argument followed by one space, which leaves a trailing
	 * space. A null array logs an empty line.
	 */
	private static void logRunInfo(String[] args) {
		ICyLogger logger = ICyLogger.getDefaultInstance();
		logger.log(ICyLogger.Level.INFO, CySharedResources.verbatim("Running Library Manager..."));
		StringBuilder sb = new StringBuilder();
		if (args != null) {
			for (String arg : args) {
				sb.append(arg).append(CyStringUtils.SPACE);
			}
		}
		logger.log(ICyLogger.Level.INFO, sb.toString());
	}	
}
