package com.caltemex.studio.app.views;

import com.caltemex.shared.CyConst;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Defines a section of a form that will contain a set of hyperlinks generated
 * by a link factory.
 *
 */
public class CyLinkSection {

    /**
     * Style of a section.
     */
    @CyConst
    private static final int SECTION_STYLE = ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED;

    /**
     * A view contains a column of sections; each section has a list of icon / hyperlinks
     */
    private final CyHyperlinkView mView;

    /**
     * Each section can optionally include a title and description
     */
    private final Section mSection;

    private final List<CyLinkFactory> mLinkFactories;

    public CyLinkSection(CyHyperlinkView 	view,
    					 Composite parent,
    					 FormToolkit toolkit,
    					 String sectionTitle)
    {

    	mView = view;

    	mSection = toolkit.createSection(parent, SECTION_STYLE);

        GridDataFactory.fillDefaults().grab(true, false).applyTo(mSection);

        mSection.setText(sectionTitle);

        Composite client = toolkit.createComposite(mSection, SWT.NONE);
        client.setLayout(new GridLayout());

        mSection.setClient(client);

        mLinkFactories = new ArrayList<>();

    }

    public void addLinkFactory(CyLinkFactory factory) {

        mLinkFactories.add(factory);

        factory.createLinks();

    }

    public CyHyperlinkView getView() {

        return mView;

    }

    public Section getSection() {

        return mSection;

    }

    public boolean onChanges(Set<CyWorkspaceTracker.CyChange> change) {

        boolean updated;
        ImageHyperlink prevLink;

        updated = false;
        prevLink = null;

        for (CyLinkFactory factory: mLinkFactories) {

            boolean needsLayout = factory.onChanges(change);

            List<ImageHyperlink> links = factory.getLinks();

            if (needsLayout) {

                updated = true;

                // Reorder the links so they follow the previous factory's links
                for (ImageHyperlink link: links) {

                    if (prevLink != null) {

                        link.moveBelow(prevLink);

                    } else {

                        link.moveAbove(null);

                    }

                    prevLink = link;

                }

            } else if (!links.isEmpty()){

                prevLink = links.get(links.size() - 1);

            }

        }

        return updated;

    }

}
