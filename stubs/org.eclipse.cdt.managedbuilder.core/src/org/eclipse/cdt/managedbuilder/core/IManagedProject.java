/* Stand-in for Eclipse CDT (not served here): the managed build configurations of a project. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject {
    IConfiguration createConfiguration(IConfiguration parent, String id);

    IConfiguration[] getConfigurations();
}
