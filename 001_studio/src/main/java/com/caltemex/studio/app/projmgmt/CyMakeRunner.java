/*
 * Runs make from the tools root's modus-shell/bin directory and waits for it to finish. runMake
 * builds the command line (make path, optional -f makefile, target, IDE marker variables, extra
 * arguments) and the environment (caller entries, then every system variable with the bin
 * directory placed on PATH). It logs both, then runs the process and a post-processing step. The
 * tools root comes from an Eclipse dynamic string variable; if it cannot be resolved, no arguments
 * are built and an error result is returned.
 */
package com.caltemex.studio.app.projmgmt;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySystemInfo;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.events.CyProcess;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.CyStudioAppOptions;
import com.caltemex.studio.app.variables.CyDynamicVariableResolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Class to run a Make command.
 */
@SuppressWarnings("deprecation")
final public class CyMakeRunner
{
	// Private constructor to prevent instances.
	private CyMakeRunner()
	{
	}

	public static CyRsltOrErr<CyProcess> runMake(String target, String[] env, File workingDirectory,
		String... makeArgs)
	{
		// An empty makefile name means no -f option is added, so make picks its default makefile
		// in the working directory.
		return runMake(CyStringUtils.EMPTY, target, env, workingDirectory, makeArgs);
	}

	public static CyRsltOrErr<CyProcess> runMake(String makefile, String target, String[] env,
		File workingDirectory, String... makeArgs)
	{
		// Returns an empty array when the bin directory cannot be resolved, which leads to the
		// "Unable to run make" error below.
		String[] args = musterMakeArguments(makefile, target, makeArgs);
		List<String> envList = new ArrayList<>();
		if (env != null)
		{
			envList.addAll(Arrays.asList(env));
		}
		// Caller entries stay first and system entries are appended after them; passing false
		// skips project configuration variables.
		String[] newEnv = updateEnvWithPath(envList, false);
		// Logs the caller's environment only, not the merged array handed to the process.
		logMakeInfo(args, env);
		CyRsltOrErr<CyProcess> returnProcess;
		if (args.length > 0)
		{
			CyProcess proc = new CyProcess(args, newEnv, workingDirectory,
				String.format(CySharedResources.verbatim("Make %1$s"), target));
			// Only a provisional value: the try block replaces it with the post-process result or
			// with an error.
			returnProcess = new CyRsltOrErr<>(proc);
			try
			{
				proc.run();
				proc.waitFor();
				// Post-processing runs on its own thread after waitFor, and the result returned by
				// postProc.get() becomes the method's result.
				CyProcess.PostProcess postProc = proc.new PostProcess(proc);
				Thread postProcThread = new Thread(postProc);
				postProcThread.start();
				returnProcess = postProc.get();
			} catch (IOException | InterruptedException e1)
			{
				CyErr err = new CyErr(e1.getLocalizedMessage());
				returnProcess = new CyRsltOrErr<>(err);
			}
		} else
		{
			returnProcess = new CyRsltOrErr<>(
				new CyErr(CySharedResources.verbatim("Unable to run make")));
		}
		return returnProcess;
	}

	private static void logMakeInfo(String[] args, String[] env)
	{
		ICyLogger logger = ICyLogger.getDefaultInstance();
		logger.log(ICyLogger.Level.INFO, CySharedResources.verbatim("Running make..."));
		StringBuilder sb = new StringBuilder();
		if (args != null)
		{
			for (String arg : args)
			{
				sb.append(arg).append(CyStringUtils.SPACE);
			}
		}
		if (env != null)
		{
			for (String arg : env)
			{
				sb.append(arg).append(CyStringUtils.SPACE);
			}
		}
		logger.log(ICyLogger.Level.INFO, sb.toString());
	}

	public static String[] updateEnvWithPath(List<String> envList, boolean useProjPrefs)
	{
		// System variables are copied into a mutable map so that project configuration variables
		// with the same name overwrite them.
		Map<String, String> envMap = new ConcurrentHashMap<>(System.getenv());
		if (useProjPrefs)
		{
			IProject proj = CyWorkspaceTracker.getSelectedProjectInExplorer();
			if (proj != null)
			{
				IEnvironmentVariable[] envVars = CyWorkspaceTracker.getProjectConfigVars(proj);
				for (IEnvironmentVariable envVar : envVars)
				{
					envMap.put(envVar.getName(), envVar.getValue());
				}
			}
		}
		// The entries are appended to the given list itself, so the caller's list is changed as
		// well as returned.
		return mapToArray(envMap, envList);
	}

	private static String[] mapToArray(Map<String, String> currentEnv, List<String> envList)
	{
		String varSettingFormat = CySharedResources.verbatim("%1$s=%2$s");
		for (Map.Entry<String, String> entry : currentEnv.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();
			// Matching ignores case, so a key spelled Path also gets the bin directory.
			if (key.equalsIgnoreCase(CySharedResources.verbatim("PATH")))
			{
				String newPathValue;
				// On Windows the PATH value is replaced by the bin directory alone. Elsewhere the
				// bin directory is prepended, so with bin /t/modus-shell/bin and PATH /usr/bin the
				// entry becomes PATH=/t/modus-shell/bin, then the separator, then /usr/bin.
				if (CySystemInfo.getInstance().isWindows())
				{
					newPathValue = String.format(varSettingFormat, key, getModusShellBinDir());
				} else
				{
					newPathValue = String.format(CySharedResources.verbatim("%1$s=%2$s%3$s%4$s"),
						key, getModusShellBinDir(), CyEnvironment.PATH_SEPARATOR, value);
				}
				envList.add(newPathValue);
			} else
			{
				envList.add(String.format(varSettingFormat, key, value));
			}
		}
		String[] envArray = new String[envList.size()];
		envArray = envList.toArray(envArray);
		return envArray;
	}

	private static String[] musterMakeArguments(String makeFile, String target, String... makeArgs)
	{
		List<String> rvList = new ArrayList<>();
		Path modusShellBinDir = getModusShellBinDir();
		if (modusShellBinDir != null)
		{
			// The make executable is resolved inside the bin directory with no file extension
			// added.
			String command = modusShellBinDir.resolve(CySharedResources.verbatim("make")).toString();
			rvList.add(command);
			if (!makeFile.isEmpty())
			{
				rvList.add(CySharedResources.verbatim("-f"));
				rvList.add(makeFile);
			}
			rvList.add(target);
			// The IDE marker assignments always come after the target and before any caller
			// arguments.
			rvList.add(CySharedResources.verbatim("CY_MAKE_IDE=eclipse"));
			rvList.add(CySharedResources.verbatim("CY_MAKE_IDE_VERSION=")
				.concat(CyStudioAppOptions.getVersion().toString(false)));
			for (String arg : makeArgs)
			{
				rvList.add(arg);
			}
		}
		return rvList.toArray(new String[rvList.size()]);
	}

	/**
	 * Obtain the tools root path.
	 * 
	 * @precondition None
	 * @postcondition None
	 * @return A Path with the absolute location of the tools, or null if it cannot be resolved.
	 */
	public static Path getToolsPath()
	{
		IStringVariableManager vmgr = VariablesPlugin.getDefault().getStringVariableManager();
		IDynamicVariable dv = vmgr.getDynamicVariable(CyDynamicVariableResolver.CYVAR_COMMON_TOOLS_PATH);
		Path toolsPath = null;
		try
		{
			// An unresolvable variable raises CoreException, which is reported on the console and
			// leaves the result null.
			toolsPath = Paths.get(dv.getValue(CyStringUtils.EMPTY));
		} catch (CoreException e)
		{
			CyConsole.writeErrorLn(CySharedResources.translate("Unable to find ModusToolbox executables: %1$s"), e.getLocalizedMessage());
		}
		return toolsPath;
	}

	public static Path getModusShellBinDir()
	{
		Path toolsRoot = getToolsPath();
		Path modusShellDir;
		if (toolsRoot != null)
		{
			ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG, CySharedResources.verbatim("CyMakeRunner resolving %1$s with modus-shell and bin"), toolsRoot);
			// For a tools root R the result is R/modus-shell/bin.
			modusShellDir = toolsRoot.resolve(CySharedResources.verbatim("modus-shell")).resolve(CySharedResources.verbatim("bin"));
		} else
		{
			modusShellDir = null;
		}
		return modusShellDir;
	}
}
