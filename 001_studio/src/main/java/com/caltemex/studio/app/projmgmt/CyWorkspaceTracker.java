/*
 * Watches workspace resource changes, the Project Explorer selection and the debug launch list,
 * and turns each event into a set of CyChange flags for registered clients. Resource, launch and
 * app-change events become system UI jobs, capped by a shared counter, that call update on the UI
 * thread. update compares the explorer's selected project with the last one seen, shows or hides
 * debug views, and passes the flags to fireChanges. A project or app switch clears the cached
 * CyAppInfo and starts a background thread that loops on CyMtbLaunchRunner until no new refresh
 * was requested during a pass. mUpdateLock guards the cached info, the refresh flags and the
 * waiting callbacks.
 */
package com.caltemex.studio.app.projmgmt;

import static com.caltemex.shared.CySharedResources.verbatim;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySharedState;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.ICyLogger.Level;
import com.caltemex.shared.events.CyEventArgs;
import com.caltemex.studio.app.CyStudioEclipseIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.validation.constraints.NotNull;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.envvar.IContributedEnvironment;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.progress.WorkbenchJob;
import org.osgi.framework.Bundle;

/**
 * This class is designed to track the selected project in the explorer window
 * and determine when it changes
 *
 */
public final class CyWorkspaceTracker implements IResourceChangeListener, ISelectionListener, ILaunchesListener {
    /**
     * Cap for mUpdateQueueSize: once the counter reaches 3, queueUIJob drops new jobs until
     * fireChanges decrements it or a published app-info refresh resets it to zero.
     */
    @CyConst
    private static final int UPDATE_QUEUE_LIMIT = 3;

    /**
     * Clients may receive several of these flags together in one set.
     */
    public enum CyChange {
        DIFFERENT_PROJECT_SELECTED,
        DIFFERENT_APP_SELECTED,
        RESOURCE_CHANGED,
        LAUNCH_CHANGED,
        MAKEINFO_ACQUIRED,
        ACTIVE_APPINFO_CHANGED,
        APPINFO_REFRESH_FINISHED
    }

    /**
     * fireChanges passes the same set object to every client in turn, so a client that mutates it
     * changes what later clients see.
     */
    public interface ICyClient {
        /**
         * This method will be called by the tracker when any of the items in
         * the change enumeration occurs as a result of a change in the
         * workspace
         * @param change
         */
        void onChanges(Set<CyChange> change);

        public String getId();
    }

    /**
     * Guards mAppInfo, the three refresh flags, mRefreshFinishCallbacks and the
     * check-and-increment of mUpdateQueueSize; the background refresh thread and UI jobs both
     * touch these.
     */
    private final Object mUpdateLock = new Object();
    /**
     * Adds and removes keep one entry per client; fireChanges iterates over a copy, so a client
     * may add or remove clients from inside onChanges.
     */
    private final Collection<ICyClient> mClients;
    /**
     * Callbacks waiting for the next published refresh; doAsyncUpdate copies and clears them under
     * mUpdateLock.
     */
    private final Collection<Consumer<CyAppInfo>> mRefreshFinishCallbacks;

    /**
     * Set by update from the explorer selection on every call, so it becomes null when nothing is
     * selected.
     */
    private IProject mCurrPrj;
    /**
     * Name of mCurrPrj recorded by differentAppSelected; it is changed only when a project change
     * is being handled.
     */
    private String mCurrAppBaseName;
    /**
     * Result of the last published refresh; null while a refresh started by fireChanges runs, for
     * projects without the Modus nature, or when the runner fails.
     */
    private CyAppInfo mAppInfo;

    /**
     * True while the background refresh thread is running; asyncUpdateAppInfo starts no second
     * thread while it is set.
     */
    private boolean mUpdateInProgress;
    /**
     * Set when a refresh is requested during a running pass, which makes doAsyncUpdate discard
     * that pass and run again.
     */
    private boolean mUpdateQueued;
    /**
     * Set when a build file under the current project changes; cleared at the start of every
     * refresh pass.
     */
    private boolean mUpdateDeferred;
    /**
     * Counts UI jobs admitted by queueUIJob, bounded by UPDATE_QUEUE_LIMIT.
     */
    private AtomicInteger mUpdateQueueSize;

    private CyWorkspaceTracker() {
        if (mUpdateQueueSize == null) {
            mUpdateQueueSize = new AtomicInteger(0);
        }
        mClients = new HashSet<>();
        mRefreshFinishCallbacks = new ArrayList<>();
        // Listener registration is posted to the display thread, because it needs the active
        // workbench window; no events arrive before that runnable runs.
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> addListeners());
    }

    public static CyWorkspaceTracker getInstance() {
        // getOrCreate runs the constructor only when nothing is stored under this key, so all
        // callers share one tracker.
        return (CyWorkspaceTracker)CySharedState.getInstance().getOrCreate(verbatim("Workspace Tracker for Views"), CyWorkspaceTracker::new);
    }

    public void addClient(ICyClient client) {
        if (!mClients.contains(client)) {
            mClients.add(client);
        }
    }

    public void removeClient(ICyClient client) {
        if (mClients.contains(client)) {
            mClients.remove(client);
        }
    }

    private void addListeners() {
        org.eclipse.core.resources.ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().addSelectionListener(CyStudioEclipseIds.ECLIPSE_PROJECT_EXPLORER, this);
        DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
    }

    /**
     * Call once the project coordinator exists; its app-change events queue an update with an
     * empty set, which reports only project or app switches.
     */
    public void projectCoordinatorReady() {
        CyProjectCoordinator.getInstance().getAppChangeEvent().addListener(this, (sender, eventArgs) -> onMakeAppChange(sender, eventArgs));
    }

    @Override
    public void launchesRemoved(ILaunch[] launches) {
        launchesChanged();
    }

    @Override
    public void launchesAdded(ILaunch[] launches) {
        launchesChanged();
    }

    @Override
    public void launchesChanged(ILaunch[] launches) {
        launchesChanged();
    }

    /**
     * All three launch callbacks end here and ignore the launch arrays.
     */
    public void launchesChanged() {
        queueUIJob(EnumSet.of(CyChange.LAUNCH_CHANGED));
    }

    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        // Order matters: the job is queued first, then the delta walk may set mUpdateDeferred, and
        // triggerDeferredUpdate acts on that flag afterwards.
        queueUIJob(EnumSet.of(CyChange.RESOURCE_CHANGED));
        IResourceDelta delta = event.getDelta();
        if (delta != null) {
            handleResourceDelta(delta);
        }
        triggerDeferredUpdate();
    }

    /**
     * Visits every node of the delta tree; only nodes under the current project's path act.
     * Example: a change to /app/libs/x.c has a "libs" segment and defers a refresh.
     */
    private void handleResourceDelta(IResourceDelta delta) {
        synchronized (mUpdateLock) {
            IProject project = getCurrentProject();
            if (project != null) {
                IPath resPath = delta.getFullPath();
                IPath projPath = project.getFullPath();
                if (projPath.isPrefixOf(resPath)) {
                    List<String> segments = Arrays.asList(resPath.segments());
                    // A file named Makefile or common.mk, or any path passing through a deps or
                    // libs folder, defers an app-info refresh instead of running one per file.
                    if ((Objects.equals(resPath.lastSegment(), verbatim("Makefile")) ||
                            Objects.equals(resPath.lastSegment(), verbatim("common.mk"))) ||
                            segments.contains(verbatim("deps")) ||
                            segments.contains(verbatim("libs"))) {
                        mUpdateDeferred = true;
                    }
                    else {
                        // Builds the path .settings/<SETTING_FILE_NAME>.prefs under the project;
                        // only an exact match resyncs the project settings.
                        IPath settingsPrefPath = projPath.append(verbatim(".settings")).append(CyProjectUtils.SETTING_FILE_NAME).addFileExtension(verbatim("prefs"));
                        if (resPath.equals(settingsPrefPath)) {
                            CyProjectUtils.syncProjectSettings(project);
                        }
                    }
                }
            }
        }
        // Children are walked outside the lock, and each recursive call takes it again on its own.
        for (IResourceDelta child : delta.getAffectedChildren()) {
            handleResourceDelta(child);
        }
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        // Runs update directly with an empty set, bypassing queueUIJob and its counter.
        update(EnumSet.noneOf(CyChange.class));
    }

    private void queueUIJob(Runnable callback) {
        WorkbenchJob job = new WorkbenchJob(CySharedResources.translate("Resource changed")) {
            @Override
            public IStatus runInUIThread(IProgressMonitor mon) {
                IStatus status;
                // A cancelled job returns CANCEL_STATUS without running the callback; the counter
                // increment made when it was queued stays.
                if (mon.isCanceled()) {
                    status = Status.CANCEL_STATUS;
                }
                else {
                    status = Status.OK_STATUS;
                    callback.run();
                }
                return status;
            }
        };

        // The counter rises only while below the limit, and the job is scheduled only if it rose.
        // Example: 2 becomes 3, which equals 2+1, so it is scheduled; at 3 it stays 3, not 4, so
        // it is dropped.
        boolean doQueue = false;
        synchronized (mUpdateLock) {
            int queueSize = mUpdateQueueSize.get();
            if (mUpdateQueueSize.updateAndGet(x -> {
                return (x < UPDATE_QUEUE_LIMIT) ? x + 1 : x;
            }) == queueSize + 1) {
                doQueue = true;
            }
        }
        if (doQueue) {
            // A system job does not show up in the progress views.
            job.setSystem(true);
            job.schedule();
        }
    }

    /**
     * The set must be mutable, because update and fireChanges add flags to it.
     */
    private void queueUIJob(@NotNull Set<CyChange> change) {
        queueUIJob(() -> update(change));
    }

    private void update(@NotNull Set<CyChange> change) {
        IProject prj = getSelectedProjectInExplorer();
        // && binds tighter than ||, so the test reads firstProject || (changedProject &&
        // projectSelected). Example: A to B raises DIFFERENT_PROJECT_SELECTED; A to nothing raises
        // nothing but clears mCurrPrj, so reselecting A later counts as a first project.
        boolean firstProject = (mCurrPrj == null) && (prj != null);
        boolean changedProject = (mCurrPrj != null) && (!mCurrPrj.equals(prj));
        boolean projectSelected = prj != null;
        if (firstProject || changedProject && projectSelected) {
            change.add(CyChange.DIFFERENT_PROJECT_SELECTED);
            CyProjectUtils.syncProjectSettings(prj);
        }
        mCurrPrj = prj;

        // The app name is compared only when a project change is flagged, so mCurrAppBaseName is
        // left alone otherwise.
        if (change.contains(CyChange.DIFFERENT_PROJECT_SELECTED)) {
            if (differentAppSelected()) {
                change.add(CyChange.DIFFERENT_APP_SELECTED);
            }
        }

        /* Show/Hide views for the debug session */
        IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // Views are toggled only on resource events with an active window: shown when the
        // workspace has any project, hidden when it has none.
        if (change.contains(CyChange.RESOURCE_CHANGED) && win != null) {
            IProject[] projects = (org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot()).getProjects();
            IWorkbenchPage wbPage = win.getActivePage();

            // Show the views if any project exists, and hide them if none does
            if (projects.length > 0) {
                showHiddenViews(wbPage);
            }
            else {
                hideShownViews(wbPage);
            }
        }

        fireChanges(change);
    }

    private void showHiddenViews(IWorkbenchPage wbPage) {
        ICyLogger.getDefaultInstance().log(Level.INFO, verbatim("Showing hidden views if needed."));
        // The peripherals view is opened only when its bundle is installed.
        Bundle bundle = Platform.getBundle(CyStudioEclipseIds.GNUMCUECLIPSE_GDBJTAG_BUNDLE);
        if (bundle != null) {
            showIfHidden(wbPage, CyStudioEclipseIds.GNUMCUECLIPSE_PERIPHERALSVIEW);
        }
        showIfHidden(wbPage, "org.eclipse.debug.ui.DebugView");
        showIfHidden(wbPage, "org.eclipse.debug.ui.RegisterView");
        showIfHidden(wbPage, "org.eclipse.ui.navigator.ProjectExplorer");
    }

    private void showIfHidden(IWorkbenchPage wbPage, String id) {
        IViewPart part = wbPage.findView(id);
        // findView returns null for a view that is not open; opening failures are logged and the
        // other views are still tried.
        if (part == null) {
            try {
                wbPage.showView(id);
                ICyLogger.getDefaultInstance().log(Level.INFO, verbatim("Showing view: %1$s"), id);
            }
            catch (PartInitException e) {
                ICyLogger.getDefaultInstance().log(Level.ERROR, e);
            }
        }
    }

    private void hideShownViews(IWorkbenchPage wbPage) {
        ICyLogger.getDefaultInstance().log(Level.INFO, verbatim("Hiding shown views, if needed"));
        // No bundle check is needed here: findView returns null for a view that is not open, and
        // hideIfShown then does nothing.
        hideIfShown(wbPage, CyStudioEclipseIds.GNUMCUECLIPSE_PERIPHERALSVIEW);
        hideIfShown(wbPage, "org.eclipse.debug.ui.DebugView");
        hideIfShown(wbPage, "org.eclipse.debug.ui.RegisterView");
        hideIfShown(wbPage, "org.eclipse.ui.navigator.ProjectExplorer");
    }

    private void hideIfShown(IWorkbenchPage wbPage, String id) {
        IViewPart part = wbPage.findView(id);
        if (part != null) {
            wbPage.hideView(part);
            ICyLogger.getDefaultInstance().log(Level.INFO, verbatim("Hiding view: %1$s"), id);
        }
    }

    private void fireChanges(@NotNull Set<CyChange> change) {
        // A project or app switch clears the cached info before the refresh thread starts, so
        // getAppInfo returns null until a result is published. Other change sets give back one
        // slot of the job counter.
        if (change.contains(CyChange.DIFFERENT_PROJECT_SELECTED) || change.contains(CyChange.DIFFERENT_APP_SELECTED)) {
            synchronized (mUpdateLock) {
                mAppInfo = null;
                asyncUpdateAppInfo();
            }
            change.add(CyChange.ACTIVE_APPINFO_CHANGED);
        }
        else {
            synchronized (mUpdateLock) {
                mUpdateQueueSize.updateAndGet(x -> (x > 0) ? x - 1 : x);
            }
        }
        if (!change.isEmpty()) {
            // Empty sets are not delivered.
            for (ICyClient client : new ArrayList<>(mClients)) {
                client.onChanges(change);
            }
        }
    }

    /**
     * Compares the current project name with the stored one and stores the new name as a side
     * effect, so a second call with no change returns false. Examples: null to "blinky" gives
     * true, "blinky" to "blinky" false, "blinky" to null true.
     */
    private boolean differentAppSelected() {
        String baseName = null;
        if (mCurrPrj != null) {
            baseName = mCurrPrj.getName();
        }
        boolean differentAppSelected;
        if (mCurrAppBaseName == null) {
            differentAppSelected = (baseName != null);
        }
        else {
            differentAppSelected = !mCurrAppBaseName.equals(baseName);
        }
        mCurrAppBaseName = baseName;
        return differentAppSelected;
    }

    private void onMakeAppChange(Object sender, CyEventArgs eventArgs) {
        queueUIJob(EnumSet.noneOf(CyChange.class));
    }

    /**
     * Returns null when there is no active window, when the explorer selection is not structured,
     * or when its first element is not adaptable or maps to no resource.
     */
    public static IProject getSelectedProjectInExplorer() {
        IProject prj = null;
        IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (win != null) {
            ISelectionService selService = win.getSelectionService();
            ISelection sel = selService.getSelection(CyStudioEclipseIds.ECLIPSE_PROJECT_EXPLORER);
            if (sel instanceof IStructuredSelection) {
                IStructuredSelection strucSelection = (IStructuredSelection)sel;
                Object firstElement = strucSelection.getFirstElement();
                if (firstElement instanceof IAdaptable) {
                    prj = findProject((IAdaptable)firstElement);
                }
            }
        }
        return prj;
    }

    public static IEnvironmentVariable[] getProjectConfigVars(IProject proj) {
        IContributedEnvironment env = CCorePlugin.getDefault().getBuildEnvironmentManager().getContributedEnvironment();
        ICProjectDescription projDesc = CoreModel.getDefault().getProjectDescription(proj, true);
        ICConfigurationDescription config = projDesc.getActiveConfiguration();
        // Returns the variables contributed to the project's active build configuration.
        IEnvironmentVariable[] envVars = env.getVariables(config);
        return envVars;
    }

    public static ConcurrentHashMap<String, String> getProjectConfigVarsMap(IProject proj) {
        IEnvironmentVariable[] envVarArr = getProjectConfigVars(proj);
        ConcurrentHashMap<String, String> envVarMap = new ConcurrentHashMap<>();
        // A later variable with the same name replaces an earlier one in the map.
        for (IEnvironmentVariable envVar : envVarArr) {
            envVarMap.put(envVar.getName(), envVar.getValue());
        }
        return envVarMap;
    }

    public static File getWorkspaceRootLocation() {
        return (org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot()).getLocation().toFile();
    }

    /**
     * Climbs the workbench-adapter parent chain until some element adapts to IResource, then
     * returns that resource's project. The walk stops with null at a non-adaptable element or at
     * an element with no IWorkbenchAdapter.
     */
    private static IProject findProject(IAdaptable adapter) {
        IProject prj = null;
        Object obj = adapter;
        IResource res = null;
        while ((obj instanceof IAdaptable) && (res == null)) {
            IAdaptable adap = (IAdaptable)obj;
            if ((res = adap.getAdapter(IResource.class)) == null) {
                IWorkbenchAdapter wAdap = adap.getAdapter(IWorkbenchAdapter.class);
                obj = (wAdap == null) ? null : wAdap.getParent(obj);
            }
            else {
                prj = res.getProject();
            }
        }
        return prj;
    }

    public IProject getCurrentProject() {
        return mCurrPrj;
    }

    public String getCurrentApplicationName() {
        return mCurrAppBaseName;
    }

    public CyAppInfo getAppInfo() {
        // Locked because the background refresh thread writes mAppInfo.
        synchronized (mUpdateLock) {
            return mAppInfo;
        }
    }

    public void asyncUpdateAppInfo() {
        synchronized (mUpdateLock) {
            // If a refresh is already running, the request is only recorded, and the running
            // thread picks it up on its next loop.
            if (mUpdateInProgress)
                mUpdateQueued = true;
            else {
                mUpdateInProgress = true;
                // Runs the update on a plain thread rather than a job.
                new Thread() {
                    @Override
                    public void run() {
                        doAsyncUpdate();
                    }
                }.start();
            }
        }
    }

    private void doAsyncUpdate() {
        // Captured once, before any pass, and used later for the BSP and MPN comparison.
        CyAppInfo oldAppInfo = mAppInfo;
        boolean updateRequested = true;
        // Each pass clears the request flags, computes the info outside the lock, and publishes it
        // only if no new request arrived meanwhile; otherwise the result is dropped and the loop
        // runs again.
        while (updateRequested) {
            synchronized (mUpdateLock) {
                mUpdateInProgress = true;
                mUpdateQueued = false;
                mUpdateDeferred = false;
            }
            CyAppInfo appInfo = null;
            IProject proj = getCurrentProject();
            // Only projects with the Modus nature are queried; for others the pass publishes null.
            if (proj != null && CyProjectCoordinator.hasModusNature(proj)) {
                // Runs outside mUpdateLock, so other threads can keep queueing requests while the
                // runner works.
                CyRsltOrErr<CyAppInfo> appResult = CyMtbLaunchRunner.runMtbLaunch(proj);
                if (appResult.isOk()) {
                    appInfo = appResult.getValue();
                }
                else {
                    ICyLogger.getDefaultInstance().log(Level.ERROR, String.format(verbatim("MtbLaunchRunner Status: %1$s"), appResult.getError()));
                }
            }
            Set<CyChange> changes = EnumSet.noneOf(CyChange.class);
            Collection<Consumer<CyAppInfo>> callbacks = new ArrayList<>();
            synchronized (mUpdateLock) {
                if (!mUpdateQueued) {
                    updateRequested = false;
                    mUpdateInProgress = false;
                    // A published refresh resets the job counter to zero, reopening queueUIJob.
                    mUpdateQueueSize.set(0);
                    changes.add(CyChange.APPINFO_REFRESH_FINISHED);
                    // ACTIVE_APPINFO_CHANGED is added only when the new result differs from the
                    // cached one by equals.
                    if (!Objects.equals(mAppInfo, appInfo)) {
                        changes.add(CyChange.ACTIVE_APPINFO_CHANGED);
                    }
                    mAppInfo = appInfo;
                    callbacks.addAll(mRefreshFinishCallbacks);
                    mRefreshFinishCallbacks.clear();
                }
            }
            if (!changes.isEmpty()) {
                CyAppInfo info = appInfo;
                // changes is non-empty only on the publishing pass; waiting callbacks run on the
                // UI thread with the published info before update re-reads the selection and
                // notifies clients.
                queueUIJob(() -> {
                    for (Consumer<CyAppInfo> callback : callbacks) {
                        callback.accept(info);
                    }
                    update(changes);
                });
            }
            // Also called on dropped passes, where changes is empty.
            printIfDeviceChanged(oldAppInfo, changes);
        }
    }

    /* printIfDeviceChanged - This function notifies to user if anything changed
     *  in terms of BSP or MPN in same application.
     */
    private boolean printIfDeviceChanged(CyAppInfo oldAppInfo, Set<CyChange> changes) {
        boolean rv = false;
        boolean isBspChanged = false;
        boolean isMpnChanged = false;

        // Print old and new device info
        if ((oldAppInfo != null) && (mAppInfo != null) && !changes.contains(CyChange.DIFFERENT_PROJECT_SELECTED)) {
            String oldBspName = oldAppInfo.getActiveBspName();
            isBspChanged = !oldBspName.equals(mAppInfo.getActiveBspName());
            String oldMpnList[] = oldAppInfo.getMpnList();
            String newMpnList[] = mAppInfo.getMpnList();
            isMpnChanged = !Arrays.equals(oldMpnList, newMpnList);
            rv = isBspChanged || isMpnChanged;
            if (rv) {
                printDeviceChanged(oldAppInfo, isBspChanged, isMpnChanged);
            }
        }
        return rv;
    }

    private void printDeviceChanged(CyAppInfo oldAppInfo, boolean isBspChanged, boolean isMpnChanged) {
        // The caller passes at least one true flag, so reaching the last branch means only the MPN
        // list changed.
        String deviceType = (isBspChanged && isMpnChanged) ? verbatim("BSP and MPN were") : (isBspChanged) ? verbatim("BSP was") : verbatim("MPN was");

        CyConsole.getInstance();
        CyConsole.writeWarningLn(verbatim("%1$s was changed, re-generate launches to keep them up to date."), deviceType);

        if (isBspChanged) {
            CyConsole.writeWarningLn(verbatim("\tOld BSP: %1$s\n\tNew BSP: %2$s"), oldAppInfo.getActiveBspName(), mAppInfo.getActiveBspName());
        }
        if (isMpnChanged) {
            String oldMpnList[] = oldAppInfo.getMpnList();
            String newMpnList[] = mAppInfo.getMpnList();
            CyConsole.writeWarningLn(verbatim("\tOld MPN: %1$s\n\tNew MPN: %2$s"), Arrays.toString(oldMpnList), Arrays.toString(newMpnList));
        }
    }
    
    /**
     * mUpdateDeferred stays set until a refresh pass clears it, so every resource event until then
     * queues another refresh job, subject to the counter cap.
     */
    private void triggerDeferredUpdate() {
        synchronized (mUpdateLock) {
            if (mUpdateDeferred) {
                refreshCurrentProjectOnly();
            }
        }
    }

    public void whenRefreshFinishes(Consumer<CyAppInfo> callback) {
        CyAppInfo info;
        boolean isUpToDate;
        synchronized (mUpdateLock) {
            info = getAppInfo();
            // The caller is up to date only when no refresh is running and no build-file change is
            // pending.
            isUpToDate = !mUpdateInProgress && !mUpdateDeferred;
            if (!isUpToDate) {
                mRefreshFinishCallbacks.add(callback);
            }
            // Starts any pending deferred refresh so that a stored callback has a refresh to wait
            // for.
            triggerDeferredUpdate();
        }
        if (isUpToDate) {
            // Runs outside the lock, on the caller's thread, with the info read above.
            callback.accept(info);
        }
    }

    public void forceRefresh() {
        // Same path as a deferred refresh: it queues a job whose flags make fireChanges clear the
        // cached info and start a new refresh.
        refreshCurrentProjectOnly();
    }

    private void refreshCurrentProjectOnly() {
        // DIFFERENT_PROJECT_SELECTED is included so fireChanges takes the refresh path even when
        // the selected project has not changed.
        queueUIJob(EnumSet.of(CyChange.DIFFERENT_APP_SELECTED,
                              CyChange.DIFFERENT_PROJECT_SELECTED,
                              CyChange.ACTIVE_APPINFO_CHANGED));
    }
}
