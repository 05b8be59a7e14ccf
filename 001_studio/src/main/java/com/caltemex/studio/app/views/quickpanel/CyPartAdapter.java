package com.caltemex.studio.app.views.quickpanel;

import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * Part listener that calls back when the Quick Panel is activated or becomes visible.
 */
public class CyPartAdapter implements IPartListener2 {

	private final CyQuickPanel mQuickPanel;
	private final Runnable mCallback;

	/**
	 * @param quickPanel the Quick Panel to watch
	 * @param callback called when the Quick Panel is activated or becomes visible
	 */
	public CyPartAdapter(CyQuickPanel quickPanel, Runnable callback) {
		mQuickPanel = quickPanel;
		mCallback = callback;
	}

	@Override
	public void partActivated(IWorkbenchPartReference partRef) {
		callIfQuickPanel(partRef);
	}

	@Override
	public void partVisible(IWorkbenchPartReference partRef) {
		callIfQuickPanel(partRef);
	}

	private void callIfQuickPanel(IWorkbenchPartReference partRef) {
		if (partRef.getPart(false) == mQuickPanel) {
			mCallback.run();
		}
	}
}
