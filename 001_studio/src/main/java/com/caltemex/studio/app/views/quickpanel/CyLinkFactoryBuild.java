/*
 * Provides a build link and a clean link for the current project. createLinks makes both links and
 * stores each one's build kind as widget data. updateLinks then enables the links only when the
 * current project is a buildable C project, and sets their text. The same update runs again on a
 * resource change or when a different project is selected; onChanges always returns false, because
 * the set of links never changes. A click reads the build kind from the link and either builds the
 * whole application or queues the project's active build configuration, depending on a flag that
 * updateLinks sets.
 */
package com.caltemex.studio.app.views.quickpanel;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.buildutils.CyApplicationBuilder;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.views.CyLinkFactory;
import com.caltemex.studio.app.views.CyLinkSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

class CyLinkFactoryBuild extends CyLinkFactory {

    /**
     * Holds the incremental-build link followed by the clean link; both are created once and never
     * replaced.
     */
    private final List<ImageHyperlink> mLinks;
    /**
     * Written only by updateLinks while the links are enabled, and read by clickHandler.
     */
    private boolean mAppOrPrj;  // true: build the application, false: build the project's active configuration

    /**
     * Standard constructor.  Delegates to base class
     */
    protected CyLinkFactoryBuild(CyLinkSection section, CyWorkspaceTracker workspaceTracker) {

        super(section, workspaceTracker);

        mLinks = new ArrayList<>();

    }

    /**
     * Method called at time of initial construction.
     */
    @Override
    public void createLinks() {

        // The incremental link is added first, so it appears above the clean link in the section.
        mLinks.add(addAppBuildLink(IncrementalProjectBuilder.INCREMENTAL_BUILD));
        mLinks.add(addAppBuildLink(IncrementalProjectBuilder.CLEAN_BUILD));

        updateLinks(getCurrentProject());

    }

    private static String getActionString(int buildKind) {

        String actionString;

        actionString = null;

        // Any kind other than INCREMENTAL_BUILD, CLEAN_BUILD included, gets the Clean text;
        // getImagePath splits the kinds the same way.
        if (buildKind == IncrementalProjectBuilder.INCREMENTAL_BUILD) {

            actionString = CySharedResources.translate("Build");

        } else {

            actionString = CySharedResources.translate("Clean");

        }

        return actionString;

    }

    private String getImagePath(int buildKind) {

        String imagePath;

        imagePath = null;

        if (buildKind == IncrementalProjectBuilder.INCREMENTAL_BUILD) {

            imagePath = CySharedResources.verbatim("icon_build_sel.png");

        } else {

            imagePath = CySharedResources.verbatim("clean.png");

        }

        return imagePath;

    }

    private ImageHyperlink addAppBuildLink(int buildKind) {

        ImageHyperlink linkObject;

        linkObject = getView().createLink(getParent());

        // The build kind is stored on the widget as a boxed Integer, so the shared click handler
        // and updateLinks can read it back.
        linkObject.setData(buildKind);

        setLinkImage(linkObject, getImagePath(buildKind));

        linkObject.addHyperlinkListener(new HyperlinkAdapter() {

            @Override
            public void linkActivated(HyperlinkEvent e) {

                // Checks the type before the cast; the source is the link this listener was added
                // to.
                if (e.getSource() instanceof ImageHyperlink) {

                    clickHandler((ImageHyperlink)e.getSource());

                }

            }

        });

        // The link starts disabled until updateLinks has checked the project.
        linkObject.setEnabled(false);

        return linkObject;

    }

    @Override
    public boolean onChanges(Set<CyWorkspaceTracker.CyChange> change) {

        if (change.contains(CyWorkspaceTracker.CyChange.RESOURCE_CHANGED) || change.contains(CyWorkspaceTracker.CyChange.DIFFERENT_PROJECT_SELECTED)) {

           updateLinks(getWorkspaceTracker().getCurrentProject());

        }

        // false tells the section that these links neither moved nor changed in number, so no
        // reordering or reflow is requested.
        return false;

    }

    private void updateLinks(IProject currPrj) {

        String actionText;
        boolean enableLink; 
        String applicationLiteral;
        
        // When the project is not buildable, both links are disabled and show only the action
        // word, for example Build.
        enableLink = CyEclipseUtils.isBuildableCProject(currPrj);

        applicationLiteral = CySharedResources.translate("Application");

        for (ImageHyperlink currLink : mLinks) {

            currLink.setEnabled(enableLink);
            // Unboxes the kind stored by addAppBuildLink.
            int buildKind = (int)currLink.getData();
            actionText = getActionString(buildKind);
            if (enableLink) {

                String appName;
                appName = getWorkspaceTracker().getCurrentApplicationName();
                // When enabled, the text joins the action word and the application word with a
                // space, for example Build followed by the application word.
                actionText = String.format(CySharedResources.verbatim("%1$s %2$s"), actionText, applicationLiteral);
                // A null or empty application name selects a build of the project's active
                // configuration instead of the application.
                if (CyStringUtils.isNullOrEmpty(appName)) {

                    mAppOrPrj = false;

                } else {

                    mAppOrPrj = true;

                }

            }

            currLink.setText(actionText);

        }

    }

    private void clickHandler(ImageHyperlink srcLink) {

        int buildKind = (int)srcLink.getData();
        IProject  currPrj = getCurrentProject();
        List<IBuildConfiguration> configs;

        // The flag holds the value from the last updateLinks call in which the links were enabled.
        if (mAppOrPrj) {

            CyApplicationBuilder.getInstance().buildApplication(currPrj,
                                                             buildKind);

        } else {

            configs = new ArrayList<>();

            try {

                // If getActiveBuildConfig throws CoreException, nothing is queued and the message
                // goes to the console.
                configs.add(currPrj.getActiveBuildConfig());

                CyApplicationBuilder.getInstance().queueBuilds(configs, buildKind);

            } catch (CoreException e) {

                CyConsole.writeError(e.getLocalizedMessage());

            }

        }

    }

    @Override
    public List<ImageHyperlink> getLinks() {

        return mLinks;

    }

}
