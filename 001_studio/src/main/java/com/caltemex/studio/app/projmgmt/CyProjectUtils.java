package com.caltemex.studio.app.projmgmt;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.shared.utils.CyUtilityCtorException;
import com.caltemex.studio.app.CyPrjInfoGenerator;
import com.caltemex.studio.app.CyProjectInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Utility class for looking up projects and reading and writing project settings
 */
public final class CyProjectUtils
{        
  @CyConst
  public final static String BASENAME_PATTERN = CySharedResources.verbatim("(?i)^") + CySharedResources.verbatim("%1$s") + CySharedResources.verbatim("((?:)\\") + CyStringUtils.DOT + CySharedResources.verbatim(".*)?$");

  @CyConst
  public final static String PROJECT_ID = CySharedResources.verbatim("projectUniqueID");
  
  @CyConst
  public final static String MTB_TYPE = CySharedResources.verbatim("MBT_TYPE");
  
  @CyConst
  public final static String NOT_FOUND_IN_SETTINGS = CySharedResources.verbatim("NOT_FOUND_IN_SETTINGS");

  @CyConst
  public final static String SETTING_FILE_NAME = CySharedResources.verbatim("modustoolbox");

  // disable construction
  private CyProjectUtils() throws CyUtilityCtorException
  {
    throw new CyUtilityCtorException();
  }

  /**
   * Retrieves all projects in the workspace whose basename is equal to the one supplied
   * 
   * @param currPrj current project
   * @return a List of projects whose basenames are equal to the one supplied
   */
  public static List<IProject> getApplicationProjects(@NotNull IProject currPrj) {
    String baseName = currPrj.getName();
    List<IProject> prjs;
    if (baseName == null) {
      prjs = Collections.emptyList();
    } else {
      prjs = getApplicationProjects(baseName);
    }
    return prjs;
  }

  /**
   * Retrieves all projects in the workspace whose basename is equal to the one supplied
   * 
   * @param baseName base project name
   * @return a List of projects whose basenames are equal to the one supplied
   */
  public static List<IProject> getApplicationProjects(@NotNull String baseName) {
    List<IProject> prjs = new ArrayList<IProject>();
    IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

    for (IProject prj : workspaceRoot.getProjects()) {
      // match all string to project name and base name
      if (baseName.equals(prj.getName())) {
        prjs.add(prj);
      }
    }
    return prjs;
  }
  
  /**
   * Retrieve setting for the project using the eclipse settings
   * mechanism, without syncing with the store.
   * 
   * @param proj project (must be non-null)
   * @param settingKey key (must be non-null, non-blank)
   * 
   * @return setting value or NOT_FOUND_IN_SETTINGS
   */
  public static String getProjectSetting(IProject proj, String settingKey)
  {
    return getProjectSetting(proj, settingKey, false);
  }
  
  /**
   * Retrieve setting for the project using the eclipse settings
   * mechanism.
   * 
   * @param proj project (must be non-null)
   * @param settingKey key (must be non-null, non-blank)
   * @param sync true to sync with store
   * 
   * @return setting value or NOT_FOUND_IN_SETTINGS
   */
  public static String getProjectSetting(IProject proj, String settingKey, boolean sync) 
  {
    IScopeContext projectScope = new ProjectScope(proj);
    String settingValue = NOT_FOUND_IN_SETTINGS;
    IEclipsePreferences mtProjectSettings = projectScope.getNode(SETTING_FILE_NAME);
    
    // Read the value if preferences exist.
    if (mtProjectSettings != null)
    {
      if (sync)
      {
        try
        {
          mtProjectSettings.sync();
        }
        catch (BackingStoreException e)
        {
          ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR
                                             , CySharedResources.verbatim("Can't sync settings for project %1$s")
                                             , proj.getName());
        }
      }
      settingValue = mtProjectSettings.get(settingKey, NOT_FOUND_IN_SETTINGS);
    }
    else
    {
      // This should never happen.
      ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR
                                         , CySharedResources.translate("Unable to get settings for project %1$s")
                                         , proj.getName());
    }
    
    return settingValue;
  }
  
  /**
   * Store the library setting for a project using the Eclipse
   * settings mechanism.
   * 
   * @param proj project (must be non-null)
   * @param settingKey key (must be non-null, non-blank)
   * @param settingValue setting (must be non-null, non-blank)
   * @return true on success
   */
  public static boolean setProjectSetting(IProject proj,
    String settingKey, String settingValue) 
  {
    boolean success = true;
    IScopeContext projectScope = new ProjectScope(proj);
    IEclipsePreferences mtProjectSettings = projectScope.getNode(SETTING_FILE_NAME);
    
    // Store the key/value pair if preferences exist.
    if (mtProjectSettings != null)
    {
      mtProjectSettings.put(settingKey, settingValue);
      try
      {
        mtProjectSettings.flush();
        ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO
                , CySharedResources.verbatim("Saved to backing store for %1$s. Key: '%2$s', Value: '%3$s'.")
                , proj.getName(), settingKey, settingValue);
      }
      catch (BackingStoreException e)
      {
        ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR
                , CySharedResources.verbatim("Unable to write to settings file for project %1$s. Key: '%2$s', Value: '%3$s'. \nError: %4$s")
                , proj.getName(), settingKey, settingValue, e.getLocalizedMessage());
        success = false;
      }
    }
    else
    {
      // This should never happen.
      ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR
                                         , CySharedResources.translate("Unable to find storage node for ModusToolbox project %1$s")
                                         , proj.getName());
      success = false;
    }
    
    return success;
  }
  
  /** Synchronizes the project settings with the backing store
   * @param proj project to sync settings
   */
  public static void syncProjectSettings(IProject proj) 
  {
    IScopeContext projectScope = new ProjectScope(proj);
    IEclipsePreferences mtProjectSettings = projectScope.getNode(SETTING_FILE_NAME);
    try
    {
      mtProjectSettings.sync();
    }
    catch (BackingStoreException e)
    {
      ICyLogger.getDefaultInstance().log(ICyLogger.Level.WARNING, e);
    }
  }

  /**
   * Save the MTB Type to project settings.
   * Saves nothing if the project has no ModusToolbox nature or its information can't be retrieved.
   * 
   * @param project   project to save (must be non-null)
   * @return true if successful
   */
  private static boolean saveProjectType(IProject project)
  {
    boolean rv = false;
    if (CyProjectCoordinator.hasModusNature(project))
    {
      File projectLoc = project.getLocation().toFile();
      CyRsltOrErr<CyProjectInfo> info = CyPrjInfoGenerator.getPrjInfo(projectLoc);
      if (info.isOk())
      {
        String setting = info.getValue().getType().toString();
        setProjectSetting(project, MTB_TYPE, setting);
        rv = true;
      }
      else
      {
        ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR
                , CySharedResources.verbatim("Unable to retrieve project information at '%1$s': %2$s")
                , projectLoc, info.getError().getMessage());
      }
    }
    return rv;
  }

  /**
   * Returns the project type as reported in saved settings.
   * If the project has no valid recorded type, returns UNKNOWN_TYPE_ENUM.
   * 
   * @param project proj (must be non-null)
   * @return project type
   */
  public static CyProjectInfo.MtbType getProjectType(IProject project)
  {
    String result = getProjectSetting(project, MTB_TYPE);
    if (result.equals(NOT_FOUND_IN_SETTINGS) && saveProjectType(project))
    {
       result = getProjectSetting(project, MTB_TYPE);
    }

    CyProjectInfo.MtbType type;
    try
    {
      type = CyProjectInfo.MtbType.valueOf(result);
    }
    catch (IllegalArgumentException e)
    {
      ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR
              , CySharedResources.verbatim("Project: %1$s has illegal setting for %2$s: '%3$s'")
              , project.getName(), MTB_TYPE, result);
      type = CyProjectInfo.MtbType.UNKNOWN_TYPE_ENUM;
    }

    return type;
  }

  /** Print project references to the log 
   * 
   * @param proj project 
   */
  public static void printProjReferences(IProject proj)
  {

    ICyLogger logger = ICyLogger.getDefaultInstance();
    try
    {
      IProject[] refList = proj.getDescription().getReferencedProjects();
      logger.log(ICyLogger.Level.DEBUG
                , CySharedResources.verbatim("\tParent: %1$s")
                , proj.getName());
      logger.log(ICyLogger.Level.DEBUG
                , CySharedResources.verbatim("\tProjects:"));
      for (IProject ref : refList)
      {
        logger.log(ICyLogger.Level.DEBUG
                  , CySharedResources.verbatim("\t\t%1$s - %2$s")
                  , ref.getName(), ref.getLocation().toOSString());
      }
    }
    catch (CoreException e)
    {
      ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR
                                         , CySharedResources.verbatim("\tError occurred while printing project references: %1$s")
                                         , e);
    }
  }
  

  
}
