/*
 * Tests the ModusShell terminal and its preference page. The first test imports two Hello_World
 * copies, sets the shell preferences, selects each application in turn and reads the tabs of the
 * Terminals view: a tab's data map holds the process path, arguments and working folder, and its
 * control holds an output StyledText and an input Text. Autoswitch is toggled off and on through
 * its command, and the finally block restores the toggle and preferences and disposes the tabs
 * this test opened. The second test drives the preference page through widget events.
 */
package com.caltemex.studio.app.tests;

import static com.caltemex.studio.app.tests.CyAppFixture.*;
import static com.caltemex.studio.app.tests.CyTestWorkbench.ui;
import static com.caltemex.studio.app.tests.CyTestWorkbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caltemex.studio.app.hooks.CyModusShellAutoswitchCommand;
import com.caltemex.studio.app.hooks.CyStudioPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.tm.terminal.view.ui.view.TerminalsView;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 11: the ModusShell terminal follows the selected application with the preferred shell while autoswitch is on;
 * the preference page checks the shell.
 */
public class CyModusShellTest {
	private static final String PAGE = "com.caltemex.studio.app.cylocationpreference";

	@BeforeClass
	public static void eula() {
		CyTestWorkbench.acceptEula();
	}

	@Test
	public void shellFollowsTheSelectedApplicationWhileAutoswitchIsOn() throws Exception {
		Path parent = Files.createTempDirectory("j12sh");
		IPreferenceStore store = CyStudioPlugin.getInstance().getPreferenceStore();
		try {
			Path a = importApp(copySample("Hello_World", parent, "J12ShellA"));
			Path b = importApp(copySample("Hello_World", parent, "J12ShellB"));
			// The stored shell and arguments must reappear unchanged in the tab's process
			// properties below.
			store.setValue(CyStudioPlugin.PREFERENCE_ID_SHELL, "/bin/bash");
			store.setValue(CyStudioPlugin.PREFERENCE_ID_SHELL_ARGS, "--norc -i");
			modusPerspective();
			show(TerminalsView.ID);
			select(projectAt(a));
			waitFor(() -> "J12ShellA ModusShell".equals(shown()), 30_000, "the ModusShell of J12ShellA");
			Map<?, ?> props = ui(() -> (Map<?, ?>) tab("J12ShellA ModusShell").getData());
			assertEquals(List.of("/bin/bash", "--norc -i", a.toString()),
					List.of(props.get("process.path"), props.get("process.args"), props.get("process.working_dir")));
			run(() -> {
				// The tab control's second child is the input field; a DefaultSelection event
				// sends its text as Enter would.
				Text input = (Text) ((Composite) tab("J12ShellA ModusShell").getControl()).getChildren()[1];
				input.setText("pwd");
				input.notifyListeners(SWT.DefaultSelection, new Event());
			});
			waitFor(() -> ui(() -> ((StyledText) ((Composite) tab("J12ShellA ModusShell").getControl()).getChildren()[0])
					.getText().contains(a.toString())), 20_000, "pwd in the ModusShell");

			// The first call turns autoswitch off, the second below on again.
			assertNull(execute(CyModusShellAutoswitchCommand.COMMAND_ID, Map.of()));
			select(projectAt(b));
			// A fixed pause, since there is no event to wait for when the tab must stay unchanged.
			Thread.sleep(500);
			assertEquals("J12ShellA ModusShell", shown());
			assertNull(execute(CyModusShellAutoswitchCommand.COMMAND_ID, Map.of()));
			waitFor(() -> "J12ShellB ModusShell".equals(shown()), 30_000, "the ModusShell to follow again");
		} finally {
			// Autoswitch is turned back on if a failure left it off, so later tests see it on.
			if (!ui(CyModusShellAutoswitchCommand::isAutoswitchEnabled)) {
				execute(CyModusShellAutoswitchCommand.COMMAND_ID, Map.of());
			}
			store.setToDefault(CyStudioPlugin.PREFERENCE_ID_SHELL);
			store.setToDefault(CyStudioPlugin.PREFERENCE_ID_SHELL_ARGS);
			select(null); // no current project: its shell, once closed, is not opened again
			// tab(null) is asked again after each dispose because disposing removes that tab from
			// its folder.
			for (CTabItem item = tab(null); item != null; item = tab(null)) {
				run(item::dispose);
			}
			deleteAll(parent);
		}
	}

	@Test
	public void preferencePageRefusesANonExecutableShellAndRestoresTheDefaultArguments() throws Exception {
		// A fresh temporary file that is not executable, used as an invalid shell.
		Path notExecutable = Files.createTempFile("j12shell", ".sh");
		List<String> seen = ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell(), PAGE, new String[] { PAGE }, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			PreferencePage page = (PreferencePage) dialog.getSelectedPage();
			List<Text> texts = all((Composite) page.getControl(), Text.class);
			List<String> result = new ArrayList<>();
			for (String shell : new String[] { notExecutable.toString(), "/bin/sh" }) {
				texts.get(0).setText(shell);
				// Validation runs on focus loss, so the event is sent after setting each path.
				texts.get(0).notifyListeners(SWT.FocusOut, new Event());
				// Records validity and error message per path: the temporary file must be refused
				// with a message, /bin/sh accepted with none.
				result.add(page.isValid() + " " + page.getErrorMessage());
			}
			texts.get(1).setText("-x");
			// The button is matched by its label with the mnemonic '&' removed, and pressed by
			// sending a Selection event.
			all(dialog.getShell(), Button.class).stream().filter(button -> button.getText().replace("&", "").equals("Restore Defaults"))
					.forEach(button -> button.notifyListeners(SWT.Selection, new Event()));
			// After restoring defaults the arguments field must hold --login -i again instead of
			// -x.
			result.add(texts.get(1).getText());
			dialog.close();
			return result;
		});
		Files.delete(notExecutable);
		assertEquals(List.of("false Invalid shell: The selected file is not executable", "true null", "--login -i"), seen);
	}

	/** The open terminal tab with this title (null: any of this test's), or null. */
	private static CTabItem tab(String title) {
		// Titles starting with J12Shell belong to this test's applications, so null matches only
		// those tabs.
		return ui(() -> terminals().flatMap(folder -> List.of(folder.getItems()).stream()).filter(item -> title == null
				? item.getText().startsWith("J12Shell") : item.getText().equals(title)).findFirst().orElse(null));
	}

	/** The title of the terminal tab shown in the Terminals view. */
	private static String shown() {
		return ui(() -> terminals().map(folder -> folder.getSelection().getText()).findFirst().orElse(null));
	}

	private static Stream<CTabFolder> terminals() {
		// Terminal folders are told apart from other tab folders by a Map in their first item's
		// data.
		return all(shell(), CTabFolder.class).stream().filter(f -> f.getItemCount() > 0 && f.getItem(0).getData() instanceof Map);
	}
}
