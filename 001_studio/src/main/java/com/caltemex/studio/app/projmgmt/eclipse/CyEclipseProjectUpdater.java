/*
 * Manages Eclipse workspace projects: it looks them up by name, creates, copies and deletes them,
 * and builds the output path of a project's build artifact. Creation writes the nature IDs into a
 * project description, then either creates a plain project or a CDT project (converted to C++ when
 * asked) that CyEclipseProjectUtils configures for building. Two sets track projects across an
 * update: beginUpdate starts the single resources manager, which holds endUpdate as a callback,
 * and endUpdate saves build info and refreshes queued projects before emptying both sets. Each
 * public operation is wrapped in a start/pause timer pair for profiling.
 */
package com.caltemex.studio.app.projmgmt.eclipse;

import com.caltemex.shared.CyConsole;
import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyProfMonitor;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.ICyPathMapper;
import com.caltemex.studio.app.CyStudioEclipseIds;
import com.caltemex.studio.app.projmgmt.CyProjectCoordinator;
import com.caltemex.studio.app.projmgmt.shared.CyPathSubstitutionInfo;
import com.caltemex.studio.app.projmgmt.shared.CyProjectNature;
import com.caltemex.studio.app.projmgmt.shared.ICyProjectFileUpdater;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Concrete {@link ICyProjectFileUpdater}.
 * <p>
 * See the interface documentation for more details. Delegates work to
 * <ul>
 * <li>CyEclipseProjectUtils
 * <li>CyEclipsePathMapper
 * <li>CyEclipseResourcesMgr
 * </ul>
 */
public class CyEclipseProjectUpdater implements ICyProjectFileUpdater {

    // Profiling contents. For performance analysis use only.
    @CyConst private static final String PROF_ECLIPSE_GENERAL = CySharedResources.verbatim( "EclipseGeneral" ); //$NON-NLS-1$
    @CyConst private static final String PROF_ECLIPSE_CREATE = CySharedResources.verbatim( "EclipseCreateProj" ); //$NON-NLS-1$

    // Instance Data.
    private final CyEclipseResourcesMgr mResourcesMgr = new CyEclipseResourcesMgr( this::endUpdate );
    /**
     * Projects whose managed build info endUpdate saves; deleteProject drops a project here only
     * after its delete succeeds.
     */
    private final Set<IProject> mConfiguredProjects = new HashSet<>();
    /**
     * Projects queued for a deep refresh in endUpdate, filled by createProject and requestRefresh;
     * being a set, a project queued twice is refreshed once.
     */
    private final Set<IProject> mProjectsToRefresh = new HashSet<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public ICyPathMapper getPathMapper(
        final IProject project,
        final Collection<CyPathSubstitutionInfo> substitutions ,
        final Map<String,String > fileMacros,
        final Map<String,String > linkMacros)
    {
        // The mapper is keyed by the project's name only, so project must be non-null.
        return new CyEclipsePathMapper( project.getName(), substitutions, fileMacros, linkMacros);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Path getWorkspaceRoot()
    {
    	CyProfMonitor.startTimer(PROF_ECLIPSE_GENERAL);
        final IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
        // Normalizing drops redundant segments, so a location such as "/ws/./a/.." becomes "/ws".
        final Path path = Paths.get( wsRoot.getLocation().toString() ).normalize();
        CyProfMonitor.pauseTimer(PROF_ECLIPSE_GENERAL);
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CyEclipseResourcesMgr beginUpdate()
    {
        // Every call starts and returns the same manager instance, which is created once with this
        // object.
        mResourcesMgr.start();
        return mResourcesMgr;
    }

	/**
	 * After all aspects of the project files have been updated, some cleanup
	 * is required. This function performs that cleanup.
	 */
    @SuppressWarnings("boxing")
    private void endUpdate()
    {
    	// Build info is written before the refresh loop runs, so projects are saved before they
    	// are refreshed.
    	mConfiguredProjects.forEach( p -> ManagedBuildManager.saveBuildInfo( p, true ) );
    	mConfiguredProjects.clear();

        for ( final IProject project : mProjectsToRefresh )
        {
            try
            {
                // A failed refresh only logs a warning, so the remaining queued projects are still
                // refreshed.
                project.refreshLocal( IResource.DEPTH_INFINITE,
                                      CyEclipseProjectUtils.NULL_PROGRESS_MONITOR );
            }
            catch ( final CoreException e )
            {
                CyConsole.writeWarningLn( CySharedResources.translate( "Unable to refresh project '%1$s'. %2$s" ), //$NON-NLS-1$
                                    project.getName(), e.getLocalizedMessage() );
            }
        }

        // Cleared after the loop so a later update does not refresh these projects again.
        mProjectsToRefresh.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CyRsltOrErr<IProject> getProject( @NotNull final String name )
    {
    	CyProfMonitor.startTimer(PROF_ECLIPSE_GENERAL);
        final IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
        // Eclipse returns a handle whether or not the project exists, which is why existence is
        // checked below.
        final IProject project = wsRoot.getProject( name );
        CyProfMonitor.pauseTimer(PROF_ECLIPSE_GENERAL);

        // The error message uses the requested name, since the handle is of no use to the caller
        // here.
        return project.exists() ? new CyRsltOrErr<>( project )
                                : new CyRsltOrErr<>( new CyErr( CySharedResources.translate( "Project '%1$s' does not exist" ), name ) ); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CyRsltOrErr<IProject> createProject(
        @NotNull final String name ,
        @NotNull final Collection<CyProjectNature> natures ,
        final Path path, final boolean dummy )
    {
    	CyProfMonitor.startTimer(PROF_ECLIPSE_CREATE);
        final IWorkspace workspace = ResourcesPlugin.getWorkspace();
        final IWorkspaceRoot root = workspace.getRoot();

        // Only a handle; the project is not created until the private createProject runs.
        final IProject newProjectHandle = root.getProject( name );

        final IProjectDescription description = workspace.newProjectDescription( name );
        // With a null path the description keeps the default location under the workspace root.
        if ( path != null )
        {
            description.setLocation( new org.eclipse.core.runtime.Path( path.toString() ) );
        }

        CyRsltOrErr<IProject> rslt;
        // err starts as OK, so the first check always passes and the helper always runs.
        CyErr err = CyErr.OK;

        try
        {
            if ( err.isOk() )
            {
                // CoreException from the helper skips the rest and lands in the catch below.
                err = createProject( natures, newProjectHandle, description, dummy);
            }

            if ( err.isOk() )
            {
                // Opened before being queued, so the later refresh in endUpdate acts on an open
                // project.
                newProjectHandle.open( CyEclipseProjectUtils.NULL_PROGRESS_MONITOR );
                mProjectsToRefresh.add( newProjectHandle );
                rslt = new CyRsltOrErr<>( newProjectHandle );
            }
            else
            {
                // A configuration error leaves the project neither opened nor queued for refresh.
                rslt = new CyRsltOrErr<>( err );
            }
        }
        catch ( final CoreException e )
        {
            // Covers failures from both creation and open, with the project name in the message.
            rslt = new CyRsltOrErr<>( new CyErr( e, CySharedResources.translate( "Unable to create project '%1$s'. %2$s" ), //$NON-NLS-1$
                                           name, e.getLocalizedMessage() ) );
        }

        // The timer is paused on every path because the catch block does not return early.
        CyProfMonitor.pauseTimer(PROF_ECLIPSE_CREATE);
        return rslt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CyRsltOrErr<IProject> createProject(
        @NotNull final String name,
        @NotNull final Collection<CyProjectNature> natures)
    {
    	// Uses the default workspace location and a non-dummy (real make) build.
    	return createProject(name, natures, null, false);
    }

    /**
     * Actually calls the 'create' routines on the Eclipse object model.
     * @param natures The natures of the new project
     * @param newProjectHandle The handle of the project to create
     * @param description The description of the new project
     * @param dummy If create a dummy project or not
     * @return The error, if any, that occurred while configuring the project
     * @throws CoreException
     */
    private static CyErr createProject(
            final Collection<CyProjectNature> natures,
            final IProject newProjectHandle,
            final IProjectDescription description,
            final boolean dummy)
            throws CoreException
    {
        CyErr err = CyErr.OK;

        // set the nature of the new project
        final List<String> natureIds = new ArrayList<>( natures.size() );
        // IDs follow the collection's iteration order.
        natures.forEach( n -> natureIds.add( n.getId() ) );
        final String[] natureIdStrs = new String[natures.size()];
        // The array is sized to the collection, so toArray fills it rather than allocating a new
        // one.
        description.setNatureIds( natureIds.toArray( natureIdStrs ) );

        // Only projects with neither the C nor the CPP nature get a plain, non-buildable project.
        if ( !natures.contains( CyProjectNature.C ) && !natures.contains( CyProjectNature.CPP ) )
        {
            // non-build-able projects.
            newProjectHandle.create( description, CyEclipseProjectUtils.NULL_PROGRESS_MONITOR );
        }
        else
        {
            // Build-able projects
            final CCorePlugin cPlugin = CCorePlugin.getDefault();
            CyProjectCoordinator.logDirectoryContents( description,
                    CySharedResources.verbatim("Pre createCDEProject directory contents."));
            cPlugin.createCDTProject( description, newProjectHandle, CyEclipseProjectUtils.NULL_PROGRESS_MONITOR );
            CyProjectCoordinator.logDirectoryContents( description,
                    CySharedResources.verbatim("Post createCDEProject directory contents."));

            if ( natures.contains( CyProjectNature.CPP ) )
            {
                // A project is always created as C first; having CPP, even alongside C, converts
                // it to C++ afterwards.
                cPlugin.convertProjectFromCtoCC( newProjectHandle, CyEclipseProjectUtils.NULL_PROGRESS_MONITOR );
            }

            // Configure the build
            final String projectTypeId     = CyStudioEclipseIds.CYSTUDIO_ELF_TARGET_PROJECT_TYPE;
            final String projectToolchainId = CySharedResources.verbatim("ilg.gnuarmeclipse.managedbuild.cross.toolchain.base"); //$NON-NLS-1$
            // Configuration problems come back as an error, while CoreException from the steps
            // above propagates to the caller.
            err = CyEclipseProjectUtils.configureCDTProject( newProjectHandle ,
            		projectTypeId, projectToolchainId, dummy);
        }

        return err;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CyRsltOrErr<IProject> copyProject(
        @NotNull final String oldName ,
        @NotNull final String newName )
    {
    	CyProfMonitor.startTimer(PROF_ECLIPSE_GENERAL);
        // If the source is missing, its not-exist error is returned and no copy is tried.
        CyRsltOrErr<IProject> result = getProject( oldName );
        if ( result.isOk() )
        {
            try
            {
				final IProject oldProj = result.getValue();
                // FORCE copies despite out-of-sync files, and SHALLOW copies linked resources as
                // links rather than their contents.
                oldProj.copy( new org.eclipse.core.runtime.Path( newName ),
                			  IResource.FORCE | IResource.SHALLOW,
                			  CyEclipseProjectUtils.NULL_PROGRESS_MONITOR);
                // The copy is looked up again by its new name; if it cannot be found, that error
                // becomes the result.
                result = getProject(newName);
                if(result.isOk())
                {
                	final IProject newProj = result.getValue();
                	// The copy is refreshed before CDT descriptions for both projects are updated,
                	// so CDT sees its files.
                	newProj.refreshLocal(IResource.DEPTH_INFINITE, CyEclipseProjectUtils.NULL_PROGRESS_MONITOR);
                	final CoreModel coreModel = CoreModel.getDefault();
                	coreModel.updateProjectDescriptions(
                			new IProject[] {oldProj, newProj},
                			CyEclipseProjectUtils.NULL_PROGRESS_MONITOR);
                }
            }
            catch ( final CoreException e )
            {
                // Any CoreException from copy, refresh or description update replaces the result
                // with this error.
                result = new CyRsltOrErr<>( new CyErr( e, CySharedResources.translate( "Unable to rename project '%1$s' to '%2$s'. %3$s" ), //$NON-NLS-1$
                                               oldName, newName, e.getLocalizedMessage() ) );
            }
        }
        CyProfMonitor.pauseTimer(PROF_ECLIPSE_GENERAL);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CyErr deleteProject( @NotNull final String name, final boolean deleteFromDisk )
    {
    	CyProfMonitor.startTimer(PROF_ECLIPSE_GENERAL);
        CyErr err = CyErr.OK;

        // A missing project returns the lookup error unchanged and nothing is deleted.
        final CyRsltOrErr<IProject> projectRes = getProject( name );

        if ( projectRes.isOk() )
        {
            final IProject project = projectRes.getValue();
            try
            {
                deleteWithRetry( project, deleteFromDisk );

                // Dropped only after a successful delete, so endUpdate does not save build info
                // for a deleted project.
                mConfiguredProjects.remove( project );
            }
            catch ( final CoreException e )
            {
                err = new CyErr( e, CySharedResources.translate( "Unable to delete project '%1$s'. %2$s" ), //$NON-NLS-1$
                           name, e.getLocalizedMessage() );
            }
        }
        else
        {
            err = projectRes.getError();
        }
        CyProfMonitor.pauseTimer(PROF_ECLIPSE_GENERAL);
        return err;
    }

    /**
     * Make multiple attempts to delete a project, in case it was
     * not deleted the first time.
     *
     * @param project The project to delete.
     * @param deleteFromDisk Whether or not project files should be deleted.
     * @throws CoreException Upon exceptional conditions.
     */
    private static void deleteWithRetry(final IProject project, final boolean deleteFromDisk) throws CoreException {
    	// Up to five attempts: if attempts one to four fail, their exceptions are ignored, and the
    	// fifth attempt's exception is thrown.
    	final int MAX_DELETE_ATTEMPTS = 5;
    	int count = 0;

    	do
    	{
    		count++;
    		try
    		{
    			// The second argument forces deletion even when resources are out of sync with the
    			// file system.
    			project.delete(deleteFromDisk, true, CyEclipseProjectUtils.NULL_PROGRESS_MONITOR);
    			// The first success leaves the loop; the while(true) only exits by this return or
    			// a throw.
    			return;
    		}
    		catch (final CoreException e)
    		{
    			if (count >= MAX_DELETE_ATTEMPTS)
    			{
    				throw e;
    			}
    		}
    	}
    	while ( true );
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void requestRefresh( @NotNull final IProject project )
    {
    	CyProfMonitor.startTimer(PROF_ECLIPSE_GENERAL);
        // The refresh itself is deferred to endUpdate and not done here.
        mProjectsToRefresh.add( project );
        CyProfMonitor.pauseTimer(PROF_ECLIPSE_GENERAL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CyRsltOrErr<String> getBuildOutput( @NotNull final IProject project )
    {
    	CyProfMonitor.startTimer(PROF_ECLIPSE_GENERAL);
        // Null means the project has no managed build info.
        final String artifactName = CyEclipseProjectUtils.getBuildArtifactName( project );

        CyRsltOrErr<String> rslt;
        if ( artifactName == null )
        {
            rslt =  new CyRsltOrErr<>( new CyErr( CySharedResources.translate( "No build information available for '%1$s'" ), //$NON-NLS-1$
                                            project.getName() ) );
        }
        else
        {
            // ${workspace_loc:/${ProjName}}/${config_name:${ProjName}}/<artifact-name>
            final String path = String.format(CySharedResources.verbatim("${workspace_loc:/%1$s}/${config_name:%1$s}/%2$s"), //$NON-NLS-1$
                project.getName(), artifactName );

            // The variables stay unresolved for Eclipse to expand: project "blinky" with artifact
            // "blinky.elf" gives "${workspace_loc:/blinky}/${config_name:blinky}/blinky.elf".
            rslt =  new CyRsltOrErr<>( path );
        }

        CyProfMonitor.pauseTimer(PROF_ECLIPSE_GENERAL);

        return rslt;
    }

}
