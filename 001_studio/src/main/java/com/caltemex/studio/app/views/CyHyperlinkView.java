/*
 * Base class for an Eclipse view that shows a titled, scrolling form made of link sections. A
 * subclass calls createForm first, then adds sections whose factories build their links and icons
 * through createLink and createImage. Images come from a cache that belongs to this view and is
 * closed in dispose. Workspace changes arrive through onChanges, which passes them to every
 * section in the order the sections were added, then repacks and reflows the form once if any
 * section reports a layout change. Equality and hash code depend only on the client id, so any two
 * clients with the same id count as the same client.
 */
package com.caltemex.studio.app.views;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySystemInfo;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.ui.CyResourcesCache;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.ViewPart;

/**
 * Abstract class outlining the basic structure of a form composed of a title
 * and a series of sections.  Each section has a title and a column of hyperlinks.
 *
 */
public abstract class CyHyperlinkView extends ViewPart implements CyWorkspaceTracker.ICyClient {

    /**
     * Image cache owned by this view; images it returns are released when dispose closes it.
     */
    private final CyResourcesCache mCache;
    /**
     * Set only by createForm, so getToolkit, addSection, createLink and dispose all need
     * createForm to have run first.
     */
    private FormToolkit mToolkit;
    private ScrolledForm mScrolledForm;

    /**
     * Sections in the order they were added; onChanges visits them in this order.
     */
    private final List<CyLinkSection> mSections;

    public CyHyperlinkView() {

        mSections = new ArrayList<>();

        mCache = new CyResourcesCache();

    }

    @Override
    public void dispose() {

        // Releases the cached images and the toolkit's resources before the part itself is
        // disposed.
        mCache.close();
        mToolkit.dispose();
        super.dispose();

    }

    protected abstract String getFormTitle();

    protected abstract String getFormTitleImagePath();

    protected void createForm(Composite parent) {

        Form form;
        Composite formBody;
        String titleImagePath;

        // The toolkit is tied to the parent's display and is reused for every section and link
        // created later.
        mToolkit = new FormToolkit(parent.getDisplay());

        // FillLayout lets the scrolled form take up the whole view area.
        parent.setLayout(new FillLayout());

        mScrolledForm = mToolkit.createScrolledForm(parent);

        form = mScrolledForm.getForm();

        mToolkit.decorateFormHeading(form);

        form.setText(getFormTitle());

        titleImagePath = getFormTitleImagePath();
        // A null path leaves the heading without an image; any other path is resolved by
        // createImage under the resources prefix.
        if (titleImagePath != null) {

            form.setImage(createImage(titleImagePath));

        }

        formBody = form.getBody();
        // A single-column GridLayout stacks the sections vertically, and each section fills the
        // width.
        formBody.setLayout(new GridLayout());

    }

    protected FormToolkit getToolkit() {

        return mToolkit;

    }

    protected ScrolledForm getScrolledForm() {

        return mScrolledForm;

    }

    protected CyLinkSection addSection(String sectionName) {

        CyLinkSection newSection;

        // The section is built inside the scrolled form's body, so createForm must have run before
        // this call.
        newSection = new CyLinkSection(this,
                                       getScrolledForm().getBody(),
                                       getToolkit(),
                                       sectionName);

        addSection(newSection);

        return newSection;

    }

    protected void addSection(CyLinkSection section) {

        mSections.add(section);

    }

    protected void removeSection(CyLinkSection section) {

        // Removing a section that is not in the list does nothing; otherwise its widget is
        // disposed, and that also disposes the child composite that holds its links.
        if (mSections.contains(section)) {

            mSections.remove(section);
            section.getSection().dispose();

        }

    }

    /**
     * Create (and if necessary, load) the image
     *
     * @param imageFileName name of the image file
     */
    public Image createImage(String imageFileName) {

        // The resources prefix is joined to the file name and looked up with Class.getResource
        // relative to CyResourcesCache; the cache then builds the image or reuses an existing one.
        return mCache.createImage(CyResourcesCache.class.getResource(CySharedResources.verbatim("resources/") +
                                                                     imageFileName));

    }

    /**
     * Create (and if necessary, load) the image
     *
     * @param imageUrl  URL of the image
     * @param iconWidth  width of the (possibly scaled) icon
     * @param iconHeight height of the (possibly scaled) icon
     */
    public Image createImage(URL imageUrl, int iconWidth, int iconHeight) {

        return mCache.createImage(imageUrl, iconWidth, iconHeight);

    }

    public ImageHyperlink createLink(Composite parent) {

        ImageHyperlink newLink;
        int linkStyle;

        // Links never take keyboard focus; on platforms where isMac is false they also get the TOP
        // style.
        linkStyle = SWT.NO_FOCUS;
        if (!CySystemInfo.getInstance().isMac()) {

            linkStyle |= SWT.TOP;

        }

        newLink = mToolkit.createImageHyperlink(parent, linkStyle);

        newLink.setUnderlined(false);

        return newLink;

    }

    @Override
    public void onChanges(Set<CyWorkspaceTracker.CyChange> change) {

        boolean layoutChanged;

        layoutChanged = false;

        // The non-short-circuit | makes every section's onChanges run even after an earlier
        // section has reported a change; with || the later sections would be skipped.
        for (CyLinkSection section : mSections) {

            layoutChanged = layoutChanged | section.onChanges(change);

        }

        // The form is repacked and reflowed at most once for each set of changes.
        if (layoutChanged) {

            refreshForm();

        }

    }

    protected void refreshForm() {

        // reflow(true) discards cached sizes, so the scrolled area matches the new content.
        mScrolledForm.getForm().pack();
        mScrolledForm.reflow(true);

    }


    @Override
    public int hashCode() {

        // Uses the id only, so it stays consistent with equals.
        return getId().hashCode();

    }

    @Override
    public boolean equals(Object obj) {

        // Any ICyClient with an equal id counts as equal, even if it is not a view.
        if (obj instanceof CyWorkspaceTracker.ICyClient &&
            getId().equals(((CyWorkspaceTracker.ICyClient)obj).getId())) {

            return true;

        }

        return false;

    }

}
