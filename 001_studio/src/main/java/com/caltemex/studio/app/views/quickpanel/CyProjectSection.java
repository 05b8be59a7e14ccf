/*
 * Shows the current workspace project as this section's title and tooltip. When app info is
 * present, the project has a location, app info names a BSP for that location's folder, and the
 * project has the Modus nature, the BSP name is appended in parentheses. The title is set once at
 * construction and again whenever the tracker reports an app-info, app or project selection
 * change.
 */
package com.caltemex.studio.app.views.quickpanel;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.studio.app.projmgmt.CyAppInfo;
import com.caltemex.studio.app.projmgmt.CyProjectCoordinator;
import com.caltemex.studio.app.projmgmt.CyWorkspaceTracker;
import com.caltemex.studio.app.views.CyLinkSection;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CyProjectSection extends CyLinkSection {

	@CyConst public static final String PROJECT_PANEL_NAME = CySharedResources.translate("Project");
	private final CyQuickPanel mQuickPanel;

	public CyProjectSection(CyQuickPanel view, Composite parent, FormToolkit toolkit) {
		super(view, parent, toolkit, PROJECT_PANEL_NAME);
		// The panel is stored before updateTitle runs, because the title is read through the
		// panel's workspace tracker.
		mQuickPanel = view;
		updateTitle(true);
	}

	@Override
	public boolean onChanges(Set<CyWorkspaceTracker.CyChange> change) {
		boolean updated = change.contains(CyWorkspaceTracker.CyChange.ACTIVE_APPINFO_CHANGED) ||
				change.contains(CyWorkspaceTracker.CyChange.DIFFERENT_APP_SELECTED) ||
				change.contains(CyWorkspaceTracker.CyChange.DIFFERENT_PROJECT_SELECTED);
		if (updated) {
			updateTitle(change.contains(CyWorkspaceTracker.CyChange.ACTIVE_APPINFO_CHANGED));
		}
		// Reports a change when the base section's links changed or the title was rewritten.
		if (!super.onChanges(change) && !updated) {
			return false;
		}
		return true;
	}

	private void updateTitle(boolean hasAppInfo) {

		CyAppInfo info = mQuickPanel.getWorkspaceTracker().getAppInfo();

		IProject proj = mQuickPanel.getWorkspaceTracker().getCurrentProject();
		String prjStr;
		if (proj == null) {
			prjStr = PROJECT_PANEL_NAME;
		} else {
			prjStr = proj.getName();
			if (info != null) {
				IPath rawLocation = proj.getLocation();
				if (rawLocation != null) {
					String prjFolder = rawLocation.lastSegment();
					// The BSP is looked up by the last segment of the project's location, its
					// folder name, not by the project name.
					String targetName = info.getActiveBspName(prjFolder);
					if (!CyStringUtils.isNullOrEmpty(targetName) && CyProjectCoordinator.hasModusNature(proj)) {
						prjStr = String.format(CySharedResources.verbatim("%1$s (%2$s)"), prjStr, targetName);
					}
				}
			}
		}

		getSection().setText(prjStr);
		getSection().setToolTipText(prjStr);
	}

}
