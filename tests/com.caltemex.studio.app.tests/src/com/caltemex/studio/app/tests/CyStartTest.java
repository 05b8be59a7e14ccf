/*
 * Checks the running plug-in against the laid-out install: the bundle is active, the options point
 * at the expected install folders, the install checks report on the plug-in console, and the GNU
 * MCU preferences for the toolchain, the build tools and OpenOCD expand to folders inside the
 * tools root.
 */
package com.caltemex.studio.app.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltemex.studio.CyStudioOptions;
import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.CyStudioEclipseIds;
import com.caltemex.studio.app.CyVeryEarlyState;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.text.IDocument;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Job 1: the plug-in starts in the workbench, finds the laid-out install and, once the EULA is
 * accepted, sets up the normal state.
 */
public class CyStartTest {
	@BeforeClass
	public static void eula() {
		CyTestWorkbench.acceptEula();
	}

	@Test
	public void activatorFindsTheLaidOutInstall() {
		assertEquals(Bundle.ACTIVE, Platform.getBundle(CyStudioEclipseIds.CYSTUDIO_PLUGIN_ID).getState());
		CyStudioOptions options = CyVeryEarlyState.getInstance().Options;
		Path install = options.getInstallPath();
		// The laid-out install is expected under a fixed folder name, and the IDE and tools
		// folders sit directly inside it.
		assertEquals("ModusToolbox", install.getFileName().toString());
		assertEquals(install.resolve("ide_3.2"), options.getIdeRoot());
		assertEquals(install.resolve("ide_3.2").resolve("eclipse"), options.getEclipseDirPath());
		// The expected tools root is tools_3.2, and it must contain a make folder.
		assertEquals(install.resolve("tools_3.2"), options.getToolsRoot());
		assertTrue(options.getToolsRoot().resolve("make").toFile().isDirectory());
		assertEquals("3.2", options.getIdeVersion().toString(false));
	}

	@Test
	public void installChecksReportOnTheModusToolboxConsole() {
		// Skipped when CY_TOOLS_PATHS is set, because the expected console message appears only
		// when it is unset.
		Assume.assumeTrue("CY_TOOLS_PATHS is set", System.getenv("CY_TOOLS_PATHS") == null);
		// The console document is polled for up to 30 seconds, as the message may not be written
		// yet when the test starts.
		IDocument console = CyEclipseUtils.findConsole(CyEclipseUtils.CYSTUDIO_CONSOLE_NAME).getDocument();
		// the laid-out install is not ~/ModusToolbox and has no whitespace in its path
		CyTestWorkbench.waitFor(() -> console.get().contains(
			"ModusToolbox is not installed in the default location and the CY_TOOLS_PATHS variable is not set."),
			30_000, "the install check on the console");
		// The install path has no whitespace, so the whitespace warning must not appear.
		assertFalse(console.get().contains("must not contain whitespace"));
	}

	@Test
	public void gnuMcuToolPathsAreWrittenAndResolveIntoTheInstall() throws Exception {
		// Each row gives a preference node, a key, and the folder under the tools root that its
		// value must resolve to.
		String[][] prefs = {
			{ "ilg.gnumcueclipse.managedbuild.cross.arm", "toolchain.path.962691777", "gcc/bin" },
			{ "ilg.gnumcueclipse.managedbuild.cross", "buildTools.path", "modus-shell/bin" },
			{ "ilg.gnumcueclipse.debug.gdbjtag.openocd", "install.folder", "openocd/bin" } };
		Path tools = CyVeryEarlyState.getInstance().Options.getToolsRoot();
		IStringVariableManager variables = VariablesPlugin.getDefault().getStringVariableManager();
		for (String[] pref : prefs) {
			// The stored value may contain variables; performStringSubstitution expands them, and
			// the result must equal the absolute folder path.
			String value = ConfigurationScope.INSTANCE.getNode(pref[0]).get(pref[1], null);
			assertEquals(tools.resolve(pref[2]).toString(), variables.performStringSubstitution(value));
			// The folder must also exist on disk, not just be named by the preference.
			assertTrue(Files.isDirectory(tools.resolve(pref[2])));
		}
	}
}
