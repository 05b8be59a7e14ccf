/*
 * Builds the quick panel view as a form of link sections: Start, Project, Launches, Tools and BSP
 * Configurators, then one configurator section and one API documentation section per project named
 * in the active app info. The view registers with the shared workspace tracker, whose onChanges
 * calls rebuild the per-project sections on an app-info change and retitle the BSP section on
 * every call. Mouse entry into the form body and the page part listener's callback refresh
 * launches only, while activation of a workbench window requests fresh app info and launches and
 * applies both. Registrations made in createPartControl are undone in dispose.
 */
package com.caltemex.studio.app.views.quickpanel;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.projmgmt.CyAppInfo;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.views.CyHyperlinkView;
import com.caltemex.studio.app.views.CyLinkSection;
import com.caltemex.studio.configurators.CyConfiguratorInfo;
import com.caltemex.studio.configurators.CyDocInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CyQuickPanel extends CyHyperlinkView {

	@CyConst public static final String TOOLS_TITLE = CySharedResources.translate("Tools");
	@CyConst public static final String BSP_CONFIGURATORS_TITLE
		= CySharedResources.translate("BSP Configurators");
	@CyConst public static final String PROJECT_CONFIGURATORS_TITLE
		= CySharedResources.translate("%1$s Library Configurators");
	@CyConst public static final String PROJECT_DOCS_TITLE
		= CySharedResources.translate("%1$s API Documentation");

	/**
	 * Shared singleton tracker, taken once in the constructor; it supplies app info, the current
	 * project and change notifications.
	 */
	private final CyWorkspaceTracker mWorkspaceTracker;
	private CyPartAdapter mPartAdapter;
	private IWindowListener mWindowListener;
	private CyLinkSection mBspConfiguratorsSection;
	/**
	 * Sections created per project by addProjectSections; with mDocsSections, this list lets the
	 * next rebuild remove exactly those sections and leave the fixed ones in place.
	 */
	private final ArrayList<CyLinkSection> mProjConfiguratorSections = new ArrayList<CyLinkSection>();
	private final ArrayList<CyLinkSection> mDocsSections = new ArrayList<CyLinkSection>();

	public CyQuickPanel () {
		super();
		mWorkspaceTracker = CyWorkspaceTracker.getInstance();
	}

	@Override
	public void dispose() {
		// Leaves the tracker first so no further onChanges call reaches this view while its
		// widgets are torn down; the null checks cover a view disposed before createPartControl
		// registered its listeners.
		mWorkspaceTracker.removeClient(this);
		if (mPartAdapter != null) {
			getViewSite().getPage().removePartListener(mPartAdapter);
		}
		if (mWindowListener != null) {
			PlatformUI.getWorkbench().removeWindowListener(mWindowListener);
		}
		super.dispose();
	}

	@Override
	protected String getFormTitle() {
		return CyStringUtils.EMPTY;
	}

	@Override
	protected String getFormTitleImagePath() {
		return CySharedResources.verbatim("new_banner2.png");
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void createPartControl(Composite parent) {
		createForm(parent);
		// Sections are created before the view joins the tracker, because onChanges dereferences
		// mBspConfiguratorsSection, which only createLinkFactories sets.
		createLinkFactories(mWorkspaceTracker);
		mWorkspaceTracker.addClient(this);

		// refresh launches when the mouse enters the panel
		MouseTrackAdapter mouseAdapter = new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				launchChanged();
				ICyLogger.getDefaultInstance().log(ICyLogger.Level.DEBUG,
						CySharedResources.verbatim("Launches refreshed on Quick Panel mouse enter event."));
			}
		};
		getScrolledForm().getBody().addMouseTrackListener(mouseAdapter);
		getScrolledForm().getBody().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Detaches the mouse listener together with the form body it was added to.
				getScrolledForm().getBody().removeMouseTrackListener(mouseAdapter);
			}
		});
		// The part listener's callback refreshes only launches, without requesting new app info.
		mPartAdapter = new CyPartAdapter(this, () ->
		{
			launchChanged();
		});
		getViewSite().getPage().addPartListener(mPartAdapter);
		IWindowListener windowListener = new IWindowListener() {

			@Override
			public void windowOpened(IWorkbenchWindow window) {
				// Not implemented
			}

			@Override
			public void windowDeactivated(IWorkbenchWindow window) {
				// Not implemented
			}

			@Override
			public void windowClosed(IWorkbenchWindow window) {
				// Not implemented
			}

			@Override
			public void windowActivated(IWorkbenchWindow window) {
				// Window activation triggers the full refresh: app info and launches are both
				// requested again and the project sections are rebuilt.
				configuratorLaunchChanged();
				ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO,
						CySharedResources.verbatim("Launch refreshed on Window Activated event."));
			}
		};
		PlatformUI.getWorkbench().addWindowListener(windowListener);
		mWindowListener = windowListener;
	}

	private void createLinkFactories(CyWorkspaceTracker tracker) {

		CyLinkSection start = addSection(CySharedResources.translate("Start"));
		start.addLinkFactory(new CyLinkFactoryNewProject(start, tracker));
		start.addLinkFactory(new CyLinkFactoryImportProject(start, tracker));
		start.addLinkFactory(new CyLinkFactoryURL(start, tracker,
												  CySharedResources.translate("Search Online for Code Examples"),
												  CySharedResources.verbatim(
													  "https://repos.example/code-examples")));
		start.addLinkFactory(new CyLinkFactoryURL(start, tracker,
												  CySharedResources.translate("Search Online for Libraries and BSPs"),
												  CySharedResources.verbatim(
													  "https://repos.example/software")));
		start.addLinkFactory(new CyLinkFactoryURL(start, tracker, CySharedResources.translate("Training Material"),
												  CySharedResources.verbatim(
													  "https://repos.example/training")));
		start.addLinkFactory(new CyLinkFactoryRefreshQuickPanel(start, tracker));

		// Built directly rather than through addSection(String), since CyProjectSection sets its
		// own title from the current project; it is then added like the other sections.
		CyLinkSection project = new CyProjectSection(this, getScrolledForm().getBody(), getToolkit());
		addSection(project);

		project.addLinkFactory(new CyLinkFactoryBuild(project, tracker));
		project.addLinkFactory(new CyLinkFactoryProperties(project, tracker));

		CyLinkSection launches = addSection(CySharedResources.translate("Launches"));
		launches.addLinkFactory(new CyLinkFactoryLaunches(launches, tracker));

		CyLinkSection generalTools = addSection(TOOLS_TITLE);
		generalTools.addLinkFactory(new CyLinkFactoryHwConfig(generalTools, tracker, CyAppInfo.SCOPE_GLOBAL));

		mBspConfiguratorsSection = addSection(BSP_CONFIGURATORS_TITLE);
		mBspConfiguratorsSection.addLinkFactory(new CyLinkFactoryHwConfig(mBspConfiguratorsSection, tracker,
																		  CyAppInfo.SCOPE_BSP));
	}

	/**
	 * Replaces every per-project section: sections recorded by the previous call are removed and
	 * both lists cleared, then new ones are built from the active app info and refreshForm reloads
	 * the form. With no app info, the old sections are still removed and none are added.
	 */
	private void addProjectSections() {
		// Delete and reset sections
		for (CyLinkSection section : mProjConfiguratorSections) {
			removeSection(section);
		}
		mProjConfiguratorSections.clear();
		for (CyLinkSection section : mDocsSections) {
			removeSection(section);
		}
		mDocsSections.clear();
		// Recreate them
		CyWorkspaceTracker tracker = getWorkspaceTracker();
		CyAppInfo info = tracker.getAppInfo();
		// TreeSets drop duplicate project names and sort them, so each project gets one section in
		// sorted order; configurators from projects b, a, b give sections titled "a Library
		// Configurators" then "b Library Configurators".
		SortedSet<String> projectsWithConfigurators = new TreeSet<String>();
		SortedSet<String> projectsWithDocs = new TreeSet<String>();
		if (info != null) {
			// sort projects
			for (CyConfiguratorInfo config : info.getConfiguratorsByScope(CySharedResources.verbatim("project"))) {
				projectsWithConfigurators.add(config.getProjectName());
			}
			for (CyDocInfo doc : info.getAllDocumentation()) {
				projectsWithDocs.add(doc.getProjectName());
			}
		}
		for (String projName : projectsWithConfigurators) {
			CyLinkSection section = addSection(String.format(PROJECT_CONFIGURATORS_TITLE, projName));
			section.addLinkFactory(new CyLinkFactoryHwConfig(section, tracker,
															 CyLinkFactoryHwConfig.getProjectScope(projName)));
			mProjConfiguratorSections.add(section);
		}
		for (String projName : projectsWithDocs) {
			CyLinkSection section = addSection(String.format(PROJECT_DOCS_TITLE, projName));
			section.addLinkFactory(new CyLinkFactoryApiDocs(section, tracker, projName));
			mDocsSections.add(section);
		}
		// reload content
		refreshForm();
	}

	@Override
	public void onChanges(Set<CyWorkspaceTracker.CyChange> change) {
		// The base view handles the change first; project sections are rebuilt only when the set
		// holds ACTIVE_APPINFO_CHANGED.
		super.onChanges(change);
		if (change.contains(CyWorkspaceTracker.CyChange.ACTIVE_APPINFO_CHANGED)) {
			addProjectSections();
		}
		// Update BSP title
		CyAppInfo appInfo = mWorkspaceTracker.getAppInfo();
		// Recomputed on every call: with active BSP name X the title reads "BSP Configurators
		// (X)", and with no app info or an empty name it falls back to the plain title.
		String bspName = appInfo == null ?
				null :
				appInfo.getActiveBspName();
		String title;
		if (!CyStringUtils.isNullOrEmpty(bspName)) {
			title = String.format(CySharedResources.verbatim("%1$s (%2$s)"), BSP_CONFIGURATORS_TITLE, bspName);
		} else {
			title = BSP_CONFIGURATORS_TITLE;
		}
		mBspConfiguratorsSection.getSection().setText(title);
	}

	@Override
	public String getId() {
		return CySharedResources.verbatim("com.caltemex.studio.app.views.quickpanel.CyQuickPanel");
	}

	public CyWorkspaceTracker getWorkspaceTracker() {
		return mWorkspaceTracker;
	}

	/**
	 * Asks the tracker for an app-info update and a launches update, then passes both change flags
	 * to onChanges so the project sections are rebuilt and the base view sees the launch change.
	 */
	public void configuratorLaunchChanged() {
		Set<CyWorkspaceTracker.CyChange> change = EnumSet.noneOf(CyWorkspaceTracker.CyChange.class);
		CyWorkspaceTracker.getInstance().asyncUpdateAppInfo();
		change.add(CyWorkspaceTracker.CyChange.ACTIVE_APPINFO_CHANGED);
		CyWorkspaceTracker.getInstance().launchesChanged();
		change.add(CyWorkspaceTracker.CyChange.LAUNCH_CHANGED);
		onChanges(change);
	}

	/**
	 * Lighter refresh used by mouse entry and the part listener: only LAUNCH_CHANGED is sent, so
	 * the project sections are kept.
	 */
	private void launchChanged() {
		Set<CyWorkspaceTracker.CyChange> change = EnumSet.noneOf(CyWorkspaceTracker.CyChange.class);
		change.add(CyWorkspaceTracker.CyChange.LAUNCH_CHANGED);
		onChanges(change);
	}
}
