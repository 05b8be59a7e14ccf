package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyTestWorkbench.ui;
import static com.caltemex.studio.app.tests.CyTestWorkbench.waitFor;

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
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * Sample applications imported as the import wizard does, selected and driven as a user does (tests of issue 12).
 */
final class CyImportedApp {
	private CyImportedApp() {
	}

	/** Copies the sample application into the folder as name and fetches its libraries, as project-creator does. */
	static Path copySample(String sample, Path parent, String name) throws Exception {
		Path tools = CyVeryEarlyState.getInstance().Options.getToolsRoot();
		Path src = tools.resolve("project-creator/templates/" + sample);
		Path dir = parent.resolve(name);
		try (Stream<Path> files = Files.walk(src)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, dir.resolve(src.relativize(f).toString()));
			}
		}
		ProcessBuilder getlibs = new ProcessBuilder(tools.resolve("modus-shell/bin/make").toString(), "getlibs")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		getlibs.environment().put("CY_IDE_TOOLS_DIR", tools.toString());
		getlibs.start().waitFor();
		return dir;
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

	/** Selects in Project Explorer, waits for the application info, activates Project Explorer again (as a click). */
	static void select(IResource res) {
		run(() -> ((ISetSelectionTarget) show(CyStudioEclipseIds.ECLIPSE_PROJECT_EXPLORER))
				.selectReveal(res == null ? StructuredSelection.EMPTY : new StructuredSelection(res)));
		CyWorkspaceTracker tracker = CyWorkspaceTracker.getInstance();
		waitFor(() -> res == null || res.getProject().equals(tracker.getCurrentProject()) && tracker.getAppInfo() != null,
				60_000, "the application info of " + res);
		show(CyStudioEclipseIds.ECLIPSE_PROJECT_EXPLORER);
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

	static String console() {
		return ui(() -> CyEclipseUtils.findConsole(CyEclipseUtils.CYSTUDIO_CONSOLE_NAME).getDocument().get());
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
