/*
 * Static helpers for SWT controls and trees. They tag controls with test ids and find them again,
 * and they search control and tree-item hierarchies recursively. They also build FormData, dispose
 * widgets while tolerating null, build a word-wrapping tooltip and read a viewer's first selected
 * element. The tree walks apply and first are shared by the collapse, expand and state classes.
 */
package com.caltemex.studio.app.ui;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.functional.ICyAction1;
import com.caltemex.shared.functional.ICyFunc1;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.shared.utils.CyUtilityCtorException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

@SuppressWarnings("javadoc")
public final class CyUiUtils {
	
	@CyConst
	public static final RGB CYPRESS_DARK_BLUE = new RGB(0x00, 0x56, 0x96); /* Dark Blue */
	@CyConst
	final static String CONTROL_ID_KEY = CySharedResources.verbatim("com.caltemex.studio.testid");
	
	/* Number of characters after which a tooltip line is wrapped. */
	@CyConst
	private final static int MAX_CHARS_PER_LINE = 80;
	private CyUiUtils() throws CyUtilityCtorException {
		throw new CyUtilityCtorException();
	}
	
	public static void setTestId(Control control, String id) {
		control.setData(CONTROL_ID_KEY, id);
	}

	/**
	 * Returns the first control in pre-order whose test id equals id, or null if none does. id
	 * must not be null. A match of another type fails with ClassCastException where the result is
	 * assigned.
	 */
	public static <T extends Control> T getTestIdControl(Control parent, String id) {
		return (T) firstOrDefault(parent, (c) -> id.equals(c.getData(CONTROL_ID_KEY)), null);
	}

	/**
	 * Collects matches in pre-order: each control comes before its descendants, and each
	 * Composite's children follow getChildren order.
	 */
	public static <T extends Control> List<T> where(Control parent, ICyFunc1<Control, Boolean> predicate)
			throws ClassCastException {
		final List<T> result = new ArrayList<T>();
		if (predicate.run(parent)) {
			result.add((T) parent);
		}
		if (parent instanceof Composite) {
			for (Control child : ((Composite) parent).getChildren()) {
				result.addAll(where(child, predicate));
			}
		}

		return result;
	}

	/**
	 * Only the top-level call can return defaultValue. Children are searched with null so that a
	 * miss can be detected, and the first matching subtree ends the loop.
	 */
	public static <T> T firstOrDefault(Control parent, ICyFunc1<Control, Boolean> predicate, T defaultValue)
			throws ClassCastException {
		T result = defaultValue;

		boolean conditionSatisfied = predicate.run(parent);
		if (conditionSatisfied) {
			result = (T) parent;
		} else {
			if (parent instanceof Composite) {
				for (Control child : ((Composite) parent).getChildren()) {
					T childMatch = firstOrDefault(child, predicate, null);
					conditionSatisfied = (childMatch != null);
					if (conditionSatisfied) {
						result = childMatch;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Visits each item before its children, depth first, reaching only items the tree has already
	 * created.
	 */
	public static void apply(TreeItem[] items, ICyAction1<TreeItem> action) {
		for(TreeItem item : items) {
			action.run(item);
			apply(item.getItems(), action);
		}
	}
	
	public static TreeItem first(TreeItem[] items, ICyFunc1<TreeItem, Boolean> predicate) {
		TreeItem result = null;
		
		// The loop stops once a match is found, either at this level or inside an earlier item's
		// subtree. The method returns null when nothing matches.
		for(int i = 0; result == null && i < items.length; i++) {
			TreeItem item = items[i];
			if(predicate.run(item)) {
				result = item;
			} else {
				result = first(item.getItems(), predicate);
			}
		}
		
		return result;
	}
	
	public static FormData createFormData(FormAttachment top, FormAttachment bottom, FormAttachment left, FormAttachment right) {
		final FormData formData = new FormData();
		formData.top = top;
		formData.bottom = bottom;
		formData.left = left;
		formData.right = right;
		return formData;
	}

	/**
	 * Null and already disposed widgets are ignored.
	 */
	public static void dispose(Widget control) {
		if (control != null && !control.isDisposed()) {
			control.dispose();
		}
	}

	/**
	 * Hooks in a custom tooltip for the given control, wrapping the text into
	 * lines of about MAX_CHARS_PER_LINE characters.
	 */
	public static DefaultToolTip hookupCustomTooltip(Control control, String text) {
		final int shiftRight = 3;
		final int shiftDown = 20;

		DefaultToolTip toolTip = new DefaultToolTip(control);
		// Keeps the tip within monitor and display bounds and shifts it 3 pixels right and 20
		// down.
		toolTip.setRespectMonitorBounds(true);
		toolTip.setRespectDisplayBounds(true);
		toolTip.setHideDelay(0);
		toolTip.setShift(new Point(shiftRight, shiftDown));

		// The running count adds each word's length plus the separator's length. Once it reaches
		// 80, a newline replaces the separator and the count restarts. For example, with a
		// one-character separator each nine-letter word adds ten, so eight words fit per line. A
		// word longer than the limit is never split, and trim drops trailing whitespace.
		final String[] words = text.split(CyStringUtils.SPACE);
		int charCnt = 0;
		final StringBuilder userFriendlyTextBuilder = new StringBuilder();
		for (final String word : words) {
			userFriendlyTextBuilder.append(word);
			charCnt += word.length() + CyStringUtils.SPACE.length();
			if (charCnt >= MAX_CHARS_PER_LINE) {
				userFriendlyTextBuilder.append(CyEnvironment.NEW_LINE);
				charCnt = 0;
			} else {
				userFriendlyTextBuilder.append(CyStringUtils.SPACE);
			}
		}
		toolTip.setText(userFriendlyTextBuilder.toString().trim());
		return toolTip;
	}

	/**
	 * Gets the first selected element from a structured viewer.
	 */
	public static Object getSelectedElement(StructuredViewer viewer) {

		final Object result;
		ISelection selection = viewer.getSelection();

		// An empty selection gives null. Otherwise the cast relies on the structured viewer
		// returning a structured selection, and only the first element is returned when several
		// are selected.
		if (selection.isEmpty()) {
			result = null;
		} else {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			result = structuredSelection.getFirstElement();
		}

		return result;
	}

}
