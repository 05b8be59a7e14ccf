/*
 * Tests the New Application command and how the project creation runner reads the creator tool's
 * reports. The first test runs the command, waits for the waiting dialog to close and the import
 * to end, then checks the arguments appended to project-creator.log, the one new application
 * folder in the workspace and its subprojects. The other tests bypass the tool: postProcess runs
 * printf to print a hand-written report and passes the finished process to the runner's
 * post-processing by reflection, after which the console and the workspace are checked.
 */
package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyImportApplicationTest.awaitConsole;
import static com.caltemex.studio.app.tests.CyImportApplicationTest.awaitImports;
import static com.caltemex.studio.app.tests.CyImportApplicationTest.cleanUp;
import static com.caltemex.studio.app.tests.CyImportApplicationTest.consoleLength;
import static com.caltemex.studio.app.tests.CyImportApplicationTest.copySample;
import static com.caltemex.studio.app.tests.CyImportApplicationTest.projectAt;
import static com.caltemex.studio.app.tests.CyTestWorkbench.findShell;
import static com.caltemex.studio.app.tests.CyTestWorkbench.ui;
import static com.caltemex.studio.app.tests.CyTestWorkbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltemex.shared.events.CyProcess2;
import com.caltemex.studio.app.CyStudioEclipseIds;
import com.caltemex.studio.app.projmgmt.CyNewProjectRunner.CyProjectCreationRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 4: New Application (command -> CyNewProjectCommand -> CyNewProjectRunner -> project-creator -> import),
 * and the runner's reading of project-creator's reports.
 */
public class CyNewApplicationTest {
	/**
	 * Title of the dialog shown while project creation runs.
	 */
	private static final String WAITING = "Waiting for project creation.";

	@BeforeClass
	public static void eula() {
		CyTestWorkbench.acceptEula();
	}

	@Test
	public void newApplicationCommandCreatesAndImportsTheApplication() throws Exception {
		Path ws = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath();
		List<IProject> before = Arrays.asList(ResourcesPlugin.getWorkspace().getRoot().getProjects());
		// Comma-separated names of the projects before creation, expected as the --usedNames
		// argument, or a quoted empty string when there are none.
		String usedNames = before.stream().map(IProject::getName).collect(Collectors.joining(","));
		// mtb_shared is deleted in cleanup only if this test created it.
		boolean sharedThere = Files.exists(ws.resolve("mtb_shared"));
		Path log = ws.resolve("project-creator.log");
		// Only log text past this size belongs to this run.
		long logSize = Files.exists(log) ? Files.size(log) : 0;
		int mark = consoleLength();
		List<Path> created = new ArrayList<>();
		try {
			ui(() -> {
				try {
					PlatformUI.getWorkbench().getService(IHandlerService.class)
							.executeCommand(CyStudioEclipseIds.MODUS_NEW_PROJECT_WIZARD_COMMAND, null);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				return null;
			});
			// The dialog must be up as soon as the command returns; its closing marks the end of
			// project creation.
			assertNotNull(findShell(WAITING));
			waitFor(() -> findShell(WAITING) == null, 60_000, "the waiting dialog to close");
			awaitImports();

			String args = Files.readString(log).substring((int) logSize);
			assertTrue(args, args.contains("--location " + ws + " ")
					&& args.contains("--usedNames " + (usedNames.isEmpty() ? "\"\"" : usedNames) + " "));
			for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				// A new project directly in the workspace folder that is not a shared library
				// project is the created application; its subprojects lie deeper and are not
				// counted.
				if (!before.contains(p) && p.getLocation().toFile().toPath().getParent().equals(ws)
						&& !p.getName().startsWith("mtb_shared")) {
					created.add(p.getLocation().toFile().toPath());
				}
			}
			assertEquals(1, created.size());
			Path app = created.get(0);
			assertTrue(app.getFileName().toString().startsWith("Dual_CPU_Blinky"));
			assertTrue(projectAt(app).hasNature("com.caltemex.studio.app.modusnature"));
			assertNotNull(projectAt(app.resolve("proj_cm0p")));
			assertNotNull(projectAt(app.resolve("proj_cm4")));
			awaitConsole(mark, "Log file(s) for Project Creator are stored at: " + log);
		} finally {
			if (!sharedThere) {
				created.add(ws.resolve("mtb_shared"));
			}
			cleanUp(created.toArray(new Path[0]));
		}
	}

	@Test
	public void runnerReadsTheOldInterfaceAndImportsNothingFromBadReports() throws Exception {
		Path dir = Files.createTempDirectory("cynewapp");
		try {
			Path hello = copySample("Hello_World", dir);
			// An unclosed JSON project object; each report below ends it differently.
			String project = "{\"name\": \"Hello_World\", \"location\": \"" + hello + "\"";
			for (String bad : List.of(
					"{\"projects\": [" + project + ", \"level\": \"error\"}]}",
					"{\"projects\": [" + project)) {
				int mark = consoleLength();
				postProcess(true, bad);
				awaitImports();
				assertNull(bad, projectAt(hello));
				awaitConsole(mark, "No new/valid projects found.");
			}
			// The older text format: a line #PROJECT#|name|location among other output.
			postProcess(false, "some output\n#PROJECT#|Hello_World|" + hello + "\n");
			awaitImports();
			assertNotNull(projectAt(hello));
		} finally {
			cleanUp(dir);
		}
	}

	@Test
	public void runnerShowsTheToolsErrorAndImportsNothing() throws Exception {
		int projects = ResourcesPlugin.getWorkspace().getRoot().getProjects().length;
		int mark = consoleLength();
		postProcess(true, "{\"messages\": [{\"level\": \"error\", \"text\": \"no template 'X'\"}], \"projects\": []}");
		awaitImports();
		awaitConsole(mark, "Project Creator: no template 'X'");
		awaitConsole(mark, "No new/valid projects found.");
		assertEquals(projects, ResourcesPlugin.getWorkspace().getRoot().getProjects().length);
	}

	/** Hands a finished process printing the report to the runner's post-processing, as its poller does. */
	private static void postProcess(boolean machineInterface, String report) throws Exception {
		// printf with %s writes the report exactly as given, newlines included.
		CyProcess2 process = new CyProcess2(new String[] { "printf", "%s", report }, null, null);
		process.start();
		waitFor(() -> !process.isProcessAlive(), 10_000, "the report");
		// The field and method are reached by reflection; setAccessible lets the test use them
		// whatever their declared access.
		Field mi = CyProjectCreationRunner.class.getDeclaredField("mMachineInterfaceEnabled");
		Method post = CyProjectCreationRunner.class.getDeclaredMethod("postProcessActions", CyProcess2.class);
		mi.setAccessible(true);
		post.setAccessible(true);
		ui(() -> {
			// The runner is built on the UI thread with the workbench window's shell, and create
			// is called before post-processing.
			CyProjectCreationRunner runner = new CyProjectCreationRunner(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			runner.create();
			try {
				// The flag selects which report format the runner reads: JSON when true, #PROJECT#
				// lines when false.
				mi.setBoolean(runner, machineInterface);
				post.invoke(runner, process);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			return null;
		});
	}
}
