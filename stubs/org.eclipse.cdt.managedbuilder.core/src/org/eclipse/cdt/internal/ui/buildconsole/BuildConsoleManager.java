/*
 * Stand-in for Eclipse CDT (not served here): the build console of a project, a MessageConsole named
 * "CDT Build Console [<project>]"; each build's output also goes to the log file at getLogURI(project).
 */
package org.eclipse.cdt.internal.ui.buildconsole;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.osgi.framework.FrameworkUtil;

public class BuildConsoleManager {
    /** The project's build log: <workspace>/.metadata/.plugins/org.eclipse.cdt.managedbuilder.core/<project>.build.log */
    public URI getLogURI(IProject project) {
        return Platform.getStateLocation(FrameworkUtil.getBundle(BuildConsoleManager.class))
                .append(project.getName() + ".build.log").toFile().toURI();
    }

    /** Shows the project's build console and opens a stream to it and to a new log file. */
    public PrintStream open(IProject project) throws IOException {
        String name = "CDT Build Console [" + project.getName() + "]";
        IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
        MessageConsole console = null;
        for (IConsole c : manager.getConsoles()) {
            if (c instanceof MessageConsole mc && name.equals(c.getName())) {
                console = mc;
            }
        }
        if (console == null) {
            console = new MessageConsole(name, null);
            manager.addConsoles(new IConsole[] { console });
        }
        manager.showConsoleView(console);
        MessageConsoleStream cs = console.newMessageStream();
        OutputStream log = Files.newOutputStream(Paths.get(getLogURI(project)));
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                log.write(b);
                cs.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                log.write(b, off, len);
                cs.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                log.close();
                cs.close();
            }
        }, true);
    }
}
