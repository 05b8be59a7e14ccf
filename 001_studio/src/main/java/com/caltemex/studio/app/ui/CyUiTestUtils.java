/*
 * Attaches test-only data to a canvas under fixed keys: a map of figures keyed by string, a
 * selection figure and a selected id. Each is stored via setData, which replaces any earlier value
 * under the same key.
 */
package com.caltemex.studio.app.ui;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyUtilityCtorException;

import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.swt.widgets.Canvas;

public final class CyUiTestUtils {

	private CyUiTestUtils() throws CyUtilityCtorException {
		throw new CyUtilityCtorException();
	}

	public static void setTestFigureMap(Canvas canvas, Map<String, Figure> map) {
		canvas.setData(CySharedResources.verbatim("CANVAS_TEST_FIGURE_MAP"), map);
	}

	public static void setTestSelectionShape(Canvas canvas, Figure selectionShape) {
		canvas.setData(CySharedResources.verbatim("CANVAS_TEST_SELECTION_SHAPE"), selectionShape);
	}

	public static void setTestSelectedId(Canvas canvas, String selectedId) {
		canvas.setData(CySharedResources.verbatim("CANVAS_TEST_SELECTED_ID"), selectedId);
	}
}
