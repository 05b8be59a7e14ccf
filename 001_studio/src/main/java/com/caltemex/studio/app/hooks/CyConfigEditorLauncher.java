package com.caltemex.studio.app.hooks;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.projmgmt.CyAppInfo;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.configurators.CyConfiguratorInfo;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorLauncher;
import org.eclipse.ui.PlatformUI;

//--------------------------------------------------------------------------------------------------
/**
 * Invoked when a particular type of file within the workspace is to be
 * opened.  This handler will launch the appropriate configurator for the file.
 */
public class CyConfigEditorLauncher implements IEditorLauncher
{
  @Override
  public void open(IPath path)
  {
    CyWorkspaceTracker tracker = CyWorkspaceTracker.getInstance();

    // Launch the selected configurator, but not now: not until the async
    //  refresh finishes and we know the appropriate configurators.
    tracker.whenRefreshFinishes(info -> launchConfigurator(path, info));
  }

  /**
   * Launch the appropriate configurator with the provided file to open.  The
   * current app-info is also provided.
   *
   * @param path  The file to open in the configurator
   * @param info The app-info during the time of the launch.  May be null.
   */
  private void launchConfigurator(IPath path, CyAppInfo info)
  {
    boolean launchRequirementsMet = false;
    boolean launchCancelled = false;
    CyConfiguratorInfo cd = null;

    if (path != null && info != null)
    {
      // Get the list of configurators that produce files with the selected
      //  configuration's file extension.
      List<CyConfiguratorInfo> cdList =
        info.findAppropriateConfigurators(path, false);

      switch (cdList.size())
      {
        // If no configurators found, don't do anything.
        case 0:
          cd = null;
          break;

        // Exactly one configurator found, use that one.
        case 1:
          cd = cdList.get(0);
          break;

        // Otherwise (2 or more found), prompt the user to pick which one to use.
        default:
          CyConfigSelector selector = new CyConfigSelector();
          cd = selector.getSelection(path, cdList);

          launchCancelled = (cd == null);
      }

      // If launching a configurator...
      if (cd != null)
      {
        launchRequirementsMet = true;
        cd.launchNow();
      }
    }

    // If the user didn't intentionally cancel the launch and if no launch was
    //  made, alert them to the fact that the launch failed.
    if (!launchRequirementsMet && !launchCancelled)
    {
      printLaunchConfiguratorFailed(path, info);
    }
  }

  /**
   * Write messages to the user indicating that no configurator that can open the
   * given resource was found.
   *
   * @param path  The file to open in the configurator
   * @param info The app-info during the time of the launch.  May be null.
   */
  private void printLaunchConfiguratorFailed(IPath path, CyAppInfo info)
  {
    String errorText;
    String extension = path.getFileExtension();
    boolean inMtbShared = path.toOSString()
      .contains(CySharedResources
        .verbatim("mtb_shared")); //$NON-NLS-1$

    if (!inMtbShared)
    {
      Set<String> extensionsList = (info != null) ? info.getAllExtensions() : Collections.<String>emptySet();

      // If a configurator supports the file extension, the configuration is inactive.
      if (extensionsList.contains(extension))
      {
        errorText = CyStringUtils.joinWithNewLine(
          CySharedResources.translate(
            "This configuration is inactive. A configuration can be inactive if:"), //$NON-NLS-1$
          CySharedResources.translate(
            "  - It is part of an inactive BSP. "), //$NON-NLS-1$
          CySharedResources.translate(
            "  - The configuration is in a folder with a COMPONENT, TOOLCHAIN or "
              + //$NON-NLS-1$
              "CONFIG prefix. To activate the configuration, enable the respective prefix "
              + //$NON-NLS-1$
              "in the project's Makefile.") //$NON-NLS-1$
        );
      }
      else
      {
        // Otherwise, the extension is unknown to any configurator that is loaded
        //  in the app-info.
        errorText = String.format(CySharedResources
                                    .translate(
                                      "No valid configurators were found that support "
                                        +
                                        "opening files of type '%1$s'. "
                                        +
                                        "Check if this configuration is supported by the application\'s device."), //$NON-NLS-1$
                                  extension);
      }
    }
    else
    {
      // The configurator was launched within the mtb_shared folder and that
      //  is invalid.
      errorText = CySharedResources.translate(
        "This configuration is in a shared directory and cannot be edited. " +
          "To edit project configurations, use the Quick Panel to launch configurators."); //$NON-NLS-1$
    }

    MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                              .getShell(), //
                            CySharedResources
                              .translate("Open Failed"), //$NON-NLS-1$
                            errorText);
    CyConsole.writeErrorLn(errorText);
  }

}
