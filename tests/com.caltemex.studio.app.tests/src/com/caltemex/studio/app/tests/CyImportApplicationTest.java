/*
 * Tests importing applications through the import wizard and CyProjectCoordinator.projectImport,
 * and supplies the static helpers that CyNewApplicationTest reuses. Each test copies a sample
 * application from the tools' project-creator templates into a fresh temporary folder, imports it,
 * waits until no "Creating Projects ..." job is left, then checks projects by their location, the
 * console text written after a recorded mark, and the project files on disk. The finally blocks
 * remove the projects located under those folders from the workspace without deleting their
 * contents, then delete the folders file by file.
 */
package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyTestWorkbench.findShell;
import static com.caltemex.studio.app.tests.CyTestWorkbench.pressButton;
import static com.caltemex.studio.app.tests.CyTestWorkbench.ui;
import static com.caltemex.studio.app.tests.CyTestWorkbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.CyVeryEarlyState;
import com.caltemex.studio.app.projmgmt.CyProjectCoordinator;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvidersKeeper;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.managedbuilder.language.settings.providers.AbstractBuildCommandParser;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 5: importing an application in place (import wizard -> CyProjectCoordinator.projectImport), and the
 * rules it rests on.
 */
public class CyImportApplicationTest {
	@BeforeClass
	public static void eula() {
		CyTestWorkbench.acceptEula();
	}

	@Test
	public void importWizardImportsBothSampleApplications() throws Exception {
		Path apps = Files.createTempDirectory("cyimport");
		try {
			copySample("Dual_CPU_Blinky", apps);
			copySample("Hello_World", apps);
			ui(() -> {
				IWorkbenchWizard wizard = wizard();
				// setBlockOnOpen(false) lets open return at once, so the folder field can be
				// filled here and the Finish button pressed from outside this UI task.
				WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
				dialog.setBlockOnOpen(false);
				dialog.open();
				// The location field is taken to be the first bordered text widget in the dialog,
				// found depth first.
				findText(dialog.getShell()).setText(apps.toString());
				return null;
			});
			pressButton("Import ModusToolbox\u2122 Project", "&Finish", 10_000);
			awaitImports();

			Path dual = apps.resolve("Dual_CPU_Blinky");
			// Each project is looked up by its folder, not by name, because an import may rename a
			// project.
			IProject app = projectAt(dual), cm0p = projectAt(dual.resolve("proj_cm0p")),
					cm4 = projectAt(dual.resolve("proj_cm4")), hello = projectAt(apps.resolve("Hello_World")),
					shared = projectAt(apps.resolve("mtb_shared"));
			assertNotNull(shared);
			// getlibs ran for the projects: their libraries are in libs/ and mtb_shared
			assertTrue(Files.exists(dual.resolve("proj_cm4/libs/seglcd")) && Files.exists(apps.resolve("mtb_shared/retarget-io")));
			// Map.of throws on a null or duplicate key, so a project that was not imported fails
			// here already.
			Map<IProject, String> types = Map.of(app, "APPLICATION", cm0p, "PROJECT", cm4, "PROJECT", hello, "COMBINED");
			for (Map.Entry<IProject, String> e : types.entrySet()) {
				IProject p = e.getKey();
				assertTrue(p.isOpen());
				for (String nature : List.of("org.eclipse.cdt.core.cnature", "org.eclipse.cdt.core.ccnature",
						"com.caltemex.studio.app.modusnature")) {
					assertTrue(p.getName() + " " + nature, p.hasNature(nature));
				}
				// MBT_TYPE is read from the project's .settings/modustoolbox.prefs: the top
				// Dual_CPU_Blinky folder must be APPLICATION, its two subprojects PROJECT, and the
				// single-folder Hello_World COMBINED.
				assertEquals(p.getName(), e.getValue(), settings(p).getProperty("MBT_TYPE"));
			}
			// the language settings providers of a project: the build output parser also matches 'Compiling'
			List<ILanguageSettingsProvider> providers = ((ILanguageSettingsProvidersKeeper) CoreModel.getDefault()
					.getProjectDescription(cm4, false).getActiveConfiguration()).getLanguageSettingProviders();
			assertEquals(List.of("org.eclipse.cdt.managedbuilder.core.GCCBuildCommandParser",
					"org.eclipse.cdt.managedbuilder.core.CompilationDatabaseParser"),
					providers.stream().map(ILanguageSettingsProvider::getId).toList());
			// The first provider is the build output parser; its compiler pattern must end with
			// the alternative '|Compiling'.
			assertTrue(((AbstractBuildCommandParser) providers.get(0)).getCompilerPattern().endsWith("|Compiling"));
			// References are compared as sets, so their order does not matter; Hello_World must
			// refer only to the shared library project.
			assertEquals(Set.of(app, cm4, shared), references(cm0p));
			assertEquals(Set.of(cm0p, cm4, shared), references(app));
			assertEquals(Set.of(shared), references(hello));
			Set<Path> readmes = openEditorFiles();
			assertTrue(readmes.toString(), readmes.containsAll(List.of(dual.resolve("README.md"),
					dual.resolve("proj_cm4/README.md"), apps.resolve("Hello_World/README.md"))));
		} finally {
			cleanUp(apps);
		}
	}

	@Test
	public void sameFolderAgainIsRefusedAndACopyGetsTheNextFreeName() throws Exception {
		Path one = Files.createTempDirectory("cyimport1"), two = Files.createTempDirectory("cyimport2");
		try {
			Path hello = copySample("Hello_World", one);
			importFolder(hello);
			IProject first = projectAt(hello);
			assertNotNull(first);
			// Counted after the first import so the second import can be checked to add nothing.
			int projects = projectCount();

			// Only console text after this mark is searched, so messages from earlier tests cannot
			// satisfy the waits below; the same mark also serves the later waits in this test.
			int mark = consoleLength();
			importFolder(hello);
			assertEquals(projects, projectCount());
			awaitConsole(mark, "Skipping import of project at " + hello + " -- already in workspace.");

			// a copy of the imported folder: its .project names a project already there
			Path copy = two.resolve("Hello_World");
			copyTree(hello, copy);
			importFolder(copy);
			IProject second = projectAt(copy);
			assertNotNull(second);
			assertNotEquals(first, second);
			// The copy sits at another location, so it is a different project, and its name must
			// be the used name with a number appended.
			assertTrue(second.getName(), second.getName().matches("Hello_World_\\d+"));
			awaitConsole(mark, "Initial project name 'Hello_World' converted to '" + second.getName() + "' for import.");

			// a copy in the workspace folder under a used name is blocked, and the import still ends well
			Path blocked = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("Hello_World");
			copyTree(hello, blocked);
			List<IStatus> results = new ArrayList<>();
			// Records the result of each finished import job so the blocked import can be checked
			// to end with an OK status rather than an error.
			IJobChangeListener done = new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					if ("Creating Projects ...".equals(event.getJob().getName())) {
						results.add(event.getResult());
					}
				}
			};
			// The listener is added before the import starts and removed in finally, so it sees
			// only this import's jobs and does not outlive the test.
			Job.getJobManager().addJobChangeListener(done);
			try {
				importFolder(blocked);
			} finally {
				Job.getJobManager().removeJobChangeListener(done);
				// blocked lies in the workspace folder, not under one or two, so the final cleanUp
				// would not reach it.
				cleanUp(blocked);
			}
			awaitConsole(mark, "Import blocked -- Project name conflicts with projects already imported:");
			assertTrue(results.toString(), results.size() == 1 && results.get(0).isOK());
		} finally {
			cleanUp(one, two);
		}
	}

	@Test
	public void onlyTheListedProjectsOfAnApplicationAndNothingWithoutAMakefile() throws Exception {
		Path walk = Files.createTempDirectory("cywalk"), none = Files.createTempDirectory("cynone");
		try {
			Path dual = copySample("Dual_CPU_Blinky", walk);
			Path makefile = dual.resolve("Makefile");
			// The Makefile now lists proj_cm4 and a missing proj_gone, so proj_cm0p, although on
			// disk, must be skipped and proj_gone reported.
			Files.writeString(makefile, Files.readString(makefile).replace("MTB_PROJECTS=proj_cm0p proj_cm4",
					"MTB_PROJECTS=proj_cm4 proj_gone"));
			int mark = consoleLength();
			// The parent folder is imported, so the application has to be found by walking down to
			// its Makefile.
			importFolder(walk);
			assertNotNull(projectAt(dual));
			assertNotNull(projectAt(dual.resolve("proj_cm4")));
			assertNull(projectAt(dual.resolve("proj_cm0p")));
			awaitConsole(mark, "Project 'proj_gone' not found at " + dual.resolve("proj_gone"));

			// A folder holding only a text file, so the walk finds no Makefile anywhere.
			Files.createDirectories(none.resolve("docs"));
			Files.writeString(none.resolve("docs/readme.txt"), "no makefile here");
			int projects = projectCount();
			mark = consoleLength();
			importFolder(none);
			assertEquals(projects, projectCount());
			awaitConsole(mark, "No makefiles found in this application; no projects were imported.");
		} finally {
			cleanUp(walk, none);
		}
	}

	// ----------------------------------------------------------------- helpers shared with CyNewApplicationTest

	/** Copies a sample application of the laid-out tools into the folder; returns the copy. */
	static Path copySample(String app, Path into) throws IOException {
		Path copy = into.resolve(app);
		// The source is the template folder project-creator/templates/<app> under the tools root.
		copyTree(CyVeryEarlyState.getInstance().Options.getToolsRoot().resolve("project-creator/templates/" + app), copy);
		return copy;
	}

	static void copyTree(Path from, Path to) throws IOException {
		// Files.walk visits a directory before its entries, so each target directory exists before
		// anything is copied into it; Files.copy on a directory creates an empty one, and fails if
		// the target already exists.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, to.resolve(from.relativize(f).toString()));
			}
		}
	}

	/** Imports the folder as the import wizard does (on the UI thread) and waits for the import. */
	static void importFolder(Path dir) {
		ui(() -> {
			CyProjectCoordinator.getInstance().projectImport(dir.toString());
			return null;
		});
		awaitImports();
	}

	/** Waits until no import job runs any more and the UI has run what the import queued. */
	static void awaitImports() {
		// find(null) returns every job the job manager knows; the condition holds once none has
		// the import job's name.
		waitFor(() -> Arrays.stream(Job.getJobManager().find(null))
				.noneMatch(j -> "Creating Projects ...".equals(j.getName())), 120_000, "the import");
		ui(() -> null);
	}

	/** The project located at the folder, or null. */
	static IProject projectAt(Path dir) {
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			// Projects whose getLocation is null are skipped; the match is exact path equality, so
			// a subfolder's project is not returned for its parent folder.
			if (p.getLocation() != null && p.getLocation().toFile().toPath().equals(dir)) {
				return p;
			}
		}
		return null;
	}

	static int projectCount() {
		return ResourcesPlugin.getWorkspace().getRoot().getProjects().length;
	}

	static int consoleLength() {
		// Length of the shared console's document, used as the mark for awaitConsole.
		return ui(() -> CyEclipseUtils.findConsole(CyEclipseUtils.CYSTUDIO_CONSOLE_NAME).getDocument().getLength());
	}

	/** Waits until the ModusToolbox console shows the text after the mark. */
	static void awaitConsole(int mark, String text) {
		waitFor(() -> ui(() -> CyEclipseUtils.findConsole(CyEclipseUtils.CYSTUDIO_CONSOLE_NAME).getDocument().get())
				.substring(mark).contains(text), 10_000, "the console to show: " + text);
	}

	/** Deletes the projects located in the folders (not their files), then the folders. */
	static void cleanUp(Path... dirs) throws Exception {
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			// Path.startsWith compares whole path elements, so projects in subfolders of a folder
			// are removed too, but a sibling folder with a longer name is not.
			if (p.getLocation() != null && Stream.of(dirs).anyMatch(d -> p.getLocation().toFile().toPath().startsWith(d))) {
				// deleteContent false removes only the workspace entry and keeps the files; force
				// true tolerates resources out of sync with the disk.
				p.delete(false, true, null);
			}
		}
		for (Path d : dirs) {
			try (Stream<Path> files = Files.walk(d)) {
				// A parent path sorts before the paths under it, so descending order deletes each
				// entry before its directory and every directory is empty when its turn comes.
				files.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
			}
		}
	}

	private static IWorkbenchWizard wizard() {
		try {
			// The wizard is looked up by its id in the import wizard registry and created fresh,
			// then initialised with an empty selection.
			IWorkbenchWizard wizard = PlatformUI.getWorkbench().getImportWizardRegistry()
					.findWizard("com.caltemex.studio.app.projmgmt.CyProjectImportWizard").createWizard();
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			return wizard;
		} catch (Exception e) {
			// Checked exceptions from creating the wizard become an AssertionError so the helper
			// can be called inside a UI lambda and still fail the test.
			throw new AssertionError(e);
		}
	}

	/**
	 * Depth-first search in child order for the first text widget with the SWT.BORDER style;
	 * returns null when there is none.
	 */
	private static Text findText(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text text && (text.getStyle() & SWT.BORDER) != 0) {
				return text;
			}
			Text found = child instanceof Composite c ? findText(c) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Properties settings(IProject p) throws IOException {
		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(p.getLocation().toFile().toPath().resolve(".settings/modustoolbox.prefs"))) {
			props.load(in);
		}
		return props;
	}

	private static Set<IProject> references(IProject p) throws Exception {
		// A set, because the checks ignore order and duplicates.
		return new HashSet<>(Arrays.asList(p.getDescription().getReferencedProjects()));
	}

	private static Set<Path> openEditorFiles() {
		return ui(() -> {
			Set<Path> files = new HashSet<>();
			for (IEditorReference ref : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.getEditorReferences()) {
				try {
					// Only editors on workspace files are counted; getEditorInput may throw
					// PartInitException, which fails the test.
					if (ref.getEditorInput() instanceof IFileEditorInput in) {
						IFile f = in.getFile();
						files.add(f.getLocation().toFile().toPath());
					}
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
			return files;
		});
	}
}
