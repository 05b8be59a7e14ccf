/*
 * Runs the plug-in's start and stop. start records this instance in a static singleton, passes the
 * options built in the constructor to CyVeryEarlyState.create, and starts the project-delete
 * listener. stop shuts the listener down, clears the singleton and closes the shared state created
 * with the instance. A second start without a stop, or a stop without a start, throws
 * IllegalStateException. A null BundleContext skips only the base-class start or stop call and
 * runs the rest.
 */
package com.caltemex.studio.app.hooks;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.CySharedState;
import com.caltemex.studio.CyStudioOptions;
import com.caltemex.studio.app.CyStudioAppOptions;
import com.caltemex.studio.app.CyVeryEarlyState;
import com.caltemex.studio.app.projmgmt.eclipse.CyProjectDeleteListener;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * This class controls the bundle lifecycle for this plug-in.
 */
public class CyStudioPlugin extends AbstractUIPlugin {
	@CyConst public static final String PREFERENCE_ID_SHELL
		= CySharedResources.verbatim("com.caltemex.studio.app.cylocationpreference.shell"); //$NON-NLS-1$
	@CyConst public static final String PREFERENCE_ID_SHELL_ARGS
		= CySharedResources.verbatim("com.caltemex.studio.app.cylocationpreference.shellargs"); //$NON-NLS-1$

    private static CyStudioPlugin sPlugin;

    @CyConst private final CyStudioOptions Options;
    /**
     * Created with each instance and closed only as the last step of stop.
     */
    private final CySharedState mSharedState = CySharedState.create();

	public CyStudioPlugin() {
		super();
		Options = new CyStudioAppOptions();
	}

	@Override
	public void start(BundleContext context) throws Exception {
    	if (sPlugin != null) {
    		throw new IllegalStateException(
    				CySharedResources.translate("Attempt to start already started CyActivator.")); //$NON-NLS-1$
    	}
	    if (context != null) {
	    	super.start(context);
	    }
	    // Set only after the base start returns, so if super.start throws, the plug-in stays
	    // unstarted and a later start is not rejected.
	    sPlugin = this;
	    CyVeryEarlyState.create(Options);

		// Start all the cypress stuff
		CyProjectDeleteListener.startup(); // First

	}

	@Override
	public void stop(BundleContext context) throws Exception {
    	if (sPlugin == null) {
    		throw new IllegalStateException(
    				CySharedResources.translate("Attempt to stop already stopped CyActivator.")); //$NON-NLS-1$
    	}

		CyProjectDeleteListener.shutdown();

	    // Cleared before super.stop, so getInstance already returns null while the base class
	    // shuts down.
	    sPlugin = null;
	    if (context != null) {
	    	super.stop(context);
	    }
        mSharedState.close();
	}

	/**
	 * Returns null before start and after stop.
	 */
	public static CyStudioPlugin getInstance() {
		return sPlugin;
	}

	/**
	 * Default values of the preference options are not set here; this does nothing.
	 * @param preferenceStore -
	 */
	@Override
	protected void initializeDefaultPreferences(IPreferenceStore preferenceStore) {
		// NOOP

	}

}
