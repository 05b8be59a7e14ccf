/*
 * Lets the user pick one configurator from a list when opening a file. getSelection gathers the
 * display names, opens a window built by createConfiguratorDialog and its helper methods, and maps
 * the chosen name back to the matching CyConfiguratorInfo. The helpers share the mSelectionList
 * field and a one-element result array, so the list must exist before the OK button or the
 * selection listener can run. The dialog runs its own event loop, so getSelection blocks until the
 * window closes.
 */
package com.caltemex.studio.app.hooks;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.configurators.CyConfiguratorInfo;

import java.util.ArrayList;

import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class CyConfigSelector {

    /**
     * Set by createConfiguratorDialog before the OK button and the selection listener can fire;
     * both read the current selection from it.
     */
    private List mSelectionList;

    /**
     * Shows a dialog for choosing one of the given configurators.
     * @param path the file to be opened
     * @param cdList the configurators to choose from
     * @return the selected configurator, or null if the dialog was cancelled.
     */
    public CyConfiguratorInfo getSelection(IPath path, java.util.List<CyConfiguratorInfo> cdList) {
        // Names are added in cdList order, so a name's index here is the index of its configurator
        // in cdList. For example, choosing the second name gives index 1 and then cdList.get(1).
        java.util.List<String> openableKeys = new ArrayList<String>();

        for (CyConfiguratorInfo cd : cdList) {
            openableKeys.add(cd.getDisplayName());
        }

        // The dialog is parented to the active workbench window's shell, so a workbench window has
        // to be active when this is called.
        Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        String selection = createConfiguratorDialog(parent, openableKeys.toArray(new String[openableKeys.size()]), path.lastSegment());
        CyConfiguratorInfo cd;
        // A null or empty result covers both the Cancel button and closing the window any other
        // way, because out[0] then stays null.
        if (!CyStringUtils.isNullOrEmpty(selection)) {
            int selectionIndex = openableKeys.indexOf(selection);
            cd = cdList.get(selectionIndex);
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
                    CySharedResources.verbatim("Configurator selection dialog: %1$s"), cd.getDisplayName());

        } else { 
            ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, CySharedResources.verbatim("Configurator selection dialog: Cancelled"));
            cd = null;
        }
        return cd;
    }

    private String createConfiguratorDialog(Shell parent, String[] cdKeys, String file) {

        // A one-element array, so the button lambdas, which can only capture effectively final
        // locals, can hand the chosen name back after the event loop ends.
        final String[] out = new String[1];

        // 255 in every channel gives a white background for the shell and the label.
        final int maxChannel = 255;
        final int shellWidth = 500;
        final int shellHeight = 200;

        Display display = parent.getShell().getDisplay();

        final Shell shell = new Shell(parent.getShell());
        // Two equal columns that children fill row by row, so the label and list share the first
        // row and OK and Cancel share the second.
        shell.setLayout(new GridLayout(2, true));
        shell.setSize(shellWidth, shellHeight);
        shell.setBackground(new Color(display, maxChannel, maxChannel, maxChannel));
        shell.setText(CySharedResources.verbatim("Configurator Selection"));

        Label label = new Label(shell, SWT.WRAP | SWT.TOP);
        GridData labelGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        label.setLayoutData(labelGridData);
        label.setText(String.format(CySharedResources.translate("Select a configurator to launch %1$s."), file));
        label.setBackground(new Color(display, maxChannel, maxChannel, maxChannel));

        mSelectionList = createDialogList(cdKeys, shell);
        Button ok = createOkButton(out, shell);

        createCancelButton(out, shell);
        // Must run after createDialogList, since it attaches to mSelectionList, and after
        // createOkButton, whose button it enables.
        createListSelectionListener(ok);

        shell.setDefaultButton(ok);
        shell.open();

        // Local event loop that keeps dispatching events until a button handler or the window
        // close disposes the shell; this is what makes getSelection wait for the user's choice.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep ();
        }
        shell.dispose();
        return out[0];

    }

    private org.eclipse.swt.widgets.List createDialogList(String[] cdKeys,
            final Shell shell) {
        // SWT.SINGLE allows at most one selected entry, which is why the OK handler only reads
        // element 0.
        final org.eclipse.swt.widgets.List listBox = new org.eclipse.swt.widgets.List(shell, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
        for (String key : cdKeys) {
            listBox.add(key);
        }
        listBox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return listBox;
    }

    private void createListSelectionListener(final Button ok) {

        Listener selectionListener = new Listener() {
            public void handleEvent(Event event) {
                if (event.widget == mSelectionList) {
                    String[] selectedOptions = mSelectionList.getSelection();
                    // OK starts disabled and is only ever enabled here; nothing disables it again
                    // once something has been selected.
                    if (selectedOptions.length > 0) {
                        ok.setEnabled(true);
                    }
                }
            }
        };
        mSelectionList.addListener(SWT.Selection, selectionListener);
    }


    private void createCancelButton(final String[] out, final Shell shell) {

        Button cancel = new Button(shell, SWT.PUSH);
        cancel.setText(CySharedResources.translate("Cancel"));
        GridData cancelButtonGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        cancelButtonGridData.grabExcessHorizontalSpace = true;
        cancel.setLayoutData(cancelButtonGridData);
        cancel.addListener(SWT.Selection, event -> {
            // A null result tells getSelection that the dialog was cancelled.
            out[0] = null;
            shell.close();
        });
    }


    private Button createOkButton(final String[] out, final Shell shell) {

        Button ok = new Button(shell, SWT.PUSH);
        ok.setText(CySharedResources.translate("OK"));
        // Disabled until the list selection listener sees a selection, so OK cannot be pressed
        // before a choice is made.
        ok.setEnabled(false);
        GridData okButtonGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        okButtonGridData.grabExcessHorizontalSpace = true;
        ok.setLayoutData(okButtonGridData);
        ok.addListener(SWT.Selection, event -> {
            String[] selectedOptions = mSelectionList.getSelection();
            // With no selection, out[0] stays null and the dialog closes as if it had been
            // cancelled.
            if (selectedOptions.length > 0) {
                out[0] = selectedOptions[0];
            }
            shell.close();
        });
        return ok;
    }



}
