/*
 * One-page wizard that imports an existing project directory. The page collects the directory, and
 * finishing passes it to the project coordinator and announces on the console that the import is
 * scheduled. Cancelling always succeeds, and init ignores the workbench and selection.
 */
package com.caltemex.studio.app.projmgmt;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CySharedResources;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

/**
 * Import an existing ModusToolbox project.
 *
 */
public class CyProjectImportWizard extends Wizard implements IWorkbenchWizard {

	private CyImportWizardPageOne mPageOne;
	
	public CyProjectImportWizard() {
		setNeedsProgressMonitor(false);
	}
	
	@Override
	public String getWindowTitle() {
		return CySharedResources.translate("Import ModusToolbox\u2122 Project");
	}
	
	@Override
	public void addPages() {
		mPageOne = new CyImportWizardPageOne(CySharedResources.translate("Project information."));
		addPage(mPageOne);
	}

	@Override
	public boolean performFinish() {
		// mPageOne is assigned in addPages, which the wizard framework runs before Finish can be
		// pressed.
		final String projDir = mPageOne.getProjectDir();		
		CyProjectCoordinator.getInstance().projectImport(projDir);
		CyConsole.writeInfoLn(CySharedResources.translate("Import scheduled. As projects are imported, they will appear in Project Explorer."));
		// Returning true closes the wizard without waiting for the import to finish.
		return true;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public boolean performCancel() {
		return true;
	}
}
