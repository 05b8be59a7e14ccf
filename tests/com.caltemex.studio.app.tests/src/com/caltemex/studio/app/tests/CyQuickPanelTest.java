/*
 * Drives the Quick Panel against a two-project sample application that is imported once for the
 * whole class. Each test selects a project in the workspace and then waits, through the fixture
 * helpers, until the panel's section titles and links match the expected ones. The first test also
 * changes the Makefile twice: once on disk, where it refreshes by hand, and once through the
 * workspace, where it refreshes by itself. It then puts the original text back. The tests share
 * the imported projects, so a change one test makes, such as turning managed build on for
 * proj_cm0p, stays in place for the tests that run after it.
 */
package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyAppFixture.*;
import static com.caltemex.studio.app.tests.CyTestWorkbench.ui;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.caltemex.studio.app.views.CyHyperlinkView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: the Quick Panel follows the project selected in Project Explorer, from its application's mtblaunch data. */
public class CyQuickPanelTest {
	/**
	 * Folder of the imported application: its projects are found as subfolders, and cleanup
	 * deletes this folder's parent.
	 */
	private static Path sDir;

	@BeforeClass
	public static void eula() throws Exception {
		CyTestWorkbench.acceptEula();
		activatePanel();
		sDir = importApp(copySample("Dual_CPU_Blinky", Files.createTempDirectory("j11"), "Dual_CPU_Blinky"));
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// Removes the copied sample from disk once all tests have run.
		deleteAll(sDir.getParent());
	}

	@Test
	public void panelShowsTheSelectedProjectsApplication() throws Exception {
		// Before this test selects anything, the Start section is expected with its fixed set of
		// links.
		waitForPanel("Start", "New Application", "Import Existing Application In-Place",
				"Search Online for Code Examples", "Search Online for Libraries and BSPs", "Training Material",
				"Refresh Quick Panel");
		IProject cm4 = projectAt(sDir.resolve("proj_cm4"));
		select(cm4);
		// The heading shows the project with its board in parentheses; the Makefile edit below
		// shows that the board comes from the Makefile.
		waitForPanel("proj_cm4 (CTX-KIT-062)", "Build Application", "Clean Application");
		waitForPanel("Launches", "Dual_CPU_Blinky.proj_cm4 Build and Program", "Dual_CPU_Blinky.proj_cm4 Quick Program",
				"Generate Launches for proj_cm4");
		waitForPanel("Tools", "Library Manager");
		// The BSP section lists a Device Configurator for each project of the application.
		waitForPanel("BSP Configurators (CTX-KIT-062)", "Device Configurator (proj_cm0p)", "Device Configurator (proj_cm4)");
		waitForPanel("proj_cm4 Library Configurators", "Segment LCD Configurator (new configuration)");
		waitForPanel("proj_cm0p API Documentation", "Retarget IO API Reference");
		// Each project has its own API Documentation section; proj_cm4 lists one more library than
		// proj_cm0p.
		waitForPanel("proj_cm4 API Documentation", "Retarget IO API Reference", "Segment LCD API Reference");

		// switching projects switches the panel
		select(projectAt(sDir.resolve("proj_cm0p")));
		waitForPanel("proj_cm0p (CTX-KIT-062)", "Build Application", "Clean Application");
		waitForPanel("Launches", "Dual_CPU_Blinky.proj_cm0p Build and Program",
				"Dual_CPU_Blinky.proj_cm0p Quick Program", "Generate Launches for proj_cm0p");

		// Refresh Quick Panel reads a change made outside the workspace
		select(cm4);
		// proj_cm4 is selected again so the refresh below applies to it.
		waitForPanel("proj_cm4 Library Configurators", "Segment LCD Configurator (new configuration)");
		IFile makefile = cm4.getFile("Makefile");
		String text = Files.readString(makefile.getLocation().toFile().toPath());
		// The write goes through java.nio and bypasses the workspace, so only the Refresh Quick
		// Panel click should make the panel read the new board.
		Files.writeString(makefile.getLocation().toFile().toPath(), text.replace("CTX-KIT-062", "CTX-KIT-063"));
		click("Refresh Quick Panel");
		waitForPanel("proj_cm4 (CTX-KIT-063)", "Build Application", "Clean Application");
		// Now proj_cm4's board differs from proj_cm0p's, so the section title drops the board name
		// and proj_cm4's configurator is marked as a new configuration.
		waitForPanel("BSP Configurators", "Device Configurator (proj_cm0p)",
				"Device Configurator (proj_cm4) (new configuration)"); // the projects' BSPs differ

		// a change of the Makefile in the workspace refreshes the panel
		makefile.setContents(new ByteArrayInputStream(text.getBytes()), true, false, null);
		waitForPanel("proj_cm4 (CTX-KIT-062)", "Build Application", "Clean Application");
	}

	@Test
	public void projectBuildSettingsOnlyWhereManagedBuildIsOn() throws Exception {
		IProject cm0p = projectAt(sDir.resolve("proj_cm0p"));
		// Turns managed build on in proj_cm0p's first configuration; saveBuildInfo stores the
		// change before the panel reads it.
		ManagedBuildManager.getBuildInfo(cm0p).getManagedProject().getConfigurations()[0].getEditableBuilder()
				.setManagedBuildOn(true);
		ManagedBuildManager.saveBuildInfo(cm0p, true);
		select(cm0p);
		// Only the project with managed build on gets the Project Build Settings link; proj_cm4
		// does not.
		waitForPanel("proj_cm0p (CTX-KIT-062)", "Build Application", "Clean Application", "Project Build Settings");
		select(projectAt(sDir.resolve("proj_cm4")));
		waitForPanel("proj_cm4 (CTX-KIT-062)", "Build Application", "Clean Application");
	}

	@Test
	public void projectWithoutModusNatureIsTitledByItsNameAlone() throws Exception {
		// The name is fixed, so a project left by an earlier run would make create fail; the
		// finally block deletes it.
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("j11_plain");
		plain.create(null);
		plain.open(null);
		try {
			select(plain);
			// Without the nature the title is the bare name, and Build and Clean are listed with
			// an "(off)" prefix.
			waitForPanel("j11_plain", "(off) Build", "(off) Clean");
			// A missing Tools section counts as empty, so the check passes whether the section is
			// absent or has no links.
			assertEquals(List.of(), panel().getOrDefault("Tools", List.of()));
		} finally {
			plain.delete(true, null);
		}
	}

	@Test
	public void closingThePanelReleasesItsFormToolkit() throws Exception {
		IViewPart view = ui(() -> page().findView("com.caltemex.studio.app.views.quickpanel.CyQuickPanel"));
		// getToolkit is declared on CyHyperlinkView and is reached through reflection with
		// setAccessible.
		Method getToolkit = CyHyperlinkView.class.getDeclaredMethod("getToolkit");
		getToolkit.setAccessible(true);
		FormToolkit toolkit = (FormToolkit) getToolkit.invoke(view);
		try {
			run(() -> page().hideView(view));
			assertThrows(IllegalStateException.class, toolkit::getColors); // "FormToolkit has been disposed"
		} finally {
			// Reopens the panel so tests that run later still find it.
			activatePanel();
		}
	}
}
