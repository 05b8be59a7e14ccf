package com.caltemex.studio.app.views.quickpanel;

import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.views.CyLinkFactory;
import com.caltemex.studio.app.views.CyLinkSection;

import java.util.Arrays;
import java.util.List;

import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * A factory for creating URL hyperlinks.
 */
final class CyLinkFactoryURL extends CyLinkFactory {
    private final String mText;
    private final String mUrlStr;
    private ImageHyperlink mLink;

    /**
     * Constructor
     *
     * @param linkSection
     *            - The section containing the link
     * @param workspaceTracker
     *            - The workspace tracker
     * @param text
     *            - The text displayed by the link
     * @param urlStr
     *            - The URL of the link
     */
    public CyLinkFactoryURL(CyLinkSection linkSection,
                          CyWorkspaceTracker workspaceTracker,
                          String text,
                          String urlStr) {
        super(linkSection, workspaceTracker);
        mText = text;
        mUrlStr = urlStr;
    }

    @Override
    public void createLinks() {

        // Perform all initialization
        mLink = createLink(mText, mUrlStr);
    }

    @Override
    public List<ImageHyperlink> getLinks() {

        return Arrays.asList(mLink);
    }
}
