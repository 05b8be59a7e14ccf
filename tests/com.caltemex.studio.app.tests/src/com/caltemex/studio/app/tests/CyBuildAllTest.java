/*
 * Checks that the Build All command builds each project of every imported application exactly
 * once. Setup imports two sample applications into separate temporary directories. The test counts
 * "Build Finished." markers for each project, runs the command and waits for the manual-build
 * jobs. It then expects every count to have risen by exactly one and the .elf files to exist.
 */
package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyAppFixture.*;
import static com.caltemex.studio.app.tests.CyTestWorkbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 7: Build All builds every application of the workspace once.
 */
public class CyBuildAllTest {
	/**
	 * Application root folders returned by importApp; cleanUp deletes their parent temporary
	 * directories.
	 */
	private static Path sHello;
	private static Path sDual;

	@BeforeClass
	public static void eula() throws Exception {
		CyTestWorkbench.acceptEula();
		sHello = importApp(copySample("Hello_World", Files.createTempDirectory("j11"), "Hello_World"));
		sDual = importApp(copySample("Dual_CPU_Blinky", Files.createTempDirectory("j11"), "Dual_CPU_Blinky"));
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		deleteAll(sHello.getParent());
		deleteAll(sDual.getParent());
	}

	@Test
	public void buildAllBuildsEveryApplicationOnce() throws Exception {
		// Dual_CPU_Blinky appears as its root and as its two core projects, so four projects are
		// checked; index i here matches index i of before.
		List<IProject> projects = List.of(projectAt(sHello), projectAt(sDual), projectAt(sDual.resolve("proj_cm0p")),
				projectAt(sDual.resolve("proj_cm4")));
		// Baseline counts keep the check independent of earlier builds, e.g. a project at 2 must
		// end at exactly 3.
		int[] before = projects.stream().mapToInt(p -> builds(p, "Build Finished.")).toArray();
		assertNull(execute("com.caltemex.studio.app.commands.CyProjectBuildAllCommand", Map.of()));
		// join returns once no manual-build job is left, but console text can still trail behind,
		// so the loop below polls.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
		for (int i = 0; i < projects.size(); i++) {
			IProject p = projects.get(i);
			int once = before[i] + 1;
			// Waiting for at least once and then asserting equality catches a double build: a
			// count of before + 2 passes the wait but fails the assert.
			waitFor(() -> builds(p, "Build Finished.") >= once, 10_000, "the build output of " + p.getName());
			assertEquals(p.getName(), once, builds(p, "Build Finished."));
		}
		assertTrue(projectAt(sHello).getFile("build/Hello_World.elf").exists());
		assertTrue(Stream.of("proj_cm0p", "proj_cm4")
				.allMatch(n -> projectAt(sDual.resolve(n)).getFile("build/" + n + ".elf").exists()));
	}
}
