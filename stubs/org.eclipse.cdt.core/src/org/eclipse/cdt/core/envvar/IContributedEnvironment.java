/* Stand-in for Eclipse CDT (not served here): the environment a configuration contributes. */
package org.eclipse.cdt.core.envvar;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface IContributedEnvironment {
    IEnvironmentVariable[] getVariables(ICConfigurationDescription cfg);
}
