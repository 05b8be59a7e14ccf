package com.caltemex.studio.app.views.quickpanel;

import com.caltemex.shared.CySharedResources;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker.CyChange;
import com.caltemex.studio.app.projmgmt.eclipse.CyEclipseProjectUtils;
import com.caltemex.studio.app.views.CyLinkFactory;
import com.caltemex.studio.app.views.CyLinkSection;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * A factory for creating properties hyperlinks
 */
class CyLinkFactoryProperties extends CyLinkFactory {
    private ImageHyperlink mLink;

    protected CyLinkFactoryProperties(CyLinkSection linkSec, CyWorkspaceTracker workspaceTracker) {
        super(linkSec, workspaceTracker);
    }

    @Override
    public void createLinks() {

        updateLinks();
    }

    /**
     * @see com.caltemex.studio.app.views.CyLinkFactory#getLinks
     */
    @Override
    public List<ImageHyperlink> getLinks() {

        return mLink == null ? Arrays.asList() : Arrays.asList(mLink);
    }

    /**
     * Creates a new hyperlink labeled "Project Build Settings"
     *
     * @return The newly created hyperlink
     */
    private ImageHyperlink addLink() {

        ImageHyperlink newLink = getView().createLink(getParent());
        mLink = newLink;
        newLink.setText(CySharedResources.translate("Project Build Settings"));
        setLinkImage(newLink, CySharedResources.verbatim("config-profile.gif"));
        String propertyID = CySharedResources.verbatim("org.eclipse.cdt.managedbuilder.ui.properties.Page_BuildSettings");
        setLinkClickHandler(newLink,
                            () -> PreferencesUtil.createPropertyDialogOn(Display.getCurrent().getActiveShell(),
                                                                         getCurrentProject(), propertyID, null,
                                                                         null).open());

        return newLink;
    }

    /**
     * @see com.caltemex.studio.app.views.CyLinkFactory#onChanges
     */
    @Override
    public boolean onChanges(Set<CyChange> changes) {

        boolean linksUpdated = false;

        // If a new project selected or if project data changed,
        // update the properties link
        if (changes.contains(CyChange.DIFFERENT_PROJECT_SELECTED) ||
            changes.contains(CyChange.RESOURCE_CHANGED)) {

            // Update links
            linksUpdated = updateLinks();
        }

        return linksUpdated;
    }

    /**
     * Recreates UI hyperlinks for the current project
     *
     * @return true if the link was added or removed, and false otherwise (no change).
     */
    private boolean updateLinks() {

        // Skip updating UI if links are to stay the same
        IProject currPrj = getCurrentProject();
        boolean linksUpdated = false;
        boolean showLink = !CyEclipseProjectUtils.isManagedBuildOff(currPrj);
        if (showLink ^ (mLink != null)) { // Link state different than needed
            if (showLink) {
                mLink = addLink();
            } else {
                mLink.dispose();
                mLink = null;
            }
            linksUpdated = true;
        }

        return linksUpdated;
    }

    public ImageHyperlink getLink() {

        return mLink;
    }
}
