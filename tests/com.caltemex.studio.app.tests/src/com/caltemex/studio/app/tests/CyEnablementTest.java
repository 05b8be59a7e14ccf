/*
 * Checks the resource property tester and the command enablement built on it, using three
 * projects: an imported Hello_World application, a plain workspace project and mtb_shared. enabled
 * reads each command's enablement after a selection in the workbench. properties evaluates the
 * tester's properties directly, through core expressions parsed from XML. The expected boolean
 * lists show which kind of project gets which property.
 */
package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyAppFixture.*;
import static com.caltemex.studio.app.tests.CyTestWorkbench.ui;
import static com.caltemex.studio.app.tests.CyTestWorkbench.waitFor;
import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Job 15: the property tester enables Build/Clean Application, Library Manager and rename only where they apply. */
public class CyEnablementTest {
	/**
	 * Same order as the boolean lists that enabled returns and the tests expect.
	 */
	private static final List<String> COMMANDS = List.of("CyBuildApplicationCommand", "CyCleanApplicationCommand",
			"CySwCompGuiCommand");
	private static Path sDir;
	private static IProject sPlain;
	private static IProject sC;

	@BeforeClass
	public static void eula() throws Exception {
		CyTestWorkbench.acceptEula();
		sDir = importApp(copySample("Hello_World", Files.createTempDirectory("j11"), "Hello_World"));
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		sPlain = root.getProject("j11_plain_project");
		// Created and opened with no natures, so no tester property should hold for it.
		sPlain.create(null);
		sPlain.open(null);
		// mtb_shared lies beside the application folder in the temporary directory made for the
		// sample.
		sC = projectAt(sDir.getParent().resolve("mtb_shared")); // a C project without the ModusToolbox nature
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		deleteAll(sDir.getParent());
		// Deleted separately because it is a workspace project outside the copied folder.
		sPlain.delete(true, null);
	}

	@Test
	public void commandsEnabledOnlyForApplicationProjects() throws Exception {
		select(projectAt(sDir));
		// Enablement follows the selection only after it changes, so both states are polled.
		waitFor(() -> enabled().equals(List.of(true, true, true)), 10_000, "the commands enabled");
		select(sPlain);
		waitFor(() -> enabled().equals(List.of(false, false, false)), 10_000, "the commands disabled");
	}

	@Test
	public void testerPropertiesByKindOfProject() throws Exception {
		// appBuildable, middlewareConfigurable, canRename
		assertEquals(List.of(true, true, true), properties(projectAt(sDir)));
		// mtb_shared is buildable but neither configurable nor renamable.
		assertEquals(List.of(true, false, false), properties(sC));
		assertEquals(List.of(false, false, false), properties(sPlain));
	}

	private static List<Boolean> enabled() {
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		// Read on the UI thread; the list order follows COMMANDS.
		return ui(() -> COMMANDS.stream().map(c -> commands.getCommand("com.caltemex.studio.app.commands." + c).isEnabled())
				.toList());
	}

	private static List<Boolean> properties(IProject project) throws Exception {
		List<Boolean> values = new ArrayList<>();
		for (String property : List.of("appBuildable", "middlewareConfigurable", "canRename")) {
			// forcePluginActivation lets the expression framework activate the tester's plug-in;
			// without it an inactive plug-in yields NOT_LOADED.
			String xml = "<test property='com.caltemex.studio.app." + property + "' forcePluginActivation='true'/>";
			Element test = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			// The project is the context's default variable; only TRUE counts, so both FALSE and
			// NOT_LOADED become false.
			values.add(ExpressionConverter.getDefault().perform(test).evaluate(new EvaluationContext(null, project))
					== EvaluationResult.TRUE);
		}
		return values;
	}
}
