/*
 * Fills a section with one link for each configurator whose scope matches this factory's scope
 * string. Each rebuild disposes the old links first. New links are added only when the current
 * project is configurable and an application name is known. The links then come from the tracker's
 * application info: the global scope, the BSP and app scopes together, or a single project's
 * scope. The section is hidden when addLinks finds no match. Rebuilds happen at creation and when
 * the active application info changes or a refresh finishes. A click launches the configurator
 * stored on the link, and further clicks are ignored until 500 ms pass without a click.
 */
package com.caltemex.studio.app.views.quickpanel;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.hooks.CyResourcePropertyTester;
import com.caltemex.studio.app.projmgmt.CyAppInfo;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.views.CyLinkFactory;
import com.caltemex.studio.app.views.CyLinkSection;
import com.caltemex.studio.configurators.CyConfiguratorInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Link factory for hardware configurators.  It creates the rows at the bottom of the quick
 * panel.
 *
 */
class CyLinkFactoryHwConfig extends CyLinkFactory {

    /**
     * Standard size for icons displayed along side the list of configurators.
     */
    @CyConst
    private static final int ICON_SIZE = 16;

    /**
     * Current set of links.
     */
    private final List<ImageHyperlink> mLinks;

    /**
     * String which defines the scope of the links
     */
    private final String mScope;

    /**
     * Flag for double clicks
     */
    private AtomicBoolean mLinkJustClicked;

    /**
     * Timer for double clicks
     */
    private Timer  mTimer;

    /**
     * mLinkJustClicked and mTimer start as null; makeConfigLink creates the flag before any click
     * or dispose handler can use it.
     */
    public CyLinkFactoryHwConfig(CyLinkSection section, CyWorkspaceTracker workspaceTracker, String scope) {

        super(section, workspaceTracker);

        mScope = scope;
        mLinks = new ArrayList<>();

    }

    /**
     * Computes the scope for a project configurator, based on the project name
     * @param name name of the project
     * @return scope for the configurator
     */
    public static String getProjectScope(String name) {

        // For a project named blinky this gives SCOPE_PROJECT, then the underscore constant, then
        // blinky; addLinks compares that string with mScope.
        return new StringBuilder(CyAppInfo.SCOPE_PROJECT)
                   .append(CyStringUtils.UNDERSCORE)
                   .append(name)
                   .toString();

    }

    @Override
    public void createLinks() {

        updateLink();

    }

    @Override
    public List<ImageHyperlink> getLinks() {

        return mLinks;

    }

    @Override
    public boolean onChanges(Set<CyWorkspaceTracker.CyChange> change) {

        boolean layoutUpdated;

        layoutUpdated = false;

        if (change.contains(CyWorkspaceTracker.CyChange.ACTIVE_APPINFO_CHANGED) ||
            change.contains(CyWorkspaceTracker.CyChange.APPINFO_REFRESH_FINISHED)) {

            updateLink();
            // Reports a layout change whenever a rebuild ran, so the section reorders the new
            // links and the view reflows.
            layoutUpdated = true;

        }

        return layoutUpdated;

    }

    private void updateLink() {

        IProject currPrj;
        boolean enableLink;

        currPrj = getCurrentProject();

        // Both the project test and a non-empty application name must pass; otherwise clearLinks
        // leaves the factory with no links and addLinks is not called.
        enableLink = CyResourcePropertyTester.isMiddlewareConfigurable(currPrj) &&
                     !CyStringUtils.isNullOrEmpty(getWorkspaceTracker().getCurrentApplicationName());

        clearLinks();

        if (enableLink) {

            addLinks();

        }

    }

    private void addLinks() {

        CyAppInfo info;
        String prjScope;

        info = CyWorkspaceTracker.getInstance().getAppInfo();
        // With no application info, no links are added and the section is hidden below.
        if (info != null) {

            // mScope is compared with SCOPE_GLOBAL, then SCOPE_BSP; any other value is treated as
            // a project scope.
            if (mScope.equals(CyAppInfo.SCOPE_GLOBAL)) {

                for (CyConfiguratorInfo configInfo: info.getConfiguratorsByScope(CyAppInfo.SCOPE_GLOBAL)) {

                    makeConfigLink(configInfo);

                }

            } else if (mScope.equals(CyAppInfo.SCOPE_BSP)) {

                // BSP scoped configurators appear here together with app scoped configurators.
                for (CyConfiguratorInfo configInfo: info.getConfiguratorsByScope(CyAppInfo.SCOPE_BSP, CyAppInfo.SCOPE_APP)) {

                    makeConfigLink(configInfo);

                }

            } else {
                // Project scoped link

                for (CyConfiguratorInfo configInfo: info.getConfiguratorsByScope(CyAppInfo.SCOPE_PROJECT)) {

                    // A project configurator is kept only if the scope built from its project name
                    // exactly equals this factory's scope.
                    prjScope = getProjectScope(configInfo.getProjectName());

                    if (mScope.equals(prjScope)) {

                        makeConfigLink(configInfo);

                    }

                }

            }

        }

        // Hides the whole section when no configurator matched, so an empty section is not shown.
        if (mLinks.isEmpty()) {

        	hide();

        } else {

        	show();

        }

        // Lays out the client composite again after links were added or removed.
        getParent().requestLayout();

    }

    private void makeConfigLink(CyConfiguratorInfo configInfo) {

        final ImageHyperlink link;

        link = getView().createLink(getParent());

        // When the link is disposed, for example by clearLinks during a later rebuild, this
        // listener cancels the click timer and clears the click flag.
        link.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {

                CyLinkFactoryHwConfig.this.widgetDisposed(link, this);

            }

        });

        link.setText(configInfo.getMenuName());

        String iconPath;
        URL iconURL;

        iconPath = configInfo.getIcon();
        iconURL = null;

        if (iconPath != null) {

            try {

                // Builds a file URL with an empty host and iconPath as its file part; a null or
                // malformed path falls back to the default icon below.
                iconURL = new URL(CySharedResources.verbatim("file"), CyStringUtils.EMPTY, iconPath);

            } catch (MalformedURLException e) {

                iconURL = null;

            }

        }

        if (iconURL != null) {

            // Configurator icons are scaled to ICON_SIZE by ICON_SIZE, which is 16 by 16.
            link.setImage(getView().createImage(iconURL, ICON_SIZE, ICON_SIZE));

        } else {

            setLinkImage(link, CySharedResources.verbatim("modus_16.png"));

        }

        // Stores the configurator info on the link so handleClick can launch it.
        link.setData(configInfo);

        // Replaces the shared click flag with a cleared one each time a link is made.
        mLinkJustClicked = new AtomicBoolean(false);

        setLinkClickHandler(link, () -> { handleClick(link); });

        mLinks.add(link);

    }

    private void clearLinks() {

        for (ImageHyperlink link: mLinks) {

            link.dispose();

        }

        mLinks.clear();

    }

    private void handleClick(ImageHyperlink link) {

        // A click that follows a previous one within the double-click interval does not launch again
        if (!mLinkJustClicked.get()) {

            // The flag is set before launching, so a second click inside the window is ignored
            // even while the first launch is still running.
            mLinkJustClicked.set(true);

            CyConfiguratorInfo info;

            info = (CyConfiguratorInfo)link.getData();

            info.updateAndLaunch(getWorkspaceTracker());

        }

        // Every click, ignored or not, restarts the 500 ms window. For example, clicks at 0, 300
        // and 600 ms launch only once, the flag clears at 1100 ms, and a click at 1200 ms launches
        // again.
        refreshTimer();

    }

    private void refreshTimer() {

        int doubleClickTimeMs;

        if (mTimer != null) {

            // Cancelling stops the previous timer and its pending reset, so only the newest reset
            // runs.
            mTimer.cancel();

        }

        // A new Timer is created because a cancelled Timer cannot schedule further tasks.
        mTimer = new Timer(CySharedResources.verbatim("CyLinkFactoryHwConfig timer"));

        doubleClickTimeMs = 500;

        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                // Runs on the timer's thread; the flag is an AtomicBoolean, so this write is
                // visible to the UI thread.
                mLinkJustClicked.set(false);

            }

        }, doubleClickTimeMs);

    }

    private void widgetDisposed(ImageHyperlink link, DisposeListener listener) {

        if (mTimer != null) {

            // Drops any pending reset; the flag is cleared directly below instead, so the next
            // click launches at once.
            mTimer.cancel();
            mTimer.purge();

        }

        // The listener removes itself, since it runs only once for each link.
        link.removeDisposeListener(listener);

        mLinkJustClicked.set(false);

    }

}
