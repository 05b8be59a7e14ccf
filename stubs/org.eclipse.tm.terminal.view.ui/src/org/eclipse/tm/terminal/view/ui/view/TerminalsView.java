// Stand-in for TM Terminal (not served here): the Terminals view. Each tab (CTabItem of the CTabFolder that
// is the view's part control) runs one process without a pty: its control is a Composite holding a read-only
// StyledText with what the process prints and a one-line Text whose line goes to the process on Enter.
// The item's data is the properties map it was opened with.
package org.eclipse.tm.terminal.view.ui.view;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.tm.terminal.view.core.interfaces.constants.ITerminalsConnectorConstants;
import org.eclipse.tm.terminal.view.ui.interfaces.ITerminalsView;
import org.eclipse.tm.terminal.view.ui.services.TerminalService;
import org.eclipse.ui.part.ViewPart;

public class TerminalsView extends ViewPart implements ITerminalsView {
    public static final String ID = "org.eclipse.tm.terminal.view.ui.TerminalsView";

    private static final String PROCESS = "process";

    private CTabFolder mFolder;

    @Override
    public void createPartControl(Composite parent) {
        mFolder = new CTabFolder(parent, SWT.BORDER);
    }

    @Override
    public void setFocus() {
        mFolder.setFocus();
    }

    /** Opens a tab for the properties, or selects the live tab of the same title and data. */
    public void openTab(Map<String, Object> properties) {
        String title = (String) properties.get(ITerminalsConnectorConstants.PROP_TITLE);
        Object data = properties.get(ITerminalsConnectorConstants.PROP_DATA);
        for (CTabItem item : mFolder.getItems()) {
            Process process = (Process) item.getData(PROCESS);
            if (item.getText().equals(title) && Objects.equals(data, ((Map<?, ?>) item.getData()).get(ITerminalsConnectorConstants.PROP_DATA))
                    && process != null && process.isAlive()) {
                mFolder.setSelection(item);
                return;
            }
        }

        CTabItem item = new CTabItem(mFolder, SWT.CLOSE);
        item.setText(title != null ? title : "Terminal");
        item.setData(properties);
        Composite box = new Composite(mFolder, SWT.NONE);
        box.setLayout(new GridLayout());
        StyledText output = new StyledText(box, SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        output.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Text input = new Text(box, SWT.SINGLE | SWT.BORDER);
        input.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        item.setControl(box);
        mFolder.setSelection(item);

        Process process;
        try {
            process = start(properties);
        } catch (IOException e) {
            output.setText(e.getMessage());
            process = null;
        }
        Process proc = process;
        item.setData(PROCESS, proc);
        item.addDisposeListener(e -> {
            if (proc != null) {
                proc.descendants().forEach(ProcessHandle::destroyForcibly);
                proc.destroyForcibly();
            }
            if (!box.isDisposed()) {
                box.dispose();
            }
            TerminalService.INSTANCE.fireTabDisposed(item, data);
        });
        if (proc == null) {
            return;
        }

        input.addSelectionListener(SelectionListener.widgetDefaultSelectedAdapter(e -> {
            String line = input.getText();
            input.setText("");
            // The view echoes the line itself and sends it only on Enter, unlike TM Terminal,
            // which sends each keystroke to its connector and leaves the echo to the other side.
            output.append(line + "\n");
            try {
                proc.getOutputStream().write((line + "\n").getBytes(Charset.defaultCharset()));
                proc.getOutputStream().flush();
            } catch (IOException ex) {
                output.append(ex.getMessage() + "\n");
            }
        }));
        Display display = output.getDisplay();
        Thread reader = new Thread(() -> {
            char[] buf = new char[4096];
            // Output is decoded, and input encoded, with the platform default charset, whatever
            // the open properties say; TM Terminal can take the encoding from its PROP_ENCODING
            // property.
            try (Reader in = new InputStreamReader(proc.getInputStream(), Charset.defaultCharset())) {
                for (int n; (n = in.read(buf)) > 0;) {
                    String text = new String(buf, 0, n);
                    display.asyncExec(() -> {
                        if (!output.isDisposed()) {
                            // Text is appended exactly as read, control and escape sequences
                            // included, unlike the TM terminal widget, which interprets VT100
                            // sequences.
                            output.append(text);
                            output.setTopIndex(output.getLineCount() - 1);
                        }
                    });
                }
            } catch (IOException e) {
                // process gone
            }
        }, "Terminal " + item.getText());
        reader.setDaemon(true);
        reader.start();
    }

    private static Process start(Map<String, Object> properties) throws IOException {
        List<String> command = new ArrayList<>();
        command.add((String) properties.get(ITerminalsConnectorConstants.PROP_PROCESS_PATH));
        command.addAll(split((String) properties.get(ITerminalsConnectorConstants.PROP_PROCESS_ARGS)));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        String dir = (String) properties.get(ITerminalsConnectorConstants.PROP_PROCESS_WORKING_DIR);
        if (dir != null) {
            builder.directory(new File(dir));
        }
        String[] env = (String[]) properties.get(ITerminalsConnectorConstants.PROP_PROCESS_ENVIRONMENT);
        if (env != null) {
            for (String entry : env) {
                int eq = entry.indexOf('=');
                builder.environment().put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        return builder.start();
    }

    /** Splits an argument line at blanks, keeping '...' and "..." together (without the quotes). */
    private static List<String> split(String args) {
        List<String> result = new ArrayList<>();
        if (args == null) {
            return result;
        }
        StringBuilder word = null;
        char quote = 0;
        for (char c : args.toCharArray()) {
            if (quote != 0 ? c == quote : (c == '"' || c == '\'')) {
                quote = quote != 0 ? 0 : c;
                word = word != null ? word : new StringBuilder();
            } else if (quote == 0 && Character.isWhitespace(c)) {
                if (word != null) {
                    result.add(word.toString());
                }
                word = null;
            } else {
                word = (word != null ? word : new StringBuilder()).append(c);
            }
        }
        if (word != null) {
            result.add(word.toString());
        }
        return result;
    }
}
