package com.caltemex.studio.app.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltemex.studio.app.CyEulaChecker;
import com.caltemex.studio.app.CyStudioEclipseIds;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 1: the EULA dialog of a configuration that has not agreed yet, answered as a user does.
 */
public class CyEulaTest {
	@BeforeClass
	public static void eula() {
		CyTestWorkbench.acceptEula();
	}

	private static IEclipsePreferences prefs() {
		return ConfigurationScope.INSTANCE.getNode(CyStudioEclipseIds.MODUS_CONFIG_QUALIFIER);
	}

	/** Forgets the agreement, as in a fresh configuration, and runs the check off the UI thread as early startup does. */
	private static CompletableFuture<Boolean> checkFresh() throws Exception {
		prefs().put("eulaAgreed", "false");
		prefs().flush();
		return CompletableFuture.supplyAsync(CyEulaChecker::checkEula);
	}

	@After
	public void agreeAgain() throws Exception {
		// the other test classes expect an agreed configuration
		prefs().put("eulaAgreed", "true");
		prefs().flush();
	}

	@Test
	public void acceptShowsTheEulaTextStoresTheAgreementAndIsNotAskedAgain() throws Exception {
		CompletableFuture<Boolean> answer = checkFresh();
		CyTestWorkbench.waitFor(() -> CyTestWorkbench.findShell(CyTestWorkbench.EULA_TITLE) != null, 60_000, "the EULA");
		String shown = CyTestWorkbench.ui(() -> findText(CyTestWorkbench.findShell(CyTestWorkbench.EULA_TITLE)).getText());
		try (InputStream eula = CyEulaChecker.class.getResourceAsStream("resources/eula.txt")) {
			String text = new String(eula.readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(text.length() > 100);
			assertEquals(text, shown);
		}
		CyTestWorkbench.pressButton(CyTestWorkbench.EULA_TITLE, "Accept", 60_000);
		assertTrue(answer.get(60, TimeUnit.SECONDS));
		// stored in the configuration area, so the next start finds it
		Path stored = Paths.get(Platform.getConfigurationLocation().getURL().toURI())
			.resolve(".settings/" + CyStudioEclipseIds.MODUS_CONFIG_QUALIFIER + ".prefs");
		assertTrue(Files.readString(stored).contains("eulaAgreed=true"));
		// asked no more: answers at once, without a dialog
		assertTrue(CompletableFuture.supplyAsync(CyEulaChecker::checkEula).get(10, TimeUnit.SECONDS));
	}

	@Test
	public void declineClosesTheWorkbench() throws Exception {
		// The test observes the close request and vetoes it, so that the run goes on.
		AtomicInteger closeRequests = new AtomicInteger();
		IWorkbenchListener veto = new IWorkbenchListener() {
			@Override
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
				closeRequests.incrementAndGet();
				return false;
			}

			@Override
			public void postShutdown(IWorkbench workbench) {
			}
		};
		PlatformUI.getWorkbench().addWorkbenchListener(veto);
		try {
			CompletableFuture<Boolean> answer = checkFresh();
			CyTestWorkbench.pressButton(CyTestWorkbench.EULA_TITLE, "Decline", 60_000);
			assertFalse(answer.get(60, TimeUnit.SECONDS));
			assertEquals(1, closeRequests.get());
			assertEquals("false", prefs().get("eulaAgreed", "false"));
		} finally {
			PlatformUI.getWorkbench().removeWorkbenchListener(veto);
		}
	}

	private static Text findText(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text text) {
				return text;
			}
			if (child instanceof Composite composite && findText(composite) != null) {
				return findText(composite);
			}
		}
		return null;
	}
}
