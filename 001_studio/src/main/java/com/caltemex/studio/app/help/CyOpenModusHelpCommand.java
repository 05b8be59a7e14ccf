/*
 * Opens the studio plug-in's HTML welcome page in the Eclipse workbench help system whenever this
 * command handler runs.
 */
package com.caltemex.studio.app.help;

import com.caltemex.shared.CySharedResources;
import com.caltemex.studio.app.CyStudioEclipseIds;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class CyOpenModusHelpCommand extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		IWorkbenchHelpSystem help = PlatformUI.getWorkbench().getHelpSystem();
		// The first format argument fills %1$s, so the help path becomes "/<studio plug-in
		// id>/html/welcome.html", rooted at the plug-in's own documentation.
		String helpRef = String.format(CySharedResources.verbatim("/%1$s/html/welcome.html"), CyStudioEclipseIds.CYSTUDIO_PLUGIN_ID);
		help.displayHelpResource(helpRef);
		// The command produces no result value.
		return null;
	}
}
