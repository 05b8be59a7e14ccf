/* Stand-in for Eclipse CDT (not served here): managed build failure (checked). */
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception {
    private static final long serialVersionUID = 1L;

    public BuildException(String message) {
        super(message);
    }
}
