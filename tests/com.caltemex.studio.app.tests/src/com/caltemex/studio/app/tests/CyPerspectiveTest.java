/*
 * Checks that reopening the perspective from a fresh layout gives every listed view a working part
 * and leaves Project Explorer linking on. A throwaway project is created so the explorer is built
 * as a view. On the UI thread, explorer linking is switched off if that view is already open, and
 * the perspective is closed and shown again. The ids of views that are absent or show an error
 * part are collected, and linking is then read from the explorer of the reopened perspective.
 * Because linking was switched off beforehand, the final assertion passes only if the reopened
 * explorer turns it on, not merely because it was left on.
 */
package com.caltemex.studio.app.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.caltemex.studio.app.CyStudioEclipseIds;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 2: the ModusToolbox perspective opens with the views its factory names.
 */
public class CyPerspectiveTest {
	/**
	 * Runs once for the class so the plug-in is active and the EULA accepted before any workbench
	 * call.
	 */
	@BeforeClass
	public static void eula() {
		CyTestWorkbench.acceptEula();
	}

	@Test
	public void perspectiveOpensWithItsViewsAndLinksTheProjectExplorer() throws Exception {
		// with a project in the workspace the Project Explorer is laid out as a view, not a placeholder
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("CyPerspectiveTest" + System.nanoTime());
		// The nanoTime suffix keeps the name unique, so a project left by an earlier run cannot
		// make create fail.
		project.create(null);
		project.open(null);
		// The finally block deletes the project and its contents even when an assertion fails.
		try {
			String[] views = { "org.eclipse.ui.navigator.ProjectExplorer", "org.eclipse.debug.ui.DebugView",
				"org.eclipse.debug.ui.RegisterView", CyStudioEclipseIds.MODUSVIEW_QUICKPANEL,
				CyStudioEclipseIds.MODUSVIEW_QUICKLINKS, "org.eclipse.debug.ui.VariableView",
				"org.eclipse.debug.ui.ExpressionView", "org.eclipse.debug.ui.BreakpointView",
				"org.eclipse.ui.console.ConsoleView", "org.eclipse.ui.views.ProblemView",
				"org.eclipse.debug.ui.MemoryView", CyStudioEclipseIds.TMTERMINAL_VIEW, "org.eclipse.ui.views.ContentOutline" };
			// The body returns the ids of missing views separated by spaces, an empty string on
			// success, or the exception text if the perspective cannot be shown, so the
			// assertEquals failure message names the cause.
			String problems = CyTestWorkbench.ui(() -> {
				IWorkbench workbench = PlatformUI.getWorkbench();
				IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
				IWorkbenchPage page = window.getActivePage();
				// Linking is switched off here so the last assertion cannot pass on a setting left
				// from before.
				if (page.findView(views[0]) instanceof CommonNavigator open) {
					open.setLinkingEnabled(false);
				}
				// lay it out anew if an earlier test opened it
				page.closePerspective(workbench.getPerspectiveRegistry()
					.findPerspectiveWithId(CyStudioEclipseIds.MODUS_PERSPECTIVE), false, false);
				try {
					// showPerspective returns the page that now holds the perspective, so later
					// lookups use that page and not the old one.
					page = workbench.showPerspective(CyStudioEclipseIds.MODUS_PERSPECTIVE, window);
				} catch (Exception e) {
					return e.toString();
				}
				StringBuilder missing = new StringBuilder();
				for (String id : views) {
					IViewReference ref = page.findViewReference(id);
					// getView(true) restores the part; without it a reference that has not been
					// created yet would give null.
					IViewPart view = ref == null ? null : ref.getView(true);
					// A view that failed to create still appears as a part of class ErrorViewPart,
					// so a non-null part alone is not enough.
					if (view == null || view.getClass().getSimpleName().equals("ErrorViewPart")) {
						// For example, if only the console view fails, the result is
						// "org.eclipse.ui.console.ConsoleView " with a trailing space.
						missing.append(id).append(' ');
					}
				}
				return missing.toString();
			});
			assertEquals("", problems);
			// The explorer is looked up again because closing the perspective replaced the part
			// found earlier.
			CommonNavigator explorer = CyTestWorkbench.ui(() -> (CommonNavigator) PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().findView("org.eclipse.ui.navigator.ProjectExplorer"));
			assertNotNull(explorer);
			// The method reference serves as a Supplier<Boolean>, so the flag is read on the UI
			// thread.
			assertTrue(CyTestWorkbench.ui(explorer::isLinkingEnabled));
		} finally {
			project.delete(true, true, null);
		}
	}
}
