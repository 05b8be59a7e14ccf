/*
 * Exercises Build Application and Clean Application from the cm4 project of a dual-core sample,
 * plus a build broken by a compile error. run selects cm4, executes the command and joins the
 * manual-build jobs. Results are read from the count of "Build Finished." markers on each
 * project's console and from the presence of the build folders and .elf files.
 */
package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyAppFixture.*;
import static com.caltemex.studio.app.tests.CyTestWorkbench.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: Build / Clean Application make every project of the selected project's application, on its console. */
public class CyBuildApplicationTest {
	private static final String DONE = "Build Finished.";
	private static Path sDir;
	private static IProject sCm0p;
	private static IProject sCm4;

	@BeforeClass
	public static void eula() throws Exception {
		CyTestWorkbench.acceptEula();
		sDir = importApp(copySample("Dual_CPU_Blinky", Files.createTempDirectory("j11"), "Dual_CPU_Blinky"));
		sCm0p = projectAt(sDir.resolve("proj_cm0p"));
		sCm4 = projectAt(sDir.resolve("proj_cm4"));
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		deleteAll(sDir.getParent());
	}

	@Test
	public void buildAndCleanEveryProjectOfTheApplication() throws Exception {
		// Baselines, so each command must add exactly one marker per project.
		int done0 = builds(sCm0p, DONE);
		int done4 = builds(sCm4, DONE);
		run("com.caltemex.studio.app.commands.CyBuildApplicationCommand");
		// Only cm4 is selected, so both counts rising by one shows the command reaches every
		// project of the application.
		waitFor(() -> builds(sCm0p, DONE) == done0 + 1 && builds(sCm4, DONE) == done4 + 1, 10_000, "the output");
		assertTrue(buildConsole(sCm4).contains("Built "));
		assertTrue(sCm0p.getFile("build/proj_cm0p.elf").exists() && sCm4.getFile("build/proj_cm4.elf").exists());

		run("com.caltemex.studio.app.commands.CyCleanApplicationCommand");
		// done4 + 2 means one marker from the build and one from the clean; both build folders
		// must then be gone.
		waitFor(() -> builds(sCm4, DONE) == done4 + 2, 10_000, "the output");
		assertFalse(sCm0p.getFile("build").exists() || sCm4.getFile("build").exists());
	}

	@Test
	public void compileErrorFailsTheBuild() throws Exception {
		IFile main = sCm4.getFile("main.c");
		byte[] good = main.getContents().readAllBytes();
		try {
			// The missing semicolon after return 0 is the compile error; the build must report
			// failure and leave no .elf.
			main.setContents(new ByteArrayInputStream("int main(void) { return 0 }\n".getBytes()), true, false, null);
			run("com.caltemex.studio.app.commands.CyBuildApplicationCommand");
			waitFor(() -> buildConsole(sCm4).contains("Build Failed."), 10_000, "the output");
			assertTrue(buildConsole(sCm4).contains("error"));
			assertFalse(sCm4.getFile("build/proj_cm4.elf").exists());
		} finally {
			// Restores the original bytes even when an assertion fails, so a later build of cm4
			// compiles again.
			main.setContents(new ByteArrayInputStream(good), true, false, null);
		}
	}

	private static void run(String command) throws Exception {
		select(sCm4);
		// The command's result is expected to be null; the join then waits for the builds it
		// started.
		assertNull(execute(command, Map.of()));
		Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
	}
}
