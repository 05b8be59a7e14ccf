package com.caltemex.studio.app.projmgmt.shared;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CySharedResources;

/**
 * <br>
 * The Class CyPathSubstitutionInfo.
 */
@CyImmutable
public class CyPathSubstitutionInfo
{
	
	/**
	 * Structural representation of the potential nested paths in a AUTOGEN configurator template.
	 */
	public enum Category
	{
		
		/** Path to SDK */
		SDK,
		
		/** Path to SDK and \libs directory */
		LIB_DIR,
		
		/** Directory within project to hold working files, such as Makefile */
		WORKING_DIR,
		
		/** Working directory within project */
		PROJECT_DIR,
		
		/** Path to generated file within in project space */
		PROJECT_GENERATE_DIR,
		
		/** Path to directory within project, for use mainly during the AutoGen run, the final copyTo will be full the file name not just the directory */
		PROJECT_OUT_DIR,
		
		/** The name of a file within the project, for use mainly during the AutoGen run, the final copyTo will be full the directory name not just the file */
		PROJECT_OUT_FILE_NAME,
		
		/** Path to the workspace directory */
		WORKSPACE_DIR,
		
		/** Nested tag specifying a path to put resulting files from AutoGen run */
		COPY_TO
	}
	
	/** The Type. */
	@CyConst
	public final Category Type;
	
	/** The Project. */
	@CyConst
	public final String Project;
	
	/** The Path. */
	@CyConst
	public final String Path;
	
	/**
	 * Instantiates a new cy path substitution info.
	 *
	 * @param type the type
	 * @param project the project
	 * @param path the path
	 */
	public CyPathSubstitutionInfo(Category type, String project, String path)
	{
		Type = type;
		Project = project;
		Path = path;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return String.format(CySharedResources.verbatim("%1$s, %2$s, %3$s"), Type, Project, Path);
	}
}
