/*
 * Snapshots a tree viewer's expansion flags, top item and single selection as string ids built by
 * the supplied function, and reapplies them on close. Ids are stored rather than items, so the
 * saved state can be matched to items created after the snapshot.
 */
package com.caltemex.studio.app.ui;

import com.caltemex.shared.functional.ICyFunc1;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;

public class CyTreeViewerState implements Closeable {
	private final TreeViewer mViewer;
	private final ICyFunc1<Object,String> mCreateId;
	
	private final Map<String, Boolean> mExpandState;
	private final String mTopitem;
	private final String mSelecteditem;
	
	public CyTreeViewerState(TreeViewer viewer, ICyFunc1<Object,String> createId) {
		this.mViewer = viewer;
		mCreateId = createId;
		
		mExpandState = new ConcurrentHashMap<>();
	
		
		if(mViewer == null) {
			mTopitem = null;
			mSelecteditem = null;
		} else {
			// Records every created item depth first. When items share an id, the map keeps the
			// last flag seen.
			CyUiUtils.apply(mViewer.getTree().getItems(), (item) -> mExpandState.put(mCreateId.run(item.getData()), item.getExpanded()));

			TreeItem item = mViewer.getTree().getTopItem();
			if(item == null) {
				mTopitem = null;
			} else {
				mTopitem = mCreateId.run(item.getData());
			}
			
			// The selection is kept only when exactly one item is selected; no selection or
			// several selected items leave it null.
			if(mViewer.getTree().getSelection().length == 1) {
				item = mViewer.getTree().getSelection()[0];
				if(item == null) {
					mSelecteditem = null;
				} else {
					mSelecteditem = mCreateId.run(item.getData());
				}
			} else {
				mSelecteditem = null;
			}
		}
	}
	@Override
	public void close() {
		// Expanding everything first lets the walk reach items at every depth. Ids missing from
		// the snapshot default to expanded.
		mViewer.expandAll();
		
		CyUiUtils.apply(mViewer.getTree().getItems(), (item) -> item.setExpanded((boolean)mExpandState.getOrDefault(mCreateId.run(item.getData()), true)));
		
		if(mSelecteditem != null) {
			// The selection and the top item each go to the first item, in depth-first order,
			// whose id matches. Nothing changes if no item matches.
			TreeItem oldSelection = CyUiUtils.first(mViewer.getTree().getItems(), (item) -> mSelecteditem.equals(mCreateId.run(item.getData())));
			
			if(oldSelection != null) {
				mViewer.getTree().setSelection(oldSelection);
			}
		}
		
		if(mTopitem != null) {
			TreeItem oldTopItem = CyUiUtils.first(mViewer.getTree().getItems(), (item) -> mTopitem.equals(mCreateId.run(item.getData())));
			
			if(oldTopItem != null) {
				mViewer.getTree().setTopItem(oldTopItem);
			}
		}
	}
}
