/*
 * Builds the first wizard page for importing a project. The user types a directory or picks one
 * with Browse. The page is complete only when that text is non-empty and names an existing path.
 * Every edit of the text field and every Browse click re-runs checkPageComplete, which sets the
 * completion flag and shows or hides the complaint in a read-only message area. updateText, from
 * the progress consumer interface, writes to that same area. createControl must run before
 * checkPageComplete, getProjectDir or updateText, since they use the widgets it creates.
 */
package com.caltemex.studio.app.projmgmt;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStringUtils;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import javax.validation.constraints.NotNull;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The first page of the Import Wizard.
 */
public class CyImportWizardPageOne extends WizardPage implements ICyTextProgressConsumer {

    /**
     * Holds the typed or chosen location; getProjectDir returns its text as is.
     */
    private Text mProjDirInput;
    /**
     * Message area shared by validation complaints and progress text; it is hidden whenever the
     * message is blank.
     */
    private Text mProgressText;

    /**
     * Construct with this page's name.
     * @param pageName -
     */
    protected CyImportWizardPageOne(String pageName) {
        super(pageName);
        setTitle(pageName);
        setDescription(CySharedResources.translate("Enter the directory of the ModusToolbox™ project to be imported."));
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        // The first row holds the label, the input and the Browse button. The filler label then
        // takes the first column of the next row, so the message area sits under the input.
        final int columns = 3;
        GridLayout layout = new GridLayout(columns, false);
        container.setLayout(layout);
        container.setLayoutData(new GridData(SWT.HORIZONTAL, SWT.TOP, true, false));

        Label projDirLabel = new Label(container, SWT.NONE);
        projDirLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        projDirLabel.setText(CySharedResources.translate("Project Location: "));

        createProjectDirInput(container);
        // parent is passed so the directory dialog can open on the parent's shell.
        createBrowseButton(parent, container);

        Label filler = new Label(container, SWT.WRAP);
        filler.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        filler.setText(CyStringUtils.EMPTY);

        // Made read-only, disabled and given the label's background so it reads as a message
        // rather than an input field.
        mProgressText = new Text(container, SWT.MULTI | SWT.WRAP);
        mProgressText.setText(CyStringUtils.EMPTY);
        mProgressText.setEditable(false);
        mProgressText.setCapture(false);
        mProgressText.setLayoutData(new GridData(SWT.HORIZONTAL, SWT.LEFT, true, true));
        mProgressText.setEnabled(false);
        mProgressText.setBackground(projDirLabel.getBackground());

        setControl(container);
        // Runs once at creation, so an empty field starts the page incomplete with the complaint
        // shown.
        setPageComplete( checkPageComplete());
    } // createControl


    private void emitMessage(String message) {
        // A blank message hides the area rather than leaving an empty box. requestLayout lets the
        // layout re-flow after the text or visibility changes.
        if (CyStringUtils.isBlank(message)) {
            mProgressText.setText(CyStringUtils.EMPTY);
            mProgressText.setVisible(false);
        } else {
            mProgressText.setText(message);
            mProgressText.setVisible(true);
        }
        mProgressText.requestLayout();
    }


    /**
     * @param container -
     */
    private void createProjectDirInput(Composite container) {
        mProjDirInput = new Text(container, SWT.BORDER);
        mProjDirInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        mProjDirInput.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // Fires on each keystroke, so the existence check and message update run for every
                // character typed.
                setPageComplete(checkPageComplete());
            } // modifyText

        });

    } // createProjectDirInput

    /**
     * @param parent -
     * @param container -
     */
    private void createBrowseButton(Composite parent, Composite container) {
        Button browseButton = new Button(container, SWT.PUSH);
        browseButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        browseButton.setText(CySharedResources.translate("Browse ..."));

        browseButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dlg = new DirectoryDialog(parent.getShell());
                // Opens the dialog at whatever is typed, so an existing path opens at that
                // location.
                dlg.setFilterPath(mProjDirInput.getText());
                dlg.setText(CySharedResources.translate("Select a Project Directory to Import ..."));
                dlg.setMessage(CySharedResources.translate("Select a directory"));
                String dir = dlg.open();
                // open returns null when the dialog is cancelled, and the field keeps its text.
                if (dir != null) {
                    mProjDirInput.setText(dir);
                }
                // Rechecks even on cancel. When a directory was chosen, setText may already have
                // triggered the modify listener, which makes this a second check.
                setPageComplete( checkPageComplete() );
                super.widgetSelected(e);
            } // widgetSelected
        }); // addSelectionListener

    } // createBrowseButton

    private boolean pathExists(@NotNull String pathString) {
        boolean returnValue = false;
        try {
            // A string that cannot form a path, or a check refused with SecurityException, counts
            // as not existing instead of failing.
            returnValue = Files.exists(Paths.get(pathString));
        } catch (InvalidPathException|SecurityException e) {
            // NOOP
        }
        return returnValue;
    }


    /**
     * Check to see if the input provided by the user makes sense.
     *
     * @return true if things look OK; false otherwise
     */
    protected boolean checkPageComplete() {
        String complaint = CyStringUtils.EMPTY;
        boolean pathIsOk;
        String pathString;

        pathString = mProjDirInput.getText();
        // Short-circuit keeps pathExists from running on empty input. A typed directory that has
        // since been deleted gives false and shows the complaint.
        pathIsOk = !CyStringUtils.isNullOrEmpty(pathString) && pathExists(pathString);
        if (!pathIsOk) {
            final String noProject = CySharedResources.translate("The project location does not exist.");
            complaint = CyStringUtils.joinWithNewLine(noProject, complaint);
        }

        // Called with an empty string when the path is fine, which hides any earlier complaint.
        emitMessage(complaint);

        return pathIsOk;
    } // checkPageComplete


    /**
     * Get the project location input by the user.
     *
     * @return the current content of the project location input
     */
    public String getProjectDir() {
        return mProjDirInput.getText();
    }


	@Override
	public void updateText(String text) {
		// Progress text replaces any validation complaint in the same area, and blank text hides
		// it. The next edit of the field restores the complaint if the path is still invalid.
		emitMessage(text);
	}

} // CyImportWizardPageOne
