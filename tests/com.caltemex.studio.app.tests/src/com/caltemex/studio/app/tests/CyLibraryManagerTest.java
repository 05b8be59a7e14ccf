/*
 * Runs the Library Manager command for an imported Hello_World copy named J12LibApp and checks,
 * through the application log, the exact command line it starts, then that with no project
 * selected the command is not enabled and starts nothing.
 */
package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyAppFixture.*;
import static com.caltemex.studio.app.tests.CyTestWorkbench.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltemex.studio.app.CyVeryEarlyState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.core.commands.NotEnabledException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8: Library Manager runs for the selected project's application.
 */
public class CyLibraryManagerTest {
	private static final String COMMAND = "com.caltemex.studio.app.commands.CySwCompGuiCommand";

	@BeforeClass
	public static void eula() {
		CyTestWorkbench.acceptEula();
	}

	@Test
	public void runsLibraryManagerForTheSelectedApplication() throws Exception {
		Path parent = Files.createTempDirectory("j12lib");
		try {
			Path dir = importApp(copySample("Hello_World", parent, "J12LibApp"));
			select(projectAt(dir));
			// Log length before the command, so only lines written after it are searched.
			int pos = logSince(0).length();
			assertNull(execute(COMMAND, Map.of()));
			String exe = CyVeryEarlyState.getInstance().Options.getToolsRoot().resolve("library-manager/library-manager").toString();
			// The trailing space makes sure the project name argument is complete and not the
			// prefix of a longer name.
			String line = exe + " --target-dir " + dir + " --ide-project-name J12LibApp ";
			waitFor(() -> logSince(pos).contains(line), 10_000, "the library-manager command line");

			// Without a buildable project selected the command is not enabled (its menu entries are greyed out).
			select(null);
			int before = logSince(0).length();
			// execute hands back the exception instead of throwing it.
			assertTrue(execute(COMMAND, Map.of()) instanceof NotEnabledException);
			// Nothing started: no "Running Library Manager" text after the second mark.
			assertFalse(logSince(before).contains("Running Library Manager"));
		} finally {
			deleteAll(parent);
		}
	}
}
