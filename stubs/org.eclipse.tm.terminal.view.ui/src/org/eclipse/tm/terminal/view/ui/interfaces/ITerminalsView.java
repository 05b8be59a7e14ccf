// Stand-in for TM Terminal (not served here): the Terminals view type.
package org.eclipse.tm.terminal.view.ui.interfaces;

import org.eclipse.ui.IViewPart;

public interface ITerminalsView extends IViewPart {
}
