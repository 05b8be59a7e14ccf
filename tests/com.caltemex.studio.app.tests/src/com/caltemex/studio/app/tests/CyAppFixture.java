package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyTestWorkbench.ui;
import static com.caltemex.studio.app.tests.CyTestWorkbench.waitFor;
import static org.junit.Assert.assertNotNull;

import com.caltemex.studio.app.CyVeryEarlyState;
import com.caltemex.studio.app.projmgmt.CyProjectCoordinator;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;

/** Imported samples and the Quick Panel as a user sees them (tests of issue 11). */
final class CyAppFixture {
	static final String EXPLORER = "org.eclipse.ui.navigator.ProjectExplorer";

	private CyAppFixture() {
	}

	/** Copies the sample to a temp folder and imports it as the import wizard does. */
	static Path importSample(String app) throws Exception {
		Path src = CyVeryEarlyState.getInstance().Options.getToolsRoot().resolve("project-creator/templates/" + app);
		Path dir = Files.createTempDirectory("j11").resolve(app);
		try (Stream<Path> files = Files.walk(src)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, dir.resolve(src.relativize(f).toString()));
			}
		}
		ui(() -> {
			CyProjectCoordinator.getInstance().projectImport(dir.toString());
			return null;
		});
		waitFor(() -> Stream.of(Job.getJobManager().find(null)).noneMatch(j -> j.getName().startsWith("Creating Projects")),
				120_000, "the import of " + app);
		return dir;
	}

	/** Runs the tools' make with the target in the folder; returns its exit code. */
	static int make(Path dir, String target) throws Exception {
		Path tools = CyVeryEarlyState.getInstance().Options.getToolsRoot();
		return new ProcessBuilder(tools.resolve("modus-shell/bin/make").toString(), target, "CY_IDE_TOOLS_DIR=" + tools)
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
				.waitFor();
	}

	static List<IProject> projects(Path dir) {
		return Stream.of(ResourcesPlugin.getWorkspace().getRoot().getProjects())
				.filter(p -> p.getLocation() != null && p.getLocation().toFile().toPath().startsWith(dir)).toList();
	}

	static IProject project(Path dir) {
		return projects(dir).stream().filter(p -> p.getLocation().toFile().toPath().equals(dir)).findFirst().get();
	}

	/** Deletes the projects of the temp folder (with mtb_shared) and the folder. */
	static void delete(Path dir) throws Exception {
		for (IProject p : projects(dir.getParent())) {
			p.delete(false, true, null);
		}
		try (Stream<Path> files = Files.walk(dir.getParent())) {
			files.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
		}
	}

	/** Selects the resource in Project Explorer, the active part. */
	static void select(IResource res) throws InterruptedException {
		ui(() -> {
			((ISetSelectionTarget) showView(EXPLORER)).selectReveal(new StructuredSelection(res));
			return null;
		});
		// the ModusShell following the selection activates the Terminals view (later): click the explorer again
		waitFor(() -> res.getProject().equals(CyWorkspaceTracker.getInstance().getCurrentProject()), 10_000,
				"the tracker to follow the selection");
		for (int stable = 0; stable < 3; stable++) {
			Thread.sleep(200);
			if (!ui(() -> page().getActivePart() == page().findView(EXPLORER))) {
				ui(() -> {
					page().activate(showView(EXPLORER));
					return null;
				});
				stable = 0;
			}
		}
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static IViewPart showView(String id) {
		try {
			return page().showView(id);
		} catch (PartInitException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Activates the Quick Panel as a user going to it does (it reads the launches again). */
	static void activatePanel() {
		ui(() -> {
			page().activate(showView("com.caltemex.studio.app.views.quickpanel.CyQuickPanel"));
			return null;
		});
	}

	/** The Quick Panel's visible sections with their links (a disabled one reads "(off) text"). */
	static Map<String, List<String>> panel() {
		Map<String, List<String>> map = new LinkedHashMap<>();
		ui(() -> {
			links().forEach((s, links) -> map.put(s.getText(),
					links.stream().map(l -> (l.isEnabled() ? "" : "(off) ") + l.getText()).toList()));
			return null;
		});
		return map;
	}

	/** Waits until the panel has the section with these links in this order. */
	static void waitForPanel(String title, String... links) {
		waitFor(() -> List.of(links).equals(panel().get(title)), 60_000,
				"section " + title + " " + List.of(links) + " in " + panel());
	}

	/** Presses Enter on the Quick Panel link; returns before its action ends. */
	static void click(String text) {
		ImageHyperlink link = links().values().stream().flatMap(List::stream)
				.filter(l -> text.equals(ui(l::getText))).findFirst().orElse(null);
		assertNotNull("no link " + text + " in " + panel(), link);
		Display.getDefault().asyncExec(() -> {
			Event e = new Event();
			e.character = '\r';
			link.notifyListeners(SWT.KeyDown, e);
		});
	}

	private static Map<Section, List<ImageHyperlink>> links() {
		return ui(() -> links(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new LinkedHashMap<>()));
	}

	private static Map<Section, List<ImageHyperlink>> links(Composite parent, Map<Section, List<ImageHyperlink>> found) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Section s && s.getVisible()) {
				found.put(s, Stream.of(((Composite) s.getClient()).getChildren())
						.filter(l -> l instanceof ImageHyperlink).map(l -> (ImageHyperlink) l).toList());
			} else if (c instanceof Composite comp) {
				links(comp, found);
			}
		}
		return found;
	}

	/** Executes the command as the menu does. */
	static void execute(String commandId) {
		ui(() -> {
			try {
				return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
			} catch (Exception e) {
				throw new IllegalStateException(commandId, e);
			}
		});
	}

	/** The project's CDT build console text. */
	static String buildConsole(IProject project) {
		String name = "CDT Build Console [" + project.getName() + "]";
		return Stream.of(ConsolePlugin.getDefault().getConsoleManager().getConsoles()).filter(c -> c.getName().equals(name))
				.map(c -> ((TextConsole) c).getDocument().get()).findFirst().orElse("");
	}

	/** How often the text is in the project's build console. */
	static int builds(IProject project, String text) {
		return buildConsole(project).split(Pattern.quote(text), -1).length - 1;
	}
}
