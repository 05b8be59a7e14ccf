package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyAppFixture.*;
import static com.caltemex.studio.app.tests.CyTestWorkbench.findShell;
import static com.caltemex.studio.app.tests.CyTestWorkbench.pressButton;
import static com.caltemex.studio.app.tests.CyTestWorkbench.ui;
import static com.caltemex.studio.app.tests.CyTestWorkbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltemex.studio.app.views.quickpanel.CyQuickPanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.ide.IDE;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 9: the Configurators menu, the Quick Panel's links and configuration files opened in Project Explorer run the
 * configurators of the selected application. proj_cm0p also uses a library whose configurator edits design.modus
 * (as a Smart I/O configurator does), so two configurators match that file.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CyConfiguratorsTest {
	/**
	 * Path relative to a project folder; callers prefix it with "proj_cm0p/" or "proj_cm4/".
	 */
	private static final String BSP = "bsps/TARGET_CTX-KIT-062/config/design.modus";
	/**
	 * Matched exactly against both the menu item labels and the Quick Panel link text.
	 */
	private static final String NEW_SEGLCD = "Segment LCD Configurator (new configuration)";
	private static Path sParent;
	private static Path sDir;

	@BeforeClass
	public static void eula() throws Exception {
		CyTestWorkbench.acceptEula();
		sParent = Files.createTempDirectory("j12cfg");
		Path lib = Files.createDirectories(sParent.resolve("smartio"));
		// The line pairs the seglcd-configurator tool with the label "Smart I/O Configurator" and
		// the BSP design.modus. The selection test therefore expects that label in the dialog and
		// a seglcd-configurator edit.
		Files.writeString(lib.resolve("library.props"), "configurator=seglcd-configurator|Smart I/O Configurator|modus|" + BSP);
		Path mk = copySample("Dual_CPU_Blinky", sParent, "J12CfgApp").resolve("proj_cm0p/Makefile");
		// The SEARCH+= line goes only into proj_cm0p's Makefile, so only proj_cm0p's group lists
		// Smart I/O Configurator.
		Files.writeString(mk, "SEARCH+=" + lib + "\n" + Files.readString(mk));
		sDir = importApp(sParent.resolve("J12CfgApp"), "proj_cm0p", "proj_cm4");
		modusPerspective();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		deleteAll(sParent);
	}

	@Test
	public void menuListsTheApplicationsConfiguratorsAndRunsThem() {
		select(projectAt(sDir.resolve("proj_cm4")));
		// Expected order: a tools heading and Library Manager, then the BSP heading with one
		// Device Configurator per core, then each project's heading followed by its own
		// configurators.
		assertEquals(List.of(CyQuickPanel.TOOLS_TITLE, "Library Manager", CyQuickPanel.BSP_CONFIGURATORS_TITLE,
				"Device Configurator (proj_cm0p)", "Device Configurator (proj_cm4)",
				String.format(CyQuickPanel.PROJECT_CONFIGURATORS_TITLE, "proj_cm0p"), "Smart I/O Configurator",
				String.format(CyQuickPanel.PROJECT_CONFIGURATORS_TITLE, "proj_cm4"), NEW_SEGLCD),
				ui(() -> configurators().stream().map(CyConfiguratorsTest::label).toList()));
		// The first item is a heading and must stay disabled, acting as a label only.
		assertFalse(ui(() -> configurators().get(0).isEnabled()));
		expectEdit("proj_cm4/" + BSP, "device-configurator", () -> choose("Device Configurator (proj_cm4)"));

		// pos marks the current end of the log, so logSince(pos) sees only output from this
		// launch.
		int pos = logSince(0).length();
		choose("Library Manager");
		String folder = "Working Directory: " + sDir.resolve("proj_cm4") + "\n";
		// Library Manager leaves no edit marker, so its run is confirmed from the log: the
		// selected project's working directory and its finish line.
		waitFor(() -> logSince(pos).contains(folder) && logSince(pos).contains("library-manager finished."), 20_000,
				"library-manager to run");
		String log = logSince(pos);
		// Each argument is logged on its own tab-indented line, so the option and the application
		// name J12CfgApp are checked as separate lines.
		assertTrue(log, log.contains("\t--ide-project-name\n") && log.contains("\tJ12CfgApp\n"));
	}

	@Test
	public void quickPanelLinkAndOpenedConfigFileRunTheirConfigurator() {
		IProject cm4 = projectAt(sDir.resolve("proj_cm4"));
		select(cm4);
		show(CyQuickPanel.class.getName());
		// The Quick Panel builds its links after it is shown, so the link is polled for up to 30
		// seconds.
		waitFor(() -> ui(() -> link() != null), 30_000, "the link " + NEW_SEGLCD);
		// The link is activated from the keyboard: a KeyDown carrying '\r'. edits returns 0 for a
		// missing file, so a count going from 0 to 1 also covers creating design.cyseglcd.
		expectEdit("proj_cm4/design.cyseglcd", "seglcd-configurator", () -> run(() -> {
			Event enter = new Event();
			enter.character = '\r';
			link().notifyListeners(SWT.KeyDown, enter);
		}));
		// Only the Device Configurator matches cm4's design.modus, so opening it launches that
		// tool without a selection dialog.
		expectEdit("proj_cm4/" + BSP, "device-configurator", () -> open(cm4.getFile(BSP)));
	}

	@Test
	public void severalMatchingConfiguratorsAskAndNoneIsAnError() throws Exception {
		IProject cm0p = projectAt(sDir.resolve("proj_cm0p"));
		// The whole dialog exchange runs inside the action, so the wait starts only after OK is
		// pressed.
		expectEdit("proj_cm0p/" + BSP, "seglcd-configurator", () -> {
			open(cm0p.getFile(BSP));
			waitFor(() -> findShell("Configurator Selection") != null, 30_000, "the configurator selection");
			assertEquals(List.of("Device Configurator (proj_cm0p)", "Smart I/O Configurator"), ui(() -> {
				// select(1) alone fires no event, so a Selection event follows it to act as a
				// user's click on Smart I/O Configurator.
				org.eclipse.swt.widgets.List list = all(findShell("Configurator Selection"), org.eclipse.swt.widgets.List.class).get(0);
				list.select(1);
				list.notifyListeners(SWT.Selection, new Event());
				return List.of(list.getItems());
			}));
			pressButton("Configurator Selection", "OK", 10_000);
		});

		// A configuration of a BSP that is not the active one: no configurator has it.
		Path other = Files.createDirectories(sDir.resolve("proj_cm0p/bsps/TARGET_OTHER/config")).resolve("design.modus");
		Files.writeString(other, "<Configuration/>\n");
		// Refreshing makes the workspace see the file written through java.nio before it is
		// opened.
		cm0p.refreshLocal(IResource.DEPTH_INFINITE, null);
		open(cm0p.getFile("bsps/TARGET_OTHER/config/design.modus"));
		pressButton("Open Failed", "OK", 30_000);
		waitFor(() -> console().contains("This configuration is inactive."), 10_000, "the error on the console");
		// Unchanged content shows that no configurator ran on the inactive configuration.
		assertEquals("<Configuration/>\n", Files.readString(other));
	}

	/** Selects the file in Project Explorer and opens it as a double-click does (the launcher may block in dialogs). */
	private static void open(IFile file) {
		select(file);
		// asyncExec lets this method return while the editor launcher may block in a dialog; a
		// failure is rethrown on the UI thread.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			try {
				IDE.openEditor(page(), file);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Runs the action and waits until the tool has recorded one more edit in the application's file. */
	private static void expectEdit(String file, String tool, Runnable action) {
		// Counted before the action runs, so an edit that lands quickly still raises the count
		// above before.
		int before = edits(sDir.resolve(file), tool);
		action.run();
		waitFor(() -> edits(sDir.resolve(file), tool) > before, 30_000, tool + " to edit " + file);
	}

	private static int edits(Path file, String tool) {
		try {
			// With limit -1, split keeps trailing empty parts, so n markers always give n + 1
			// parts; e.g. two markers give 3 parts, hence 2. A missing file or a read error counts
			// as 0.
			return Files.isRegularFile(file) ? Files.readString(file).split("<Edit tool=\"" + tool + "\"", -1).length - 1 : 0;
		} catch (java.io.IOException e) {
			return 0;
		}
	}

	private static ImageHyperlink link() {
		// Returns null until the panel has created the link; callers poll it.
		return all(shell(), ImageHyperlink.class).stream().filter(l -> NEW_SEGLCD.equals(l.getText())).findFirst().orElse(null);
	}

	/** The items of ModusToolbox > Configurators in the main menu, filled as when the user opens it. */
	private static List<MenuItem> configurators() {
		Menu menu = shell().getMenuBar();
		for (String name : new String[] { "ModusToolbox", "Configurators" }) {
			// Each level gets a Show event before its items are searched, as when a user opens it;
			// get() throws if a level's label is missing.
			menu.notifyListeners(SWT.Show, new Event());
			menu = List.of(menu.getItems()).stream().filter(i -> label(i).equals(name)).findFirst().get().getMenu();
		}
		menu.notifyListeners(SWT.Show, new Event());
		return List.of(menu.getItems());
	}

	private static String label(MenuItem item) {
		// Keeps the text before the tab (the accelerator) and drops & mnemonic marks, e.g.
		// "&Library Manager\tCtrl+L" becomes "Library Manager".
		return item.getText().split("\t")[0].replace("&", "");
	}

	private static void choose(String label) {
		// Runs on the UI thread; if no item has the label, the assertion fails with the label as
		// its message, otherwise a Selection event fires.
		assertTrue(label, ui(() -> {
			MenuItem item = configurators().stream().filter(i -> label(i).equals(label)).findFirst().orElse(null);
			if (item != null) {
				item.notifyListeners(SWT.Selection, new Event());
			}
			return item != null;
		}));
	}
}
