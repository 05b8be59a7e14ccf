/*
 * Keeps one section's list of documentation links for a single project in step with the workspace
 * tracker. createLinks and onChanges both rebuild the list: the existing links are disposed, then
 * one link is made for each entry that the application info returns for the project name. Clicking
 * a link launches that entry's location. onChanges rebuilds only when the active application info
 * changes or a different project is selected, but it always returns true. The view is cast to
 * CyQuickPanel, so it must be of that type.
 */
package com.caltemex.studio.app.views.quickpanel;

import com.caltemex.shared.CySharedResources;
import com.caltemex.studio.app.CyProgramUtils;
import com.caltemex.studio.app.projmgmt.CyAppInfo;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.views.CyLinkFactory;
import com.caltemex.studio.app.views.CyLinkSection;
import com.caltemex.studio.configurators.CyDocInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

class CyLinkFactoryApiDocs extends CyLinkFactory {

    /**
     * Project whose documentation this factory lists; fixed for the lifetime of the factory.
     */
    private final String mProjectName;

    /**
     * Links currently shown; the list is rebuilt in place and getLinks returns it directly.
     */
    private final List<ImageHyperlink> mLinks;

    protected CyLinkFactoryApiDocs(CyLinkSection section, CyWorkspaceTracker workspaceTracker, String projectName) {

        super(section, workspaceTracker);

        mProjectName = projectName;

        mLinks = new ArrayList<>();

    }

    @Override
    public void createLinks() {

        updateLinks();

    }

    @Override
    public List<ImageHyperlink> getLinks() {

        return mLinks;

    }

    @Override
    public boolean onChanges(Set<CyWorkspaceTracker.CyChange> change) {

        if (change.contains(CyWorkspaceTracker.CyChange.ACTIVE_APPINFO_CHANGED) ||
            change.contains(CyWorkspaceTracker.CyChange.DIFFERENT_PROJECT_SELECTED)) {

            updateLinks();

        }

        // Returning true makes CyLinkSection move these links after the previous factory's links
        // and makes the view reflow, even when nothing was rebuilt.
        return true;

    }

    /**
     * Update the links based on the current state of the view
     */
    private void updateLinks() {

        CyAppInfo appInfo;
        CyQuickPanel view;

        view = (CyQuickPanel)getView();

        appInfo = view.getWorkspaceTracker().getAppInfo();

        // The old links are disposed first, so links from an earlier project do not stay in the
        // section.
        for (ImageHyperlink oldLink: mLinks) {

            oldLink.dispose();

        }

        mLinks.clear();

        // Without application info the list stays empty.
        if (appInfo != null) {

            for (CyDocInfo docInfo: appInfo.getDocumentationForProjectName(mProjectName)) {

                createLink(docInfo);

            }

        }

    }

    private void createLink(CyDocInfo docInfo) {

        Composite section;
        String displayText;
        String locationStr;
        ImageHyperlink newLink;
        CyQuickPanel view;

        view = (CyQuickPanel)getView();
        section = getParent();
        displayText = docInfo.getTitle();
        locationStr = docInfo.getLocation();

        newLink = view.createLink(section);
        newLink.setText(displayText);
        setLinkImage(view, newLink, CySharedResources.verbatim("quick_start.png"));

        // Always enabled, unlike the base factory's links, which are disabled when the address is
        // not a valid URL; the location string is launched exactly as given.
        newLink.setEnabled(true);
        newLink.setToolTipText(locationStr);

        setLinkClickHandler(newLink, () -> { CyProgramUtils.launch(locationStr); });

        newLink.requestLayout();

        mLinks.add(newLink);

    }

}
