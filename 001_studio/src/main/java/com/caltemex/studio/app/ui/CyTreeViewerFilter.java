/*
 * Filters a tree viewer by text typed into a bordered box that has a clear button. create builds
 * the box. Until registerViewer is called, the modify listener only stores the text. Once a viewer
 * is set, each change refreshes that viewer, which reruns select on its elements, and then expands
 * it fully so the remaining matches are visible. The instance must also be added to the viewer's
 * filters before select has any effect.
 */
package com.caltemex.studio.app.ui;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStringUtils;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;

public final class CyTreeViewerFilter extends ViewerFilter {
	/**
	 * Current filter text; null or empty means every element passes.
	 */
	private String mText;
	private Composite mFilterComposite;
	private TreeViewer mViewer;
	
	private CyTreeViewerFilter() { }
	
	public Control getControl() {
		return mFilterComposite;
	}
	
	public void registerViewer(TreeViewer viewer) {
		mViewer = viewer;
	}
	
	public static CyTreeViewerFilter create(CyResourcesCache cache, Composite parent) {
		final CyTreeViewerFilter result = new CyTreeViewerFilter();
		
		final Color backColor = parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		result.mFilterComposite = new Composite(parent, SWT.BORDER);
		result.mFilterComposite.setBackground(backColor);
		// The layout has two columns: the text box takes the spare width and the clear label keeps
		// its natural size. Zero margins keep the box flush with the border.
		GridLayout filterLayout = new GridLayout(2, false);
		filterLayout.marginHeight = 0;
		filterLayout.marginWidth = 0;
		
		result.mFilterComposite.setLayout(filterLayout);
		final Text filterBox = new Text(result.mFilterComposite, SWT.SINGLE);
	    filterBox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	    filterBox.setMessage(CySharedResources.translate("Enter filter text..."));
	    filterBox.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				result.mText = filterBox.getText();
				if(result.mViewer != null) {
					result.mViewer.getTree().setRedraw(false);
					result.mViewer.refresh();
					result.mViewer.expandAll();
					result.mViewer.getTree().setRedraw(true);					
				}
			}
	    	
	    });
	    
	    final Label clearButton = new Label(result.mFilterComposite, SWT.NONE);
	    clearButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
	    clearButton.setImage(cache.createSharedImage(ISharedImages.IMG_ETOOL_CLEAR, CyResourcesCache.IMAGE_SIZE, CyResourcesCache.IMAGE_SIZE));
	    clearButton.setBackground(backColor);
	    clearButton.setToolTipText(CySharedResources.translate("Clear filter text."));
	    clearButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Clearing sets the text to empty and fires a Modify event, so the listener stores
				// the empty text and refreshes the viewer with every element shown.
				clearButton.forceFocus();
				filterBox.setText(CyStringUtils.EMPTY);
				Event ev = new Event();
				filterBox.notifyListeners(SWT.Modify, ev);
			}
		});
	    return result;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		boolean result;
		if (CyStringUtils.isNullOrEmpty(mText)) {
			result = true;
		} else {
			// An element with children passes only if some descendant leaf matches. A parent whose
			// own label matches but whose leaves do not is hidden: for example, filter "ab" hides
			// parent "Abc" when its leaves are "x" and "y". The loop stops at the first accepted
			// child.
			Object[] children = ((ITreeContentProvider)((TreeViewer)viewer).getContentProvider()).getChildren(element);
			if(children == null || children.length == 0) {
				result = isMatch(viewer, element);
			} else {
				result = false;
				for(int i = 0; !result && i < children.length; i++) {
					result |= select(viewer, element, children[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Checks each column's label in turn through that column's label provider. It skips null
	 * labels and stops at the first case-insensitive substring hit.
	 */
	private boolean isMatch(Viewer viewer, Object element) {
		boolean result = false;
		for(int i = 0; !result && i < ((TreeViewer)viewer).getTree().getColumnCount(); i++) {
			ILabelProvider labelProvider = (ILabelProvider) ((TreeViewer)viewer).getLabelProvider(i);
			String labelText = labelProvider.getText(element);
			if(labelText != null) {
				result |= CyStringUtils.containsIgnoreCase(labelText, mText);
			}
		}
		return result;
	}
}
