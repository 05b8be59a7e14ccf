/*
 * Preference page where the user sets the shell and the shell arguments for the terminal view.
 * init binds the plugin's preference store, and createContents builds one field editor per setting
 * and loads its value. Every editor change re-runs validate, which decides whether the page may be
 * applied. performOk writes both values back to the store, while performDefaults only reloads the
 * defaults into the editors.
 */
package com.caltemex.studio.app.hooks;

import com.caltemex.shared.CySharedResources;

import java.io.File;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference window
 */
public class CyLocationPreference extends PreferencePage implements IWorkbenchPreferencePage, IPropertyChangeListener {

    private FileFieldEditor mShell;
    private StringFieldEditor mShellArgs;

    @Override
    protected Control createContents(Composite parent) {
        Composite entryTable = new Composite(parent, SWT.NONE);

        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.grabExcessHorizontalSpace = true;

        entryTable.setLayoutData(data);
        GridLayout layout = new GridLayout();
        entryTable.setLayout(layout);

        mShell = new FileFieldEditor(CyStudioPlugin.PREFERENCE_ID_SHELL, CySharedResources.translate("Shell for terminal view"), addRow(entryTable));
        setupFieldEditor(mShell);

        mShellArgs = new StringFieldEditor(CyStudioPlugin.PREFERENCE_ID_SHELL_ARGS, CySharedResources.translate("Arguments to shell"), addRow(entryTable));
        setupFieldEditor(mShellArgs);

        // Runs once after both editors exist, so an invalid stored shell value marks the page
        // invalid before the user changes anything.
        validate();

        return entryTable;
    }

    private Composite addRow(Composite parent) {
        Composite row = new Composite(parent, SWT.NONE);
        row.setLayout(new GridLayout());
        row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return row;
    }

    private void setupFieldEditor(FieldEditor field) {
        field.setPage(this);
        field.setPreferenceStore(getPreferenceStore());
        field.setPropertyChangeListener(this);
        // Loading after the store is set fills the editor with the saved value; the store comes
        // from init, which has to run first.
        field.load();
    }

    @Override
    public void init(IWorkbench workbench) {
        setPreferenceStore(CyStudioPlugin.getInstance().getPreferenceStore());
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        validate();
    }

    private void validate() {
        boolean valid;
        String errorMessage;

        if (!mShell.isValid()) {
            valid = false;
            errorMessage = String.format(CySharedResources.translate("Invalid shell: %1$s"), mShell.getErrorMessage());
        } else if (!mShell.getStringValue().isEmpty() && !new File(mShell.getStringValue()).canExecute()) {
            valid = false;
            errorMessage = CySharedResources.translate("Invalid shell: The selected file is not executable");
        } else {
            valid = true;
            errorMessage = null;
        }

        // An invalid state blocks OK and shows the message; on success the message is cleared with
        // null.
        setValid(valid);
        setErrorMessage(errorMessage);
    }

    @Override
    protected void performDefaults() {
        mShell.loadDefault();
        mShellArgs.loadDefault();
    }

    @Override
    public boolean performOk() {
        // Editor values reach the preference store only here, before the superclass completes the
        // OK handling.
        mShell.store();
        mShellArgs.store();

        return super.performOk();
    }
}
