/*
 * An integration test that builds a throwaway workspace project and checks that cy_ variable
 * expressions resolve through Eclipse's string variable manager. The project has a
 * .settings/modustoolbox.prefs holding a unique id, a root main.c, and a source folder with util.c
 * and util.h. The class setup creates the project before any test runs, and the teardown deletes
 * it. Both tests share that static project and the id.
 */
package com.caltemex.studio.app.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.caltemex.studio.app.CyVeryEarlyState;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 12: the plug-in's variables resolve through Eclipse's string variable manager.
 */
public class CyVariablesTest {
	private static final String ID = "cy-variables-test-id";
	private static IProject sProject;

	@BeforeClass
	public static void eula() throws CoreException {
		CyTestWorkbench.acceptEula();
		// a project as `make eclipse` leaves it: sources and .settings/modustoolbox.prefs with its unique id
		sProject = ResourcesPlugin.getWorkspace().getRoot().getProject("CyVariablesTest" + System.nanoTime());
		sProject.create(null);
		sProject.open(null);
		IFolder sub = sProject.getFolder("source");
		sub.create(true, true, null);
		IFolder settings = sProject.getFolder(".settings");
		// IFolder.create throws CoreException when the folder already exists, so it is created
		// only when absent.
		if (!settings.exists()) {
			settings.create(true, true, null);
		}
		// This maps the project to ID, which lets ${cy_prj_path:ID} find it later.
		write(settings.getFile("modustoolbox.prefs"), "eclipse.preferences.version=1\nprojectUniqueID=" + ID + "\n");
		write(sProject.getFile("main.c"), "int main(void) { return 0; }\n");
		write(sub.getFile("util.c"), "\n");
		write(sub.getFile("util.h"), "\n");
	}

	private static void write(IFile file, String text) throws CoreException {
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	@AfterClass
	public static void deleteProject() throws CoreException {
		sProject.delete(true, true, null);
	}

	/**
	 * All substitutions in the expression are performed, and an unresolvable variable surfaces as
	 * CoreException, which the second test relies on.
	 */
	private static String resolve(String expression) throws CoreException {
		IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
		return manager.performStringSubstitution(expression);
	}

	@Test
	public void variablesResolveToTheInstallAndTheWorkspace() throws CoreException {
		Path tools = CyVeryEarlyState.getInstance().Options.getToolsRoot();
		String location = sProject.getLocation().toString();
		// known only from get_tool_info of the laid-out tools
		assertEquals(tools.resolve("mtbquery/mtbquery").toString(), resolve("${cy_tools_path:CY_TOOL_mtbquery_EXE}"));
		assertEquals(tools.resolve("modus-shell").toString(), resolve("${cy_tools_cyg_path:CY_TOOL_modus-shell_BASE}"));
		assertEquals(location, resolve("${cy_prj_path:" + ID + "}"));
		// The expected list holds only the .c files, so util.h is excluded; each path is quoted
		// and separated by one space, main.c before source/util.c.
		assertEquals("\"" + location + "/main.c\" \"" + location + "/source/util.c\"",
			resolve("${cy_files_list:" + sProject.getName() + ":c}"));
		assertEquals("make", resolve("make${cy_exe_platform_ext}"));
		// without an argument: the project selected in the Project Explorer
		CyTestWorkbench.ui(() -> {
			try {
				// Opens the Project Explorer and selects the project so that the argument-less
				// ${cy_prj_path} below has a selection to read.
				CommonNavigator explorer = (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().showView("org.eclipse.ui.navigator.ProjectExplorer");
				explorer.selectReveal(new StructuredSelection(sProject));
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so they are wrapped.
				throw new IllegalStateException(e);
			}
			return null;
		});
		assertEquals(location, resolve("${cy_prj_path}"));
	}

	@Test
	public void missingOrBadArgumentsAreErrors() {
		// The cases are: no argument, no extension, an unknown project, an unknown id, and a tools
		// variable without a key.
		String[] bad = { "${cy_files_list}", "${cy_files_list:" + sProject.getName() + "}",
			"${cy_files_list:NoSuchProject:c}", "${cy_prj_path:no-such-id}", "${cy_tools_path}" };
		for (String expression : bad) {
			try {
				// fail is reached only if resolve returns, and the message shows what it gave; its
				// AssertionError is not a CoreException, so it escapes the catch, while each
				// expected CoreException is caught and the loop checks the next case.
				fail(expression + " gave " + resolve(expression));
			} catch (CoreException e) {
				// expected
			}
		}
	}
}
