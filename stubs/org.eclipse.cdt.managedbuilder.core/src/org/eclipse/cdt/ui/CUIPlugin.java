/* Stand-in for Eclipse CDT (not served here): CUIPlugin, for its build console manager. */
package org.eclipse.cdt.ui;

import org.eclipse.cdt.internal.ui.buildconsole.BuildConsoleManager;

public class CUIPlugin {
    private static final CUIPlugin INSTANCE = new CUIPlugin();

    private final BuildConsoleManager consoleManager = new BuildConsoleManager();

    public static CUIPlugin getDefault() {
        return INSTANCE;
    }

    public BuildConsoleManager getConsoleManager() {
        return consoleManager;
    }
}
