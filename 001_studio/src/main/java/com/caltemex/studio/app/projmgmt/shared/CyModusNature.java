package com.caltemex.studio.app.projmgmt.shared;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The ModusToolbox project nature: marks the projects of ModusToolbox applications.
 * It adds no builder; the projects build through their CDT configuration.
 */
public class CyModusNature implements IProjectNature
{
	/** The nature id (declared in plugin.xml as {@code modusnature}). */
	@CyConst
	public static final String NATURE_ID = CySharedResources.verbatim("com.caltemex.studio.app.modusnature");

	/** The project this nature belongs to. */
	private IProject mProject;

	@Override
	public void configure()
	{
		// Nothing to set up.
	}

	@Override
	public void deconfigure()
	{
		// Nothing to remove.
	}

	@Override
	public IProject getProject()
	{
		return mProject;
	}

	@Override
	public void setProject(IProject project)
	{
		mProject = project;
	}
}
