package com.caltemex.studio.app.projmgmt;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySystemInfo;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.events.CyProcess;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.CyProjectInfo;
import com.caltemex.studio.app.variables.CyDynamicVariableResolver;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Class to run an mtblaunch command.
 * <p>
 * mtblaunch is run with the --quick and --docs options, and its JSON output is parsed into
 * application information.
 */
final public class CyMtbLaunchRunner
{
	// Private constructor to prevent instances.
	private CyMtbLaunchRunner()
	{
	}

	public static CyRsltOrErr<CyAppInfo> runMtbLaunch(IProject p)
	{
		String pathString = getParentPath(p).toString();
		CyRsltOrErr<CyProcess> procRoE = runMtbLaunch(pathString);
		CyRsltOrErr<CyAppInfo> rv;
		if (procRoE.isOk())
		{
			String output = procRoE.getValue().getStdOut();
			Gson gson = new Gson();
			try
			{
				CyAppInfo appInfo = gson.fromJson(output, CyAppInfo.class);
				rv = new CyRsltOrErr<>(appInfo);
			} catch (JsonSyntaxException e)
			{
				rv = new CyRsltOrErr<>(new CyErr(e.getLocalizedMessage()));
			}
		} else
		{
			rv = new CyRsltOrErr<>(procRoE.getError());
		}
		return rv;
	}

	/**
	 * Run mtblaunch on the given application path and wait for it to finish.
	 * 
	 * @param path the application path, also used as the working directory
	 * @return the finished process, or an error
	 */
	@SuppressWarnings("deprecation")
	private static CyRsltOrErr<CyProcess> runMtbLaunch(String path)
	{
		String[] args = musterArguments(path);
		CyRsltOrErr<CyProcess> returnProcess;
		if (args.length > 0)
		{
			File workingDirectory = new File(path);
			CyProcess proc = new CyProcess(args, null, workingDirectory,
				CySharedResources.verbatim("MTB Launch"));
			returnProcess = new CyRsltOrErr<>(proc);
			try
			{
				proc.run();
				proc.waitFor();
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
				new CyErr(CySharedResources.verbatim("Unable to start MTB Launch")));
		}
		return returnProcess;
	}

	private static String[] musterArguments(String projPath)
	{
		List<String> rv = new ArrayList<>();
		Path exe = getLaunchExecutable();
		if (exe != null)
		{
			rv.add(exe.toString());
			rv.add(CySharedResources.verbatim("--quick"));
			rv.add(CySharedResources.verbatim("--docs"));
			rv.add(CySharedResources.verbatim("--app"));
			rv.add(projPath);
		}
		ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
			CySharedResources.verbatim("=== mtblaunch command line arguments:"));
		for (String s : rv)
		{
			ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
				CySharedResources.verbatim("\t%1$s"), s);
		}
		return rv.toArray(new String[rv.size()]);
	}

	/**
	 * Obtain the absolute path for the mtblaunch executable for the current OS.
	 * <p>
	 * See {@link #getToolsPath()}
	 * 
	 * @return A Path with the absolute location of the mtblaunch executable, in the form
	 *         &lt;tools root&gt;/mtblaunch/mtblaunch.
	 */
	public static Path getLaunchExecutable()
	{
		Path toolsRoot = getToolsPath();
		Path launchExecutablePath = null;
		if (toolsRoot != null)
		{
			ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
				CySharedResources.verbatim("Resolving %1$s with mtblaunch and launch executable"), toolsRoot);
			String mtbLaunch = CySharedResources.verbatim("mtblaunch");
			String exeSuffix = (CySystemInfo.getInstance().isWindows()) ?
				CySharedResources.verbatim(".exe") :
				CyStringUtils.EMPTY;
			String exeName = mtbLaunch.concat(exeSuffix);
			launchExecutablePath = toolsRoot.resolve(mtbLaunch).resolve(exeName);
		}
		return launchExecutablePath;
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
			toolsPath = Paths.get(dv.getValue(CyStringUtils.EMPTY));
		} catch (CoreException e)
		{
			CyConsole.writeErrorLn(CySharedResources.translate("Unable to find ModusToolbox executables: %1$s"), e.getLocalizedMessage());
		}
		return toolsPath;
	}

	public static IPath getParentPath(IProject p)
	{
		IPath rv = p.getLocation();
		CyProjectInfo.MtbType type = CyProjectUtils.getProjectType(p);
		if (type == CyProjectInfo.MtbType.PROJECT)
		{
			rv = rv.removeLastSegments(1);
		}
		return rv;
	}

	public static IProject getParentIfExists(IProject p)
	{
		IProject rv = p;
		CyProjectInfo.MtbType type = CyProjectUtils.getProjectType(p);
		if (type == CyProjectInfo.MtbType.PROJECT)
		{
			IPath applicationPath = getParentPath(p);
			IContainer c = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(applicationPath);
			if (c instanceof IProject)
			{
				rv = (IProject)c;
			}
		}
		return rv;
	}
}
