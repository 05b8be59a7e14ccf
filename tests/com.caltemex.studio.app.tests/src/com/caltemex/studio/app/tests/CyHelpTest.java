/*
 * Checks the help commands end to end: a missing document or a malformed link must be reported on
 * the console, a document name must resolve to its highest-versioned copy in the install's
 * docs_3.2 folder, and the help command must open a browser on the welcome topic that the help
 * server really serves. The first two tests go through the command executor or the static
 * parameter resolver; the third drives the UI and then fetches the page over HTTP.
 */
package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyAppFixture.all;
import static com.caltemex.studio.app.tests.CyAppFixture.console;
import static com.caltemex.studio.app.tests.CyAppFixture.execute;
import static com.caltemex.studio.app.tests.CyTestWorkbench.findShell;
import static com.caltemex.studio.app.tests.CyTestWorkbench.ui;
import static com.caltemex.studio.app.tests.CyTestWorkbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltemex.studio.app.CyVeryEarlyState;
import com.caltemex.studio.app.help.CyOpenHelpDocCommand;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.browser.Browser;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 13: help documents are taken from the install's docs folder, newest version first; what is missing is reported;
 * the welcome page shows in Eclipse help.
 */
public class CyHelpTest {
	/**
	 * Command id executed with either a docFilePath or a webUrlPath parameter.
	 */
	private static final String COMMAND = "com.caltemex.studio.app.commands.CyOpenHelpDocCommand";

	@BeforeClass
	public static void eula() {
		CyTestWorkbench.acceptEula();
	}

	@Test
	public void aMissingDocumentOrABadLinkIsReportedOnTheConsole() {
		Path docs = CyVeryEarlyState.getInstance().Options.getInstallPath().resolve("docs_3.2");
		// The command completes without a result; the failure only appears on the console, so the
		// test waits for the text there.
		assertNull(execute(COMMAND, Map.of("docFilePath", "j12_missing_guide.pdf")));
		waitFor(() -> console().contains("Unable to find any version of " + docs.resolve("j12_missing_guide.pdf")), 10_000,
				"the missing document on the console");
		assertNull(execute(COMMAND, Map.of("webUrlPath", "ftp://example.org/j12_guide.pdf")));
		waitFor(() -> console().contains("Malformed link for accessing Help document: ftp://example.org/j12_guide.pdf"),
				10_000, "the bad link on the console");
	}

	@Test
	public void theNewestVersionOfADocumentIsOpened() throws Exception {
		Path docs = CyVeryEarlyState.getInstance().Options.getInstallPath().resolve("docs_3.2");
		// Versions 1.9.0 and 1.10.0 tell a numeric from a textual comparison, the 2.0.0 copy has
		// another extension so it must not win, and the unversioned file must lose to a versioned
		// one.
		List<Path> files = List.of(docs.resolve("j12_guide.pdf"), docs.resolve("j12_guide_1.9.0.pdf"),
				docs.resolve("j12_guide_1.10.0.pdf"), docs.resolve("j12_guide_2.0.0.txt"));
		try {
			for (Path f : files) {
				Files.writeString(f, "j12");
			}
			// Expected in the order of the doc calls below: the written 1.10.0 copy, a versioned
			// copy of mtb_user_guide that must already be in the install, ide_user_guide.pdf
			// unchanged, and a web URL passed through as it is.
			assertEquals(List.of(docs.resolve("j12_guide_1.10.0.pdf").toString(), docs.resolve("mtb_user_guide_3.2.0.pdf").toString(),
					docs.resolve("ide_user_guide.pdf").toString(), "https://example.org/guide"),
					List.of(doc("j12_guide.pdf", null), doc("mtb_user_guide.pdf", null), doc("ide_user_guide.pdf", null),
							doc(null, "https://example.org/guide")));
		} finally {
			// The files are removed even when the assertion fails, so later runs find the docs
			// folder as before.
			for (Path f : files) {
				Files.deleteIfExists(f);
			}
		}
	}

	@Test
	public void theWelcomePageShowsInTheHelpWindow() throws Exception {
		String welcome = "/com.caltemex.studio.app/html/welcome.html";
		assertNull(execute("com.caltemex.studio.app.commands.CyOpenModusHelpCommand", Map.of()));
		waitFor(() -> findShell("Help - Caltemex Studio") != null, 60_000, "the help window");
		// One-element array as a holder, since the lambda below cannot assign a local variable; it
		// keeps the last URL read.
		String[] shown = new String[1];
		waitFor(() -> URLDecoder.decode(shown[0] = ui(() -> all(findShell("Help - Caltemex Studio"), Browser.class).get(0).getUrl()),
				StandardCharsets.UTF_8).contains("topic=" + welcome), 30_000, "the welcome topic in the help browser");
		// Resolving an absolute path keeps the scheme, host and port of the browser's URL and
		// replaces only the path, giving the help server's raw topic address.
		URI topic = URI.create(shown[0]).resolve("/help/topic" + welcome);
		String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(topic).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		// The page body is the failure message, so a wrong page is shown in the report.
		assertTrue(page, page.contains("<h1>Welcome to Caltemex Studio</h1>"));
	}

	private static String doc(String file, String url) {
		return CyOpenHelpDocCommand.getDocParameter(file, url).getValue();
	}
}
