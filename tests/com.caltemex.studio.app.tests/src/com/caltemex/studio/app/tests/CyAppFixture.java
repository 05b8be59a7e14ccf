package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyTestWorkbench.ui;
import static com.caltemex.studio.app.tests.CyTestWorkbench.waitFor;
import static org.junit.Assert.assertNotNull;

import com.caltemex.shared.ICyLogger;
import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.CyStudioEclipseIds;
import com.caltemex.studio.app.CyVeryEarlyState;
import com.caltemex.studio.app.hooks.CyResourcePropertyTester;
import com.caltemex.studio.app.projmgmt.CyProjectCoordinator;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * Sample applications imported as the import wizard does, selected and driven as a user does, and the Quick Panel as
 * a user sees it (tests of issues 11 and 12).
 */
final class CyAppFixture {
	private CyAppFixture() {
	}

	/** Copies the sample application into the folder as name and fetches its libraries, as project-creator does. */
	static Path copySample(String sample, Path parent, String name) throws Exception {
		Path src = CyVeryEarlyState.getInstance().Options.getToolsRoot().resolve("project-creator/templates/" + sample);
		Path dir = parent.resolve(name);
		try (Stream<Path> files = Files.walk(src)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, dir.resolve(src.relativize(f).toString()));
			}
		}
		make(dir, "getlibs");
		return dir;
	}

	/** Runs the tools' make with the target in the folder; returns its exit code. */
	static int make(Path dir, String target) throws Exception {
		Path tools = CyVeryEarlyState.getInstance().Options.getToolsRoot();
		return new ProcessBuilder(tools.resolve("modus-shell/bin/make").toString(), target, "CY_IDE_TOOLS_DIR=" + tools)
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
				.waitFor();
	}

	/** Imports the folder as the import wizard does; waits for its projects (also in subs) and for the import to end. */
	static Path importApp(Path dir, String... subs) {
		run(() -> CyProjectCoordinator.getInstance().projectImport(dir.toString()));
		waitFor(() -> Stream.concat(Stream.of(dir), Stream.of(subs).map(dir::resolve))
				.allMatch(d -> CyResourcePropertyTester.isMiddlewareConfigurable(projectAt(d))), 180_000, "the import of " + dir);
		waitFor(() -> Job.getJobManager().isIdle(), 60_000, "the import and its builds to end");
		run(() -> page().closeAllEditors(false));
		return dir;
	}

	static IProject projectAt(Path dir) {
		IContainer c = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(IPath.fromPath(dir));
		return c instanceof IProject p ? p : null;
	}

	/** Deletes the workspace projects located under the folder, then the folder. */
	static void deleteAll(Path parent) throws Exception {
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (p.getLocation() != null && p.getLocation().toFile().toPath().startsWith(parent)) {
				p.delete(false, true, null);
			}
		}
		try (Stream<Path> files = Files.walk(parent)) {
			files.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
		}
	}

	/**
	 * Selects in Project Explorer, waits for the tracker (and the application info of a ModusToolbox project), keeps
	 * Project Explorer the active part (as a click).
	 */
	static void select(IResource res) {
		String explorer = CyStudioEclipseIds.ECLIPSE_PROJECT_EXPLORER;
		run(() -> ((ISetSelectionTarget) show(explorer))
				.selectReveal(res == null ? StructuredSelection.EMPTY : new StructuredSelection(res)));
		CyWorkspaceTracker tracker = CyWorkspaceTracker.getInstance();
		waitFor(() -> res == null || res.getProject().equals(tracker.getCurrentProject())
				&& (tracker.getAppInfo() != null || !CyProjectCoordinator.hasModusNature(res.getProject())), 60_000,
				"the application info of " + res);
		// the ModusShell following the selection activates the Terminals view (later): click the explorer again
		for (int stable = 0; stable < 3; stable++) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			if (!ui(() -> page().getActivePart() == page().findView(explorer))) {
				run(() -> page().activate(show(explorer)));
				stable = 0;
			}
		}
	}

	static IViewPart show(String viewId) {
		return ui(() -> {
			try {
				return page().showView(viewId);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Runs the command through the window's handler service, as a menu entry does; returns what it threw, or null. */
	static Exception execute(String commandId, Map<String, String> params) {
		return ui(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			try {
				window.getService(IHandlerService.class).executeCommand(ParameterizedCommand.generateCommand(
						window.getService(ICommandService.class).getCommand(commandId), params), null);
				return null;
			} catch (Exception e) {
				return e;
			}
		});
	}

	static void modusPerspective() {
		run(() -> page().setPerspective(
				PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(CyStudioEclipseIds.MODUS_PERSPECTIVE)));
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	static <T> List<T> all(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite comp) {
				found.addAll(all(comp, type));
			}
		}
		return found;
	}

	static void run(Runnable body) {
		ui(() -> {
			body.run();
			return null;
		});
	}

	/** Activates the Quick Panel as a user going to it does (it reads the launches again). */
	static void activatePanel() {
		run(() -> page().activate(show("com.caltemex.studio.app.views.quickpanel.CyQuickPanel")));
	}

	/** The Quick Panel's visible sections with their links (a disabled one reads "(off) text"). */
	static Map<String, List<String>> panel() {
		Map<String, List<String>> map = new LinkedHashMap<>();
		run(() -> links().forEach((s, links) -> map.put(s.getText(),
				links.stream().map(l -> (l.isEnabled() ? "" : "(off) ") + l.getText()).toList())));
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
		return ui(() -> {
			Map<Section, List<ImageHyperlink>> found = new LinkedHashMap<>();
			all(shell(), Section.class).stream().filter(Section::getVisible)
					.forEach(s -> found.put(s, all((Composite) s.getClient(), ImageHyperlink.class)));
			return found;
		});
	}

	/** The CyStudio console's text. */
	static String console() {
		return ui(() -> CyEclipseUtils.findConsole(CyEclipseUtils.CYSTUDIO_CONSOLE_NAME).getDocument().get());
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

	/** The IDE log from this position (a former {@code logSince(0).length()}) on. */
	static String logSince(int pos) {
		try {
			return Files.readString(ICyLogger.getLogFilePath()).substring(pos);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
