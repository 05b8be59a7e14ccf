package com.caltemex.studio.app.tests;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

import com.caltemex.studio.app.CyNormalState;

/**
 * Drives the running workbench as a user would: waits for shells and presses their buttons.
 */
public final class CyTestWorkbench {
	/** Title of the EULA dialog. */
	public static final String EULA_TITLE = "Cypress End User License Agreement";

	private CyTestWorkbench() {
	}

	/**
	 * Makes sure the EULA was accepted the way a user does it: on a first start the EULA dialog
	 * shows and Accept is pressed. Returns once the normal state is up.
	 */
	public static void acceptEula() {
		// The plug-in is started by Eclipse's early startup, as for users; tests touch its classes only after that.
		Bundle plugin = Platform.getBundle("com.caltemex.studio.app");
		waitFor(() -> plugin.getState() == Bundle.ACTIVE, 120_000, "the plug-in to start");
		if (!"true".equals(ConfigurationScope.INSTANCE.getNode("com.caltemex.studio.app").get("eulaAgreed", "false"))) {
			pressButton(EULA_TITLE, "Accept", 120_000);
		}
		waitFor(() -> CyNormalState.getInstance() != null, 60_000, "the normal state after the EULA");
	}

	/** Runs on the UI thread and returns the value. */
	public static <T> T ui(Supplier<T> body) {
		AtomicReference<T> result = new AtomicReference<>();
		Display.getDefault().syncExec(() -> result.set(body.get()));
		return result.get();
	}

	/** Waits until the condition holds, letting the UI run. */
	public static void waitFor(BooleanSupplier condition, long millis, String what) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				fail("interrupted");
			}
		}
	}

	/** Waits for a shell with this title and presses its button with this text. */
	public static void pressButton(String shellTitle, String buttonText, long millis) {
		waitFor(() -> findShell(shellTitle) != null, millis, "the shell " + shellTitle);
		Display.getDefault().asyncExec(() -> {
			Button button = findButton(findShell(shellTitle), buttonText);
			assertNotNull(buttonText, button);
			button.notifyListeners(SWT.Selection, null);
		});
		waitFor(() -> findShell(shellTitle) == null, millis, "the shell " + shellTitle + " to close");
	}

	/** The visible shell with this title, or null. Safe from any thread. */
	public static Shell findShell(String title) {
		return ui(() -> {
			for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells()) {
				if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
					return shell;
				}
			}
			return null;
		});
	}

	private static Button findButton(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button button && text.equals(button.getText())) {
				return button;
			}
			if (child instanceof Composite composite) {
				Button found = findButton(composite, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
