package com.caltemex.studio.app.projmgmt;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyPathUtils;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.CyEulaChecker;
import com.caltemex.studio.app.CyNormalState;
import com.caltemex.studio.app.CyVeryEarlyState;
import com.caltemex.studio.app.variables.CyDynamicVariableResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOError;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.eclipse.cdt.internal.ui.buildconsole.BuildConsoleManager;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.junit.Assert;

public final class CyTestAutoClient implements ICyTestAutoClient
{
  private PrintStream mLogStream = null;
  
  private CyTestAutoClient()
  {
    // prevent instantiation
  }
  
  /**
   * Creates a new instance of a {@link ICyTestAutoClient}
   * @return new instance
   */
  public static ICyTestAutoClient getTestAutoClient()
  {
    return new CyTestAutoClient();
  }
  
  @Override
  public int version()
  {
    return 1;
  }

  @Override
  public void startup()
  {
    final CyVeryEarlyState earlyState = CyVeryEarlyState.getInstance();
        
    if (earlyState != null && CyEulaChecker.checkEula())
    {
      CyNormalState.create(earlyState.Options);
    }
  }
  
  @Override
  public void setConsoleOutput(@NotNull PrintStream outStream) throws FileNotFoundException
  { 
    if (outStream != null)
    {
      mLogStream = outStream;
      CyConsole.setConsoleOutput(mLogStream,
                                 mLogStream,
                                 mLogStream,
                                 mLogStream); 
      System.setOut(mLogStream);
      System.setErr(mLogStream);
    }
  }
  
  /**
   * Write to the console 
   * @param format format string
   * @param args format parameters
   */
  @Override
  public void logErrorToConsole(String format, Object... args)
  {
    final CyConsole cons = CyConsole.getInstance();
    
    if (null == args)
    {
      cons.log(ICyLogger.Level.ERROR, format, CyStringUtils.EMPTY);
    }
    else
    {
      cons.log(ICyLogger.Level.ERROR, format, args);
    }
  }
  
  /**
   * Write to the console 
   * @param format format string
   * @param args format parameters
   */
  @Override
  public void logMessageToConsole(String format, Object... args)
  {
    final CyConsole cons = CyConsole.getInstance();
    
    if (null == args)
    {
      cons.log(ICyLogger.Level.INFO, format, CyStringUtils.EMPTY);
    }
    else
    {
      cons.log(ICyLogger.Level.INFO, format, args);
    }
  }

  /** 
   * Get path to the log file if it exists yet. This method is to get the log of build.
   * 
   * @param  project project that has log path
   * @return path to the log file or null if it can't be obtained.
   */
  public static Path getLogPath(@NotNull IProject project)
  {
    BuildConsoleManager consoleManager = (BuildConsoleManager) CUIPlugin.getDefault().getConsoleManager();
    URI logURI = consoleManager.getLogURI(project);
    return CyPathUtils.uriToPath(logURI);
  }

  /**
   * Creates a set of projects
   * @param prjName project name
   * @param userMpn MPN
   * @param userPlatform optional platform name
   * @param userKitId optional kit id
   * @param userCoprocessor optional coprocessor id
   * @param osNs optional namespace 
   * @param toolchain optional toolchain
   * @param exampleDefinition  Path to a file or URI that defines a project
   * @return error or {@link CyErr#OK}
   */
  @Override
  public CyErr createProjects(String prjName, String userMpn, String userPlatform, String userKitId,
          String userCoprocessor, String osNs, String toolchain, Path exampleDefinition)
  {
    // Not implemented; always reports success
    return CyErr.OK;
  }

  /**
   * Retrieves all projects in the workspace whose basename is equal to the one supplied
   * @param prjBaseName base project name
   * @return resulting projects
   */
  @Override
  public Collection<IProject> getApplicationProjects(@NotNull String prjBaseName)
  {
    final List<IProject> projects = CyProjectUtils.getApplicationProjects(prjBaseName);
    return projects;
  }
  
  /**
   * Expand Eclipse variables in a string
   * @param exampleDefinition example definition to expand
   * @return expanded definition
   */
  Path expandVariables(Path exampleDefinition)
  {
    CyDynamicVariableResolver resolver = new CyDynamicVariableResolver();
    Path resolvedValue = exampleDefinition;
    
    try
    {
      String strValue = exampleDefinition.toString();
      Pattern pattern = Pattern.compile(CySharedResources.verbatim("\\$\\{(.*?)\\}"));
      Matcher matcher = pattern.matcher(strValue);
      
      while (matcher.find())
      {
        final String varNameExpr = matcher.group(1);
        final String[] tokens = varNameExpr.split(CySharedResources.verbatim(":"));
        final String varName = tokens[0];
        final String args = tokens.length > 1? tokens[1] :  CyStringUtils.EMPTY;
        final String resValue = resolver.resolveValue(getDynamicVariable(varName), args);
        // the resolved value is literal text, e.g. a Windows path with backslashes
        strValue = strValue.replaceAll(String.format(CySharedResources.verbatim("\\$\\{%1$s\\}"), Pattern.quote(varNameExpr)), Matcher.quoteReplacement(resValue));
      }
      
      resolvedValue = Paths.get(strValue);
    }
    catch (IOError | CoreException e)
    {
      resolvedValue = exampleDefinition;
      
      ICyLogger logger = ICyLogger.getDefaultInstance();
      
      logger.log(ICyLogger.Level.ERROR, e.getLocalizedMessage());
    }
    
    return resolvedValue;
  }
  
  /**
   * Get the dynamic variable corresponding to the variable name
   * @param varName variable name
   * @return {@link IDynamicVariable} corresponding to varName
   */
  private IDynamicVariable getDynamicVariable(@NotNull String varName)
  {
    final IStringVariableManager mgr = VariablesPlugin.getDefault().getStringVariableManager();     
    final IDynamicVariable var = mgr.getDynamicVariable(varName);        
    Assert.assertNotNull(var);
    
    return var;
  }
  
  /**
   * Delete a folder from the project
   * 
   * @param folder folder to delete
   * @return true for success
   */
  @Override
  public boolean deleteFolder(@NotNull File folder)
  {
    return CyPathUtils.deleteFolder(folder);
  }
}
