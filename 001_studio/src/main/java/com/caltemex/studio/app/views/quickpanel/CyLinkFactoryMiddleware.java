/*
 * Shows one Library Manager link only while the selected project is a buildable C project, the
 * workspace tracker reports a non-empty current application name, and the project is
 * middleware-configurable. Both createLinks and onChanges go through updateLink, which creates or
 * disposes the widget so that, after each update, whether mLink is null matches whether the link
 * should be visible. getLinks then reports zero or one link from that field. Clicking the link
 * opens middleware configuration for the current project and writes any returned error to the
 * console as a warning.
 */
package com.caltemex.studio.app.views.quickpanel;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.helper.CyToolsHelper;
import com.caltemex.studio.app.hooks.CyResourcePropertyTester;
import com.caltemex.studio.app.hooks.CySwCompGuiCommand;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker.CyChange;
import com.caltemex.studio.app.views.CyLinkFactory;
import com.caltemex.studio.app.views.CyLinkSection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * A factory for creating the Library Manager hyperlink.
 */
class CyLinkFactoryMiddleware extends CyLinkFactory {
    /**
     * Null while the link is hidden; updateLink uses this null check as the record of the current
     * visible state.
     */
    private ImageHyperlink mLink;

    protected CyLinkFactoryMiddleware(CyLinkSection linkSection, CyWorkspaceTracker workspaceTracker) {
        super(linkSection, workspaceTracker);
    }

    /**
     * @see com.caltemex.studio.app.views.CyLinkFactory#createLinks()
     */
    @Override
    public void createLinks() {

        updateLink();
    }

    /**
     * @see com.caltemex.studio.app.views.CyLinkFactory#getLinks()
     */
    @Override
    public List<ImageHyperlink> getLinks() {

        List<ImageHyperlink> list;
        if (mLink == null) {
            list = Collections.emptyList();
        } else {
            // Wraps the single widget in a fixed-size one-element list.
            list = Arrays.asList(mLink);
        }

        return list;
    }

    /**
     * @see com.caltemex.studio.app.views.CyLinkFactory#onChanges(Set<CyChange>)
     */
    @Override
    public boolean onChanges(Set<CyChange> changeSet) {

        boolean linksUpdated = false;
        // Only a change of selected project re-evaluates visibility; other change kinds leave the
        // link as it is.
        if (changeSet.contains(CyChange.DIFFERENT_PROJECT_SELECTED)) {
            linksUpdated = updateLink();
        }

        return linksUpdated;
    }

    /**
     * Check if the link should be enabled based on the current selected project
     * and updates it accordingly
     *
     * @return True if the link was added or removed, false otherwise
     */
    private boolean updateLink() {

        boolean linkUpdated = false;
        IProject selectedProj = getCurrentProject();

        boolean showLink = CyEclipseUtils.isBuildableCProject(selectedProj)
                           && !CyStringUtils.isNullOrEmpty(getWorkspaceTracker().getCurrentApplicationName())
                           && CyResourcePropertyTester.isMiddlewareConfigurable(selectedProj);

        // The XOR is true only when the wanted state and the actual state differ. For example,
        // showLink true with mLink null creates the link, showLink false with a live mLink
        // disposes it, and matching states skip both branches and return false.
        if (showLink ^ (mLink != null)) { // Link state different than needed
            if (showLink) {
                addLink();
            } else {
                // Disposing removes the widget from its parent before the field is cleared, so no
                // orphaned link stays on screen.
                mLink.dispose();
                mLink = null;
            }
            linkUpdated = true;
        }

        return linkUpdated;
    }

    private void addLink() {

        // addLink sets mLink itself, which is what makes the next updateLink see the link as
        // present.
        mLink = getView().createLink(getParent());
        mLink.setText(CyToolsHelper.getLabelWithVersion(CySharedResources.verbatim("CY_TOOL_library-manager_BASE"),
                                                        CySharedResources.verbatim("Library Manager")));
        setLinkImage(mLink, CySharedResources.verbatim("modus_16.png"));
        setLinkClickHandler(mLink, () -> linkClicked());
    }

    private void linkClicked() {

        CyErr err = CySwCompGuiCommand.configureMiddlewareWithGui(getCurrentProject());
        // A failed configuration is not thrown; its text goes to the console as a warning.
        if (err.isNotOk()) {
            CyConsole.writeWarningLn(err.toString());
        }
    }
}
