/*
 * Adds a toolbar push button that expands every node of a JFace tree viewer. createItem gives the
 * button a translated tooltip and an icon from the cache, makes a new instance of this class its
 * selection listener, and disposes the button along with the toolbar.
 */
package com.caltemex.studio.app.ui;

import com.caltemex.shared.CySharedResources;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class CyTreeViewerExpandAll extends SelectionAdapter {
	private final TreeViewer mTree;

	public CyTreeViewerExpandAll(TreeViewer tree) {
		mTree = tree;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Redraw stays off until both steps finish, so the tree repaints once. apply then sets the
		// expanded flag on every created item, depth first.
		mTree.getTree().setRedraw(false);
		mTree.expandAll();
		CyUiUtils.apply(mTree.getTree().getItems(), (item) -> item.setExpanded(true));
		mTree.getTree().setRedraw(true);
	}

	public static ToolItem createItem(CyResourcesCache cache, ToolBar parent, TreeViewer tree) {
		final ToolItem item = new ToolItem(parent, SWT.PUSH);
		item.setToolTipText(CySharedResources.translate("Expand all"));
		item.setImage(cache
			.createImage(CyUiUtils.class.getResource(CySharedResources.verbatim("resources/expandall_16.png"))));
		item.addSelectionListener(new CyTreeViewerExpandAll(tree));
		parent.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				item.dispose();
			}
		});
		return item;
	}
}
