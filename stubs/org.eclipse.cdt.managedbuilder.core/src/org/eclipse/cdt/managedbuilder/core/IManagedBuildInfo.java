/* Stand-in for Eclipse CDT (not served here): managed build information of a project. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {
    String getBuildArtifactExtension();

    IManagedProject getManagedProject();
}
