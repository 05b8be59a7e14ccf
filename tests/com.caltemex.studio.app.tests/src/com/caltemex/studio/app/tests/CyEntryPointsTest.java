/*
 * Checks that the application bundle's plugin.xml declares the expected entry points and that each
 * class it names loads. The test walks every extension the bundle contributes, and collect
 * recurses through the elements, loading each class name it finds through the bundle. The test
 * then checks that each expected class is among the collected names. It also checks the product id
 * and that four dynamic variables are registered.
 */
package com.caltemex.studio.app.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Every entry point that the jobs start from is declared in plugin.xml and resolves to its class.
 */
public class CyEntryPointsTest {
	private static final String APP = "com.caltemex.studio.app";

	@BeforeClass
	public static void eula() {
		CyTestWorkbench.acceptEula();
	}

	@Test
	public void everyDeclaredClassLoadsAndTheJobsEntryPointsAreThere() throws Exception {
		Bundle bundle = Platform.getBundle(APP);
		Set<String> declared = new TreeSet<>();
		// Extensions are looked up by the bundle's namespace, so only those contributed by this
		// bundle are walked.
		for (IExtension extension : Platform.getExtensionRegistry().getExtensions(bundle.getSymbolicName())) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				collect(bundle, element, declared);
			}
		}
		// Names relative to APP; each is prefixed with "com.caltemex.studio.app." before the
		// lookup.
		String[] jobs = { "hooks.CyStartupHook", "hooks.CyPerspectiveFactory", "views.quickpanel.CyQuickPanel",
			"hooks.CyNewProjectCommand", "projmgmt.CyProjectImportWizard", "hooks.CyBuildApplicationCommand",
			"hooks.CyCleanApplicationCommand", "hooks.CyProjectBuildAllCommand", "hooks.CySwCompGuiCommand",
			"hooks.CyConfigMenuItems", "hooks.CyConfigLaunch", "hooks.CyConfigEditorLauncher",
			"hooks.CyModusShellAutoswitchCommand", "hooks.CyLocationPreference", "hooks.CyLocationPreferenceInitializer",
			"variables.CyDynamicVariableResolver", "variables.CyVariableInitializer", "help.CyOpenHelpDocCommand",
			"help.CyOpenModusHelpCommand", "hooks.CyConsolePatternMatcher", "hooks.CyResourcePropertyTester",
			"projmgmt.shared.CyModusNature" };
		for (String job : jobs) {
			assertTrue(job, declared.contains(APP + "." + job));
		}
		assertEquals(APP + ".product", Platform.getProduct().getId());
		// A null dynamic variable means the resolver for that name is not registered.
		for (String variable : new String[] { "cy_tools_path", "cy_tools_cyg_path", "cy_prj_path", "cy_files_list" }) {
			assertTrue(variable, org.eclipse.core.variables.VariablesPlugin.getDefault().getStringVariableManager()
				.getDynamicVariable(variable) != null);
		}
	}

	private static void collect(Bundle bundle, IConfigurationElement element, Set<String> declared) throws Exception {
		// Only these attributes are read; a class named under any other attribute is neither
		// loaded nor collected.
		for (String attribute : new String[] { "class", "defaultHandler", "launcher", "resolver", "initializerClass" }) {
			String value = element.getAttribute(attribute);
			// Only the product's own classes are checked; platform classes named in plugin.xml are
			// skipped.
			if (value != null && value.startsWith("com.caltemex.")) {
				// An executable-extension value may carry data after a colon, as in "class:data";
				// only the class name before it is kept.
				String name = value.split(":")[0];
				// A missing class throws ClassNotFoundException here, which fails the test.
				bundle.loadClass(name);
				declared.add(name);
			}
		}
		// Recursion reaches classes declared on nested elements as well as top-level ones.
		for (IConfigurationElement child : element.getChildren()) {
			collect(bundle, child, declared);
		}
	}
}
