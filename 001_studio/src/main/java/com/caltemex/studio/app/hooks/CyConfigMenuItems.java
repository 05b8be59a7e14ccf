package com.caltemex.studio.app.hooks;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.studio.app.CyStudioEclipseIds;
import com.caltemex.studio.app.projmgmt.CyAppInfo;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.views.quickpanel.CyQuickPanel;
import com.caltemex.studio.configurators.CyConfiguratorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;

//--------------------------------------------------------------------------------------------------

/**
 * Represents a client of data exposed by a {@link CyWorkspaceTracker}, and this
 * class updates dynamic menu items when a new configuration data structure is
 * detected.
 */
public class CyConfigMenuItems extends CompoundContributionItem
  implements IWorkbenchContribution, CyWorkspaceTracker.ICyClient
{
  /**
   * The identifier of the menu item. Matches what shows up in plugin.xml.
   */
  @CyConst
  private static final String CONFIG_MENU_ID =
    CySharedResources.verbatim("com.caltemex.studio.app.configlaunchmenu.dynamic1"); //$NON-NLS-1$
  /**
   * Context while the client is connected, such that the client can signal
   * the commons tracker and its events upon receiving a new tracked event
   * such as a new configuration data structure.
   */
  private IServiceLocator mServiceLocator;

  /** The workspace tracker that provides notifications */
  private final CyWorkspaceTracker mWorkspaceTracker;

  /**
   * Create an instance of the dynamic menu item.
   */
  public CyConfigMenuItems()
  {
    mWorkspaceTracker = CyWorkspaceTracker.getInstance();
  }

  /**
   * The same as CyConfigMenuItems() but with an ID.
   * @param id The ID of the contribution item.
   */
  public CyConfigMenuItems(@NotNull String id)
  {
    super(id);
    mWorkspaceTracker = CyWorkspaceTracker.getInstance();
  }

  @Override
  public void initialize(@NotNull IServiceLocator serviceLocator)
  {
    mServiceLocator = serviceLocator;
    mWorkspaceTracker.addClient(this);
  }

  @Override
  public void dispose()
  {
    super.dispose();
    mWorkspaceTracker.removeClient(this);
  }

  @Override
  public boolean isDynamic()
  {
    return true;
  }

  @Override
  protected IContributionItem[] getContributionItems()
  {
    return getConfiguratorList();
  }

  /**
   * This function when called generates a list of IContributionItems
   * that will be used to create the list of configuration item when the Configurators
   * menu is opened
   */
  private IContributionItem[] getConfiguratorList()
  {
    // Attempt to get the current info. It can be null, but if it isn't then
    //  compose all of the menu items.
    CyAppInfo info = mWorkspaceTracker.getAppInfo();
    ArrayList<IContributionItem> items = new ArrayList<>();

    if (info != null)
    {
      addConfiguratorSection(items, CyQuickPanel.TOOLS_TITLE,
                             info.getConfiguratorsByScope(CyAppInfo.SCOPE_GLOBAL));

      addConfiguratorSection(items, CyQuickPanel.BSP_CONFIGURATORS_TITLE,
                             info.getConfiguratorsByScope(CyAppInfo.SCOPE_BSP,
                                                          CyAppInfo.SCOPE_APP));

      // Gather up a distinct list of project names. Don't trust that the
      //  configurators will be encountered 1-by-1; in other words, the
      //  configurator list hasn't already been organized by project.
      SortedSet<String> projectsWithConfigurators = new TreeSet<>();
      for (CyConfiguratorInfo cd : info
        .getConfiguratorsByScope(CyAppInfo.SCOPE_PROJECT))
      {
        projectsWithConfigurators.add(cd.getProjectName());
      }

      // For each found project, put its configurators into the menu.
      for (String projectName : projectsWithConfigurators)
      {
        addPlaceholder(items, String.format(CyQuickPanel.PROJECT_CONFIGURATORS_TITLE,
                                            projectName));


        for (CyConfiguratorInfo cd : info.getConfiguratorsByScope(CyAppInfo.SCOPE_PROJECT))
        {
          if (cd.getProjectName().equals(projectName))
          {
            addConfigurator(items, cd);
          }
        }
      }
    }

    //Convert the specific array list and return the array
    return items.toArray(new IContributionItem[items.size()]);
  }

  /**
   * Adds a configurator entry to the list of entries for the menu.
   * @param items The list to add the configurator to
   * @param cd The configurator data structure.
   */
  private void addConfigurator(List<IContributionItem> items,
                               CyConfiguratorInfo cd)
  {
    final String name = cd.getMenuName();

    // A menu should not be defined without a label and specific command
    //  to execute when the user selects the menu. The command also passes
    //  in the configurator Id and this will be used to find the
    //  the configurator to be launched.
    final String cmdId = CyStudioEclipseIds.ECLIPSE_LAUNCH_CONFIG_CMD;

    final CommandContributionItemParameter cmdParams =
      new CommandContributionItemParameter(
        mServiceLocator,
        name,
        cmdId,
        CommandContributionItem.STYLE_PUSH);
    cmdParams.label = name;

    final Map<String, String> paramsMap = new ConcurrentHashMap<>();
    paramsMap.put(CyStudioEclipseIds.CONFIGURATOR_ID, cd.getId());
    cmdParams.parameters = paramsMap;

    CommandContributionItem actionItem =
      new CommandContributionItem(cmdParams);

    // Finally, add the menu entry to the list.
    items.add(actionItem);
  }

  /**
   * Creates a section header for a particular distinct list of items in the configurator menu.
   * @param items The list to be modified with the section header.
   * @param text The title of the section header.
   */
  private void addPlaceholder(List<IContributionItem> items,
                              String text)
  {
    // Add the entry into the menu.
    Action placeholder = new Action(text)
    {
      public void run()
      {
      }

      public boolean isEnabled()
      {
        return false;
      }
    };
    items.add(new ActionContributionItem(placeholder));
  }

  /**
   * Adds a section of configurator entries to the list of entries for the menu and include
   * a preliminary separator/header (title) for the section.
   * @param items The list to add the configurator to
   * @param label
   *        The title of the menu section to be added, if the given list
   *        contains at least one element.
   * @param cds
   *        The list of configurators.  If this list is empty, no separator
   *        is placed into the menu.
   */
  private void addConfiguratorSection(List<IContributionItem> items,
                                      String label,
                                      List<CyConfiguratorInfo> cds)
  {
    if (!cds.isEmpty())
    {
      addPlaceholder(items, label);

      for (CyConfiguratorInfo cd : cds)
      {
        addConfigurator(items, cd);
      }
    }
  }

  /**
   * As an ICyClient, provides notification when certain changes to
   * configuration data structures occur.  This will update the menu when a
   * new configuration data structure was detected at (presumably) application
   * startup time.
   *
   * @param changes
   *        The collection of changes that occurred and are to be reacted to.
   */
  @Override
  public void onChanges(Set<CyWorkspaceTracker.CyChange> changes)
  {
    // If a new configuration data structure was detected (and in this case,
    //  the active configuration data structure changes)...
    if (changes.contains(CyWorkspaceTracker.CyChange.ACTIVE_APPINFO_CHANGED) ||
      changes.contains(CyWorkspaceTracker.CyChange.APPINFO_REFRESH_FINISHED))
    {
      // Tell all of the menu items that any of their enablement policies
      //  should be re-invoked.
      IContributionManager parent = getParent();

      if (parent instanceof IMenuManager)
      {
        parent.update(true);
      }

      // Tell all UI Handlers (really, only menu items) to re-test whether
      //  the enablement policies can be executed.
      mServiceLocator.getService(ICommandService.class)
        .refreshElements(CONFIG_MENU_ID, null);
    }
  }
}
