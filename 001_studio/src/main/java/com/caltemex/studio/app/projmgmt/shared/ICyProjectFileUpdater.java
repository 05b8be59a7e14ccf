package com.caltemex.studio.app.projmgmt.shared;

import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.ICySafeClosable;
import com.caltemex.shared.utils.ICyPathMapper;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.eclipse.core.resources.IProject;

/**
 *	<br>
 *	This interface handles the various changes to the projects and their file systems.
 */
public interface ICyProjectFileUpdater
{
	/**
	 * The Enum CyAddOrRemove.
	 */
	public enum CyAddOrRemove
	{
		
		/** The addfront. */
		ADDFRONT,
		
		/** The addback. */
		ADDBACK,
		
		/** The remove. */
		REMOVE
	}
	
	/**
	 * Gets the path mapper.
	 *
	 * @param proj the proj
	 * @param pathInfo the path info
	 * @param defines the defines
	 * @param envvars the envvars
	 * @return the path mapper
	 */
	public ICyPathMapper getPathMapper(IProject proj, Collection<CyPathSubstitutionInfo> pathInfo,
			Map<String, String> defines, Map<String, String> envvars);
	
	/**
	 * Gets the workspace root.
	 *
	 * @return the workspace root
	 */
	public Path getWorkspaceRoot();
	
	/**
	 * Begin update.
	 *
	 * @return the i cy safe closable
	 */
	public ICySafeClosable beginUpdate();
	
	/**
	 * Creates the project.
	 *
	 * @param name the name
	 * @param types the types
	 * @return the cy rslt or err
	 */
	public CyRsltOrErr<IProject> createProject(@NotNull String name, @NotNull Collection<CyProjectNature> types);
	
	/**
	 * Creates the project.
	 *
	 * @param name the name
	 * @param natures the natures
	 * @param path the path
	 * @param dummy if create a dummy project or not
	 * @return the cy rslt or err
	 */
	public CyRsltOrErr<IProject> createProject(String name, Collection<CyProjectNature> natures, Path path,
			boolean dummy);
	
	/**
	 * Copy project.
	 *
	 * @param srcName the src name
	 * @param toName the to name
	 * @return the cy rslt or err
	 */
	public CyRsltOrErr<IProject> copyProject(@NotNull String srcName, @NotNull String toName);
	
	/**
	 * Gets the project.
	 *
	 * @param name the name
	 * @return the project
	 */
	public CyRsltOrErr<IProject> getProject(@NotNull String name);
	
	/**
	 * Delete project.
	 *
	 * @param name the name
	 * @param alsoPhysical the also physical
	 * @return the cy err
	 */
	public CyErr deleteProject(@NotNull String name, boolean alsoPhysical);
	
	/**
	 * Request a refresh of the project passed.
	 * 
	 * @param proj project to have refresh called on it
	 */
	public void requestRefresh(@NotNull IProject proj);
	
	/**
	 * Gets the build output.
	 *
	 * @param project the project
	 * @return the build output
	 */
	public CyRsltOrErr<String> getBuildOutput(@NotNull IProject project);
}
