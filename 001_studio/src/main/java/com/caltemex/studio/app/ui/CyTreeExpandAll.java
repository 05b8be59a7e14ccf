/*
 * Supplies a tree's "expand all" action, both as a selection listener and as a factory for a
 * toolbar push button that runs it. It mirrors the collapse action, but expands the tree's items
 * instead.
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

public class CyTreeExpandAll extends SelectionAdapter {

    private final Tree mTree;

    public CyTreeExpandAll(Tree tree) {
        mTree = tree;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Painting is suspended so the tree repaints once after all items expand, not after each
        // one.
        mTree.setRedraw(false);
        CyUiUtils.apply(mTree.getItems(), item -> item.setExpanded(true));
        mTree.setRedraw(true);
    }

    /**
     * The icon comes from the cache, which owns it, so the tool item's disposal leaves it intact.
     */
    public static ToolItem createItem(CyResourcesCache cache, ToolBar parent, Tree tree) {
        final ToolItem item = new ToolItem(parent, SWT.PUSH);
        item.setToolTipText(CySharedResources.translate("Expand all"));
        item.setImage(cache.createImage(
                CyUiUtils.class.getResource(CySharedResources.verbatim("resources/expandall_16.png"))));
        item.addSelectionListener(new CyTreeExpandAll(tree));
        // Ties the item's lifetime to the toolbar, disposing it when the toolbar is disposed.
        parent.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                item.dispose();
            }
        });
        return item;
    }
}
