package com.caltemex.studio.app.projmgmt.eclipse;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStreamUtils;
import com.caltemex.shared.utils.CyStringUtils;
import com.caltemex.shared.utils.CyUtilityCtorException;
import com.caltemex.shared.utils.ICyPathMapper;
import com.caltemex.studio.app.CyEclipseUtils;
import com.caltemex.studio.app.CyStudioAppOptions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Stack;

import javax.validation.constraints.NotNull;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.WriteAccessException;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Utility helper methods.
 */
public final class CyEclipseProjectUtils
{
      @CyConst final static IProgressMonitor NULL_PROGRESS_MONITOR = new NullProgressMonitor();

    private CyEclipseProjectUtils()
    {
        throw new CyUtilityCtorException();
    }

    /**
     * Uses the build state of the given project to derive its build artifact name.
     *
     * @param project The project of interest
     * @return The build artifact name or {@code null} if no build information is available
     */
    public static String getBuildArtifactName( final IProject project )
    {
        String artifactFullName;

        final IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo( project );
        if ( buildInfo == null )
        {
            artifactFullName = null;
        }
        else
        {
            final String ext = buildInfo.getBuildArtifactExtension();
            artifactFullName = CyStringUtils.isNullOrEmpty(ext) ? project.getName()
                             : CySharedResources.verbatim("a").equals(ext) ? String.format( CySharedResources.verbatim( "lib%1$s.%2$s" ), project.getName(), ext ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                             : String.format( CySharedResources.verbatim( "%1$s.%2$s" ), project.getName(), ext );             //$NON-NLS-1$ //$NON-NLS-2$
        }

        return artifactFullName;
    }

    /**
     * Configure (enhanced) CDT project for building.
     * @param project The project to configure
     * @param projectTypeId The id of the project type
     * @param projectToolchainId The id of the tool chain
     * @param dummy If configure a dummy project or not
     */
	public static CyErr configureCDTProject(final @NotNull IProject project,
		final @NotNull String projectTypeId, final @NotNull String projectToolchainId,
		boolean dummy)
	{
        CyErr err = CyErr.OK;
	    try
	    {
	        ManagedBuildManager.createBuildInfo( project );

	        final CoreModel coreModel = CoreModel.getDefault();

	        // create Managed Build information in Eclipse structure
	        final ICProjectDescription iCProjectDescription = coreModel.createProjectDescription( project, false );

	        // Get the 'project type' and 'tool chain' we need to apply ALL configurations to.
	        final IProjectType projType = ManagedBuildManager.getExtensionProjectType( projectTypeId );
	        final IToolChain toolChain = ManagedBuildManager.getExtensionToolChain( projectToolchainId );

	        if ( ( projType == null ) || ( toolChain == null ) )
	        {
	            err = new CyErr( CySharedResources.translate( "Project type/toolchain were not set when trying to configure project" ) ); //$NON-NLS-1$
	        }
	        else
	        {
	            final IManagedProject mgdProj = ManagedBuildManager.createManagedProject( project, projType );

	            final IConfiguration[] configurations  = ManagedBuildManager.getExtensionConfigurations( toolChain, projType );
	            for ( final IConfiguration templateCfg : configurations )
	            {
	                final String id = ManagedBuildManager.calculateChildId( templateCfg.getId(), null );
	                final IConfiguration newConfig = mgdProj.createConfiguration( templateCfg, id );
	                newConfig.setArtifactName( CySharedResources.verbatim("${ProjName}") ); //$NON-NLS-1$

	                iCProjectDescription.createConfiguration( ManagedBuildManager.CFG_DATA_PROVIDER_ID, newConfig.getConfigurationData() );

	                setBuildCommand(newConfig, dummy);
	            }

	            if ( !dummy )
	            {
	                err = createMakefileInit( project );
	            }

	            if ( err.isOk() )
	            {
	                // Saving the project description "stamps" the project as a CDT project.
	                coreModel.setProjectDescription( project, iCProjectDescription );
	            }
	            else
	            {
	                err = new CyErr( CySharedResources.translate( "Could not configure project %1$s" ), project.getName() ); //$NON-NLS-1$
	            }
	        }

	        // Create and save the initial build info to the project.
	        ManagedBuildManager.saveBuildInfo( project, true );
	    }
	    catch ( CoreException | WriteAccessException | BuildException | IOException e )
	    {
	        err = new CyErr( e, e.getLocalizedMessage() );
	    }
	    return err;
	}

	/**
	 * @param newConfig The configuration in which to set the build command.
	 * @param dummy If create a dummy project or not.
	 * @throws CoreException
	 */
	private static void setBuildCommand(final IConfiguration newConfig, final boolean dummy) throws CoreException {
		final IBuilder extBldr = newConfig.getEditableBuilder();

		// Calculated by the Eclipse path-substitution utility. Does NOT assume any
		// currently set environment variables.

		if (dummy)
		{
			extBldr.setParallelBuildOn(false);
	        extBldr.setCommand( CySharedResources.verbatim( "echo" ) ); //$NON-NLS-1$
	        extBldr.setArguments( CySharedResources.verbatim( "Skipping ${ProjName}; nothing to build for:" ) ); //$NON-NLS-1$
		}
		else
		{
	        extBldr.setCommand( CySharedResources.verbatim( "${cy_tools_path:CY_TOOL_modus-shell_BASE}/bin/make" ) ); //$NON-NLS-1$
	        final String version = CyStudioAppOptions.getVersion().toString( false );

	        extBldr.setArguments( String.format( CySharedResources.verbatim(
	    			"CY_MAKE_IDE=eclipse CY_MAKE_IDE_VERSION=%1$s CY_IDE_TOOLS_DIR=${cy_tools_path:}"), //$NON-NLS-1$
	                version ) );

	        extBldr.setParallelBuildOn( true );
		}

		// This disables the Eclipse command but still uses our arguments as switches to our make file.
		extBldr.setManagedBuildOn( false );
	}

	/**
	 * Attempt to link project-relative folder to downloaded custom content.
	 *
	 * @param project The project which is the root for the link.
	 * @param projRelPath A path relative to the base of the project.
	 * @param physicalPath The custom directory to link to. May contain trailing slash.
	 * @param substMapper Interface to convert link string before passing to Eclipse link generator.
	 * @return The error, if any, that occurred during the operation.
	 * @throws CoreException
	 */
	public static CyErr addLink(
		final @NotNull IProject project
		,final @NotNull String projRelPath
		,final @NotNull Path physicalPath
		,final @NotNull ICyPathMapper substMapper)
		throws CoreException
	{
            final CyErr err = CyErr.OK;
            final String targetStr = physicalPath.toString();

            final boolean linkIsAFolder = physicalPath.toFile().isDirectory();

            IFolder folderHandle = null;
            IFile fileHandle = null;

            IResource resHandle;
            if (linkIsAFolder)
            {
                        folderHandle = project.getFolder(projRelPath);
                        resHandle = folderHandle;
            }
            else
            {
                        fileHandle = project.getFile(projRelPath);
                        resHandle = fileHandle;
            }

            createParentIfNotExist(resHandle);

            final String targetStrConv = substMapper.applyLinkMacroSubstitutions(targetStr);
            final org.eclipse.core.runtime.Path dest = new org.eclipse.core.runtime.Path(targetStrConv);

            if (fileHandle == null)
            {
                folderHandle.createLink(dest, IResource.REPLACE | IResource.BACKGROUND_REFRESH, NULL_PROGRESS_MONITOR);
            }
            else
            {
                fileHandle.createLink(dest, IResource.REPLACE | IResource.BACKGROUND_REFRESH, NULL_PROGRESS_MONITOR);
            }

            return err;
	}

    public static CyErr removeLink(final @NotNull IProject project
			,final @NotNull String projRelPath
			,final @NotNull Path physicalPath)
            throws CoreException
    {
        IResource resHandle;

        final boolean linkIsAFolder = physicalPath.toFile().isDirectory();
        if (linkIsAFolder)
        {
            resHandle = project.getFolder(projRelPath);
        }
        else
        {
            resHandle = project.getFile(projRelPath);
        }

        final CyErr err;
        if (resHandle.exists() && resHandle.isLinked())
        {
            resHandle.delete(true, NULL_PROGRESS_MONITOR);

            removeParentIfEmpty(resHandle);

            err = CyErr.OK;
        }
        else
        {
            err = CyErr.OK;
        }

        return err;
    }

    /**
     * Remove enclosing quotes from a string that represents
     * a command path.
     * @param cmd The command string
     * @return The command without enclosing quotes
     */
    public static String unquoteCommandString(final @NotNull String cmd)
    {
    	final String trimmed = cmd.trim();
    	final String ret;
    	if (CyStringUtils.isNullOrEmpty(trimmed)) {
    		// Empty is empty.
    		ret = trimmed;
    	}
    	else if (trimmed.startsWith(CyStringUtils.DBL_QUOTE) && trimmed.endsWith(CyStringUtils.DBL_QUOTE)) {
    		// Include characters except enclosing quotes.
    		ret = trimmed.substring(1, trimmed.length() - 1);
    	}
    	else {
    		// No matter what it is, leave it alone.
    		ret = cmd;
    	}
    	return ret;
    }



    /// SUPPORT METHODS ///////////////////////////////////////////////////////

    /**
     * Determine if the managed build feature of the resource indicated by the given project handle is turned off.
     *
     * @return <code>true</code> if the managed build is turned off for this resource in every one of its configurations
     * supported by the tool integrator.
     */
    public static boolean isManagedBuildOff( final IProject prj )
    {
        boolean managedBuildOff = true;

        if (CyEclipseUtils.isBuildableCProject(prj))
        {
        	final IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(prj);

        	if (buildInfo != null)
        	{
            	final IManagedProject managedProject = buildInfo.getManagedProject();

            	if (managedProject != null)
            	{
                	final IConfiguration[] configurations = managedProject.getConfigurations();

                	if (configurations != null && configurations.length > 0)
                	{
	                    for ( final IConfiguration cfg : configurations )
	                    {
	                        if ( cfg.isManagedBuildOn() )
	                        {
	                            managedBuildOff = false;
	                        }
						}
                	}
            	}
        	}
        }

        return managedBuildOff;
    }

    /**
     * Loops upward in the directory hierarchy from the file's parent, recording
     * each missing directory until an existing one is found. After that, it creates
     * all the missing directories, moving downward through the directory structure.
     *
     * @param file The resource whose parent directories must exist
     * @throws CoreException
     */
    private static void createParentIfNotExist(final IResource file) throws CoreException
    {
        IContainer directory = file.getParent();

        final Stack<IContainer> directories = new Stack<>();
        while (!directory.exists())
        {
            directories.push(directory);
            directory = directory.getParent();
        }

        while (!directories.isEmpty())
        {
            final IContainer container = directories.pop();
            if (container instanceof IFolder) {
                final IFolder iFolder = (IFolder) container;
                iFolder.create(true, true, NULL_PROGRESS_MONITOR);
            }
        }
    }

    /**
     * Loops upward in the directory hierarchy from the file's parent, deleting
     * each empty directory until it finds a directory that isn't empty.
     *
     * @param file The removed resource whose empty parents are deleted
     * @throws CoreException
     */
    private static void removeParentIfEmpty(final IResource file) throws CoreException
    {
        IContainer directory = file.getParent();

        while (directory != null && directory.members().length == 0)
        {
            final IContainer parent = directory.getParent();
            directory.delete(true, NULL_PROGRESS_MONITOR);
            directory = parent;
        }
    }

    /**
     * Create the make file init extension.
     * @param project Project in which to create the init file.
     * @throws CoreException
     * @throws IOException
     */
    private static CyErr createMakefileInit(final @NotNull IProject project)
            throws IOException, CoreException
    {
        final StringBuilder sb = new StringBuilder( CySharedResources.verbatim( "export MAKE=make" ) ); //$NON-NLS-1$
        sb.append(CyEnvironment.NEW_LINE)
          .append(CySharedResources.verbatim("export PATH:=/usr/bin:$(PATH)"))
          .append(CyEnvironment.NEW_LINE);

        final IFile initFile = project.getFile( CySharedResources.verbatim( "makefile.init" ) ); //$NON-NLS-1$

        try (InputStream is = CyStreamUtils.createMemoryStream( sb.toString() ))
        {
            initFile.create( is, true, null );
        }

        return CyErr.OK;
    }

}
