/*
 * Exercises the Launches section of the panel for the proj_cm4 project of one Dual_CPU_Blinky
 * copy, imported once for the whole class and deleted afterwards. Before each test all launches
 * are removed from the launch manager, the panel is activated, proj_cm4 selected and the section
 * awaited with its generated entries, so every test starts from the same listing and waitForLaunch
 * sees only launches of the current test. Entries are clicked in the panel and their launches
 * found by configuration name.
 */
package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyAppFixture.*;
import static com.caltemex.studio.app.tests.CyTestWorkbench.ui;
import static com.caltemex.studio.app.tests.CyTestWorkbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: the Launches section lists the project's launches by kind, runs them and generates them anew. */
public class CyLaunchesTest {
	/**
	 * Launch names are this prefix, trailing space included, followed by the launch kind, e.g.
	 * "Dual_CPU_Blinky.proj_cm4 Quick Program".
	 */
	private static final String APP = "Dual_CPU_Blinky.proj_cm4 ";
	/**
	 * Attribute key whose value is the owning project's projectUniqueID.
	 */
	private static final String OWNER = "com.cypress.studio.launch.owner";
	private static final String EXT = "org.eclipse.ui.externaltools.ProgramLaunchConfigurationType";
	private static final ILaunchManager LAUNCHES = DebugPlugin.getDefault().getLaunchManager();
	private static Path sDir;
	private static IProject sCm4;

	@BeforeClass
	public static void eula() throws Exception {
		CyTestWorkbench.acceptEula();
		// The copy is named Dual_CPU_Blinky in a new temporary folder; that folder is what cleanUp
		// deletes.
		sDir = importApp(copySample("Dual_CPU_Blinky", Files.createTempDirectory("j11"), "Dual_CPU_Blinky"));
		sCm4 = projectAt(sDir.resolve("proj_cm4"));
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		deleteAll(sDir.getParent());
	}

	@Before
	public void selectProject() throws Exception {
		// Clearing old launches keeps a terminated launch from an earlier test from satisfying
		// waitForLaunch.
		LAUNCHES.removeLaunches(LAUNCHES.getLaunches());
		activatePanel();
		select(sCm4);
		waitForPanel("Launches", APP + "Build and Program", APP + "Quick Program", "Generate Launches for proj_cm4");
	}

	@Test
	public void launchSavesTheApplicationsEditorsAndRuns() throws Exception {
		// The project is built with make first, so the Quick Program launch runs against a built
		// project.
		assertEquals(0, make(sCm4.getLocation().toFile().toPath(), "build"));
		ITextEditor editor = ui(() -> {
			try {
				ITextEditor e = (ITextEditor) IDE.openEditor(page(), sCm4.getFile("main.c"), "org.eclipse.ui.DefaultTextEditor");
				// Inserting text makes the editor dirty, which must bring up the save prompt
				// before launching.
				e.getDocumentProvider().getDocument(e.getEditorInput()).replace(0, 0, "/* edited */\n");
				return e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		click(APP + "Quick Program");
		// Confirming the prompt must save the dirty editor, checked below both on the editor and
		// on the file contents on disk.
		CyTestWorkbench.pressButton("Save and Launch", "OK", 30_000);
		ILaunch launch = waitForLaunch(APP + "Quick Program");
		assertFalse(ui(editor::isDirty));
		assertTrue(new String(sCm4.getFile("main.c").getContents().readAllBytes()).startsWith("/* edited */"));
		assertEquals(0, launch.getProcesses()[0].getExitValue());
		waitFor(() -> ui(() -> ((TextConsole) DebugUITools.getConsole(launch.getProcesses()[0])).getDocument().get())
				.contains("** Programming Finished **"), 10_000, "the program output");
		// Closed without saving since the content is already saved; main.c keeps the inserted line
		// for the later tests of this class.
		ui(() -> page().closeEditor(editor, false));
	}

	@Test
	public void buildFirstLaunchRunsOnceTheApplicationIsBuilt() throws Exception {
		// Set from the job listener's thread and read on the test thread.
		AtomicLong built = new AtomicLong();
		JobChangeAdapter jobs = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getJob().getName().equals("Building application")) {
					built.set(System.currentTimeMillis());
				}
			}
		};
		Job.getJobManager().addJobChangeListener(jobs);
		try {
			click(APP + "Build and Program");
			ILaunch program = waitForLaunch(APP + "Program Step");
			// ATTR_LAUNCH_TIMESTAMP holds the launch start in milliseconds as a string, so it
			// compares with System.currentTimeMillis.
			long started = Long.parseLong(program.getAttribute(DebugPlugin.ATTR_LAUNCH_TIMESTAMP));
			// built must be non-zero, so the build job did finish during this test, and not later
			// than the start of the programming step.
			assertTrue("built " + built + " before programming " + started, built.get() != 0 && built.get() <= started);
			assertEquals(0, program.getProcesses()[0].getExitValue());
		} finally {
			Job.getJobManager().removeJobChangeListener(jobs);
		}
	}

	@Test
	public void generateLaunchesWritesThemAnew() throws Exception {
		// With the generated launch folder deleted, the section must offer only the generate
		// entry.
		sCm4.getFolder(".mtbLaunchConfigs").delete(true, null);
		waitForPanel("Launches", "Generate Launches for proj_cm4");
		click("Generate Launches for proj_cm4");
		waitForPanel("Launches", APP + "Build and Program", APP + "Quick Program", "Generate Launches for proj_cm4");
	}

	@Test
	public void listsOwnedAndMappedLaunchesByKindNotHiddenOrForeignOnes() throws Exception {
		IProject cm0p = projectAt(sDir.resolve("proj_cm0p"));
		List<ILaunchConfiguration> made = new ArrayList<>();
		try {
			// Six configurations: an owned group, one mapped to proj_cm4, one mapped to proj_cm0p,
			// one owned by proj_cm0p under another key yet mapped to proj_cm4, a temporary one
			// whose name starts with '-', and a hidden owned one; of these only the group and the
			// one mapped to proj_cm4 may appear.
			made.add(save("org.eclipse.debug.core.groups.GroupLaunchConfigurationType", "j11 Z group", OWNER, sCm4, null));
			made.add(save(EXT, "j11 mapped", null, null, sCm4));
			made.add(save(EXT, "j11 mapped elsewhere", null, null, cm0p));
			made.add(save(EXT, "j11 foreign", OWNER + ".1", cm0p, sCm4));
			made.add(save(EXT, "-j11 temporary", OWNER, sCm4, null));
			// The hidden one is saved first and then reopened as a working copy; doSave writes
			// back to the same configuration, so made holds it once.
			ILaunchConfigurationWorkingCopy hidden = save(EXT, "j11 hidden", OWNER, sCm4, null).getWorkingCopy();
			hidden.setAttribute("com.caltemex.studio.launch.hide", true);
			made.add(hidden.doSave());
			activatePanel();
			waitForPanel("Launches", APP + "Build and Program", "j11 Z group", APP + "Quick Program", "j11 mapped",
					"Generate Launches for proj_cm4");
		} finally {
			// Created configurations are removed even when the listing check fails, then proj_cm4
			// is selected again.
			for (ILaunchConfiguration c : made) {
				c.delete();
			}
			select(sCm4);
		}
	}

	private static ILaunchConfiguration save(String type, String name, String ownerKey, IProject owner, IResource mapped)
			throws Exception {
		// A null container makes the configuration local to the workspace metadata rather than a
		// file in a project.
		ILaunchConfigurationWorkingCopy wc = LAUNCHES.getLaunchConfigurationType(type).newInstance(null, name);
		if (ownerKey != null) {
			// The owner value is the project's projectUniqueID from its modustoolbox preference
			// node, or null when that key is unset.
			wc.setAttribute(ownerKey, new ProjectScope(owner).getNode("modustoolbox").get("projectUniqueID", null));
		}
		// Passing null clears any resource mapping.
		wc.setMappedResources(mapped == null ? null : new IResource[] { mapped });
		return wc.doSave();
	}

	private static ILaunch waitForLaunch(String name) {
		// Waits for a terminated launch of that configuration name, then returns the first launch
		// with that name, which need not be the terminated one if several exist.
		waitFor(() -> Stream.of(LAUNCHES.getLaunches())
				.anyMatch(l -> l.getLaunchConfiguration().getName().equals(name) && l.isTerminated()), 120_000, name);
		return Stream.of(LAUNCHES.getLaunches()).filter(l -> l.getLaunchConfiguration().getName().equals(name))
				.findFirst().get();
	}
}
