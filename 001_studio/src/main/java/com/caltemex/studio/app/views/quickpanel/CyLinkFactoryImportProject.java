/*
 * Puts one hyperlink into a link section that opens the project import wizard in a dialog.
 * createLinks must run before getLinks, because the link is only built there. If getLinks is
 * called first, it returns a one-element list whose element is null.
 */
package com.caltemex.studio.app.views.quickpanel;

import com.caltemex.shared.CySharedResources;
import com.caltemex.studio.app.projmgmt.CyProjectImportWizard;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.views.CyLinkFactory;
import com.caltemex.studio.app.views.CyLinkSection;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class CyLinkFactoryImportProject extends CyLinkFactory {

	/**
	 * Holds the only link this factory makes. It is set by createLinks and read by getLinks.
	 */
	private ImageHyperlink mLink;

	public CyLinkFactoryImportProject(final CyLinkSection parent, final CyWorkspaceTracker tracker) {
		super(parent, tracker);
	}

	/**
	 * Creates the links for the parameter available.
	 */
	@Override
	public void createLinks() {
		final String linkTxt = CySharedResources.translate("Import Existing Application In-Place");
		mLink = getView().createLink(getParent());
		mLink.setEnabled(true);
		mLink.setText(linkTxt);
		setLinkImage(getView(), mLink, CySharedResources.verbatim("modus_16.png"));

		// The handler is stored as a lambda, so the wizard is only built on click and a new wizard
		// instance is made for each click.
		setLinkClickHandler(mLink, () -> linkClicked());
	}

	/**
	 * Get all the links for the factory
	 *
	 * @return A List of links
	 */
	@Override
	public List<ImageHyperlink> getLinks() {
		return Arrays.asList(mLink);
	}

	/**
	 * Handler for when the hyperlink is clicked. Launches the Import Project wizard
	 */
	private void linkClicked() {
		final WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				new CyProjectImportWizard());
		// create() builds the dialog shell. The help binding below needs that shell, so create()
		// must come before the setHelp call, and both must come before open().
		dialog.create();
		PlatformUI.getWorkbench().getHelpSystem().setHelp(dialog.getShell(),
				CySharedResources.translate("org.eclipse.ui.import_wizard_context"));
		dialog.open();

	}
}
