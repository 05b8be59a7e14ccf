/* Stand-in for Eclipse CDT (not served here): a managed build project type. */
package org.eclipse.cdt.managedbuilder.core;

public interface IProjectType {
    String getId();
}
