/* Stand-in for Eclipse CDT (not served here): the build environment manager. */
package org.eclipse.cdt.core.envvar;

public interface IEnvironmentVariableManager {
    IContributedEnvironment getContributedEnvironment();
}
