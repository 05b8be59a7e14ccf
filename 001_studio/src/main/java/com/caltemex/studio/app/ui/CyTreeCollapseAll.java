/*
 * Supplies a tree's "collapse all" action, both as a selection listener and as a factory for a
 * push button on a toolbar that runs it. The listener collapses the tree's items with painting
 * suspended, and the factory takes the button icon from the shared resource cache.
 */
package com.caltemex.studio.app.ui;

import com.caltemex.shared.CySharedResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;

/**
 * Selection listener that collapses all items of a tree.
 *
 */
public class CyTreeCollapseAll extends SelectionAdapter {

    private final Tree mTree;

    public CyTreeCollapseAll(Tree tree) {
        mTree = tree;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Painting is suspended so the tree repaints once after all items change, not after each
        // one.
        mTree.setRedraw(false);
        CyUiUtils.apply(mTree.getItems(), item -> item.setExpanded(false));
        mTree.setRedraw(true);
    }

    /**
     * The icon belongs to the cache, so disposing the tool item does not release it.
     */
    public static ToolItem createItem(CyResourcesCache cache, ToolBar parent, Tree tree) {
        final ToolItem item = new ToolItem(parent, SWT.PUSH);
        item.setToolTipText(CySharedResources.translate("Collapse all"));
        item.setImage(cache.createImage(
                CyUiUtils.class.getResource(CySharedResources.verbatim("resources/collapseall_16.png"))));
        item.addSelectionListener(new CyTreeCollapseAll(tree));
        // Ties the item's lifetime to the toolbar, disposing it when the toolbar is disposed.
        parent.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                item.dispose();
            }
        });
        return item;
    }
}
