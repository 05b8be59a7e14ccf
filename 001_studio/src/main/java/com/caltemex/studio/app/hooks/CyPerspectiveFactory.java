/*
 * Builds the initial layout of the Modus perspective around the editor area. A project and debug
 * folder sits at top left, quick panel and debug data views sit below it, console and problem
 * views go under the editor, and the outline goes on the right. Which top-left views appear at
 * once depends on whether the workspace has projects, and some views depend on optional bundles
 * being installed. It also registers a one-shot listener that turns on editor linking in the
 * Project Explorer once the Modus perspective opens.
 */
package com.caltemex.studio.app.hooks;

import com.caltemex.shared.CySharedResources;
import com.caltemex.studio.app.CyStudioEclipseIds;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IViewLayout;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.progress.IProgressConstants;
import org.osgi.framework.Bundle;

public class CyPerspectiveFactory implements IPerspectiveFactory {

    private static final String ORG_ECLIPSE_UI_VIEWS_BOOKMARK_VIEW = "org.eclipse.ui.views.BookmarkView";
    private static final String ORG_ECLIPSE_UI_NAVIGATOR_PROJECT_EXPLORER = "org.eclipse.ui.navigator.ProjectExplorer";
    private static final String ORG_ECLIPSE_DEBUG_UI_DEBUG_VIEW = "org.eclipse.debug.ui.DebugView";
    private static final String ORG_ECLIPSE_DEBUG_UI_REGISTER_VIEW = "org.eclipse.debug.ui.RegisterView";

    @Override
    public void createInitialLayout(IPageLayout layout) {
        String editorId = layout.getEditorArea();

        // left column
        String topLeft = CySharedResources.verbatim("topLeft");
        // The new folder gets 25% of the editor area's width at the left; the ratio is the share
        // given to the part on the left or top of the split.
        IFolderLayout topLeftLayout = layout.createFolder(topLeft, IPageLayout.LEFT, 0.25f, editorId);
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();

        // In an empty workspace the navigation and debug views are only placeholders, so they keep
        // their slot here if opened later but do not appear at first.
        if (projects.length == 0) {
            addPlaceholders(topLeftLayout);
        } else {
            addViews(topLeftLayout);
        }

        // These two are always placeholders, whatever the workspace holds.
        topLeftLayout.addPlaceholder(CyStudioEclipseIds.CDT_CVIEW);
        topLeftLayout.addPlaceholder(ORG_ECLIPSE_UI_VIEWS_BOOKMARK_VIEW);

        // left-bottom column
        IFolderLayout bottomLeftLayout = layout.createFolder(CySharedResources.verbatim("bottomLeft"), IPageLayout.BOTTOM, 0.5f, topLeft);
        // The folder created here splits the top-left column in half. The quick panel is added
        // first and then made non-closeable through its view layout.
        bottomLeftLayout.addView(CyStudioEclipseIds.MODUSVIEW_QUICKPANEL);
        IViewLayout viewLayout = layout.getViewLayout(CyStudioEclipseIds.MODUSVIEW_QUICKPANEL);
        viewLayout.setCloseable(false);
        bottomLeftLayout.addView(CyStudioEclipseIds.MODUSVIEW_QUICKLINKS);

        bottomLeftLayout.addView(IDebugUIConstants.ID_VARIABLE_VIEW);
        bottomLeftLayout.addView(IDebugUIConstants.ID_EXPRESSION_VIEW);
        bottomLeftLayout.addView(IDebugUIConstants.ID_BREAKPOINT_VIEW);

        // bottom column
        IFolderLayout bottomLayout = layout.createFolder(CySharedResources.verbatim("bottom"), IPageLayout.BOTTOM, 0.7f, editorId);
        // This folder takes the lower 30% under the editor, since the ratio of 0.7 goes to the
        // editor on top; the progress view is only a placeholder.
        bottomLayout.addView(IConsoleConstants.ID_CONSOLE_VIEW);
        bottomLayout.addView("org.eclipse.ui.views.ProblemView");
        bottomLayout.addPlaceholder(IProgressConstants.PROGRESS_VIEW_ID);
        bottomLayout.addView(IDebugUIConstants.ID_MEMORY_VIEW);

        // add tm terminal view if bundle is available
        Bundle bundle = Platform.getBundle(CyStudioEclipseIds.TMTERMINAL_UI_BUNDLE);
        // Platform.getBundle returns null when a bundle is not installed, so the terminal view is
        // added only when its bundle exists.
        if (bundle != null) {
            bottomLayout.addView(CyStudioEclipseIds.TMTERMINAL_VIEW);
        }

        // right column
        IFolderLayout sideRightLayout = layout.createFolder(CySharedResources.verbatim("sideRight"), IPageLayout.RIGHT, 0.8f, editorId);
        // The right folder takes 20% of the editor area, and the editor keeps 0.8.
        sideRightLayout.addView(IPageLayout.ID_OUTLINE);

        setLinkWithEditor();
    }

    private void addViews(IFolderLayout topLeftLayout) {
        topLeftLayout.addView(ORG_ECLIPSE_UI_NAVIGATOR_PROJECT_EXPLORER);
        topLeftLayout.addView(ORG_ECLIPSE_DEBUG_UI_DEBUG_VIEW);
        topLeftLayout.addView(ORG_ECLIPSE_DEBUG_UI_REGISTER_VIEW);

        // add peripherals view if bundle is available
        Bundle bundle = Platform.getBundle(CyStudioEclipseIds.GNUMCUECLIPSE_GDBJTAG_BUNDLE);
        if (bundle != null) {
            topLeftLayout.addView(CyStudioEclipseIds.GNUMCUECLIPSE_PERIPHERALSVIEW);
        }
    }

    private void addPlaceholders(IFolderLayout topLeftLayout) {
        topLeftLayout.addPlaceholder(ORG_ECLIPSE_UI_NAVIGATOR_PROJECT_EXPLORER);
        topLeftLayout.addPlaceholder(ORG_ECLIPSE_DEBUG_UI_DEBUG_VIEW);
        topLeftLayout.addPlaceholder(ORG_ECLIPSE_DEBUG_UI_REGISTER_VIEW);

        // add peripherals view if bundle is available
        Bundle bundle = Platform.getBundle(CyStudioEclipseIds.GNUMCUECLIPSE_GDBJTAG_BUNDLE);
        if (bundle != null) {
            topLeftLayout.addPlaceholder(CyStudioEclipseIds.GNUMCUECLIPSE_PERIPHERALSVIEW);
        }
    }

    private static void setLinkWithEditor() {
        final IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        workbenchWindow.addPerspectiveListener(new PerspectiveAdapter() {
            @Override
            public void perspectiveOpened(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
                super.perspectiveOpened(page, perspective);
                if (CyStudioEclipseIds.MODUS_PERSPECTIVE.equals(perspective.getId())) {
                    IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                    IWorkbenchPage activePage = workbenchWindow.getActivePage();
                    IViewReference viewRef;
                    // The view is looked up without a secondary id and created if needed by
                    // getView(true); the cast relies on the Project Explorer being a
                    // CommonNavigator.
                    if ((viewRef = activePage.findViewReference(ORG_ECLIPSE_UI_NAVIGATOR_PROJECT_EXPLORER, null)) != null) {
                        CommonNavigator explorer = (CommonNavigator) viewRef.getView(true);
                        if (explorer != null) {
                            explorer.setLinkingEnabled(true);
                        }
                    }
                    // The listener removes itself after the first Modus perspective open, so
                    // linking is enabled only once and later opens leave the user's choice alone.
                    workbenchWindow.removePerspectiveListener(this);
                }
            }
        });
    }
}
