/*
 * Provides one enabled "Refresh Quick Panel" link with a tooltip. Clicking it asks the
 * CyWorkspaceTracker singleton to force a refresh. createLinks builds the link, and getLinks
 * returns it as a one-element list.
 */
package com.caltemex.studio.app.views.quickpanel;

import com.caltemex.shared.CySharedResources;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.views.CyLinkFactory;
import com.caltemex.studio.app.views.CyLinkSection;

import java.util.Arrays;
import java.util.List;

import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * A factory for creating 'Refresh Quick Panel' hyperlinks
 */
public final class CyLinkFactoryRefreshQuickPanel extends CyLinkFactory {
    private ImageHyperlink mLink;

    public CyLinkFactoryRefreshQuickPanel(CyLinkSection linkSection, CyWorkspaceTracker workspaceTracker) {
        super(linkSection, workspaceTracker);
    }

    @Override
    public void createLinks() {

        mLink = createLink(CySharedResources.translate("Refresh Quick Panel"),
                           null,
                           CySharedResources.verbatim("icon_build_sel.png"));
        mLink.setEnabled(true);
        mLink.setToolTipText(CySharedResources.translate("Find tool or documentation changes based on changes to your project."));
        // The click uses the tracker singleton from getInstance, not the tracker passed to the
        // constructor.
        setLinkClickHandler(mLink, () -> CyWorkspaceTracker.getInstance().forceRefresh());
    }

    @Override
    public List<ImageHyperlink> getLinks() {

        // Holds null until createLinks has run.
        return Arrays.asList(mLink);
    }
}
