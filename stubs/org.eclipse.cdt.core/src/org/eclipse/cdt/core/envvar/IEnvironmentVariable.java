/* Stand-in for Eclipse CDT (not served here): a build environment variable. */
package org.eclipse.cdt.core.envvar;

public interface IEnvironmentVariable {
    String getName();

    String getValue();
}
