/*
 * Exercises the test-automation client as an outside caller would. The first test sends its
 * console output to a buffer, finds an application project by name, and deletes a folder. The
 * second test checks that startup asks for the EULA and records acceptance. The first test
 * restores System.out, System.err and the plug-in console in a finally block. The plain System.err
 * line is expected in the buffer, so setConsoleOutput reroutes System.err as well.
 */
package com.caltemex.studio.app.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltemex.shared.CyConsole;
import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.projmgmt.CyTestAutoClient;
import com.caltemex.studio.app.projmgmt.ICyTestAutoClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 17: the test-automation client as a caller uses it.
 */
public class CyTestAutoClientTest {
	@BeforeClass
	public static void eula() {
		CyTestWorkbench.acceptEula();
	}

	@Test
	public void clientRedirectsTheConsoleLogsFindsAndDeletes() throws Exception {
		ICyTestAutoClient client = CyTestAutoClient.getTestAutoClient();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The original streams are saved so the finally block can put them back.
		PrintStream sysOut = System.out;
		PrintStream sysErr = System.err;
		try {
			client.setConsoleOutput(new PrintStream(out, true));
			// The positional %1$s is filled from the arguments: "j12 message %1$s" with 1 gives
			// "j12 message 1".
			client.logMessageToConsole("j12 message %1$s", 1);
			client.logErrorToConsole("j12 error %1$s", 2);
			// The cast passes a null argument array instead of an array holding null, and the
			// message is expected unchanged.
			client.logMessageToConsole("j12 plain", (Object[]) null);
			System.err.println("j12 stderr");
		} finally {
			System.setOut(sysOut);
			System.setErr(sysErr);
			// All four shared console streams are pointed back at the plug-in console, so later
			// output does not go into the discarded buffer.
			PrintStream back = new PrintStream(CyEclipseUtils.findConsole(CyEclipseUtils.CYSTUDIO_CONSOLE_NAME).newMessageStream(), true);
			CyConsole.setConsoleOutput(back, back, back, back);
		}
		String text = out.toString();
		// The captured text is the failure message, so a missing line can be seen at once.
		assertTrue(text, List.of("j12 message 1", "j12 error 2", "j12 plain", "j12 stderr").stream().allMatch(text::contains));

		Path dir = Files.createTempDirectory("j12auto");
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("J12AutoApp");
		IProjectDescription desc = ResourcesPlugin.getWorkspace().newProjectDescription("J12AutoApp");
		// The project lives in a temp folder outside the workspace; the description sets that
		// location before create.
		desc.setLocation(IPath.fromPath(dir.resolve("J12AutoApp")));
		project.create(desc, null);
		// The file is written straight to disk, so the project folder holds contents the workspace
		// was never told about.
		Files.writeString(Files.createDirectories(dir.resolve("J12AutoApp/sub")).resolve("main.c"), "int x;\n");
		// Lookup by application name returns exactly this project, and an unknown name returns an
		// empty result.
		assertEquals(List.of(project), List.copyOf(client.getApplicationProjects("J12AutoApp")));
		assertTrue(client.getApplicationProjects("J12NoSuchApp").isEmpty());
		// Removes the project from the workspace but keeps its files, so deleteFolder still has a
		// non-empty tree to remove.
		project.delete(false, true, null);
		// deleteFolder must report success and remove the whole temp folder, including sub/main.c.
		assertTrue(client.deleteFolder(dir.toFile()));
		assertFalse(Files.exists(dir));
	}

	@Test
	public void startupAsksForTheEulaWhenItWasNotAccepted() throws Exception {
		IEclipsePreferences prefs = ConfigurationScope.INSTANCE.getNode("com.caltemex.studio.app");
		// Resetting the preference makes startup show the EULA dialog again.
		prefs.put("eulaAgreed", "false");
		// startup runs on its own thread because it may wait until the dialog is answered, while
		// this thread presses Accept.
		Thread caller = new Thread(() -> CyTestAutoClient.getTestAutoClient().startup());
		caller.start();
		CyTestWorkbench.pressButton(CyTestWorkbench.EULA_TITLE, "Accept", 30_000);
		// The join timeout bounds the wait; the preference then has to read "true".
		caller.join(30_000);
		assertEquals("true", prefs.get("eulaAgreed", "false"));
	}
}
