package com.caltemex.studio.app.projmgmt.eclipse;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyProfMonitor;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.ICyLogger;
import com.caltemex.shared.ICySafeClosable;
import com.caltemex.shared.functional.ICyAction;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The Class CyEclipseResourcesMgr.
 */
public class CyEclipseResourcesMgr implements ICySafeClosable
{
	/** The Constant PROF_ECLIPSE_START_LOCK. */
	@CyConst
	private static final String PROF_ECLIPSE_START_LOCK = CySharedResources.verbatim(
		"EclipseStartLock");
	
	/** The Constant PROF_ECLIPSE_CLOSE_LOCK. */
	@CyConst
	private static final String PROF_ECLIPSE_CLOSE_LOCK = CySharedResources.verbatim(
		"EclipseCloseLock");
	
	/** The m auto building state. */
	private Boolean mAutoBuildingState;
	
	/** The m counter. */
	private int mCounter = 0;
	
	/** The m update done. */
	private final ICyAction mUpdateDone;
	
	/**
	 * Instantiates a new cy eclipse resources mgr.
	 *
	 * @param handler the handler
	 */
	public CyEclipseResourcesMgr(ICyAction handler)
	{
		mUpdateDone = handler;
	}
	
	/**
	 * Start.
	 */
	public void start()
	{
		CyProfMonitor.startTimer(PROF_ECLIPSE_START_LOCK);
		mCounter++;
		
		if (1 == mCounter)
		{
			lockWorkspace();
			CyRsltOrErr<Boolean> autoBuildRslt = setWorkspaceAutoBuild(false);
			if (autoBuildRslt.isOk())
			{
				mAutoBuildingState = autoBuildRslt.getValue();
			}
			else
			{
				// the setting is unchanged: close() restores what it is now
				mAutoBuildingState = ResourcesPlugin.getWorkspace().isAutoBuilding();
				CyErr err = autoBuildRslt.getError();
				if (err.isNotOk())
				{
					ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, err.getMessage());
				}
			}
		}
		CyProfMonitor.pauseTimer(PROF_ECLIPSE_START_LOCK);
	}

	/* (non-Javadoc)
	 * @see com.caltemex.shared.ICySafeClosable#close()
	 */
	@Override
	public void close()
	{
		CyProfMonitor.startTimer(PROF_ECLIPSE_CLOSE_LOCK);
		mCounter--;
		if (mCounter == 0)
		{
			//refresh before returning auto build
			mUpdateDone.run(); 
			
			CyRsltOrErr<Boolean> autoBuildRslt = setWorkspaceAutoBuild(mAutoBuildingState);
			if (autoBuildRslt.isNotOk())
			{
				CyErr err = autoBuildRslt.getError();
				if (err.isNotOk())
				{
					ICyLogger.getDefaultInstance().log(ICyLogger.Level.ERROR, err.getMessage());
				}
			}
			unlockWorkspace();
		}
		CyProfMonitor.pauseTimer(PROF_ECLIPSE_CLOSE_LOCK);
	}
	
	/**
	 * Suspend workspace lock.
	 *
	 * @return the i cy safe closable
	 */
	ICySafeClosable suspendWorkspaceLock()
	{
		unlockWorkspace();
		return this::lockWorkspace;
	}
	
	/**
	 * Lock workspace.
	 */
	private void lockWorkspace()
	{
		Job.getJobManager().beginRule(ResourcesPlugin.getWorkspace().getRoot(), null);
	}
	
	/**
	 * Unlock workspace.
	 */
	private void unlockWorkspace()
	{
		Job.getJobManager().endRule(ResourcesPlugin.getWorkspace().getRoot());
	}
	
	/**
	 * Sets the workspace auto build.
	 *
	 * @param flag the flag
	 * @return the cy rslt or err
	 */
	private CyRsltOrErr<Boolean> setWorkspaceAutoBuild(boolean flag)
	{
		CyRsltOrErr<Boolean> result;
		
		try
		{
			final IWorkspace workspace = ResourcesPlugin.getWorkspace();
			final IWorkspaceDescription description = workspace.getDescription();
			
			final boolean isAuto = description.isAutoBuilding();
			description.setAutoBuilding(flag);
			workspace.setDescription(description);
			
			result = new CyRsltOrErr<Boolean>(isAuto);
		}
		catch (CoreException e)
		{
			result = new CyRsltOrErr<Boolean>(new CyErr(e.getLocalizedMessage()));
		}
		
		return result;
	}
}
