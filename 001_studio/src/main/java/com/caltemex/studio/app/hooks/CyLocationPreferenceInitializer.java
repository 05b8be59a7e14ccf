/*
 * Sets the default for the terminal shell arguments preference to the value from
 * CyModusShellManager; only the arguments get a default here, not the shell path.
 */
package com.caltemex.studio.app.hooks;

import com.caltemex.studio.app.ui.CyModusShellManager;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * Initializer for location preferences
 */
public class CyLocationPreferenceInitializer extends AbstractPreferenceInitializer {
    @Override
    public void initializeDefaultPreferences() {
        CyStudioPlugin.getInstance().getPreferenceStore().setDefault(
                CyStudioPlugin.PREFERENCE_ID_SHELL_ARGS,
                CyModusShellManager.DEFAULT_SHELL_ARGS);
    }
}
