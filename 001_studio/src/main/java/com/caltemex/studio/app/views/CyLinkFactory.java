package com.caltemex.studio.app.views;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.functional.ICyAction;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.CyProgramUtils;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Factory to generate a dynamic set of hyperlinks based on changes to the workplace.
 *
 */
public abstract class CyLinkFactory {

    /**
     * Style of a section.
     */
    @CyConst
    private static final int SECTION_STYLE = ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED;

    /**
     * A CyHyperlinkView contains a set of section.
     */
    private final CyLinkSection mSection;

    /**
     * A factory will create and then update the state of its links based on this tracker
     */
    private final CyWorkspaceTracker mWorkspaceTracker;


    /**
     * Constructor
     *
     * @param section  section within a view where a set of links are to be created
     * @param workspaceTracker  the workspace tracker
     */
    protected CyLinkFactory(CyLinkSection section, CyWorkspaceTracker workspaceTracker) {

        mSection = section;
        mWorkspaceTracker = workspaceTracker;

    }

    /**
     * Create the set of links that are managed by this factory.
     */
    public abstract void createLinks();

    /**
     * Shows the parent section
     */
    protected void show() {
        mSection.getSection().setVisible(true);
    }

    /**
     * Hides the parent section
     */
    protected void hide() {
        mSection.getSection().setVisible(false);
    }

    /**
     * Get the set of hyperlinks
     *
     * @return  list of links
     */
    public abstract List<ImageHyperlink> getLinks();

    /**
     * Get the section which maintains this Link Factory
     * @return the section
     */
    protected CyLinkSection getSection() {

        return mSection;

    }

    /**
     * Get the parent composite for a link
     *
     * @return  parent composite
     */
    protected Composite getParent() {

        return (Composite)mSection.getSection().getClient();

    }

    /**
     * Get the parent HyperlinkView order to access construction utilities.
     *
     * @return  Hyperlink view
     */
    protected CyHyperlinkView getView() {

        return mSection.getView();

    }

    /**
     * Get the tracker for the view
     *
     * @return workspace tracker
     */
    protected CyWorkspaceTracker getWorkspaceTracker(){

        return mWorkspaceTracker;

    }

    /**
     * Get the current project in the workspace
     *
     * @return  current project
     */
    protected IProject getCurrentProject(){

        return mWorkspaceTracker.getCurrentProject();

    }

    /**
     * Creates an image hyperlink
     *
     * @param view  parent view that will contain the link
     * @param section  parent section of the link
     * @param linkLabel  text to be displayed in the link
     * @param address  URL that will be launched when the link is clicked
     * @param imagePath  image associated with the link
     * @return created link
     */
    protected static ImageHyperlink createLink(CyHyperlinkView view,
                                 Composite section,
                                 String linkLabel,
                                 String address,
                                 String imagePath) {

        ImageHyperlink newLink;
        URL theUrl;

        newLink = view.createLink(section);
        newLink.setText(linkLabel);
        setLinkImage(view, newLink, imagePath);

        theUrl = address != null ? getURL(address) : null;

        newLink.setEnabled(theUrl != null);

        newLink.setToolTipText(theUrl == null ? CyStringUtils.EMPTY : theUrl.toString());

        newLink.requestLayout();

        if (theUrl != null) {

            setLinkClickHandler(newLink, () -> { CyProgramUtils.launch(theUrl.toString()); });

        }

        return newLink;

    }

    /**
     * Creates a link
     *
     * @param linkLabel  text of the new link
     * @param address  address to launch when clicked
     * @param imagePath  label for the icon
     * @return new link object
     */
    protected ImageHyperlink createLink(String linkLabel,
                                        String address,
                                        String imagePath) {

        return createLink(getView(), getParent(), linkLabel, address, imagePath);

    }

    /**
     * Creates a link with the default icon
     *
     * @param view  parent view
     * @param section  parent section
     * @param linkLabel  text to be displayed in the link
     * @param address  URL to be launched when the link is clicked
     * @return the created link
     */
    protected static ImageHyperlink createLink(CyHyperlinkView view,
                                               Composite section,
                                               String linkLabel,
                                               String address) {

        return createLink(view,
                          section,
                          linkLabel,
                          address,
                          CySharedResources.verbatim("link_16.png"));

    }

    /**
     * Creates a new link within the section managed by this factory
     *
     * @param linkLabel  text to be displayed in the link
     * @param address  URL to be launched when the link is clicked
     * @return created link
     */
    protected ImageHyperlink createLink(String linkLabel,
                                        String address) {

        return createLink(getView(), getParent(), linkLabel, address);

    }

    /**
     * Returns a URL for a given address.
     *
     * @param address  string representing the URL
     * @return the URL, or null if the address is malformed
     */
    private static URL getURL(String address) {

        URL theUrl;

        try {

            theUrl = new URL(address);

        } catch (MalformedURLException e) {

            theUrl = null;

        }

        return theUrl;

    }

    /**
     * Sets the icon associated with a link
     *
     * @param link  link whose icon will be changed
     * @param imagePath  new icon
     */
    protected void setLinkImage(ImageHyperlink link, String imagePath) {

        setLinkImage(getView(), link, imagePath);

    }

    /**
     * Sets the icon associated with a link
     *
     * @param view  parent view
     * @param link  link whose icon will be changed
     * @param imagePath  new icon
     */
    public static void setLinkImage(CyHyperlinkView view,
                                     ImageHyperlink link,
                                     String imagePath) {

        link.setImage(view.createImage(imagePath));

    }

    /**
     * Sets the function to be invoked for a link
     *
     * @param link  link to which the action is to be attached
     * @param linkClicked  functoid to be invoked
     */
    public static void setLinkClickHandler(ImageHyperlink link,
                                            ICyAction linkClicked) {

        link.addHyperlinkListener(new HyperlinkAdapter() {

            @Override
            public void linkActivated(HyperlinkEvent e) {

                linkClicked.run();

            }

        });

    }

    /**
     * Method to update the state of the link based on changes to the underlying workspace.
     *
     * The default implementation does nothing.
     */
    public boolean onChanges(Set<CyWorkspaceTracker.CyChange> change) {

        boolean layoutChanged;

        layoutChanged = false;

        return layoutChanged;

    }

}
