package com.caltemex.studio.app.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltemex.studio.CyStudioOptions;
import com.caltemex.studio.app.CyStudioEclipseIds;
import com.caltemex.studio.app.CyVeryEarlyState;

import java.nio.file.Path;

import org.eclipse.core.runtime.Platform;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Job 1: the plug-in starts in the workbench and finds the laid-out install.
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
		assertEquals("ModusToolbox", install.getFileName().toString());
		assertEquals(install.resolve("ide_3.2"), options.getIdeRoot());
		assertEquals(install.resolve("ide_3.2").resolve("eclipse"), options.getEclipseDirPath());
		assertEquals(install.resolve("tools_3.2"), options.getToolsRoot());
		assertTrue(options.getToolsRoot().resolve("make").toFile().isDirectory());
		assertEquals("3.2", options.getIdeVersion().toString(false));
	}
}
