/* Stand-in for Eclipse CDT (not served here): the builder settings of a configuration (kept in .cproject). */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuilder {
    void setCommand(String command);

    void setArguments(String arguments);

    void setParallelBuildOn(boolean on);

    void setManagedBuildOn(boolean on);
}
