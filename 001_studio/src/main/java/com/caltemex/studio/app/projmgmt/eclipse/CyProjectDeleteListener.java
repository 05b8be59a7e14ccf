package com.caltemex.studio.app.projmgmt.eclipse;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.eclipse.core.internal.refresh.RefreshManager;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 *	This class stops the refresh manager while projects are being deleted and restarts it
 *		once the deletions are done.
 */
public final class CyProjectDeleteListener implements IResourceChangeListener
{
	/** The Constant LISTENER. */
	@CyConst
	private static final CyProjectDeleteListener LISTENER = new CyProjectDeleteListener();
	
	/** The m projects. */
	private final Set<IProject> mProjects = new HashSet<IProject>();
	
	/** The m logging. */
	private final boolean mLogging;
	
	/**
	 * Instantiates a new cy project delete listener.
	 */
	private CyProjectDeleteListener()
	{
		//set this to false on release
		mLogging  = false;
	}
	
	/** Start-up the listener. */
	public static void startup()
	{
		LISTENER.mProjects.clear();
		ResourcesPlugin.getWorkspace().addResourceChangeListener(LISTENER,
				IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_DELETE);
	}
	
	/** Shut-down the listener. */
	public static void shutdown()
	{
		LISTENER.mProjects.clear();
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(LISTENER);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse.core.resources.IResourceChangeEvent)
	 */
	@Override
	public void resourceChanged(IResourceChangeEvent event)
	{
		final int type = event.getType();
		final IResource res = event.getResource();
		final boolean isProjectEvent = res instanceof IProject;
		final boolean isWorkspaceEvent = null == res; //handled by assuming if means workspace, a bit of
													  //	a kludge
		
		if(isProjectEvent && (IResourceChangeEvent.PRE_DELETE == type))
		{
			handlePreDelete((IProject)res);
		}
		else if (isWorkspaceEvent && (IResourceChangeEvent.POST_CHANGE == type))
		{
			handlePostDelete(event);
		}
	}
	
	/**
	 * Handle pre delete.
	 *
	 * @param proj the proj
	 */
	private void handlePreDelete(IProject proj)
	{
		// controls whether or not the refresh manager gets shutdown, it will handle
		//	re-starting the job
		if (mProjects.isEmpty())
		{
			//when starting to monitor projects, disable the refresh manager so it can't create
			//	anything that will cause the delete to fail
			final RefreshManager rm = ((Workspace)ResourcesPlugin.getWorkspace())
											.getRefreshManager();
			rm.shutdown(null);
			
			if (mLogging)
			{
				ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, CySharedResources.verbatim("PRE: proj=") + proj.getName());
			}
		}
		
		mProjects.add(proj);
		
		if (mLogging)
		{
			ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, CySharedResources.verbatim("PRE: COUNT=") + mProjects.size());
		}
	}
	
	/**
	 * Handle post delete.
	 *
	 * @param event the event
	 */
	private void handlePostDelete(final IResourceChangeEvent event)
	{
		final Set<IProject> changed = new HashSet<IProject>();
		
		//visitor that collects the projects removed in this change
		final IResourceDeltaVisitor visitor = new IResourceDeltaVisitor()
		{
			@Override
			public boolean visit(IResourceDelta delta)
			{
				if (IResourceDelta.REMOVED == delta.getKind() &&
					delta.getResource().getType() == IResource.PROJECT)
				{
					changed.add((IProject)delta.getResource());
				}
				
				return true;
			}
		};
		
		try
		{
			//walk the delta to find the projects that were removed
			event.getDelta().accept(visitor);
		}
		catch (CoreException e)
		{
			final String msg = String.format(
				CySharedResources.verbatim("Exception while visiting project delete event : %1$s"), e.getLocalizedMessage());
			ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, msg);
		}
		
		processChanges(changed);
	}
	
	/**
	 * Process the changes from a recent project deletion, once all monitored projects have
	 * 	been removed, restart the refresh manager.
	 *
	 * @param changed the changed
	 */
	private void processChanges(@NotNull Set<IProject> changed)
	{
		boolean removedOne = false;
		for(IProject proj: changed)
		{
			removedOne = mProjects.remove(proj) || removedOne;
			if (mLogging)
			{
				ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, CySharedResources.verbatim("POST: proj=") +
						proj.getName());
			}
		}
		
		if (mProjects.isEmpty() && removedOne)
		{
			if (mLogging)
			{
				ICyLogger.getDefaultInstance().log(ICyLogger.Level.INFO, CySharedResources.verbatim("POST: CLEARING"));
			}
			
			//reinitialize the refresh manager
			final RefreshManager rm = ((Workspace)ResourcesPlugin.getWorkspace())
											.getRefreshManager();
			rm.startup(null);
		}
	}
}
