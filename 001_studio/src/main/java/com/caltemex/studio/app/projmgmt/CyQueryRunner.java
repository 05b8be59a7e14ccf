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
import com.caltemex.studio.app.variables.CyDynamicVariableResolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

/** Runner to query what programs are in the system */
public final class CyQueryRunner
{
  // disable construction
  private CyQueryRunner()
  {
  }

  /**
   * Run mtbquery to get the list of tools in the system
   * 
   * @param workingDirectory directory from which to run the query
   * @return process object for further interactions
   */  
  public static CyRsltOrErr<CyProcess> runQuery(File workingDirectory)
  {     
    String [] args;
    String [] newEnv;
    final CyProcess proc;
    CyRsltOrErr<CyProcess> returnProcess = new CyRsltOrErr<>(new CyErr(CySharedResources.translate("Unable to run mtbquery")));
    boolean badInputs = (workingDirectory == null) || !workingDirectory.exists();
    
    if (badInputs)
    {
      CyErr err = new CyErr(CySharedResources.translate("Bad working directory '%1$s'."),
                            workingDirectory);
      returnProcess = new CyRsltOrErr<>(err);
      badInputs = true;
    }

    if (!badInputs)
    {
      args = musterQueryArguments();
      newEnv = updateEnvWithPath();
      logQueryInfo(args, newEnv);
      
      if (args.length > 0)
      {
        proc = new CyProcess(args, newEnv, workingDirectory);
        returnProcess = new CyRsltOrErr<>(proc);
        try
        {
          proc.run();
          proc.waitFor();         
        }
        catch (IOException | InterruptedException e)
        {
          CyErr err = new CyErr(e.getLocalizedMessage());
          returnProcess = new CyRsltOrErr<>(err);
        }
        
        if (proc.getExitCode() != 0)
        {
          CyErr err = new CyErr(CySharedResources.translate("Mtbquery did not succeed: %1$s")
                                , proc.getStdErr());
          returnProcess = new CyRsltOrErr<>(err);
        }
      }
    }

    return returnProcess;
  }

  /**
   * Log useful information about the query.
   * 
   * @param args      mtbquery args
   * @param env       environment args
   */
  private static void logQueryInfo(String[] args, String[] env)
  {
    ICyLogger logger = ICyLogger.getDefaultInstance();
    logger.log(ICyLogger.Level.INFO
               , CySharedResources.verbatim("Running mtbquery..."));

    StringBuilder sb = new StringBuilder();

    if (null != args)
    {
      for (String arg : args)
      {
        sb.append(arg).append(CyStringUtils.SPACE);
      }
    }
    if (null != env)
    {
      for (String arg : env)
      {
        sb.append(arg).append(CyStringUtils.SPACE);
      }
    }
    logger.log(ICyLogger.Level.INFO
               , sb.toString());
  }

  // add the modus-shell bin path to a copy of the user's environment
  // and return that array.
  private static String [] updateEnvWithPath() 
  {
    List<String> envList = new ArrayList<String>();
    String varSettingFormat = CySharedResources.verbatim("%1$s=%2$s");
    Map<String, String> currentEnv =  new ConcurrentHashMap<String, String>(System.getenv());
    for (Map.Entry<String, String> entry : currentEnv.entrySet()) 
    {
      final String key = entry.getKey();
      final String value = entry.getValue();
      if (key.equalsIgnoreCase(CySharedResources.verbatim("PATH")))
      { // prepend modus-shell bin location
        String newPathValue;
        if ( CySystemInfo.getInstance().isWindows())
        { // for windows, we use only the shell path
          newPathValue = String.format(varSettingFormat
                                      ,key
                                      ,getModusShellBinDir());
        }
        else
        {
          newPathValue = String.format(CySharedResources.verbatim("%1$s=%2$s%3$s%4$s")
                                      ,key
                                      ,getModusShellBinDir()
                                      ,CyEnvironment.PATH_SEPARATOR
                                      ,value);
        }
        envList.add(newPathValue);
      }
      else
      {
        envList.add(String.format(varSettingFormat, key, value));
      }
    }

    String [] envArray = new String[envList.size()];
    int idx = 0;
    for (String entry: envList)
    {
      envArray[idx] = entry;
      idx++;
    }
    
    return envArray;
  }
  
  /**
   * Muster arguments for mtbquery.
   * 
   * @return string array of arguments
   */
  private static String [] musterQueryArguments()
  {
    List<String> rvList = new ArrayList<String>();
    Path queryExePath = getQueryExecutable();                   // e.g., <tools>/mtbquery/mtbquery.exe
    final String queryFlag = CySharedResources.verbatim("--normalize");
    final String workingDirectory = CyStringUtils.DOT;
    
    rvList.add(queryExePath.toString());
    rvList.add(queryFlag);
    rvList.add(workingDirectory); 
    
    return rvList.toArray(new String[rvList.size()]);
  }
  
  /**
   * Get the common ModusToolbox tools path.
   * 
   * @return path to executables, or null if it can't be resolved
   */    
  static public Path getToolsPath()
  {
    final IStringVariableManager vmgr = VariablesPlugin.getDefault().getStringVariableManager();
    final IDynamicVariable dv = vmgr.getDynamicVariable(CyDynamicVariableResolver.CYVAR_COMMON_TOOLS_PATH); 
    Path toolsPath = null;
    try
    {
      toolsPath = Paths.get(dv.getValue(CyStringUtils.EMPTY));
    }
    catch (CoreException e)
    {
      CyConsole.writeErrorLn(CySharedResources.translate("Unable to find ModusToolbox executables: ")
                          , e.getLocalizedMessage());
    }
    return toolsPath;
  }
  
  /**
   * Get the modus-shell bin dir, where tools like s_echo, cd, and ls are
   * @return path to the modus-shell bin directory
   */
  public static Path getModusShellBinDir()
  {
    final Path toolsRoot = getToolsPath();
    ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG
                                       , CySharedResources.verbatim("CyQueryRunner resolving %1$s with modus-shell and bin")
                                       , toolsRoot);
    final Path modusShellDir = toolsRoot.resolve(CySharedResources.verbatim("modus-shell")).resolve(CySharedResources.verbatim("bin"));
    return modusShellDir;
  }
  
  /**
   * Get the path to mtbquery. The method takes into account the underlying OS.
   * 
   * @return path to mtbquery
   */  
  private static Path getQueryExecutable()
  {
    final Path toolsRoot = getToolsPath();
    ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG
                                       , CySharedResources.verbatim("CyQueryRunner resolving %1$s with mtbquery and query executable")
                                       , toolsRoot);
    final String mtbQuery = CySharedResources.verbatim("mtbquery");
    
    // Only Windows uses an executable extension.
    final String exeSuffix = CySystemInfo.getInstance().isWindows()? CySharedResources.verbatim(".exe") : CyStringUtils.EMPTY;        
    final String exeName = mtbQuery.concat(exeSuffix);
    final Path queryExecutablePath = toolsRoot.resolve(mtbQuery).resolve(exeName);
    return queryExecutablePath;
  }
    
}
