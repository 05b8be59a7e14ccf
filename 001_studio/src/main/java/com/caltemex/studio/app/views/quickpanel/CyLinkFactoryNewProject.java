/*
 * Supplies a single "New Application" link, built once in createLinks. Clicking it first tries to
 * bring the Project Explorer tab to the front and then runs the new-project wizard command.
 * Focusing looks up the Project Explorer view in the active workbench page, then climbs from its
 * viewer control through the parent controls until it reaches a CTabFolder or TabFolder, selecting
 * the tab whose text equals the explorer's title. When there is no active window or page, or the
 * explorer view has not been created, the focusing step does nothing and the wizard still runs.
 */
package com.caltemex.studio.app.views.quickpanel;

import com.caltemex.shared.CySharedResources;
import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.CyStudioEclipseIds;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.views.CyLinkFactory;
import com.caltemex.studio.app.views.CyLinkSection;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.resources.ProjectExplorer;

/**
 * A factory for creating new project hyperlinks
 */
final class CyLinkFactoryNewProject extends CyLinkFactory {
    /**
     * Set only by createLinks, so getLinks must not be called before it.
     */
    private ImageHyperlink mLink;

    /**
     * Constructor
     *
     * @param linkSection
     *            - The section containing the hyperlinks
     * @param tracker
     *            - The workspace tracker
     */
    public CyLinkFactoryNewProject(CyLinkSection linkSection, CyWorkspaceTracker tracker) {
        super(linkSection, tracker);
    }

    @Override
    public void createLinks() {

        mLink = getView().createLink(getParent());
        mLink.setEnabled(true);
        mLink.setText(CySharedResources.translate("New Application"));
        setLinkImage(getView(), mLink, CySharedResources.verbatim("modus_16.png"));
        setLinkClickHandler(mLink, () -> {
            linkClicked();
        });
    }

    /**
     * @see com.caltemex.studio.app.views.CyLinkFactory#getLinks()
     */
    @Override
    public List<ImageHyperlink> getLinks() {

        // Before createLinks runs, this returns a one-element list holding null.
        return Arrays.asList(mLink);
    }

    /**
     * Actions to be performed when the link is clicked
     */
    // NOTE: This depends on the Project Explorer being hosted in a
    // CTabFolder or TabFolder among its parent controls
    private static void linkClicked() {

        // Find and set focus to the first control containing the
        // Project Explorer tab item
        focusExplorer();

        // Start the new project wizard
        CyEclipseUtils.executePlatformCommand(CyStudioEclipseIds.MODUS_NEW_PROJECT_WIZARD_COMMAND);
    }

    private static void focusExplorer() {

        boolean focusFound = false;
        // Null when no workbench, active window, active page or instantiated explorer view exists;
        // focusing is then skipped.
        ProjectExplorer explorer = getProjectExplorer();
        if (explorer != null) {
            String explorerTitle = explorer.getTitle();
            CommonViewer commonViewer = explorer.getCommonViewer();
            Control ctrl = commonViewer.getControl();
            Control lastCtrl = null;
            // The climb stops at the first tab folder of either kind, or when a control has no
            // parent.
            while (!focusFound && (ctrl != null)) {
                lastCtrl = ctrl;
                // Short-circuit evaluation means the TabFolder check runs only if the control is
                // not a CTabFolder.
                focusFound = focusItemInCTabFolder(ctrl, explorerTitle) || focusItemInTabFolder(ctrl, explorerTitle);
                ctrl = lastCtrl.getParent();
            }
        }
    }

    private static ProjectExplorer getProjectExplorer() {

        ProjectExplorer explorer = null;
        IWorkbench workbench;
        IWorkbenchWindow workbenchWindow;
        IWorkbenchPage activePage;
        if (((workbench = PlatformUI.getWorkbench()) != null) &&
            ((workbenchWindow = workbench.getActiveWorkbenchWindow()) != null) &&
            ((activePage = workbenchWindow.getActivePage()) != null)) {
            // getView(false) does not restore a view that has not been created yet, so a closed or
            // never-opened explorer yields null here.
            IViewReference viewRef = activePage.findViewReference("org.eclipse.ui.navigator.ProjectExplorer");
            if (viewRef != null) {
                IViewPart view = viewRef.getView(false);
                if (view != null) {
                    explorer = (ProjectExplorer) view;
                }
            }
        }

        return explorer;
    }

    private static boolean focusItemInCTabFolder(Control ctrl, String tabItemName) {

        boolean handled = false;
        // handled becomes true for any CTabFolder, even when no tab text matches, so the search
        // never goes past the nearest folder.
        if (ctrl instanceof CTabFolder) {
            CTabFolder tabFolder = (CTabFolder) ctrl;
            CTabItem[] items = tabFolder.getItems();
            for (CTabItem item : items) {
                String text = item.getText();
                // Exact text match against the explorer title; the first matching tab is selected
                // and the scan stops.
                if (text.equals(tabItemName)) {
                    tabFolder.setSelection(item);
                    break;
                }
            }
            handled = true;
        }

        return handled;
    }

    private static boolean focusItemInTabFolder(Control ctrl, String tabItemName) {

        boolean handled = false;
        if (ctrl instanceof TabFolder) {
            TabFolder tabFolder = (TabFolder) ctrl;
            TabItem[] items = tabFolder.getItems();
            for (TabItem item : items) {
                String text = item.getText();
                if (text.equals(tabItemName)) {
                    tabFolder.setSelection(item);
                    break;
                }
            }
            handled = true;
        }

        return handled;
    }
}
