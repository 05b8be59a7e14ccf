package com.caltemex.studio.app.tests;

import static org.junit.Assert.assertEquals;

import com.caltemex.shared.ICyLogger;
import com.caltemex.studio.app.CyEclipseUtils;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.console.MessageConsole;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 14: the log line that the plug-in prints on the ModusToolbox console at start is a link to the log.
 */
public class CyConsoleLinkTest {
	@BeforeClass
	public static void eula() {
		CyTestWorkbench.acceptEula();
	}

	@Test
	public void logLineOnTheConsoleLinksToTheLogFile() throws Exception {
		MessageConsole console = CyEclipseUtils.findConsole(CyEclipseUtils.CYSTUDIO_CONSOLE_NAME);
		String log = ICyLogger.getLogFilePath().toString();
		// the console's own pattern matching adds the link
		CyTestWorkbench.waitFor(() -> console.getHyperlinks().length > 0, 30_000, "a link on the console");
		IHyperlink link = console.getHyperlinks()[0];
		IRegion region = console.getRegion(link);
		String text = console.getDocument().get();
		assertEquals(log, text.substring(region.getOffset(), region.getOffset() + region.getLength()));
		assertEquals("IDE log file: ", text.substring(text.lastIndexOf('\n', region.getOffset()) + 1, region.getOffset()));
		// activating it opens this path (CyProgramUtils.launch)
		Field target = link.getClass().getDeclaredField("mPath");
		target.setAccessible(true);
		assertEquals(Path.of(log), target.get(link));
	}
}
