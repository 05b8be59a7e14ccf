package com.caltemex.studio.app;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySharedState;
import com.caltemex.shared.ICyLogger;
import com.caltemex.studio.CyStudioOptions;

import java.io.PrintStream;

import javax.validation.constraints.NotNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * The state set up when the plug-in starts, before the EULA check: the launch options, the
 * log and the ModusToolbox console that {@link CyConsole} writes to.
 */
public final class CyVeryEarlyState {
    /**
     * The relative key to our state
     */
    @CyConst
    private static final String ID = CySharedResources.verbatim("EclipseVeryEarly");

    /**
     * Description of the log file on the console; the line {@code <description>: <path>}
     * becomes a link to the file (see {@code CyConsolePatternMatcher}).
     */
    @CyConst
    public static final String LOG_DESCRIPTION = CySharedResources.verbatim("IDE log file");

    /**
     * Options used to launch this process
     */
    @CyConst
    public final CyStudioOptions Options;

    /**
     * Creates the state from the given launch options
     */
    private CyVeryEarlyState(@NotNull CyStudioOptions options) {
        Options = options;
        ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
                CySharedResources.verbatim("Install: %1$s; IDE root: %2$s; tools root: %3$s"),
                options.getInstallPath(), options.getIdeRoot(), options.getToolsRoot());
        if (!CyEclipseUtils.isInHeadlessMode()) {
            setUpConsole();
        }
        CyConsole.writeInfoLn(CySharedResources.verbatim("%1$s: %2$s"), LOG_DESCRIPTION, ICyLogger.getLogFilePath());
    }

    /**
     * Directs {@link CyConsole} to the ModusToolbox console; warnings and errors get their
     * colors in the UI thread.
     */
    private static void setUpConsole() {
        final MessageConsole console = CyEclipseUtils.findConsole(CyEclipseUtils.CYSTUDIO_CONSOLE_NAME);
        final MessageConsoleStream warning = console.newMessageStream();
        final MessageConsoleStream error = console.newMessageStream();
        CyConsole.setConsoleOutput(newPrintStream(console, console.newMessageStream()),
                                   newPrintStream(console, console.newMessageStream()),
                                   newPrintStream(console, warning),
                                   newPrintStream(console, error));
        final Display display = PlatformUI.getWorkbench().getDisplay();
        display.asyncExec(() -> {
            warning.setColor(display.getSystemColor(SWT.COLOR_DARK_YELLOW));
            error.setColor(display.getSystemColor(SWT.COLOR_RED));
        });
    }

    private static PrintStream newPrintStream(MessageConsole console, MessageConsoleStream stream) {
        return new PrintStream(stream, true, console.getCharset());
    }

    /**
     * Gets the instance of this class that is currently in place.
     * @return the instance of this class for the application or
     * {@code null} if there is no instance.
     */
    public static CyVeryEarlyState getInstance() {
        return (CyVeryEarlyState) CySharedState.getInstance().get(ID);
    }

    /**
     * Creates the instance of this class if it has not already been created
     * @param options the launch options
     */
    public static void create(@NotNull CyStudioOptions options) {
        CySharedState.getInstance().getOrCreate(ID, () -> new CyVeryEarlyState(options));
    }
}
