/* Stand-in for Eclipse CDT (not served here): a build configuration of a C/C++ project. */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription {
    String getId();

    String getName();
}
